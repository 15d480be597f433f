/*
 * Runs both ends of a space synchronization exchange. The requesting copy calls sendSyncRequest,
 * which puts its host timestamp, member id, missing transaction ids and pending add, remove and
 * modify transactions into a SYNC element and sends it to the host. On the host, process loads the
 * space and runs applySync between startSync and finishSync. applySync applies the member's
 * pending changes, collects the ids it rejected, and answers with a SYNC element holding the newer
 * host transactions. Back on the requester, processReply drops the rejected pending changes and
 * applies the host's transactions through applyAuthoritative. It may instead rejoin the space, or
 * delete the copy when membership is lost. All methods share the inherited document,
 * currentElement, space, reply and request fields, so each step builds on the XML state left by
 * the one before.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This message processor handles requests to synchronize a resourceSpace.
 */
public class SpaceSyncMessageProcessor extends SpaceMessageInfo
{
    /* Used as a log tag. */
    public static final String LOG_TAG = "SpaceSyncMessageProcessor";

    /* Error code for failed sync requests. */
    protected static final int SYNC_FAILED_CODE = -1000;

    /* The user ID included in a sync request. */
    protected String memberId;

    /**
     * Does nothing.
     */
    public void init()
    {
    }
    
    /**
     * This processes a request to synchronize a resource space. The space named in the request is
     * loaded, the pending transactions of the requesting member are applied, and the reply data
     * contains the transactions the member is missing. If the space is unknown or the member was
     * banned, the reply carries the -100 result and the member XML.
     * 
     * @param message The Message to be processed.
     * 
     * @return The resulting reply to the request.
     */
    public Message process(Message message)
    {
        // Must run first, because this class never assigns currentElement, document or reply, yet
        // every step below reads or writes them.
        super.process(message);

        try
        {
            /* Load the space named in the request. */
            loadSpaceFromXml();

            /* The member requesting the sync. */
            memberId = currentElement.getAttribute("MEMBER_ID");
            // Sets the success value that processReply checks. applySync may overwrite it with -2
            // or SYNC_FAILED_CODE, and in those cases returns without adding a SYNC element,
            // though the document is still serialized into the reply.
            reply.setResult(1);

            // The host side expects a LocalSpace here. sendSyncRequest on the requester works with
            // a RemoteSpace instead.
            LocalSpace localSpace = (LocalSpace)space;
            localSpace.startSync();
            try
            {
                // Both changes the space and appends the SYNC element to the document that is
                // serialized next, so it has to finish before setData.
                applySync(localSpace);
            }
            finally
            {
                /* a banned or removed member throws: the lock is released all the same */
                localSpace.finishSync();
            }
            
            /* The Xml to be sent back must contain the new timestamp. */
            reply.setData(serialize(document));
        }
        catch (SpaceNotFoundException e)
        {
        	/* The space is unknown, or the member was banned. */
        	Log.err(LOG_TAG, message.getSource() + " requested sync on an unknown space - " + spaceName);
            // Because a banned member is routed here as well, the requester reacts to this result
            // by deleting its local copy of the space.
            reply.setResult(ERROR_CODE);
            // Adds the member XML so that the requester's ERROR_CODE branch has something to give
            // to loadMemberFromXml.
            buildMemberXml();
	        reply.setData(serialize(document));            
        }       
        
        // The same reply object comes back on every path; only its result and data differ.
        return reply;
    }

    /**
     *  Processes a reply to a sync request. A successful reply contains the transactions of the
     *  resource space that are applied to the local copy.
     *
     * @param message The Message to be processed.
     */
    public void processReply(Message message)
    {
        // Result dispatch: 1 is success, -4 asks for a rejoin, ERROR_CODE means the membership is
        // gone, and any other value is only logged.
        if (message.getResult() == 1)
        {
            super.processReply(message);

            try
            {
                /* Load the space named in the reply. */
                loadSpaceFromXml();

                // This is the host's local timestamp after it applied this member's changes, as
                // written by addSyncElement. A value that is not a number throws, and the
                // Throwable catch below logs it.
                long remoteTimestamp = Long.parseLong(currentElement.getAttribute("TIMESTAMP"));
                
                String rejected = currentElement.getAttribute("REJECTED");
                if(rejected != null && rejected.length()>0)
            	{
                	// REJECTED holds a Vector printed with toString, such as "[a, b]". Brackets,
                	// commas and spaces are delimiters, so the tokens are "a" and "b". An empty
                	// vector prints "[]" and yields no tokens.
                	StringTokenizer st = new StringTokenizer(rejected, "\t\n\r\f[], ");
                	while(st.hasMoreTokens())
                	{
                		String rejectedId = st.nextToken();
                		// Dropping a rejected change from history stops the next sync request from
                		// sending it again.
                		space.history.dropPending(rejectedId);
                	}                	
            	}
                
                /* Add received transactions to the local space. */
                if (space.getLocalTimestamp() != remoteTimestamp)
                {
                   // getElementsByTagName returns every descendant TRANSACTION element in document
                   // order, so transactions are applied in the order the host wrote them.
                   NodeList nodes = currentElement.getElementsByTagName("TRANSACTION");          
                   applyAuthoritative(nodes, remoteTimestamp);
                }
            }
            /* An unknown space is ignored. */
            catch (SpaceNotFoundException e)
            {
            }
            catch (Throwable t) 
            {
               // Covers all other failures, including a bad TIMESTAMP or an unexpected child node,
               // so that one faulty reply does not escape to the caller.
               Log.err(LOG_TAG, "Problems sychnronizing space " + spaceName + " from " + message.getSource());
               Log.err(LOG_TAG + ":processReply", t);
            }
        }
        
        else if(message.getResult() == -4)
        {
        	Log.dev(LOG_TAG, "Need to re-join space");
            // A -4 reply is not parsed. The space comes from the data that sendSyncRequest
            // registered through sendWithData, which is why the cast to RemoteSpace matches that
            // method's parameter.
            PendingReplies registry = PendingReplies.getInstance();
            space = (Space)registry.find(message).getData();
            SpaceJoinProcessor jsp = new SpaceJoinProcessor();            
            jsp.sendJoinRequest((RemoteSpace)space);
        }
        
        else if(message.getResult() == ERROR_CODE)
        {
        	// Unlike the -4 branch, this reply is parsed, because the member XML the host built
        	// has to be read.
        	super.processReply(message);
        	
        	/*Remote user indicates that they are no longer a member.
        	 * Delete the local copy of the space.
        	 */            
            try
            {
            	// The member is read and the whole local copy is then deleted. Any exception is
            	// only logged, and the copy stays.
            	loadMemberFromXml();
             	SpaceManager.getInstance().deleteSpace(space.getSpaceId());
            } catch(Exception e)
            {
            	Log.err(LOG_TAG, e);
            }	
        }
        
        else
        {
        	// For example, the -2 the host returns for an empty member id ends up here.
        	Log.err(LOG_TAG, "Problems syncing " + spaceName + " ERROR(" + message.getResult() + ")");   
        }
    }

    /**
     * Creates and sends a synchronization request for the given resource space.
     * 
     * @param space The resourceSpace to synchronize.
     * 
     * @return The pending response to the request.
     */
    protected PendingReply sendSyncRequest(RemoteSpace space)
    {
        // Called before the SYNC element is built, because that element is created from document
        // and appended to currentElement.
        buildSpaceXml(space);
        Element synchronizationElement = document.createElement("SYNC");
        // The host uses this value as the first transaction index to send back. A negative value
        // makes the host remove the member instead of syncing.
        synchronizationElement.setAttribute("TIMESTAMP", Long.toString(space.getHostTimestamp()));
        String userId = Session.getInstance().getUserId();
        
        // A null user id is sent as an empty string, and applySync on the host answers that with
        // -2.
        if(userId==null)
        {
        	userId = "";
        }
        
        synchronizationElement.setAttribute("MEMBER_ID", userId);

        // With a negative host timestamp, only a bare SYNC element is sent, with no missing ids
        // and no pending changes.
        if (space.getHostTimestamp() >= 0)
        {
           Vector missingTransactions = space.getMissingIds();
           
           // Missing ids are reported only after a successful host sync has set hostSynced and the
           // copy has local transactions. The toString form "[3, 7]" is split by the host into the
           // integers 3 and 7, so the ids must be numeric.
           if(missingTransactions.size() > 0 && space.getLocalTimestamp()>0 && space.hostSynced)
           {
        	   Log.err(LOG_TAG, "MISSING THE FOLLOWING TRANSACTIONS " + missingTransactions.toString() + " FROM SPACE " + space.getName());
        	   synchronizationElement.setAttribute("MISSING_TRANS", missingTransactions.toString());
           }     
           
           Vector pending = space.getPendingAddIds();
           Vector removals = space.getPendingRemoveIds();
           Vector modifies = space.getPendingModifyIds();
           
           // Each pending add travels with its object XML so the host can create the object. The
           // exception is an object that also has a pending removal, which gets only its
           // transaction element.
           for(int i = 0; i < pending.size(); i++)
           {
        	   Transaction trans = space.getPendingAdd((String)pending.get(i));
        	   Element objectElement = trans.toElement(document);
        	   
        	   String objectId = trans.getObjectId();

               if(!removals.contains(objectId))
               {
	               // Person ids are checked before resources, so an id known to both managers is
	               // sent as a person.
	               if(PersonManager.getInstance().containsPersonId(objectId))
	               {
	            	   Person subset = PersonManager.getInstance().getPerson(objectId);
	            	   if(subset != null)
	            	   {
	            		   objectElement.appendChild(subset.toXml(document));
	            	   }
	               }
	               else if (SpinResourceManager.getInstance().hasResource(objectId))
	               {
	            	   Resource sub = SpinResourceManager.getInstance().getResource(objectId);
	            	   
	            	   if(sub != null)
	            		   objectElement.appendChild(sub.toXml(document));
	            	   else
	            		   Log.err(LOG_TAG, "Generating sync: resource was null");
	               }
	               else
	               {
	            	   Log.err(LOG_TAG, "Generating sync - cannot find object for id " + objectId);
	               }
               }
	           
	           // The transaction element is appended even when no object XML could be attached.
	           // The host then takes its ADD branch for transactions without a child.
	           synchronizationElement.appendChild(objectElement);
           }
           
           // A removal needs no object XML; the transaction element alone identifies the object.
           for(int i = 0; i < removals.size(); i++)
           {
        	   Transaction trans = space.getPendingRemoval((String)removals.get(i));
        	   Element trans_element = trans.toElement(document);
        	   synchronizationElement.appendChild(trans_element);
           }         
           
           // Pending modifies follow the adds and removals and carry the current resource XML. A
           // modify sent without a child is only logged by the host.
           for(int i = 0; i < modifies.size(); i++)
           {
        	   Transaction trans = space.getPendingModify((String)modifies.get(i));
        	   Element objectElement = trans.toElement(document);
        	   
        	   String objectId = trans.getObjectId();
        	   
        	   if(!removals.contains(objectId))
               {
        		   if (SpinResourceManager.getInstance().hasResource(objectId))
	               {
	            	   Resource sub = SpinResourceManager.getInstance().getResource(objectId);
	            	   
	            	   if(sub != null)
	            		   objectElement.appendChild(sub.toXml(document));
	            	   else
	            		   Log.err(LOG_TAG, "Generating sync: resource was null");
	               }
	               else
	               {
	            	   Log.err(LOG_TAG, "MODIFIED OBJECT WAS NOT A RESOURCE");
	               } 
               }
        	   else
        	   {
        		   Log.err(LOG_TAG, "RESOURCE WAS REMOVED -CANNOT MODIFY");
        	   }
        	   
        	   synchronizationElement.appendChild(objectElement); 
           }
        }
        
        currentElement.appendChild(synchronizationElement);

        Message message = new Message(space.getHostId(), serialize(document), LOG_TAG);
        message.markAcknowledged();
        // The routing id is the class name plus the space id, so every sync request for the same
        // space uses the same id.
        String requestId = getClass().getName() + ":" + space.getSpaceId();
        message.createRoutingId(requestId);
        message.fetchPublicKey();

        // The space is stored with the pending reply, and the -4 branch of processReply reads it
        // back from there.
        return MessageRouter.getInstance().sendWithData(message, space);
    }

    /**
     * Applies the pending transactions of the requesting member to the local copy and adds a sync
     * element with the transactions the member is missing. A negative timestamp removes the member.
     * @throws SpaceNotFoundException if the member may not modify the space.
     */
    private void applySync(LocalSpace localSpace) throws SpaceNotFoundException
    {
	   // This is the requester's host timestamp from sendSyncRequest. It serves both as the leave
	   // signal and as the start index for appendTransactions.
	   long remoteTimestap = Long.parseLong(currentElement.getAttribute("TIMESTAMP"));
	   
	   /* The timestamp should be larger than 0 */
	   if (remoteTimestap < 0)
	   {
		   // A negative timestamp means the member leaves. This check comes before the member id
		   // check, and the reply gets the member XML but no SYNC element.
		   localSpace.removePerson(PersonManager.getInstance().getPerson(memberId));
		   buildMemberXml();
		   reply.setResult(SYNC_FAILED_CODE);
		   return;
	   }
	   
	   String errorMessage = "";
	   Vector rejected = new Vector();
	   
	   if(memberId == null || memberId.length() < 1)
	   {
		   Log.err(LOG_TAG, "No memberID in sync message: " + request);
		   // -2 goes back without a SYNC element, so the requester just logs the result.
		   reply.setResult(-2);
		   return;
	   }
	   
	   /* Check to make sure the user is allowed to modify the space. */
	   if (localSpace.allowModify(memberId) == false)
	   {
		   Log.dev(LOG_TAG, "Faking unknown space exception - user was banned");
		   throw new SpaceNotFoundException();
	   }   

	   // join is tried only when hasAttribute fails, because of the short-circuit.
	   if(localSpace.hasAttribute(memberId) || localSpace.join(memberId, false))
	   {
			String missingTransactionIds = currentElement.getAttribute("MISSING_TRANS");
			
			// Peers other than the requester are notified only when at least one change was
			// applied.
			if(applyPending(currentElement.getElementsByTagName("TRANSACTION"), memberId, rejected)>=1)
				(new SpaceUpdateProcessor()).notifyPeers(localSpace, request.getSource());
			
			// Runs after applyPending, so the reply's timestamp and transactions already include
			// the member's accepted changes, and the rejected ids are complete.
			addSyncElement(remoteTimestap, localSpace, memberId, missingTransactionIds, rejected);
			// Records the host's local timestamp for the peer that sent this request.
			localSpace.peerTimestamps.put(request.getSource(), (new Long(localSpace.getLocalTimestamp())));
	   }
	   else
	   {
		   Log.err(LOG_TAG, PersonManager.getInstance().getDisplayName(memberId) + " cannot join " + spaceName + " for sync.");
		   reply.setResult(SYNC_FAILED_CODE);
		   return;
	   }
   }
   
   /**
    * Runs on the requester. It applies only AUTHORIZED transactions from the host reply, skips
    * every other status, and works under the space's syncLock.
    */
   private void applyAuthoritative(NodeList nodes, long timestamp)
   {
   	   try
   	   {
   		   RemoteSpace localSpace = (RemoteSpace)space;

	   		/* Raise the priority of this thread while the transactions are applied. */
	   		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        
   			// Holding syncLock keeps other code that locks it from seeing the space halfway
   			// through a batch.
   			synchronized(localSpace.syncLock)
   			{
	   			for (int i = 0; i < nodes.getLength(); i++)
	   			{
	   				Element next = (Element)nodes.item(i);
	   				Transaction newTransaction = new Transaction(next);
	
	   				if ((newTransaction.getStatus()).equalsIgnoreCase("AUTHORIZED"))
	   				{
	   					if (newTransaction.getType().equalsIgnoreCase("ADD"))
	   					{
	   						if (( next.hasChildNodes()))
	   						{
	   							Element subset = (Element)next.getFirstChild();
	   							if (subset.getTagName().equalsIgnoreCase("RESOURCE"))
	   							{
	   								Resource newResource = new Resource(subset);
	   								if (localSpace.processResource(newTransaction, newResource) < 0) 
	   								{
	   									Log.err(LOG_TAG, "Problem adding resource to remote space");
	   								}
	   							}
	   							else if (subset.getTagName().equalsIgnoreCase("PERSON"))
	   							{
	   								Person newMember = new Person(subset);
	   								if (newMember == null)
	   								{
	   									Log.dev(LOG_TAG, "person object is null");
	   								}
	   								if (localSpace.processTransaction(newTransaction, newMember) < 0)
	   								{
	   									Log.err(LOG_TAG, "Problem adding member to remote space");
	   								}
	   							}
	   							else
	   							{
	   								Log.err(LOG_TAG, "Space object of type " + subset.getTagName() + 
	   										"not supported");
	   							}
	   						}
	   						else
	   						{
	   						   // An ADD with no object XML is handed to dispatchResource instead
	   						   // of processResource.
	   						   localSpace.dispatchResource(newTransaction);
	   						}
	   					}
	   					else if ((newTransaction.getType()).equalsIgnoreCase("REMOVE"))
	   					{
	   						try
	   						{
	   							if  (localSpace.dispatchTransaction(newTransaction) < 0)
	   							{
	   								Log.err(LOG_TAG, "Problem removing object from remote space");
	   							}
	   						}
	   						catch (Exception e)
	   						{
	   							Log.err(LOG_TAG, "Problem removing object during authoritative synchronization.");
	   						}
	   					}
	   					else if (newTransaction.getType().equalsIgnoreCase("MODIFY"))
	   					{
	   						if ((next.hasChildNodes()))
	   						{
	   							Element subset = (Element)next.getFirstChild();
	   							if (subset.getTagName().equalsIgnoreCase("RESOURCE"))
	   							{
	   								Resource newResource = new Resource(subset);
	   								// A MODIFY that carries resource XML goes through
	   								// processAndDownload, while one without a child goes through
	   								// applyModify.
	   								if (localSpace.processAndDownload(newTransaction, newResource) < 0) 
	   								{
	   									Log.err(LOG_TAG, "Problem adding resource to remote space");
	   								}
	   							}
	   							else
	   							{
	   								Log.err(LOG_TAG, "MODIFIED OBJECT WAS NOT RESOURCE");
	   							}
	   						}
	   						else
	   						{
	   							localSpace.applyModify(newTransaction);
	   						}
	   					}
	   					else
	   					{
	   						Log.err(LOG_TAG, "Transaction type " + newTransaction.getType() +
	   					    		" not supported");
	   					}
	   				}
	   			}

	   			// If the host reported 8, the host timestamp becomes 8 only when the local
	   			// timestamp also reads 8 after the loop. Otherwise it stays as it was, so the next
	   			// request starts again from the old index.
	   			long lastTimestamp = localSpace.getLocalTimestamp();
	   			if (lastTimestamp == timestamp)
	   			{
	   				localSpace.setHostTimestamp(timestamp);
	   			}
	   			else
	   			{
	   				Log.err(LOG_TAG, "FAILURE TO SYNCHRONIZE " + localSpace.getName() + " SPACE.");
	   			}

	   			// Set whether or not the timestamps matched. This flag is what allows
	   			// sendSyncRequest to report missing transactions later.
	   			localSpace.hostSynced = true;
   			}
   		} finally {
   			// Resets to NORM_PRIORITY rather than to the priority the thread had before.
   			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
   		}
   }
   
   /**
    * Applies the member's pending transactions, collecting the ids of rejected ones.
    * 
    * @return The number of transactions applied.
    */
   private int applyPending(NodeList nodes, String memberId, Vector rejected)
   {
	   // Counts accepted changes only. Unknown object types, ADDs without a child, null or
	   // non-resource MODIFY objects and removals that throw are neither counted nor listed as
	   // rejected.
	   int successCount = 0;
	   
	   LocalSpace localSpace = (LocalSpace)space;
	   
	   for (int i = 0; i < nodes.getLength(); i++)
   	   {
   			Element next = (Element)nodes.item(i);
   			Transaction newTransaction = new Transaction(next);

   			if ((newTransaction.getStatus()).equalsIgnoreCase("PENDING"))
   			{
   				if (newTransaction.getType().equalsIgnoreCase("ADD"))
   				{
   					if ((next.hasChildNodes()))
   					{
   						Element subset = (Element)next.getFirstChild();
   						if (subset.getTagName().equalsIgnoreCase("RESOURCE"))
   						{
   							Resource newResource = new Resource(subset);
 
   							// The resource is registered with the manager before the space
   							// decides, and a rejection does not undo that.
   							SpinResourceManager.getInstance().addResource(newResource);

   							// A result of -1 or lower rejects the change, and its id goes back to
   							// the requester in REJECTED.
   							if(localSpace.addResourceChange(newTransaction, memberId, newResource) > -1)
   								successCount++;
   							else
   								rejected.add(newTransaction.getTransId());  
   						}
   						else if (subset.getTagName().equalsIgnoreCase("PERSON"))
   						{
   							Person newMember = new Person(subset);
   							// As with resources, the person is added to the manager even if the
   							// space then rejects the change.
   							PersonManager.getInstance().addPerson(newMember);
   							if(localSpace.addMemberChange(newTransaction, memberId, newMember) > -1)
   								successCount++;
   							else
   								rejected.add(newTransaction.getTransId()); 
   						}
   						else
   						{
   							Log.err(LOG_TAG, "Space object of type " + subset.getTagName() + 
   									" not suported");
   						}
   					}
   					else
   					{
   					   // The result is not counted, so this case alone never triggers notifyPeers.
   					   localSpace.processTransaction(newTransaction, memberId);
   					}
   				}
   				
   				else if (newTransaction.getType().equalsIgnoreCase("REMOVE"))
   				{
   					try
   					{
   						// If this throws, the id is not added to rejected, so the requester keeps
   						// the removal pending and sends it again.
   						if(localSpace.removeObject(newTransaction, memberId) > -1)
   							successCount++;
   						else
   							rejected.add(newTransaction.getTransId());  	   
   					}
   					catch (Exception e)
   					{
   						Log.err(LOG_TAG, "Problems removing object from client remote synchronization");
   					}
   				}
   				else if (newTransaction.getType().equalsIgnoreCase("MODIFY"))
   				{
					// Unlike the ADD branch, a missing child is checked here rather than assumed.
					Element subset = (Element)next.getFirstChild();
					if (subset != null && subset.getTagName().equalsIgnoreCase("RESOURCE"))
					{
						Resource newResource = new Resource(subset);
						if(localSpace.modifyResourceChange(newTransaction, memberId, newResource) > -1)
							successCount++;  
						else
							rejected.add(newTransaction.getTransId()); 
					}
					else if (subset == null)
					{
						Log.err(LOG_TAG, "MODIFIED OBJECT IN " + localSpace.getName() + " WAS NULL");
					}
					else
					{
						Log.err(LOG_TAG, "MODIFIED OBJECT WAS NOT A RESOURCE");
					}  					

   				}
   			}
   	   }
	   // process only compares this with 1 to decide whether peers are notified.
	   return successCount;
   }

   /**
    * Adds a sync element to the reply with the transactions the member is missing.
    * 
    * @param timestamp The timestamp on the member's copy of the resource space.
    * @param space The local copy of the resource space.
    * @param memberId The user ID of the member that requested the sync.
    * @param missingTransactionIds The ids of the transactions the member listed as missing.
    * @param rejected The ids of the member's rejected pending transactions.
    */
   private void addSyncElement(long timestamp, LocalSpace space, String memberId, String missingTransactionIds, Vector rejected)
   {
	   // Rebuilds the space XML, and the SYNC element is then appended to the currentElement this
	   // leaves.
	   buildSpaceXml(space);
	   Element synchronizationElement = document.createElement("SYNC");
	   synchronizationElement.setAttribute("TIMESTAMP", Long.toString(space.getLocalTimestamp()));
	   // Printed as "[a, b]", which processReply splits back into ids.
	   synchronizationElement.setAttribute("REJECTED", rejected.toString());
	   
	   appendMissingTransactions(missingTransactionIds, space, synchronizationElement, memberId);	   
	   appendTransactions(timestamp, space, synchronizationElement, memberId);
	   
	   // TIMESTAMP is written again after the appends, so the value reflects the local timestamp
	   // as read at the end.
	   synchronizationElement.setAttribute("TIMESTAMP", Long.toString(space.getLocalTimestamp()));
	   currentElement.appendChild(synchronizationElement);
   }
   
   /* Appends the local transactions from the given timestamp on. */
   private void appendTransactions(long timestamp, LocalSpace space, Element synchronizationElement, String memberId)
   {
	   // Both ends are cut to int. With a requester timestamp of 5 and a local one of 8,
	   // transactions 5, 6 and 7 are sent. Equal values send nothing.
	   int stop = (int) space.getLocalTimestamp();
	   
	   for (int i = (int)timestamp; i < stop; i++)
	   {
		   Transaction transaction = space.getTransaction(i);
		   Element objectElement = transaction.toElement(document);
           
           if(transaction.getType().equalsIgnoreCase("ADD") || 
        		   transaction.getType().equalsIgnoreCase("MODIFY"))
           {
        	   String objectId = transaction.getObjectId();
        
        	   if(PersonManager.getInstance().containsPersonId(objectId))
        	   {
        		   Person subset = PersonManager.getInstance().getPerson(objectId);
        		   if(subset != null)
        		   {
        			   objectElement.appendChild(subset.toXml(document));
        		   }
        	   }
           	   else if(SpinResourceManager.getInstance().hasResource(objectId))
           	   {
           		   Resource resource = SpinResourceManager.getInstance().getResource(objectId);
           		   // On an ADD, the resource XML is left out when the requester is the resource's
           		   // host. A MODIFY always includes it.
           		   if(resource != null && 
           			(resource.getHostId().equalsIgnoreCase(memberId) == false || 
           			transaction.getType().equalsIgnoreCase("MODIFY")))
           		   {
           			   objectElement.appendChild(resource.toXml(document));
           		   }
           		   else if(resource == null)
           		   {
           			   Log.dev(LOG_TAG, "Resource " + objectId + "not found");
           		   }
           	   }
           }
           synchronizationElement.appendChild(objectElement);        
	   }
   } 
   
   /* Appends the transactions whose ids the member listed as missing. */
   private void appendMissingTransactions(String missingTransactionIds, LocalSpace space, Element synchronizationElement, String memberId)
   {
	   if(missingTransactionIds != null && missingTransactionIds.length()>0)
	   {
		   StringTokenizer st = new StringTokenizer(missingTransactionIds, "\t\n\r\f[], ");
           while(st.hasMoreTokens())
           {
        	   // Each token must parse as an integer. If it does not, NumberFormatException leaves
        	   // process, because only SpaceNotFoundException is caught there, though finishSync
        	   // has already run.
        	   int missing = Integer.parseInt(st.nextToken());
        	   Transaction transaction = space.getTransaction(missing);
        	   Element objectElement = transaction.toElement(document);
               
               if(transaction.getType().equalsIgnoreCase("ADD") || 
            		   transaction.getType().equalsIgnoreCase("MODIFY"))
               {
            	   String objectId = transaction.getObjectId();
            
            	   if(PersonManager.getInstance().containsPersonId(objectId))
            	   {
            		   Person subset = PersonManager.getInstance().getPerson(objectId);
            		   if(subset != null)
            		   {
            			   objectElement.appendChild(subset.toXml(document));
            		   }
            	   }
               	   else if(SpinResourceManager.getInstance().hasResource(objectId))
               	   {
               		   Resource resource = SpinResourceManager.getInstance().getResource(objectId);
               		   // Unlike appendTransactions, this leaves out the resource XML for resources
               		   // hosted by the member even on a MODIFY.
               		   if(resource != null && resource.getHostId().equalsIgnoreCase(memberId) == false)
               		   {
               			   objectElement.appendChild(resource.toXml(document));
               		   }
               		   else if(resource == null)
               		   {
               			   Log.dev(LOG_TAG, "Resource " + objectId + "not found");
               		   }
               	   }
               	   else
               	   {
               		   // Only the missing-id path logs ids that neither manager knows; the
               		   // transaction element is still appended.
               		   Log.err(LOG_TAG, "Unknown object for id " + objectId);
               	   }
               }
               synchronizationElement.appendChild(objectElement);        
           }
   		}
	   }
}
