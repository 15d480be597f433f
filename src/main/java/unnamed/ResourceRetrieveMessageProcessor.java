package unnamed;

import com.calsavan.spin.api.common.BinaryDataObject;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.SmtpMail;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;
import com.calsavan.spin.security.antivirus.AntivirusScanner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Handles RETRIEVE messages, which request a resource from a peer and return
 * its content as a stream.
 */
public class ResourceRetrieveMessageProcessor extends ResourceMessageProcessor {

	// name of this MessageProcessor
	public static final String NAME = "ResourceRetrieveMessageProcessor";
	/**
	 * These are used only by scanForVirus, to print the date the resource was added in the
	 * advisory mail.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE MMMM dd, yyyy");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
	/**
	 * requestResource writes these attribute names and process reads them, so both sides must use
	 * the same names.
	 */
	protected static final String UF_ATTR = "uf"; 		//Upload fitness of the requester
	protected static final String MR_ATTR = "mr"; 		//Meta resource flag
	/**
	 * process replies with this code when no upload slot is free. processReply recognises it and
	 * reads TIME_TO_WAIT from the reply.
	 */
	protected static final int BUSY_CODE = -3099;		//Upload slots are full; retry later
	
	public void init() {
		
	}
	/**
	 * If the requesting person may access the space and an upload slot is
	 * free, the resource is returned in a stream. Otherwise, the request fails.
	 *
	 * @param message the RETRIEVE request
	 */
	public Message process(Message message) {

		// call super() to initialize common message params.
		super.process(message);

		// look up the requested resource.
		Resource resource = SpinResourceManager.getInstance().getResource(resourceId);

		try {
			// get the space.
			SpaceManager.getInstance();
			Space space = SpaceManager.getSpace(spaceId);
			SpaceArchive downloadQueue = space.getDownloadQueue();

			// An unknown resource or a non-binary one is answered with ERROR_UNKNOWN_RESOURCE.
			if (resource != null && resource.isBinary()) {
				//Read the contents of the message
				long resumeMark = Long.parseLong(currentElement.getAttribute("RESUME_MARK"));
				String personId = currentElement.getAttribute("PERSON_ID");
				String resultDestination = currentElement.getAttribute("RESULT_DESTINATION");
				
				//Check the priority of the resource retrieve
				long requestFitness = 0;
				// DOM getAttribute returns an empty string for a missing attribute, so an absent
				// uf leaves fitness at 0 and an absent mr leaves metaResource false.
				String fitness = currentElement.getAttribute(UF_ATTR);
				if (fitness != null && fitness.length() > 0) {
					requestFitness = Long.parseLong(fitness);
				}
				
				//Check if it's a meta resource
				boolean metaResource = false;
				String meta = currentElement.getAttribute(MR_ATTR);
				if (meta != null && meta.length() > 0) {
					metaResource = Boolean.valueOf(meta).booleanValue();
				}
				
				// check that the requesting person may retrieve resources
				// of this space.
				if(space.isMember(personId) || personId.equalsIgnoreCase(spaceId)) {
					//Make a data object to hold the binary content
					BinaryDataObject bdo = new BinaryDataObject(null, 0);

					// make sure the resource is present in the download queue and that steaming
					// was successful.
					if (downloadQueue.hasResource(resourceId)
							&& downloadQueue.streamResource(resourceId, bdo, resumeMark)) {

						//Create an input stream to handle the actual read
						InputStream in = new PeerTransferInputStream(bdo.getInputStream(),
								bdo.getSize(), resourceId, personId,
								downloadQueue);
						
						//Check if there is a free slot to upload this file
						if (downloadQueue.registerUpload(resource, personId, (PeerTransferInputStream) in, metaResource)) {
							//Set the stream in the bdo so it does not use the old input stream
							bdo.setInputStream(in);

							// add the resource to the document.
							createResourceElement(resourceId, spaceId);

							//Add the resume mark to the message
							Element retrieve = document.createElement("RETRIEVE");
							// The resume mark is echoed back so that the requester's processReply
							// can pass it to addRemoteResource.
							retrieve.setAttribute("RESUME_MARK", Long.toString(resumeMark));
							retrieve.setAttribute("RESULT_DESTINATION", resultDestination);
							currentElement.appendChild(retrieve);

							//Set the resource into the reply message
							reply.setData(XmlMessageProcessor.serialize(document));
							// The reply streams through the PeerTransferInputStream set into bdo
							// above, which is the stream registered with the download queue.
							reply.setStream(bdo.getInputStream(), bdo.getSize());
							reply.fetchPublicKey();

							//If all went well, set result to OK
							reply.setResult(1);
						}
						else {
							// When no slot is free the stream is closed and never sent; the reply
							// carries only a wait hint.
							try { in.close(); }catch (IOException e) {}	// Don't use the stream
							
							//Get the time to wait for an open upload slot
							long minWait = downloadQueue.getMinUploadTime();
							
							//Build a message with a hint to when the best time to retry might be
							Element retrieve = document.createElement("RETRIEVE");
							// The requester's processReply stores this value as the peer's next
							// upload delay.
							retrieve.setAttribute("TIME_TO_WAIT", Long.toString(minWait));
							currentElement.appendChild(retrieve);
							reply.setData(XmlMessageProcessor.serialize(document));
							
							Log.err(NAME, "Upload slots filled - next slot open in " + minWait + " ms");
							reply.setResult(BUSY_CODE);
						}
					}
					else {
						// resource is not present in space - respond with
						// result FAIL_RETRIEVE.
						Log.err(NAME, personId + " requested resource "
								+ resourceId
								+ " but resource was unknown.");
						reply.setResult(ERROR_UNKNOWN_RESOURCE);
					}
				}
				else {
					// The request is refused with -3 when personId is neither a member of the
					// space nor the space id itself.
					Log.err(NAME, "Cannot authorize requested resource "
							+ resource.getName() + "for person "
							+ personId);
					reply.setResult(-3);
				}
			}
			else {
				// resource is not present in space - respond with
				// result FAIL_RETRIEVE.
				Log.err(NAME, resourceId + " resource was unknown.");
				reply.setResult(ERROR_UNKNOWN_RESOURCE);
			}

		}
		catch (SpaceNotFoundException e) {
			Log.err(NAME, message.getSource()
					+ " requested resource from unknown space - " + spaceId);
			// A reply for an unknown space carries ERROR_PROCESSING.
			reply.setResult(ERROR_PROCESSING);
		}

		return reply;
	}

	/**
	 * Handle a reply from the RETRIEVE operation.  Only if the result is SUCCESS
	 * will the content be read.  Anything else will indicate an error.
	 *
	 * @param message
	 */
	public void processReply(Message message) {
		//Pop this request off the download stack
		RetrieveRequest req = (RetrieveRequest) PendingReplies.getInstance().find(message).getData();
		this.resourceId = req.getResource().getResourceId();
		Resource resource = SpinResourceManager.getInstance().getResource(this.resourceId);
		// The active peer is removed before the result is checked, so this happens for success,
		// busy and error replies alike.
		resource.removeActivePeer(req.getPeer().getPersonId());
		
		if (message.getResult() == 1) {
			// mark the request as complete.
			PendingReplies.getInstance().complete(message);
			// Only a successful reply is marked complete in PendingReplies.
			try {
				super.processReply(message);
				message.getConnection().toString();
				
				//Read the resume mark
				SpaceManager.getInstance();
				Space space = SpaceManager
						.getSpace(spaceId);
				SpaceArchive downloadQueue = space.getDownloadQueue();
				// This is the mark the request sent, which is the size already archived. It tells
				// addRemoteResource where the incoming data continues.
				long resumeMark = Long.parseLong(currentElement.getAttribute("RESUME_MARK"));

				StreamGovernor governor = new StreamGovernor(message.getStream(), message.getSender());
				try {
					BinaryDataObject bdo = new BinaryDataObject(governor, message.getStreamLength());

					// call addRemoteResource() from downloadQueue.
					Log.dev(NAME, "Start archive of resource " + resource.getName()
							+ " from " + message.getSource());
					if (downloadQueue.addRemoteResource(resource, bdo, true, resumeMark)) {
						Log.dev(NAME, "Successfull archive of resource "
								+ resource.getName());
					}
					else {
						// error archiving resource.
						Log.dev(NAME, "Failed archive of resource "
								+ resource.getName());
						
						message.getConnection().allowClose();    // Request to pause the connection nicely
						message.getConnection().close();    // Close it anyway just in case
					}
				}
				finally {
					// The governor is released even if archiving throws.
					governor.releaseGovernor();
				}

				// scan the archived file for viruses if antivirus scanning
				// is enabled.
				if (AntivirusScanner.getInstance().isEnabled() && space.isVirusScanEnabled()) {
					// scan for viruses
					scanForVirus(space, resource);
				}
			}
			catch (Exception e) {
				// Any failure after the request was completed is only logged; no error reaches the
				// UI.
				Log.err(NAME, "Problems processing resource retrieve reply.");
			}
		}
		else if (message.getResult() == BUSY_CODE) {
			//Attempt to determine how long to wait before the next upload
			//  will be able to start.  Set the result on the peer.
			super.processReply(message);
			String timeToWait = currentElement.getAttribute("TIME_TO_WAIT");
			if (timeToWait != null && timeToWait.length() > 0) {
				Peer peer = PeerManager.getInstance().getPeer(message.getSource());
				if (peer != null) {
					long waitTime = Long.parseLong(timeToWait);
					peer.setNextUploadDelay(waitTime);
				}
			}
			
			// print a message saying the attempt to retrieve the file failed.
			Log.err(NAME, "Problems retrieving resource " + resourceId
					+ " from "
					+ PeerManager.getInstance().getPeerName(message.getSource())
					+ " ERROR(" + message.getResult() + ")");

			//If the UI wants to know about upload attempts, let it know.
			UserInterfaceMessenger.sendUIMessage(-1400, resourceId + "|" + req.getPeer().getPersonId() + "|" + message.getResult());
		}
		else {
			// print a message saying the attempt to retrieve the file failed.
			Log.err(NAME, "Problems retrieving resource " + resourceId
					+ " from "
					+ PeerManager.getInstance().getPeerName(message.getSource())
					+ " ERROR(" + message.getResult() + ")");

			//If the UI wants to know about upload attempts, let it know.
			UserInterfaceMessenger.sendUIMessage(-1400, resourceId + "|" + req.getPeer().getPersonId() + "|" + message.getResult());
		}
	}

	/**
	 * Scans a temporary copy of an archived resource; an infected resource is
	 * removed from the space and its originator is notified by e-mail.
	 */
	private void scanForVirus(Space space,
			Resource resource) {

		SmtpMail mail;

		Log.dev(NAME, "Start archive antivirus scan of resource " + resource.getName());
		// temporary archive of file.
		String path = space.getDownloadQueue().makeTemporaryCopy(resource);

		if (path != null) {
			// scan the file for virus.
			int result = AntivirusScanner.getInstance().scanPath(path);

			// A result of 1 or 2 removes the resource. Any other result deletes only the temporary
			// copy.
			if (result == 2
					|| result == 1) {
				// if one declared convicted
				// then the file is removed.
				Log.dev(NAME, "Virus Detected in archiving resource "
						+ resource.getName());
				mail = new SmtpMail();
				
				//Fetch the original poster of this resource
				Person infected;
				String createdBy = resource.getOwnerId();
				infected = PersonManager.getInstance().getPerson(createdBy);
				
				// With no known originator, no mail is sent, but the resource is still deleted
				// below.
				if (infected != null) {
					Log.dev(NAME, "Resource originator found: " 
							+ infected.getUsername() 
							+ " - Sending advisory email on virus in file: " 
							+ resource.getName());


					// address the mail to the originator
					mail.addToAddress(infected.getEmail());

					//Get the id of the local person
					String myId = Session.getInstance().getPersonId();
					String fromAddress;
					// Without a local person id, the mail is sent from a fixed sender name.
					if (myId == null) {
						fromAddress = "AutomatedRemoval";
					}
					else {
						fromAddress = PersonManager.getInstance().getAlias(myId);
					}
					
					
					mail.setFromAddress(fromAddress);
					mail.setSubject("ATTENTION: Virus detected in your SPIN file addition: \"" 
							+ resource.getName() + "\".");
					StringBuffer mailbody = new StringBuffer();
					String separator = System.getProperty("line.separator");
					
					//Create the email's greeting
					mailbody.append(infected.getUsername());
					mailbody.append(",");
					mailbody.append(separator);
					mailbody.append(separator);
					
					//Create the body text indicating we had to remove their 
					//  file due to virus detection.
					mailbody.append("Please be advised that the file, \"");
					mailbody.append(resource.getName());
					mailbody.append("\", you added to SPIN ");
					mailbody.append("on ");
					// resourceId was set by processReply to this resource's id before the scan.
					Date addedAt = space.getResourceDate(resourceId);
					mailbody.append(dateFormat.format(addedAt));
					mailbody.append(" at ");
					mailbody.append(timeFormat.format(addedAt));
					mailbody.append(", was removed from the objective, \"");
					try {
						// The space name is stored URL-encoded. If decoding fails, the quotes in
						// the mail stay empty.
						mailbody.append(URLDecoder.decode(space.getEncodedName(), "UTF-8"));
					}
					catch (UnsupportedEncodingException e) {
						Log.err(NAME, e);
					}
					mailbody.append("\", due to virus detection on the host.");
					mailbody.append(separator);
					mailbody.append(separator);
					
					//Create the body text pleading for antivirus
					mailbody.append("Please update your antivirus software and " 
								  + "scan ALL files for viruses before adding "
								  + "files to the SPIN platform.");
					mailbody.append(separator);
					mailbody.append(separator);
					
					//Create a farewell and signature
					mailbody.append("Sincerely,");
					mailbody.append(separator);
					mailbody.append(separator);
					mailbody.append("Your automated SPIN antivirus detection system.");
					mailbody.append(separator);
					
					mail.setBodyText(mailbody.toString());
					mail.sendMail(false);
					Log.dev(NAME, "Virus advisory email sent.");
				}
				Log.dev(NAME, "Starting removal of infected file: " 
						+ resource.getName());
				space.deleteResource(resource.getOwnerId(), resource.getResourceId());
				Log.dev(NAME, "Finished removal of infected file: " 
						+ resource.getName());
				// Returning here skips the final "Finished" log for infected resources.
				return;
			}
			else {
				File f = new File(path);
				if (f != null && f.exists()) {
					f.delete();
				}
			}
		}
		else {
			Log.err(NAME, "Could not get temporary virus scanning path for file: " + resource.getName());
		}
		
		Log.dev(NAME, "Finished archive antivirus scan of resource " + resource.getName());
	}

	/**
	 * Sends a RETRIEVE request for a resource to a peer.
	 *
	 * @param resource the resource to retrieve
	 * @param spaceId the space holding the resource
	 * @param resultDestination the result destination
	 * @param peerId the peer to retrieve the resource from
	 */
	protected void requestResource(Resource resource,
			String spaceId, String resultDestination, String peerId) {

		try {
			SpaceManager.getInstance();
			Space space = SpaceManager
					.getSpace(spaceId);
			SpaceArchive downloadQueue = space.getDownloadQueue();
			
			// The transfer check spans all spaces, so a resource already being transferred is not
			// requested a second time.
			if (SpaceArchive.isTransferring(resource.getResourceId())) {
				Log.err(NAME, "WARNING: YOU ARE ALREADY ATTEMPTING TO DOWNLOAD THE RESOURCE " + resource.getName());
				return;
			}

			// create resource element.
			createResourceElement(resource.getResourceId(), spaceId);

			// process on the peer checks this id against the space's membership.
			String personId = Session.getInstance().getPersonId();
			
			Element retrieveElement = document.createElement("RETRIEVE");
			retrieveElement.setAttribute("PERSON_ID", personId);
			retrieveElement.setAttribute("RESULT_DESTINATION", resultDestination);
			
			//Create an attribute for how important this request is
			long requestFitness = space.calculateUploadFitness();
			retrieveElement.setAttribute(UF_ATTR, Long.toString(requestFitness));
			
			//Create an attribute for whether this is a meta resource
			boolean metaResource = resource.isMetaResource();
			retrieveElement.setAttribute(MR_ATTR, Boolean.toString(metaResource));
			
			// Mark our current position in the resource so the transfer can resume from it.
			retrieveElement.setAttribute("RESUME_MARK", Long.toString(downloadQueue.getArchivedSize(resource)));
			currentElement.appendChild(retrieveElement);

			Message message = new Message(peerId, XmlMessageProcessor.serialize(
					document), NAME);
			message.startStreaming();
			// send the message to the peer.
			MessageRouter.getInstance().sendWithData(
					message,
					new RetrieveRequest(
							resource,
							PeerManager.getInstance().getPeer(peerId)
									.getPerson()));
			// processReply removes this active peer again when the reply arrives.
			resource.addActivePeer(
							PeerManager.getInstance().getPeer(peerId)
									.getPerson().getPersonId());

			// sent a message to the UI indicating that the resource is currently downloading
			UserInterfaceMessenger.sendUIMessage(1400, resourceId + "|" + PeerManager.getInstance().getPeer(peerId).getPerson().getPersonId());
		}
		catch (Exception e) {
			// Any failure while building or sending the request is logged, and no request is sent.
			Log.err(NAME, e);
			Log.err(NAME, "Problems creating retrieve message for resource: "
					+ resource.getName());
		}
	}
}
