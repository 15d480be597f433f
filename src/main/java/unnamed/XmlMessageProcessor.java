/*
 * Base for processors whose message payload is an XML document. process records the request,
 * builds a reply with createReply and parses the payload; processReply parses an incoming reply.
 * Parsing leaves the document and its detached root in document and currentElement for subclasses
 * to read, and these fields, with request and reply, are instance state overwritten by each call.
 * serialize turns a document back into bytes for a payload. Parsers are borrowed from
 * XMLParserPool and returned in a finally block.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class XmlMessageProcessor implements MessageProcessor {
	protected static final String ID_ATTRIBUTE = "ID";
	protected static final String NAME_ATTRIBUTE = "NAME";
	protected static final String NMP_TAG = "NMP";
	protected static final String MT_TAG = "MT";
	protected static final String CLIENT_TAG = "CLIENT";
	protected static final String PERSON_TAG = "PERSON";
	protected static final String PEER_TAG = "PEER";
	protected static final String SPACE_TAG = "SPACE";
	protected static final String RESOURCE_TAG = "RESOURCE";
	protected static final String LOCATION_TAG = "LOCATION";
	protected static final String IP_TAG = "IP";
	protected static final String PORT_TAG = "PORT";
	protected static final String ACTION_TAG = "ACTION";
	protected static final String ACTION_TYPE_TAG = "ACTION_TYPE";
	protected static final String REQUEST_TAG = "REQUEST";
	protected static final String REPLY_TAG = "REPLY";
	protected static final String VIEW_TAG = "VIEW";
	protected static final String ACTIVATE_TAG = "ACTIVATE";
	protected static final String DEACTIVATE_TAG = "DEACTIVATE";
	protected static final String PSR_TAG = "PSR";
	protected static final String PING_TAG = "PING";
	protected static final String ERROR_TAG = "ERROR";
	protected static final String ALLOWED_TAG = "ALLOWED";
	protected static final String DENIED_TAG = "DENIED";
	public static final int ERROR_PROCESSING = -2000;

	protected Document document;
	protected Element currentElement;
	protected Message request;
	protected Message reply;

	public Message process(Message message) {
		request = message;
		// Built before parsing, so a parse failure still returns this reply with its default
		// result.
		reply = request.createReply();

		try {
			this.parseXml(message);
		} catch (Exception e) {
			Log.err("Corrupt Message: ", new String(message.getData()));
			Log.err("XMLMessageProcessor", "Problems parsing XML request message: " + message);
			Log.err("XMLMessageProcessor", e);
		}

		return reply;
	}

	public void processReply(Message message) {
		// An incoming reply becomes the reply field before parsing.
		reply = message;

		try {
			this.parseXml(message);
		} catch (Exception e) {
			Log.err("XMLMessageProcessor", "Problems parsing XML request message: " + message);
			Log.err("XMLMessageProcessor", e);
		}
	}

	protected void parseXml(Message message) throws IOException, SAXException {
		byte[] data = message.getData();
		DOMParser parser = null;
		try {
			parser = XMLParserPool.getInstance().borrowParser();
			parser.parse(new InputSource(new ByteArrayInputStream(data)));
			document = parser.getDocument();
			currentElement = ((Element) document.getFirstChild());
			// Once removed, currentElement is no longer in document, whose document element is
			// then null.
			document.removeChild(currentElement);
		} catch (SAXException e) {
			// on a FWK005 error the pooled parser is replaced
			if (e.getMessage().indexOf("FWK005") != -1) {
				// The variable now holds the replacement, so the finally returns that parser; the
				// exception is still rethrown.
				parser = XMLParserPool.getInstance().replaceParser(parser);
			}

			throw e;
		} finally {
			if (parser != null) {
				XMLParserPool.getInstance().returnParser(parser);
			}
		}
	}

	/**
	 * Discards the previous document, including anything parsed earlier.
	 */
	protected void createDocument() {
		document = new DocumentImpl();
	}

	public static byte[] serialize(Document doc) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		OutputFormat format = new OutputFormat(doc);
		XMLSerializer serializer = new XMLSerializer(stream, format);

		try {
			serializer.asDOMSerializer();
			// Serializes only the root element's subtree; failures are logged and give null.
			serializer.serialize(doc.getDocumentElement());
			stream.close();

			byte[] bytes = stream.toByteArray();
			return bytes;
		} catch (Exception e) {
			Log.err("XMLMessageProcessor", "Problems serializing message document");
			Log.err("XMLMessageProcessor", e);
			return null;
		}
	}
}
