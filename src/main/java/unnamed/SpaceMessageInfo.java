/*
 * Reads and writes the SPACE element that space messages carry. On receipt, loadSpaceFromXml reads
 * id, name, owner and host from the current element. It creates the owner person or host peer
 * locally when they are unknown, connects to the host and to a member's peer that sent its
 * certificate, looks up the space, and moves currentElement to the first child. loadMemberFromXml
 * does the same for a member id. For sending, buildSpaceXml and buildMemberXml each create a fresh
 * document with a single SPACE root. The load methods need currentElement on the SPACE element,
 * and the subclass carries on from the child they leave selected.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Base class for XML messages that carry a SPACE element.
 */
public abstract class SpaceMessageInfo extends XmlMessageProcessor {

	// error code
	public static final int ERROR_CODE             = -100;
   
	// Logger
	private static Log log; 

	// XML name/values  
	protected static final String ATTR_OWNER_ID       = "OWNER_ID";
	protected static final String ATTR_OWNER_EMAIL    = "OWNER_EMAIL";
	protected static final String ATTR_HOST_ID        = "HOST_ID";
	protected static final String ATTR_HOST_CERTIFICATE = "HOST_CERTIFICATE";
	protected static final String ATTR_TIMESTAMP      = "TIMESTAMP";
	protected static final String ATTR_JOIN           = "JOIN";
	protected static final String ATTR_LEAVE          = "LEAVE";
	protected static final String ATTR_ADD            = "ADD";
	protected static final String ATTR_REMOVE         = "REMOVE";
	protected static final String ATTR_SYNC           = "SYNC";
	protected static final String ATTR_MEMBER         = "MEMBER";
	protected static final String ATTR_RESOURCE       = "RESOURCE";
	protected static final String ATTR_ACTIONS        = "ACTIONS";
	protected static final String ATTR_ADDED          = "ADDED";
	protected static final String ATTR_REMOVED        = "REMOVED";
	protected static final String ATTR_SPACE_UPDATE   = "SPACE_UPDATE";
	protected static final String ATTR_MEMBER_ID      = "MEMBER_ID";
	protected static final String ATTR_OBJECT         = "OBJECT";    
	protected static final String ATTR_SPACE_ENCRYPTION  = "SPACE_ENCRYPTION";
	protected static final String ATTR_SYNC_TYPE      = "SYNC_TYPE";
	protected static final String ATTR_AUTHORITATIVE  = "AUTHORITATIVE";
	protected static final String ATTR_CLIENT         = "CLIENT";
	protected static final String ATTR_BAN            = "BAN";
	protected static final String ATTR_FREEZE         = "FREEZE";
	protected static final String ATTR_THAW           = "THAW";
	protected static final String ATTR_EMAIL_INVITE   = "EMAIL_INVITE";
	protected static final String ATTR_USER_EMAIL     = "USER_EMAIL";
	protected static final String ATTR_MOVE           = "MOVE";
	protected static final String ATTR_INVITE         = "INVITE";
	protected static final String ATTR_ISSUER         = "ISSUER";
	protected static final String ATTR_INVITE_KEY     = "INVITE_KEY";
	protected static final String ATTR_ACCESS         = "ACCESS";
	protected static final String ATTR_FROZEN         = "FROZEN";
	protected static final String ATTR_INVITEABLE     = "INVITEABLE";
	protected static final String ATTR_LINK_KEY       = "LINK_KEY";
	/**
	 * PUBLIC_KEY holds the Base64 DER certificate of the sending peer; buildSpaceXml writes it
	 * only when the local peer isn't the space's host.
	 */
	protected static final String ATTR_PUBLIC_KEY     = "PUBLIC_KEY";

	// Protected vars
	protected Space space           = null;
	/**
	 * These fields are filled by the load and build methods and then read by the subclass handling
	 * the message.
	 */
	protected String spaceId;
	protected String spaceName;
	protected Person owner;
	protected Peer host;
	protected Person member;

	/**
	 * The message passes through XmlMessageProcessor, and the same object it was given is
	 * returned.
	 */
	public Message process(Message msg) {
	  super.process(msg);
	  return msg;
	}

	public void processReply(Message replyMsg) {
	  super.processReply(replyMsg);
	}
	
	protected void loadSpaceFromXml() throws SpaceNotFoundException {
		// Grab space id and name from XML document
		spaceId = super.currentElement.getAttribute("ID");
		spaceName = super.currentElement.getAttribute("NAME");
		// Grab owner from XML document
		String ownerId = super.currentElement.getAttribute(ATTR_OWNER_ID);
		String ownerEmail = super.currentElement.getAttribute(ATTR_OWNER_EMAIL);
		// An unknown owner is created from the id and email in the message and registered, so
		// owner is set even on first contact.
		owner = PersonManager.getInstance().getPerson(ownerId);
		if (owner == null) {
		  owner = PersonManager.getInstance().addPerson(new Person(ownerId, ownerEmail));  
		}
		// Grab host from XML document
		String hostId = super.currentElement.getAttribute(ATTR_HOST_ID);
		String hostCertificate = super.currentElement.getAttribute(ATTR_HOST_CERTIFICATE);
		// An unknown host is built from its Base64 certificate and added; a certificate that fails
		// to parse is only logged, leaving host null.
		host = PeerManager.getInstance().getPeer(hostId);
		  
		// Add peer to local system if does not already exist
		if (host == null) {
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(hostCertificate))); 
				host = PeerManager.getInstance().addPeer(certificate, false);	
			} catch (CertificateException ce) {
				Log.err("XMLSpaceMessageProcessor", ce);
			}
		}
		
		// attempt to connect to host - if not current peer
		if (!LocalPeer.getInstance().getPeerId().equalsIgnoreCase(hostId)) {
		  // Skipped when the host is the local peer itself; the id comparison ignores case.
		  PeerManager.getInstance().connectPeer(hostId);	
		}
		// a member's peer sends its certificate: the host adds that peer and connects it
		String peerCertificate = super.currentElement.getAttribute(ATTR_PUBLIC_KEY);
		// The sender comes from the request when there is one, else from the reply, so the same
		// code serves both directions.
		String sourceId = (request != null ? request : reply).getSource();
		// DOM getAttribute returns an empty string for a missing attribute, so length 0 means the
		// sender attached no certificate of its own.
		if (peerCertificate.length() > 0) {
			if (PeerManager.getInstance().getPeer(sourceId) == null) {
				try {
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					// The sender's peer is added with true, where the host is added with false; it
					// is connected below whether it was just added or already known.
					PeerManager.getInstance().addPeer(cf.generateCertificate(new ByteArrayInputStream(Base64.decode(peerCertificate))), true);
				} catch (CertificateException ce) {
					Log.err("XMLSpaceMessageProcessor", ce);
				}
			}
			PeerManager.getInstance().connectPeer(sourceId);
		}
		// look up the space by id
		space = SpaceManager.getInstance().getSpace(spaceId);
		
		// move to next element
		super.currentElement = (Element)super.currentElement.getFirstChild();
	}

	/**
	 * Records the space and resolves its owner and host through the managers; both must be known
	 * locally, since their ids are read directly.
	 */
	protected void buildSpaceXml(Space space) {
		// create document
		createDocument();
		this.space = space;
		// Get space information
		spaceId = space.getSpaceId();
		spaceName = space.getName();
		// Get space owner and host
		owner = PersonManager.getInstance().getPerson(space.getOwnerId());
		host = PeerManager.getInstance().getPeer(space.getHostId());
		// add space to document
		super.currentElement = super.document.createElement("SPACE");
		// add id and name to root element
		super.currentElement.setAttribute("ID", spaceId);
		super.currentElement.setAttribute("NAME", spaceName);
		super.currentElement.setAttribute(ATTR_OWNER_ID, owner.getPersonId());
		super.currentElement.setAttribute(ATTR_OWNER_EMAIL, owner.getEmail());
		super.currentElement.setAttribute(ATTR_HOST_ID, host.getPeerId());
        try {
          // The host certificate is sent as Base64 DER, so a receiver that doesn't know the host
          // can create it in loadSpaceFromXml.
          super.currentElement.setAttribute(ATTR_HOST_CERTIFICATE, new String(Base64.encode(host.getCertificate().getEncoded())));
          // a member's peer adds its own certificate for the host
          X509Certificate local = PeerManager.getInstance().getLocalPeer().getCertificate();
          // A non-host sender adds its own certificate, and only if the local peer has one.
          if (!host.getPeerId().equalsIgnoreCase(PeerManager.getInstance().getLocalPeerId()) && local != null)
            super.currentElement.setAttribute(ATTR_PUBLIC_KEY, new String(Base64.encode(local.getEncoded())));
        } catch (DOMException de) {
          Log.err("XMLSpaceMessageProcessor", de);
        } catch (CertificateEncodingException ce) {
          Log.err("XMLSpaceMessageProcessor", ce);
        }
		super.document.appendChild(super.currentElement);		
	}

	/**
	 * Reads only the space id and member id; member is null when PersonManager doesn't know the
	 * id, because no person is created here.
	 */
	protected void loadMemberFromXml() throws SpaceNotFoundException {
		// Grab space id from XML document
		spaceId = super.currentElement.getAttribute("ID");
		// Grab new member
		String memberId = super.currentElement.getAttribute(ATTR_MEMBER_ID);
		member = PersonManager.getInstance().getPerson(memberId);
		
		// look up the space by id
		space = SpaceManager.getInstance().getSpace(spaceId);
		
		// move to next element
		super.currentElement = (Element)super.currentElement.getFirstChild();
	}

	/**
	 * Uses spaceId as last set by a load or build call, and names the session's own person as the
	 * member.
	 */
	protected void buildMemberXml() {
		// create document
		createDocument();
		// add root element
		super.currentElement = super.document.createElement("SPACE");
		// add id
		super.currentElement.setAttribute("ID", spaceId);
		// add local member id
		super.currentElement.setAttribute(ATTR_MEMBER_ID, Session.getInstance().getPersonId());
		super.document.appendChild(super.currentElement);		
	}

}
