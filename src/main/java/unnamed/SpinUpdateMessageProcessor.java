package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;

/**
 * <p>The version check processor.
 * This handles a message which includes module version information.</p>
 */
public class SpinUpdateMessageProcessor extends XmlMessageProcessor {

	public static final String NAME = "SpinUpdateMessageProcessor";
	/**
	 * UPDATE_CODE means a package stream is attached and NO_UPDATE_CODE means none; -1 marks a
	 * failure.
	 */
	public static final int UPDATE_CODE = 9100;
	public static final int NO_UPDATE_CODE = 9000;

	public SpinUpdateMessageProcessor() {
	}

	/**
	 * <p>Process an incoming VersionCheck Message.. i.e. try
	 * to serve up an update, if it exists </p>
	 * 
	 * <p>The reply holds a VERSION_CHECK document; an update package
	 * is attached to the reply as a stream.</p>
	 *  
	 */
	public Message process(Message msg) {
		Log.dev("SpinUpdateMessageProcessor", "Processing request");

		super.process(msg);

		// get the version and component version information from the message
		currentElement.getAttribute("LICENSE_ID");
		String peerVersion = currentElement.getAttribute("TD_VERSION");
		String componentVersions = currentElement.getAttribute("COMPONENT_VERSIONS");

		// prepare the response with information about the current TD version
		createDocument();
		Element checkEl = document.createElement("VERSION_CHECK");
		checkEl.setAttribute("TD_VERSION", Version.getVersion());
		document.appendChild(checkEl);

		//send the document as response
		//note that the response at this point may also contain a file pointer to an update package,
		//which is attached later.
		reply.setData(SpinUpdateMessageProcessor.serialize(document));

		// this version does not match use the passed in component versions to find
		// the right zip file to send back to the caller
		if (!Version.sameVersion(peerVersion)) {
			// Without component versions no package can be chosen, so the request falls through to
			// -1.
			if (componentVersions != null && componentVersions.length() > 0) {
				Vector components = new Vector();
				// The delimiters strip a list's toString punctuation; for example "[a, b]" gives
				// the tokens a and b.
				StringTokenizer tok = new StringTokenizer(componentVersions, " [],");
				while (tok.hasMoreTokens()) {
					components.add(tok.nextToken());
				}

				try {

					// locate the update package
					ZipFile updatePackage = UpdateManager.getInstance().findUpdatePackage(components);

					//only respond with an update if one was found
					if (updatePackage != null) {
						reply.setResult(UPDATE_CODE);
						File file = new File(updatePackage.getName());

						// add the Input stream
						FileInputStream fis = new FileInputStream(file);
						// The length is cast to int, so it is exact only below 2^31 bytes.
						reply.setStream(fis, (int) file.length());
						Log.dev("SpinUpdateMessageProcessor", "Update package is " + file.length()
								+ " bytes");
					} else {
						reply.setResult(NO_UPDATE_CODE);
					}
					// Returns whether or not a package was found; only an exception goes on to the
					// -1 below.
					return reply;

				} catch (Exception e) {
					Log.err("SpinUpdateMessageProcessor", e);
					reply.setResult(-1);
				}
			}
			// Reached when no component versions were sent or the package lookup threw.
			Log.err("SpinUpdateMessageProcessor", "Failure to process update");
			reply.setResult(-1);
		} else {
			// the versions match up, so there are no update packages to be found
			reply.setResult(NO_UPDATE_CODE);
		}
		return reply;
	}

	/**
	 * <p>Process the reply as attached by the process method. Note that the passed
	 * in Message holds the request response information, not the original request.</p>
	 *
	 * Result codes to this method are UPDATE_CODE and NO_UPDATE_CODE;
	 * anything else is logged as a failure.
	 */
	public void processReply(Message msg) {
		Log.dev("SpinUpdateMessageProcessor", "Received version check update reply");
		super.processReply(msg);

		// The authority's version; an empty or non-numeric part makes parseInt below throw
		// NumberFormatException.
		String version = currentElement.getAttribute("TD_VERSION");

		// alert the UI: a newer version at the authority (240), or this one is newer, a beta (230)
		String[] theirs = version.split("\\."), mine = Version.getVersion().split("\\.");
		int newer = 0;
		// Compares numeric parts left to right and stops at the first difference. For example,
		// 2.10 against 2.9 gives 10 - 9 = 1, so theirs is newer. Only the shared parts count, so
		// 2.1 and 2.1.3 are equal.
		for (int i = 0; newer == 0 && i < Math.min(theirs.length, mine.length); i++) {
			newer = Integer.parseInt(theirs[i]) - Integer.parseInt(mine[i]);
		}
		if (newer > 0) {
			UiNotifier.getInstance().sendCodedAlert(UiNotifier.MSG_CODE_240,
					version + "|" + TDProperties.getInstance().getProperty("spin.download.url"));
		} else if (newer < 0) {
			UiNotifier.getInstance().sendCodedAlert(UiNotifier.MSG_CODE_230, version);
		}

		if (msg.getResult() == UPDATE_CODE) {
			int size = (int) msg.getStreamLength();

			// A stream length of zero applies nothing and sends no result to the UI.
			if (size > 0) {
				ProgressInputStream pis = new ProgressInputStream(msg.getStream(), size);
				boolean updateResult = UpdateManager.getInstance().applyUpdate(pis, version);

				if (updateResult == true) {
					// Update is ok
					UiNotifier.getInstance().sendUpdateResult(true);
				} else {
					// Update failed
					// Let's check if it is TD version mismatch.
					UiNotifier.getInstance().sendUpdateResult(false);

					if (!Version.sameMajorMinor(version)) {
						return;
					}
				}
			}
		} else if (msg.getResult() == NO_UPDATE_CODE) {
			Log.dev("SpinUpdateMessageProcessor", "Successfull version check with NO UPDATES!");
			UiNotifier.getInstance().sendUpdateResult(false);
		} else {
			Log.err("SpinUpdateMessageProcessor",
				"Problems updating Spin - ERROR(" + msg.getResult() + ")");
			UiNotifier.getInstance().sendUpdateResult(false);
		}
	}

	/**
	 * <p>Send a spin update check message over the network to the
	 * configured version authority on port 443.</p>
	 *
	 * @return the pending reply, or null when no check was sent
	 */
	public PendingReply sendVersionCheck() {
		// Default port, used unless TDVersionAuthority is given as host:port.
		int port = 443;
		String hostAddress;

		// resolve the version authority
		try {
			String authority = TDProperties.getInstance().getProperty("TDVersionAuthority");
			// host, or host:port for an authority on another port
			if (authority.indexOf(':') > 0) {
				// Example: "updates.example:8443" gives port 8443 and host updates.example. A
				// missing property throws here and ends in the null return below.
				port = Integer.parseInt(authority.substring(authority.indexOf(':') + 1));
				authority = authority.substring(0, authority.indexOf(':'));
			}
			hostAddress = InetAddress.getByName(authority).getHostAddress();

		} catch (Exception ex) {
			Log.err("SpinUpdateMessageProcessor", "Version Authority Resolution " + ex.getMessage());
			return null;

		}

		// Send out a check update message to inform the UI.
		UiNotifier.getInstance().sendCheckingUpdates();

		//this prevents this PC from attempting to upgrade from itself.
		try {
			// Compares numeric addresses, so a name that resolves to this peer's own endpoint is
			// also caught. In that case success is reported to the UI and nothing is sent.
			if (hostAddress.
					equalsIgnoreCase(PeerManager.getInstance().getLocalPeer().getEndpoint().
									 getHostAddress())) {
				UiNotifier.getInstance().sendUpdateResult(true);
				return null;
			}
		} catch (Exception ex) {
			Log.err("SpinUpdateMessageProcessor", ex.getMessage());
			return null;
		}

		// setup the basic XML element

		//zero length document with a version check element
		createDocument();
		// The responder reads COMPONENT_VERSIONS and TD_VERSION from this element.
		currentElement = document.createElement("VERSION_CHECK");
		currentElement.setAttribute("COMPONENT_VERSIONS",
									UpdateManager.getInstance().getComponentVersions().toString());
		currentElement.setAttribute("TD_VERSION", Version.getVersion());
		document.appendChild(currentElement);

		// build the message
		Message msg = new Message(new Location(hostAddress, port),
								  SpinUpdateMessageProcessor.serialize(document),
								  NAME);

		PendingReply reply = MessageRouter.getInstance().sendAndWait(msg);

		return reply;
	}

}
