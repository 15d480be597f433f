package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.MetaData;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;
import com.calsavan.util.HashGenerator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A resource row plus its metadata, with the state of an ongoing retrieval from peers.
 */
public class Resource extends ResourceData
{
    /** XML token for resource data tag */
    private static final String RESOURCE_TAG = "RESOURCE";
    /** XML token for meta data tag */
    private static final String METADATA_TAG = "METADATA";
    /** XML token for ID */
    private static final String ID_ATTR = "ID";
    /** XML token for Name */
    private static final String NAME_ATTR = "NAME";
    /** XML token for Value */
    private static final String VALUE_ATTR = "VALUE";
    /** XML token for owner ID */
    private static final String OWNER_ID_ATTR = "OWNER_ID";
    /** XML token for host ID */
    public static final String HOST_ID_ATTR = "HOST_ID";
    /** XML token for type */
    private static final String TYPE_ATTR = "TYPE";
    /** XML token for parent ID */
    private static final String PARENT_ID_ATTR = "PARENT_ID";
    /** XML token for space */
    private static final String SPACE_ATTR = "SPACE";
    private static String DOWNLOADED_BY_KEY = "downloadedby";
    
    protected boolean done = false;
    
    protected boolean forced = false;

	/**
	 * Person IDs whose transfers ended in an unknown-resource or processing error; kept across
	 * retrievals, so those persons' peers are not looked up again in the member search.
	 */
	private Vector failedPeers;
	
	boolean searching = false;
	
	int peerCount = 0;
	
	/**
	 * -1 until a retrieval has started its requests; resetStartedCount() restores it.
	 */
	int startedCount = -1;

	boolean ready = false;

	Person currentPeer = null;
	
    ArrayList activePeers = new ArrayList();

    /** Cleared by stopRetrieving() to stop the archive download in progress. */
    boolean active = true;

	private Resource()
	{
	}
	
    /**
     * Resource Constructor
     * @param resourceId the resource ID to uniquely identify it
     */
    public Resource( String resourceId )
    {
        this();
        super.resourceId = resourceId;
        // Fields stay as they are if no row has this ID.
        this.load();
        // A non-numeric stored value makes Long.parseLong throw a NumberFormatException out of the
        // constructor.
        if ( super.metaData.containsKey("cachedsize") )
        	super.cachedSize = Long.parseLong( (String) super.metaData.get("cachedsize") );
    }
    /**
     * Create Resource.
     * This will create a new resource and store it in the local repository.
     * @param ownerId the account ID of the owner
     * @param data the meta data for this resource
     */
    public Resource( String ownerId, MetaData data ) 
    {
        this();
        
        super.name = (String) data.get( "name" );
        super.type = (String) data.get( "type" );
        super.parentId = (String) data.get( "parentid" );
        super.spaceId = (String) data.get( "spaceid" );
        // These keys come out of the caller's map before store(), so they go into RESOURCE columns
        // and not into METADATA rows.
        data.remove( "name" );
        data.remove( "type" );
        data.remove( "spaceid" );
        // When parentid was null the key stays in data and is stored as a metadata row.
        if ( super.parentId != null ) data.remove( "parentid" );
        super.ownerId = ownerId;
        // The ID mixes owner, name, current time and identity hash, so two resources of one owner
        // with one name still get different IDs.
        super.resourceId = HashGenerator.fastSHAStringHash( super.ownerId +
                                                       super.name +
                                                       System.currentTimeMillis() +
                                                       this.hashCode() );
        super.hostId = PeerManager.getInstance().getLocalPeerId();
        super.metaData = new MetaData();
        super.metaData.put( data );
        // The caller's map is then restored with name, type and spaceid plus the new resourceid;
        // parentid is not put back.
        this.store( data );
        data.put( "name", super.name );
        data.put( "type", super.type );
        data.put( "spaceid", super.spaceId );
        data.put( "resourceid", super.resourceId );
    }
    /**
     * Resource Constructor
     * @param element the resource element Element
     */
    public Resource( Element element ) 
    {
        this();
        // A wrong tag is only logged; the attributes are still read.
        if ( !element.getTagName().equalsIgnoreCase( RESOURCE_TAG ) )
            Log.err( "Resource", "Problem parsing resource Element" );
        
        // DOM getAttribute returns an empty string for an absent attribute, so missing values
        // become "" rather than null.
        super.resourceId = element.getAttribute( ID_ATTR );
        super.name = element.getAttribute( NAME_ATTR );
        super.ownerId = element.getAttribute( OWNER_ID_ATTR );
        super.type = element.getAttribute( TYPE_ATTR );
        super.hostId = element.getAttribute( HOST_ID_ATTR );
        super.parentId = element.getAttribute( PARENT_ID_ATTR );
        super.spaceId = element.getAttribute( SPACE_ATTR );
        super.metaData = new MetaData();
        NodeList metaDataElements = element.getChildNodes();
        int metaDataElementCount = metaDataElements.getLength();
        
        for ( int i = 0; i < metaDataElementCount; i++ )
        {
            // Only METADATA child elements are read; other children are skipped.
            if ( !( metaDataElements.item( i ) instanceof Element ) ) continue; // whitespace, text
            Element data = (Element) metaDataElements.item( i );
            if ( data.getTagName().equalsIgnoreCase( METADATA_TAG ) )
            {
                String key = data.getAttribute( NAME_ATTR );
                String value = data.getAttribute( VALUE_ATTR );
                super.metaData.put( key, value );
            }
        }
    }
    /**
     * Update resource meta data
     * @param data the data to update in this resource
     * @throws Exception if modification is not successful
     */
    public void update( MetaData data ) throws Exception 
    {
        Log.dev("Resource", "modify resource from thread " + Thread.currentThread().getName());
        // The name, resourceid and spaceid keys are taken out of the caller's map, so they never
        // become metadata rows here.
        String resourceName = (String) data.remove( "name" );
        // A null name or the text "null" keeps the current name.
        if( resourceName == null || resourceName.equalsIgnoreCase("null"))
        {
            Log.err("Resource", "Attempt to update resource name to null ignored");
        }
        else
        {
            super.name = resourceName;
            Log.dev("Resource", "Updating resource name to: " + super.name);
        }
        data.remove( "resourceid" );
        data.remove( "spaceid" );
        
        Enumeration e = data.keys();
        while ( e.hasMoreElements() )
        {
            
            String key = (String) e.nextElement();
            String value = (String) data.get( key );
            
            // Existing keys are written by updateDatabase(); new keys need insertMetaData() first,
            // because the later UPDATE only changes rows that already exist.
            if ( metaData.containsKey( key ) )
            {
            	if(key.equalsIgnoreCase(DOWNLOADED_BY_KEY))
            	{
            		//append unique names instead of overwriting the list for downloadedby
            		Log.dev("Resource", "Updating downloadedby");
            		Log.dev("Resource", "Current: "+metaData.get(key));
            		Log.dev("Resource", "New: "+value);
            		// downloadedby is merged, not replaced, with a case-insensitive match: current
            		// "a;b" with new "b;c" gives "a;b;c".
            		String[] currentDownloaders = ((String)metaData.get(key)).split(";");
            		String[] newDownloaders = value.split(";");
            		value = (String) metaData.get(key);
            		for(int i=0 ; i<newDownloaders.length ; i++)
            		{
        				boolean append = true;
            			for(int j=0 ; j<currentDownloaders.length ; j++)
            			{
            				if(newDownloaders[i].equalsIgnoreCase(currentDownloaders[j]))
            				{
            					append = false;
            					break;
            				}
            			}
            			if(append)
            				value = value + ";" + newDownloaders[i];
            		}
            	}
                Log.dev("Resource","Updating Resource Data: " + key + " = " + value);
            } 
            else
            {
                Log.dev("Resource","Inserting Resource Data: " + key + " = " + value);
                this.insertMetaData( key, value );
            }
            
            metaData.put( key, value );
            
            if ( key.equalsIgnoreCase( "cachedsize" ) )
            {
            	Log.dev("Resource", "Cached size is" +  value );
            	// A non-numeric value throws a NumberFormatException before updateDatabase() runs.
            	super.cachedSize = Long.parseLong( value );
            }
            // The key is matched case-insensitively, so "host_id" also moves the resource's host.
            if ( key.equalsIgnoreCase( HOST_ID_ATTR ) ) super.hostId = value;
        }
        
        this.updateDatabase();
    }
    
    public String joinValues( Vector keys )
    {
        StringBuffer values = new StringBuffer();
        Iterator i = keys.iterator();
        while( i.hasNext() )
        {
            values.append(metaData.get( (String) i.next() ));
            // The separator goes only between values; a key with no entry adds "null".
            if( i.hasNext() ) values.append( ":-)" );
        }
        return values.toString();
    }
    /**
     * Returns this resources meta data
     * @return this resources meta data
     */
    public MetaData getMetaData() 
    {
        MetaData data = new MetaData();
        // Put before the stored metadata, so a "name" entry in metaData would replace it.
        data.put( "name", super.name );
        data.put( super.metaData );
        return data;
    }
    
    public boolean forceRetrieve( String spaceId )
    {
        // Nothing in this class clears forced, so later retrievals also skip the reset-time check.
        forced = true;
    	return this.retrieveResource( spaceId, "ARCHIVE" );
    }
    
    public boolean retrieve( String spaceId )
    {
        return this.retrieveResource( spaceId, "ARCHIVE" );
    }
    
    public boolean isSearching()
    {
    	return searching;
    }
    
    public int getPeerCount()
    {
    	return peerCount;
    }

    public int getStartedCount()
    {
        return startedCount;
    }
    
    public void resetStartedCount()
    {
    	startedCount = -1;
    }
    
    /**
     * Retrieve the file from the peers.  This method is
     * synchronized.
     * @param spaceId
     * @param type
     */
    protected synchronized boolean retrieveResource( String spaceId, String type )
    {
        Vector retrieveThreads = new Vector();
        // Returns false when the space is unknown, the resource is already transferring or queued,
        // or no peer request finishes with done set. The finally block clears searching and
        // peerCount on every path.
        active = true;
        if(failedPeers == null)
        	failedPeers = new Vector();
        try
        {
            int i;
            Space space = null;
            
            //get the space where we are looking for this resource
            try{ space = SpaceManager.getInstance().getSpace( spaceId ); }
            catch ( SpaceNotFoundException e )
            {
                Log.err("Resource", "You cannot retrieve a resource from an unknown space");
                Log.err("Resource", e);
                return false;
            }
            Log.dev("Resource:retrieveResource","Begin resource availablity search...");
            space.getDownloadQueue();
            
            //if the resource is already in the download queue, or if it is being transfered, exit.
          	if(SpaceArchive.isTransferring(super.resourceId) || space.getDownloadQueue().hasResource(super.resourceId))
          		return false;     
          	
            ArrayList peerList = new ArrayList();
            this.searching = true;
            this.peerCount = 0;
            //tell the UI to update
            UserInterfaceMessenger.sendUIMessage( 1350, super.resourceId);
            done = false;
            
            //grab the list of peers who have downloaded this resource
            String[] downloadedby = getDownloadedBy();
            if ( downloadedby != null )
            {
                // Peers listed in downloadedby come first; the local peer is left out.
                for ( int j = 0, length = downloadedby.length; j < length; j++ )
                {
                	//skip myself.  I have the resource, but it must be INVALID.
                	if(downloadedby[j].equalsIgnoreCase(LocalPeer.getInstance().getPeerId()))
                		continue;
                	peerList.add(downloadedby[j]);
                }
            }
            
            // Space members' peers are only looked up when the space reports it is not available.
            if ( !space.isSpaceAvailable() )
            {
                //search through all members of the space for this resource
                Enumeration members = space.getMemberIds();
                while( members.hasMoreElements() )
                {
                    Person person = PersonManager.getInstance().getPerson((String) members.nextElement());
                	//skip persons whose transfers already failed
                	if(person != null && !failedPeers.contains(person.getPersonId()))
                	{
                		Iterator peersIterator = person.getPeers();
                		while(peersIterator.hasNext())
                		{
                			String peerId = (String) peersIterator.next();
                			if(!peerList.contains( peerId )) //only ask each peer once
                            {
                                Log.dev("Resource","Requesting " + getName() +
                                           " from peer " + peerId + ":" +  person.getEmail());
                                peerList.add(peerId);
		                    }
		                }
		            }
                }
            }
            
            //make sure the resource's host peer is asked as well
            if ( !peerList.contains( this.getHostId() ) ) 
            	peerList.add(this.getHostId());
            ArrayList peers = PeerManager.getInstance().sortPeers(peerList);
            int peerSize = peers.size();
            peerCount = peerSize;
            //tell the UI to update
            UserInterfaceMessenger.sendUIMessage( 1350, super.resourceId);
       
            /* now, we have all of the peers that have to resource in our hand
             * start looking at each, start a thread
             */
                
                //now, check peers
                for ( i = 0; i < peerSize; i++ )
                {
                    Peer peer = PeerManager.getInstance().getPeer( (String) peers.get(i) );
                    if (peer != null){
                    	Log.dev("Resource:retrieveResource","Checking " + this.getName() + " from " + peer.findAccount().getEmail());                                               
                    }else{
                    	Log.dev("Resource:retrieveResource","No peer available for: " + peers.get(i));
                    }
                    if ( peer == null || !peer.isConnected() ) continue;
                    // Unless forced, a peer whose last reset time lies in the future is skipped.
                    if ( !forced)
                    {
						if(!(peer.getLastResetTime() <= System.currentTimeMillis()))
                    	{
                        	continue;
                    	}
					}

                    Log.dev("Resource:retrieveResource","Attempting to download " + getName() + " from " + peer.findAccount().getEmail());                                         
                    PendingReply t = new ResourceQueryProcessor().createRetrieveMessage(this, spaceId, type, peer.getPeerId());
                    // A peer is counted only if a request message could be created for it.
                    if ( t != null )
                    {
                        Person account = peer.findAccount();
                        t.setData( account.getPersonId() );
                        retrieveThreads.add(t);
                        UserInterfaceMessenger.sendUIMessage( 1300, super.resourceId+"|"+account.getPersonId()); //resource, person
                    }
                }
                peerCount = retrieveThreads.size();
                startedCount = retrieveThreads.size();
                UserInterfaceMessenger.sendUIMessage( 1355, super.resourceId );

            /*Now, I should have a working list of threads that are actually trying to retrieve the file
             * only execute this part if there is a thread in retrieveThreads
             */
            if ( retrieveThreads.size() > 0 )
            {
                /*At this point, I have an array of retrieveThreads that are working 
                 */
                int count = 0;
                // At most 60 polls 500 ms apart, about 30 seconds. The loop ends early when
                // markDone() sets done or every request has finished.
                while(!done && !retrieveThreads.isEmpty() && count < 60 )				
                {
                    try
                    {
                        //loop through the thread list, and look for any being done
                        for ( i = retrieveThreads.size() - 1;  i >= 0; i-- )
                        {
                            PendingReply currentTransfer = (PendingReply) retrieveThreads.get(i);
                            //see if this file is done
                            if(currentTransfer.isDone()){
								String personId = (String) currentTransfer.getData();
								Person account = PersonManager.getInstance().getPerson( personId );
								if(currentTransfer.getResult() == 1){//resource completed downloading
									retrieveThreads.remove(i);
									UserInterfaceMessenger.sendUIMessage( 1310, super.resourceId + "|" + personId + "|true|" + 0); //resource, person, done, result
									this.peerCount = retrieveThreads.size();
									UserInterfaceMessenger.sendUIMessage( 1355, super.resourceId );
								}else{
									//transfer is done, but there was an error
									if(currentTransfer.getResult() == ResourceMessageProcessor.ERROR_UNKNOWN_RESOURCE || currentTransfer.getResult() == XmlMessageProcessor.ERROR_PROCESSING){
										failedPeers.add(personId);
										Log.err("Resource","Problems retrieving resource " + super.resourceId + " from " +
		  										account.getEmail() + " ERROR(" + currentTransfer.getResult() + ")");
									}
									
									UserInterfaceMessenger.sendUIMessage( 1310, super.resourceId +"|"+personId+"|false|" + currentTransfer.getResult() ); //resource, person, done, result
			
									retrieveThreads.remove(i);
									
									this.peerCount = retrieveThreads.size();
								    UserInterfaceMessenger.sendUIMessage( 1355, super.resourceId );
								}
                           }
                        }
                        count++;
                        // wait() releases this object's lock, so other synchronized methods can
                        // run between polls.
                        wait( 500 );
                    }
                    catch( Exception e )
                    {
                        Log.err("Resource",e);
                    }
                }
                // Only done decides success; a finished request with result 1 alone does not.
                if(done)
                	return true;
            }
            return false;
        }
        finally
        {
            this.peerCount = 0;
            this.searching = false;
            UserInterfaceMessenger.sendUIMessage( 1340, super.resourceId  );
        }
    }
    
    /**
     * Cancels the current retrieval of this resource: the archive download
     * in progress stops and the resource leaves the automatic download queue.
     */
    public void stopRetrieving()
    {
        active = false;
        // Clears active for the archive download and removes the resource from the automatic
        // download queue.
        ResourceDownloadQueue.getInstance().remove( super.resourceId );
    }
    /**
     * Check if the retrieval of this resource may go on
     * @return false once the retrieval was stopped
     */
    public boolean isActive()
    {
        return active;
    }
    /**
     * Check if this resource was requested by hand (a forced retrieval), which
     * an uploading peer serves ahead of automatic ones
     * @return true if this is a manually requested resource
     */
    public boolean isMetaResource()
    {
        return forced;
    }
    public void markDone()
    {
        done = true;
    }
    public void markNotDone()
    {
        done = false;
    }
    /**
     * Check is file is done being transfered
     * @return true if file is done being transfered
     */
    public boolean isDone()
    {
        return done;
    }
    void addActivePeer( String peerId )
    {
        activePeers.add(peerId);
    }
    void removeActivePeer( String peerId )
    {
        activePeers.remove(peerId);
    }
    public boolean hasActivePeers()
    {
        return activePeers.size() > 0;
    }
    public String[] getActivePeers()
    {
        return (String[]) activePeers.toArray(
                new String[activePeers.size()] );
    }
    /**
     * Check if the file is binary
     * @return true if file is binary
     */
    public boolean isBinary()
    {
        return super.metaData.containsKey("binary");
    }
    /**
     * Check if a retrieval of this resource was forced
     * @return true if a retrieval of this resource was forced
     */
    public boolean isForced()
    {
        return forced;
    }
    /**
     * Check if this resource is local or not
     * @return true if resource is local
     */
    public boolean isLocal()
    {
        if ( !(PeerManager.getInstance().getLocalPeerId() == null || super.hostId == null))
            return PeerManager.getInstance().getLocalPeerId().equalsIgnoreCase( super.hostId );
        
        return false;
    }
    
    public boolean isCached()
    {
    	// Needs both a positive cached size and an online host peer.
    	return super.cachedSize > 0 && PeerManager.getInstance().isPeerOnline(super.hostId);
    }
    
    public String[] getDownloadedBy()
    {
    	if(super.metaData.containsKey(DOWNLOADED_BY_KEY))
    	{
    		Log.dev("Resource", "Downloaded by " + super.metaData.get(DOWNLOADED_BY_KEY));
    		// A stored empty string gives one empty entry, not an empty array.
    		String[] downloadedby = ((String) super.metaData.get(DOWNLOADED_BY_KEY)).split(";");
    		if(downloadedby == null)
    		{
    			Log.dev("Resource", "Split returns null");
    		}
    		return downloadedby;
    	}
    	else
    	{
    		return null;
    	}
    }
    
    public void addDownloadedBy(String personId)
    {
    	Log.dev("Resource", "This peer has finished donwloading" + personId);
    	StringBuffer downloadedBy = new StringBuffer();
    	if(super.metaData.containsKey(DOWNLOADED_BY_KEY))
    		downloadedBy.append(super.metaData.get(DOWNLOADED_BY_KEY));
    	
    	//don't append it again if it is already in there
    	if(downloadedBy.indexOf(personId) == -1)
    	{
	    	if(downloadedBy.length() > 0)
				downloadedBy.append(";");
	    	downloadedBy.append(personId);
			MetaData data = new MetaData();
			data.put(DOWNLOADED_BY_KEY, downloadedBy.toString());
	    	try {
				// Goes through SpaceManager, not the local metaData map; failures are only logged.
				SpaceManager.getInstance().updateSpaceMetaData( super.spaceId, super.resourceId, data );
	    	}catch (Exception e){
	    		//this is a non fatal error, so don't propigate the exception
	    		Log.err("Resource", e);
	    	}
    	}
    	
    }
    
    /**
     * Creates an XML <Resource> element for the resource XML document
     * @param document the resource XML document
     * @return this resource as an XML Element
     */
    public Element toXml( Document document )
    {
        Element element = document.createElement( RESOURCE_TAG );
        element.setAttribute( ID_ATTR, super.resourceId );
        element.setAttribute( NAME_ATTR, super.name );
        element.setAttribute( OWNER_ID_ATTR, super.ownerId );
        element.setAttribute( TYPE_ATTR, super.type );
        element.setAttribute( HOST_ID_ATTR, super.hostId);
        element.setAttribute( PARENT_ID_ATTR, super.parentId );
        element.setAttribute( SPACE_ATTR, super.spaceId );
    
        // Each metadata pair becomes a METADATA child with NAME and VALUE, the form the Element
        // constructor reads back.
        if ( super.metaData != null )
        {
            Enumeration e = super.metaData.keys();
            while ( e.hasMoreElements() ) 
            {
                String key = (String)e.nextElement();
                String value = (String)super.metaData.get(key);
                Element meta = document.createElement( METADATA_TAG );
                meta.setAttribute( NAME_ATTR, key );
                meta.setAttribute( VALUE_ATTR, value );
                element.appendChild( meta );
            }
        }
        
        return element;
    }
}
