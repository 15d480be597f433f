/*
 * Adds resource addressing to XML processing: after the base class parses a payload,
 * loadAttributes copies RESOURCE_ID and SPACE_ID from the root into fields and moves
 * currentElement to the root's first child. createResourceElement builds the matching root on a
 * new document for outgoing payloads and sets the same fields.
 */
package unnamed;

import org.w3c.dom.Element;

public abstract class ResourceMessageProcessor extends XmlMessageProcessor {
	protected static final String SPACE_ID_ATTRIBUTE = "SPACE_ID";
	protected static final String PERSON_ID_ATTRIBUTE = "PERSON_ID";
	protected static final String RESOURCE_ID_ATTRIBUTE = "RESOURCE_ID";
	protected static final String RETRIEVE_TAG = "RETRIEVE";
	protected static final String RESULT_DESTINATION_ATTRIBUTE = "RESULT_DESTINATION";
	public static final String ARCHIVE_ACTION = "ARCHIVE";
	public static final String SAVE_ACTION = "SAVE";
	public static final String VIEW_ACTION = "VIEW";
	protected static final int ERROR_UNKNOWN_RESOURCE = -3000;

	protected String resourceId;
	protected String spaceId;

	public Message process(Message message) {
		super.process(message);
		loadAttributes();
		return message;
	}

	public void processReply(Message message) {
		super.processReply(message);
		loadAttributes();
	}

	protected void loadAttributes() {
		resourceId = currentElement.getAttribute("RESOURCE_ID");
		spaceId = currentElement.getAttribute("SPACE_ID");
		// Throws ClassCastException if the first child is not an element, such as a whitespace
		// text node; becomes null if the root has no children.
		currentElement = (Element) currentElement.getFirstChild();
	}

	protected void createResourceElement(String resourceId, String spaceId) {
		this.createDocument();
		this.resourceId = resourceId;
		this.spaceId = spaceId;
		currentElement = document.createElement("RESOURCE");
		currentElement.setAttribute("RESOURCE_ID", resourceId);
		currentElement.setAttribute("SPACE_ID", spaceId);
		document.appendChild(currentElement);
	}
}
