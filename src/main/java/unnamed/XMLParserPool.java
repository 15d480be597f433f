package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.xml.sax.SAXException;

/**
 * This class is intended to be a cache of XML parser objects.
 * 
 * Initially, this class will pool 1 XML Parser.  As requests come in to
 * borrow a parser, it will create up to max parsers, after which, it will begin
 * to block the caller.  The pool holds up to 5 parsers; idle parsers are
 * removed until just 1 remains.
 */
public class XMLParserPool {

	private ArrayList freeParsers;
	private ArrayList busyParsers;
	private Vector waiters;
	private int maxParsers;
	private int minParsers;
	
	private long idleSince = 0;
	/**
	 * 2 * 60 * 1000 = 120000 ms.
	 */
	private long idleTimeout = 2 * 60 * 1000;	//milliseconds
	
	private static final XMLParserPool INSTANCE = new XMLParserPool();
	
	private XMLParserPool() {
		freeParsers = new ArrayList();
		busyParsers = new ArrayList();
		waiters = new Vector();
		maxParsers = 5;
		minParsers = 1;
		
		// The pool starts with minParsers free parsers.
		ensureMinimum();
	}
	
	/**
	 * Guarantees that the number of parsers in the freeParsers queue is equal
	 * to minParsers
	 */
	private synchronized void ensureMinimum() {
		if (minParsers > 0) {
			for (int i = 0; i < minParsers; i++) {
				freeParsers.add(newParser());
			}
		}
	}
	
	/**
	 * Creates a parser that does not load external entities or DTDs.
	 */
	private static DOMParser newParser() {
		DOMParser parser = new DOMParser();
		try {
			// These features stop parsing from loading external entities or external DTDs.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e) {
			// If a feature is rejected, this is logged and the parser is still handed out.
			Log.err("XMLParserPool", e);
		}
		return parser;
	}
	
	/**
	 * Get an instance of this class
	 */
	public static XMLParserPool getInstance() {
		return INSTANCE;
	}

	/**
	 * Takes a free parser and marks it busy, or returns null if none is free.
	 */
	private synchronized DOMParser takeFreeParser() {
		if (freeParsers.size() > 0) {
			// Free parsers are taken from the end, so index 0 holds the one returned longest ago,
			// which returnParser trims first.
			int freeIndex = freeParsers.size() - 1;
			DOMParser parser = (DOMParser) freeParsers.remove(freeIndex);
			busyParsers.add(parser);
			
			if(freeParsers.isEmpty()) {
				// While no parser is free, idleSince is 0, which turns off idle trimming.
				idleSince = 0;
			}
			
			return parser;
		}
		else {
			return null;
		}
	}
	
	private synchronized DOMParser createParser() {
		// Free and busy parsers both count toward maxParsers, so no more than 5 exist at once.
		if (totalParsers() < maxParsers) {
			Log.dev("XMLParserPool", "Busy Parsers: " + busyParsers.size());
			DOMParser parser = newParser();
			busyParsers.add(parser);
			return parser;
		}
		else {
			return null;
		}
	}
	
	public DOMParser borrowParser() {
		DOMParser parser = null;
		
		// Each fast path takes the pool lock on its own. A parser may be returned between them and
		// the queueing below, which is why the check is repeated under the lock.
		if ((parser = takeFreeParser()) != null) {
			return parser;
		}
		else if ((parser = createParser()) != null) {
			return parser;
		}
		else {
			ParserWaiter waiter = new ParserWaiter();
			// The waiter is locked before it is queued. returnParser must also lock it, which it
			// can do only once wait() releases it, so a notify cannot come before the wait.
			synchronized(waiter){
				
				//Add ourselves to the waiter queue, unless a parser came back meanwhile
				synchronized(this) {
					if ((parser = takeFreeParser()) != null) {
						return parser;
					}
					waiters.add(waiter);
				}
				
				//Wait until our waiter is notified
				try {
					long waitAt = System.currentTimeMillis();
					// A parser handed over by returnParser was never taken off busyParsers, so it
					// still counts as busy.
					waiter.wait();
					long waitTime = System.currentTimeMillis() - waitAt;
					Log.dev("XMLParserPool", "Free Parser Available after waiting " + waitTime);
					
					//Give the parser to the thread
					if ((parser = waiter.takeParser()) != null) {
						return parser;
					}
					else {
						Log.err("XMLParserPool", "No parser available");
						return null;
					}
				}
				catch (InterruptedException e) {
					Log.err("XMLParserPool", e);
					// An interrupted caller is removed from the queue so that later returns skip
					// it.
					waiters.remove(waiter);
					return null;
				}
			}			
		}
	}
	
	/**
	 * The old parser is dropped and the new one is counted busy. This returns null if the pool is
	 * still at maxParsers.
	 */
	public synchronized DOMParser replaceParser(DOMParser parser) {
		busyParsers.remove(parser);
		return createParser();
	}
	
	public synchronized void returnParser(DOMParser parser) {
		if (busyParsers.size() > 0) {
			try {
				if (waiters.size() > 0) {
					// The oldest waiter gets the parser directly. It stays in busyParsers, and
					// takeParser resets it.
					ParserWaiter waiter = (ParserWaiter) waiters.remove(0);
					
					synchronized(waiter) {
						waiter.setParser(parser);
						waiter.notifyAll();
					}
				}
				else {
					busyParsers.remove(parser);
					parser.reset();
					
					// Once some parser has sat free for over 120000 ms, each return removes one
					// free parser, down to minParsers.
					if (idleSince != 0 
							&& System.currentTimeMillis() - idleSince > idleTimeout
							&& totalParsers() > minParsers) {
						Log.dev("XMLParserPool", "removing idle parser - total parsers: " + totalParsers());
						freeParsers.remove(0);
					}
					// idleSince is set only when the free list goes from empty to non-empty.
					if (freeParsers.isEmpty()) {
						idleSince = System.currentTimeMillis();
					}
					
					freeParsers.add(parser);
				}
			}
			catch (Exception e) {
				Log.err("XMLParserPool", e);
			}
		}
		else {
			Log.err("XMLParserPool", "No busy parsers at checkin :(");
		}
	}
	
	private int totalParsers() {
		return freeParsers.size() + busyParsers.size();
	}
	
	private static class ParserWaiter {

		private DOMParser parser;
		
		/**
		 * Give this ParserWaiter a parser that it should attempt to lock up
		 * 
		 * @param parser
		 */
		public void setParser(DOMParser parser) {			
			this.parser = parser;
		}
		
		public DOMParser takeParser() {
			try {
				parser.reset();
			}
			catch (Exception e) {
				Log.err("XMLParserPool", e);
			}
			return parser;
		}

	}
	
}
