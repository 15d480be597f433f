/*
 * Keeps an insertion-ordered key/value map in two parallel Vectors, where the value at each index
 * belongs to the key at the same index. It converts the map to and from a flat XML form of entry,
 * key and value elements. Every put removes any existing key first and then appends, so rewriting
 * a key moves it to the end. Lookups are linear scans using equals, and most methods synchronize
 * on the instance.
 */
package com.calsavan.spin.api.common;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MetaData implements Cloneable, Serializable {
	
	/**
	 * Must stay the same length as values; every mutator changes both lists at the same index.
	 */
	private final Vector keys;
	private final Vector values;
	
	public MetaData(Object[] keys, Object[] elements) throws InvalidMetaDataException {		
		this.keys = new Vector();
		this.values = new Vector();
		load(keys, elements);
	}
	
	public MetaData() {
		this.keys = new Vector();
		this.values = new Vector();
	}
	
	/**
	 * Vector.clone copies the lists but not the key and value objects, so both maps share them; a
	 * null copy gives an empty map.
	 */
	public MetaData(MetaData copy) {
		if (copy != null) {
			this.keys = (Vector) copy.keys.clone();
			this.values = (Vector) copy.values.clone();
		} else {
			this.keys = new Vector();
			this.values = new Vector();
		}
	}
	
	/**
	 * Appends to the caller's vector instead of returning a new one; getElements fills values in
	 * the matching order.
	 */
	public synchronized void getKeys(Vector keyStore) {
		for (int i =0; i < keys.size(); i++)
			keyStore.add(keys.get(i));
	}
	
	public synchronized void getElements(Vector elementStore) {
		for (int i=0; i < values.size(); i++)
			elementStore.add(values.get(i));
	}
	
	/**
	 * Walks the keys vector, so elements needs at least as many items; a key repeated later in the
	 * list replaces the earlier value.
	 */
	public synchronized void put(Vector keys, Vector elements) {
		for (int i =0; i < keys.size(); i++)
			put(keys.get(i), elements.get(i));
	}
	
	public synchronized void load(Object[] keys, Object[] elements) throws InvalidMetaDataException {		
		for (int i=0; i < keys.length; i++)
			put(keys[i], elements[i]);
	}
	
	public synchronized void put(MetaData data) {
		String key;
		for (Enumeration e = data.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			put(key, data.get(key));
		}
	}
	
	/**
	 * With keys [a, b], put("a", 3) leaves keys [b, a] and values [value of b, 3]. The method
	 * returns null, not the old value.
	 */
	public synchronized Object put(Object key, Object element) {
		if (keys.contains(key)) {
			int index = keys.indexOf(key);
			keys.remove(index);
			values.remove(index);
		}	
		keys.add(key);
		values.add(element);
		return null;
	}
	
	public synchronized Object remove(Object key) {
		if (keys.contains(key)) {
			int index = keys.indexOf(key);
			keys.remove(index);
			return values.remove(index);
		}
		return null;
	}
	
	/**
	 * Keys must be Strings or the cast throws ClassCastException. Hashtable enumeration order is
	 * unspecified, so the order of the added entries is too.
	 */
	public synchronized void put(Hashtable table) {
		String key;
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			put(key, table.get(key));
		}
	}
	
	public synchronized Object get(Object key) {	
		int index = (keys.indexOf(key));
		if (index >= 0)
			return values.get(index);
		return null;
	}
	
	public synchronized Object get(String key) {
		return get((Object)key);
	}
	
	public synchronized boolean containsKey(Object key) {
		return keys.contains(key);
	}
	
	public void load(Vector keys, Vector elements) throws InvalidMetaDataException {		
		load(keys.toArray(), elements.toArray());
	}
	
	/**
	 * Both enumerations run over the live Vectors, not over copies.
	 */
	public synchronized Enumeration keys() {
		return keys.elements();	
	}
	
	public synchronized Enumeration elements() {
		return values.elements();	
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i =0; i < keys.size(); i++) {
			sb.append(" { ");
			sb.append(keys.get(i));
			sb.append(",");
			sb.append(values.get(i));
			sb.append(" }");
			// The condition holds on every pass, so " , " follows each entry, for example " { a,1
			// } ,  { b,2 } , ".
			if (i < keys.size())
				sb.append(" , ");
		}
		return sb.toString();
	}
	
	public synchronized String toAPIXML() {
		
		String key, value;
		String packet = "<metadata>";
		for (Enumeration e = keys();e.hasMoreElements();) {
			key = (String) e.nextElement();
			// Values are cast to String, so a non-String value throws ClassCastException; escape
			// writes a null as "null".
			value = (String) get(key);
			packet = packet+"<entry>";
			packet = packet+"<key>"+escape(key)+"</key>";
			packet = packet+"<value>"+escape(value)+"</value>";
			packet = packet+"</entry>";
		}
		packet = packet+"</metadata>";
		return packet;
	}
	
	private static String escape(String text) {
		// "&" is replaced first so the ampersands added by the later replacements are not escaped
		// again: "a<b&c" becomes "a&lt;b&amp;c". Quotes are left unchanged.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	public synchronized boolean fromAPIXML(String XML) {
	
		if (XML == null || XML.length() <= 0)
			return false;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		try {
			
			// Reject DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Because every callback rethrows, even warnings abort the parse.
			builder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException exception) throws SAXException {throw exception;}
				public void error(SAXParseException exception) throws SAXException {throw exception;}
				public void fatalError(SAXParseException exception) throws SAXException {throw exception;}});
				
			// parse
			
			try {
				
				// create the xml document
				
				Document doc = builder.parse(new InputSource(new StringReader(XML)));
				
				// step through all the entries
				
				NodeList list = doc.getElementsByTagName("entry");
				int c = list.getLength();

				for (int i =0; i < c; i++) {

					// Entries are matched at any depth. Each entry needs key and value children,
					// or the resulting NullPointerException lands in the catch below and leaves
					// entries already added in place.
					Element element = (Element)list.item(i);
					Element key = (Element) element.getElementsByTagName("key").item(0);
					Element value = (Element) element.getElementsByTagName("value").item(0);
					// Keys and values are trimmed; a repeated key keeps its last value and moves
					// to the end.
					put(key.getTextContent().trim(), value.getTextContent().trim());
					
				}
				
				return true;
				
			} catch (Exception e) {
				// Any failure is stored under the "error" key with the exception message, and the
				// method then returns false.
				put("error", e.getMessage());
			}
			
		} catch (Exception e) {
			put("error", e.getMessage());
		}
		
		return false;
	}
	
	public void clear() {
		keys.clear();
		values.clear();
	}
}
