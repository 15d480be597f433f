package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The basic attributes of a space (id, name, owner and host) as carried
 * in a SPACE element of a space move message.
 */
public class XmlSpace {

	private String spaceId;
	private String name;
	private String ownerId;
	private String hostId;

	/**
	 * Reads the attributes from a SPACE element.
	 */
	public XmlSpace(Element element) {
		spaceId = element.getAttribute("ID");
		name = element.getAttribute("NAME");
		ownerId = element.getAttribute("OWNER_ID");
		hostId = element.getAttribute("HOST_ID");
	}

	/**
	 * Takes the attributes of a loaded space.
	 */
	public XmlSpace(Space space) {
		spaceId = space.getSpaceId();
		name = space.getName();
		ownerId = space.getOwnerId();
		hostId = space.getHostId();
	}

	/**
	 * @return a SPACE element of the given document holding the attributes
	 */
	public Element toXml(Document document) {
		Element element = document.createElement("SPACE");
		element.setAttribute("ID", spaceId);
		element.setAttribute("NAME", name);
		element.setAttribute("OWNER_ID", ownerId);
		element.setAttribute("HOST_ID", hostId);
		return element;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public String getName() {
		return name;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getHostId() {
		return hostId;
	}
}
