/*
 * Turns numbered, pipe-delimited messages from the core into API events on sessions, spaces,
 * people, peers and resources. A single instance is built when the class initializes and registers
 * itself with UserInterfaceMessenger and with the shared messageProcessor queue. The String
 * overload of message splits the text and posts it to that queue, and the String[] overload
 * switches on the numeric id to a private handler per message kind. Each handler resolves ids to
 * Space, Resource, Person or Peer objects and posts events. Handlers often check for listeners
 * before doing lookups that only the event would need.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.ui.UserInterfaceListener;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import unnamed.SpinResourceManager;

/*
Receives messages from the core messaging system and dispatches them, via
the message processor queue, to the matching API events.
*/

public final class CoreAPI implements UserInterfaceListener, UIMessageListener
{
	/**
	 * Private so the only instance is the one init creates. It registers the same object in two
	 * places: as a UI listener and as a listener on messageProcessor.
	 */
	private CoreAPI()
	{
		// register.
		UserInterfaceMessenger.addUIListener(this);
		// messageProcessor must already be assigned when this runs. Static initializers run in
		// source order, so the static block that calls init has to stay below the messageProcessor
		// field, or this line would dereference null.
		messageProcessor.add(this);
	}
	
	/**
	 * The singleton. It is kept only so that init can tell whether construction has already
	 * happened.
	 */
	private static CoreAPI coreAPI = null;
	
	/**
	 * Synchronized so that concurrent callers cannot build two instances and register twice. Calls
	 * after the first do nothing.
	 */
	public static synchronized void init()
	{
		if(coreAPI == null)
			coreAPI = new CoreAPI();
	}
	
	/**
	 * Shared queue that message(int, String) posts to. It is declared before the static block so
	 * it exists when the constructor adds this object to it.
	 */
	public static final UIMessageProcessor messageProcessor =
		new UIMessageProcessor();
	
	
	/**
	 * Builds and registers the singleton as soon as the class is initialized, so any first use of
	 * CoreAPI, including reading messageProcessor, sets up the listener wiring.
	 */
	static
	{
		init();
	}
	
	
	/**
	 * The id and fields are queued rather than dispatched here, and the call always returns 0.
	 */
	public int message(int msgID, String msgString)
	{
		// The pipe is escaped because split takes a regex. For example "7|a|b" gives
		// {"7","a","b"}, and "" gives {""} with length 1. Trailing empty fields are dropped, so
		// "a||" gives {"a"}, which makes later fixed-index reads fail.
		String[] msgParams = msgString.split("\\|");
		messageProcessor.postMessage(msgID, msgParams);
		
		return 0;
	}
	
	/**
	 * Dispatches one queued message by id. Ids not listed fall through and are ignored. Each
	 * handler reads fixed positions in msgParams. A message with too few fields, or with a
	 * non-numeric field where a number is parsed, throws, and the catch below absorbs it.
	 */
	public void message(int msgID, String[] msgParams)
	{
		try
	    {
			// Negative ids are the failure counterparts of their positive ids, for example -600
			// against 600 and -1400 against 1400. Ids 1100 and -1100 share one case.
			switch (msgID)
			{
				// initial login messages
				case 1100:
				case -1100:
				{
					String username = null;
					String password = null;
					// Credentials are read only when at least three fields arrive, from positions
					// 1 and 2. With fewer fields, null for both is still posted, so listeners must
					// accept nulls.
					if (msgParams.length > 2)
					{
						username = msgParams[1];
						password = msgParams[2];
					}
					Session.getInstance().loginInfoEvents.post(username, password);
					break;
				}

				//  caching events
				case 1050:
					processRESOURCE_CACHE_STARTED(msgParams);
					break;
				case 1060:
					processRESOURCE_CACHE_PROGRESS(msgParams);
					break;
				case 1070:
					processRESOURCE_CACHE_FINISHED(msgParams);
					break;

				//  resource download events
				case 1000:
					processRESOURCE_DOWNLOAD_STARTED(msgParams);
					break;
				case 1010:
					processRESOURCE_DOWNLOAD_PROGRESS(msgParams);
					break;
				case 1020:
					processRESOURCE_DOWNLOAD_FINISHED(msgParams);
					break;				
					
				// resource extract events
				case 1030:
					processRESOURCE_EXTRACT_STARTED(msgParams);
					break;
				case 1040:
					processRESOURCE_EXTRACT_PROGRESS(msgParams);
					break;
				case 1045:
					processRESOURCE_EXTRACT_FINISHED(msgParams);
					break;

					// resource upload events
				case 1080:
					processRESOURCE_UPLOAD_STARTED(msgParams);
					break;
				case 1083:
					processRESOURCE_UPLOAD_PROGRESS(msgParams);
					break;
				case 1086:
					processRESOURCE_UPLOAD_FINISHED(msgParams);
					break;
					
					
				// new people events
				case 500:
					processINVITATION(msgParams);
					break;
				case 400:
					processNEW_PEOPLE(msgParams);
					break;
				case 420:
					processREMOVE_PERSON(msgParams);
					break;
					
					
				// new space events
				case 300:
					processNEW_SPACE(msgParams);
					break;
				case 310:
					processREMOVE_SPACE(msgParams);
					break;
				case 320:
					processUPDATE_SPACE(msgParams);
					break;

					
				// new resource events
				case 200:
					processNEW_RESOURCE(msgParams);
					break;
				case 210:
					processREMOVE_RESOURCE(msgParams);
					break;
				case 220:
					processUPDATE_RESOURCE(msgParams);
					break;
				case 230:
					// Ids 230 and 240 post straight to the session. 240 needs two fields, and a
					// one-field message ends in the catch below.
					Session.getInstance().updateEvent.postBeta(msgParams[0]);
					break;
				case 240:
					Session.getInstance().updateEvent.postUpdate(msgParams[0], msgParams[1]);
					break;
					
				case 1200:
					processNEW_MEMBER(msgParams);
					break;
				case 1210:
					processREMOVE_MEMBER(msgParams);
					break;
					
				case 1300:
					processRESOURCE_REMOTE_QUERY_START(msgParams);
					break;
				case 1310:
					processRESOURCE_REMOTE_QUERY_FINISH(msgParams);
					break;
					
				case 1350:
					processRESOURCE_QUERY_INITIATED(msgParams[0]);
					break;
				case 1355:
					processRESOURCE_QUERY_UPDATED(msgParams[0]);
					break;
				case 1340:
					processRESOURCE_QUERY_COMPLETE(msgParams[0]);
					break;
					
				case 1400:
					processRESOURCE_RETRIEVE_REQUESTED(msgParams);
					break;
				case -1400:
					processRESOURCE_RETRIEVE_FAILED(msgParams);
					break;
				case 1410:
					processRESOURCE_DOWNLOAD_REQUEST_ADDED(msgParams);
					break;
				case 1420:
					processRESOURCE_DOWNLOAD_REQUEST_REMOVED(msgParams);
					break;
						
					
				// space join events
				case 600:
					processJOIN_OK(msgParams);
					break;
				case -600:
					processJOIN_FAIL(msgParams);
					break;

				// peer bandwidth estimate event
				case 5000:
					// A bare bandwidth number with no person attached, as opposed to 5100, which
					// names a person.
					Session.getInstance().qosEvent.post(Integer.parseInt(msgParams[0]));
					break;	
				case 5100:
					processUPDATE_PEER_QOS(msgParams);
					break;
					
					
					case 7000:
						processCERTIFICATE_LOADED(msgParams);
						break;
				}
		    }
		    catch(Exception e)
		    {
		    	// Every handler exception that gets this far is logged and swallowed, so one bad
		    	// message does not stop later ones. The assert only fires when the JVM runs with
		    	// assertions enabled.
		    	Log.err("CoreApi", e);
		    	assert(false);
		    }
		}
	
	public int secretCode()
	{
		return 3294;
	}
	
	
	/**
	 * Processes when a space's metadata gets updated.
	 * @param params argument string
	 */
	private void processUPDATE_SPACE(String[] params)
	{
		// Only a space already in use receives the change event. For a space not in use the lookup
		// gives null and the message is dropped.
		Space space = Space.getSpaceIfInUse(params[0]);
		
		if (space != null)
			space.spaceChangedEvent.post();
	}	

	/**
	 * Processes a peer quality-of-service update.
	 * @param params argument string
	 */
	private void processUPDATE_PEER_QOS(String[] params)
		throws UnknownPersonException
	{
		// The person lookup happens only when someone listens. An UnknownPersonException is not
		// caught here and goes to message's catch. params[0] is the person id and params[1] the
		// integer value.
		if (Session.getInstance().qosEvent.hasListeners())
		{
			Person person = Person.getPerson(params[0]);
			Session.getInstance().qosEvent.post(person, Integer.parseInt(params[1]));
		}
	}	

	/**
	 * Processes when a resource get removed.
	 * @param params argument string
	 */
	private void processREMOVE_RESOURCE(String[] params)
	{
		// The resource id is in params[1], not params[0], here and in processUPDATE_RESOURCE.
		Resource resource = Resource.getResourceIfInUse(params[1]);
		
		if (resource != null)
		{
			// The removal event goes out before the resource is disassociated, so listeners still
			// see it linked to its core resource.
			resource.resourceRemovedEvent.post();
			resource.disassociateWithCoreResource();
		}
	}
	
	/**
	 * Processes when a resource's metadata gets updated.
	 * @param params argument string
	 */
	private void processUPDATE_RESOURCE(String[] params)
	{
		Resource resource = Resource.getResourceIfInUse(params[1]);
		
		if (resource != null)
			resource.resourceChangedEvent.postEvent();
	}
	
	/**
	 * Processes when a remote resource query is initiated for a particular resource.
	 * @param resourceId The id of the resource.
	 */
	private void processRESOURCE_QUERY_INITIATED(String resourceId)
	{
		// Only in-use BinaryResource instances have a remote query event. Other resource kinds,
		// and resources not in use, are ignored here and in the two handlers that follow.
		Resource resource = Resource.getResourceIfInUse(resourceId);
		
		if (resource != null)
		{
			if (resource instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) resource;
				br.remoteResourceQueryEvent.remoteResourceQueryInitiated();
			}
		}
	}
	
	/**
	 * Processes when a remote resource query is updated for a particular resource.
	 * @param resourceId The id of the resource.
	 */
	private void processRESOURCE_QUERY_UPDATED(String resourceId)
	{
		Resource resource = Resource.getResourceIfInUse(resourceId);
		
		if (resource != null)
		{
			if (resource instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) resource;
				br.remoteResourceQueryEvent.remoteResourceQueryUpdated();
			}
		}
	}
	
	/**
	 * Processes when a remote resource query completes for a particular resource.
	 * @param resourceId The id of the resource.
	 */
	private void processRESOURCE_QUERY_COMPLETE(String resourceId)
	{
		Resource resource = Resource.getResourceIfInUse(resourceId);
		
		if (resource != null)
		{
			if (resource instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) resource;
				br.remoteResourceQueryEvent.remoteResourceQueryComplete();
			}
		}
	}
	
	private void processREMOVE_PERSON(String[] params)
	{
		// Hands the id straight to Person. Unlike the space and resource removal handlers, it
		// posts no event from here.
		Person.disassociateFromCorePerson(params[0]);
	}
		
	
	/**
	 * Processes space removal.
	 * @param params argument string
	 */
	private void processREMOVE_SPACE(String[] params)
	{
		Space space = Space.getSpaceIfInUse(params[0]);
		
		if (space != null)
		{
			// The event is posted before the space is disassociated, for the same reason as in
			// processREMOVE_RESOURCE.
			space.spaceRemovedEvent.post();	
			space.disassociateWithCoreSpace();
		}
	}

	
	/**
	 * Processes space member removal.
	 * @param params argument string
	 */
	private void processREMOVE_MEMBER(String[] params)
	{
		// params[0] is the space id and params[1] the member's person id. An unknown person is
		// only printed to stderr, not sent to Log.
		Space space = Space.getSpaceIfInUse(params[0]);
		
		if (space != null)
		{
			if (space.memberRemovedEvent.hasListeners())
			{
				try
				{
					Person person = Person.getPerson(params[1]);
					space.memberRemovedEvent.post(person);
				}
				catch (UnknownPersonException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Processes space member addition.
	 * @param params argument string
	 */
	private void processNEW_MEMBER(String[] params)
	{
		Space space = Space.getSpaceIfInUse(params[0]);
		
		// Same field layout as processREMOVE_MEMBER. The person is resolved only when the space is
		// in use and someone is listening.
		if (space != null && space.memberAddedEvent.hasListeners())
		{
			try
			{
				Person person = Person.getPerson(params[1]);
				space.memberAddedEvent.post(person);
			}
			catch (UnknownPersonException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Processes a new or changed person on the core: checks for an id update,
	 * posts the person-added event, then notifies the loaded person and peer
	 * of the change.
	 * @param params Parameters for lookup.
	 */
	private void processNEW_PEOPLE(String[] params)
	{
		// params[0] is the person id and params[1] the peer id.
		String personID = params[0];
		
		// Runs first so the lookups below see any updated id.
		Person.checkForIDUpdate(personID);
		
		if (Person.personAddedEvent.hasListeners())
		{
			try
			{
				Person myPerson = Person.getPerson(personID);
				
				Person.personAddedEvent.post(myPerson);
			}
			catch (UnknownPersonException e)
			{
				e.printStackTrace();
			}
		}
		
		// lookupPerson can return null, and the changed event fires only for a person it finds.
		// This is separate from the getPerson call above, which may throw instead.
		Person myPerson = Person.lookupPerson(personID);
		if (myPerson != null)
			myPerson.personChangedEvent.post();
		
		try
		{
			// Every exception here is swallowed without logging, including a missing params[1]. So
			// a one-field message still produces the person events above.
			Peer myPeer = Peer.getPeer(params[1]);
			if (myPeer != null)
				myPeer.peerChangedEvent.post();
		}
		catch (Exception umpe)
		{
		}
	}

	
	/**
	 * Processes when resources get created on the core for whatever reason.
	 * The new resource is posted to its space, and as a child to its parent
	 * resource if that is loaded, or to the space if it has no parent.
	 * @param params space id and id of the new resource on the core.
	 */
	private void processNEW_RESOURCE(String[] params)
	{
		String spaceID = params[0];
		String resourceId = params[1];
		
		try
		{
			// The resource-added event goes to the space whenever the space is in use, whatever
			// the parent. The child-added event below goes either to the space or to the parent
			// resource, never to both.
			Space space = Space.getSpaceIfInUse(spaceID);
			if (space != null)
			{
				if (space.resourceAddedEvent.hasListeners())
					space.resourceAddedEvent.post(Resource.getResource(resourceId));				
			}
			
			// The parent id comes from SpinResourceManager, not from the message. null or ""
			// counts as top level.
			String parentId = SpinResourceManager.getInstance().getResource(resourceId).getParentId();
			if (parentId == null || parentId.length() == 0)
			{
				// if the new resource has no parent, post it to the parent space.
				
				if (space != null && space.childResourceAddedEvent.hasListeners())
					space.childResourceAddedEvent.post(Resource.getResource(resourceId));
				// Top-level resources stop here, so the parent lookup below runs only for a
				// non-empty parent id.
				return;
			}
			
			// get the parent resource
			Resource parent = Resource.getResourceIfInUse(parentId);
			// The parent is notified only if it is already in use and has listeners. A parent not
			// in use is not loaded just to post the event.
			if (parent != null && parent.childResourceAddedEvent.hasListeners())
			{
				parent.childResourceAddedEvent.post(Resource.getResource(resourceId));
			}
		}
		catch (UnknownResourceException ure)
		{
			Log.err("CoreAPI", ure);
		}
	}
	
	
	/**
	 * Processes when a space gets created on the core for whatever reason.
	 * Listeners of the space-added event are notified.
	 * @param msgParams The id of the new space on the core.
	 */
	private void processNEW_SPACE(String[] msgParams)
	{
		if (Space.spaceAddedEvent.hasListeners())
		{
			Space space = null;
			try
			{
				// An unknown space trips the assert under -ea. Without assertions it returns
				// quietly and posts nothing.
				space = Space.getSpace(msgParams[0]);
			}
			catch (UnknownSpaceException use)
			{
				assert(false);
				return;
			}
			Space.spaceAddedEvent.postAdded(space);			
		}
	}


	/**
	 * Handles a progress message.
	 * @param params argument string
	 */
	private void processRESOURCE_CACHE_STARTED(String[] params)
	{
		// params[0] is the resource id. A start posts progress 0.0 to the resource's own caching
		// event, if one exists.
		Resource res = Resource.getResourceIfInUse(params[0]);
		if (res != null)
		{
			if (res instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) res;
				if (br.cachingProgressEvent != null)
					br.cachingProgressEvent.postProgress(0.0);
			}
		}
	}
	
	/**
	 * Handles a progress message.
	 * @param params argument string
	 */
	private void processRESOURCE_CACHE_PROGRESS(String[] params)
	{
		Resource res = Resource.getResourceIfInUse(params[0]);
		if (res != null)
		{
			if (res instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) res;
				
				if (br.cachingProgressEvent != null)
				{
					// Converts an integer percentage to a fraction: "45" becomes 45/100.0 = 0.45.
					// Values are not clamped, so "150" would post 1.5.
					double progress = Integer.parseInt(params[1])/100.0;
					br.cachingProgressEvent.postProgress(progress);
				}
			}			
		}
	}
	
	
	/**
	 * Handles a progress message.
	 * @param params argument string
	 */
	private void processRESOURCE_CACHE_FINISHED(String[] params)
	{
		Resource res = Resource.getResourceIfInUse(params[0]);
		if (res != null)
		{
			if (res instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) res;
				if (br.cachingProgressEvent != null)
				{
					// Any final value of 100 or more counts as success. "100" succeeds and "87"
					// fails.
					if (Integer.parseInt(params[1]) >= 100)
						br.cachingProgressEvent.postSucceeded();
					else
						br.cachingProgressEvent.postFailed();
				}
			}
		}
		// Runs whether or not the resource was in use. When it was not, it loads the resource with
		// getResource so the session-wide listeners still get an object.
		if (Session.cacheProgressEvent.hasListeners())
		{
			try
			{				
				if (res == null)
					res = Resource.getResource(params[0]);
				// params[1] is parsed again here because the per-resource branch above may not
				// have run.
				if (Integer.parseInt(params[1]) >= 100)
					Session.cacheProgressEvent.postSucceeded((BinaryResource) res);
				else
					Session.cacheProgressEvent.postFailed((BinaryResource) res);
			}
			catch (UnknownResourceException ure)
			{
				Log.err("CoreAPI", ure);
			}		
		}
	}

	
	/**
	 * Handles a progress message.
	 * @param params argument string
	 */
	private void processRESOURCE_EXTRACT_STARTED(String[] params)
	{
		Resource res = Resource.getResourceIfInUse(params[0]);
		if (res != null)
		{
			if (res instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) res;
				if (br.extractProgressEvent != null)
					br.extractProgressEvent.postProgress(0.0);
			}
		}
	}
	
	/**
	 * Handles a progress message.
	 * @param params argument string
	 */
	private void processRESOURCE_EXTRACT_PROGRESS(String[] params)
	{
		Resource res = Resource.getResourceIfInUse(params[0]);
		if (res != null)
		{
			if (res instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) res;
				
				if (br.extractProgressEvent != null)
				{
					double progress = Integer.parseInt(params[1])/100.0;
					br.extractProgressEvent.postProgress(progress);
				}
			}
		}

	}
	
	/**
	 * Handles a progress message.
	 * @param params argument string
	 */
	private void processRESOURCE_EXTRACT_FINISHED(String[] params)
	{
		Resource res = Resource.getResourceIfInUse(params[0]);
		if (res != null)
		{
			if (res instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) res;
				if (br.extractProgressEvent != null)
				{
					// Same rule as caching: 100 or more succeeds. A lower value is logged at dev
					// level with the number before the failure is posted.
					int progress = Integer.parseInt(params[1]);
					if (progress >= 100)
						br.extractProgressEvent.postSucceeded();
					else {
						Log.dev("CoreAPI", "Post failed for extract finished: " + progress);
						br.extractProgressEvent.postFailed();
					}
				}
			}

		}
	}
	
	/**
	 * Two levels of events, as with caching. First the resource's own event if the resource is in
	 * use, then the session-wide download event, which loads the resource if needed. params[0] is
	 * the resource id.
	 */
	private void processRESOURCE_DOWNLOAD_STARTED(String[] params)
	{
		Resource res = Resource.getResourceIfInUse(params[0]);
		if (res != null)
		{
			if (res instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) res;
				if (br.downloadProgressEvent != null)
					br.downloadProgressEvent.postProgress(0.0);
			}

		}
		if (Session.downloadProgressEvent.hasListeners())
		{
			try
			{
				if (res == null)
					res = Resource.getResource(params[0]);
				Session.downloadProgressEvent.postStarted((BinaryResource) res);
			}
			catch (UnknownResourceException ure)
			{
				Log.err("CoreAPI", ure);
			}
		}
		
	}
	
	private void processRESOURCE_DOWNLOAD_PROGRESS(String[] params)
	{
		Resource res = Resource.getResourceIfInUse(params[0]);
		if (res != null)
		{
			if (res instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) res;
				if (br.downloadProgressEvent != null)
				{
					double progress = Integer.parseInt(params[1])/100.0;
					br.downloadProgressEvent.postProgress(progress);
				}
			}
		}
		if (Session.downloadProgressEvent.hasListeners())
		{
			try
			{
				if (res == null)
					res = Resource.getResource(params[0]);
				// Recomputed independently of the per-resource branch. For example "20" gives 0.2
				// for both.
				double progress = Integer.parseInt(params[1])/100.0;
				Session.downloadProgressEvent.postProgress((BinaryResource) res, progress);
			}
			catch (UnknownResourceException ure)
			{
				Log.err("CoreAPI", ure);
			}		
		}
		
	}
	
	private void processRESOURCE_DOWNLOAD_FINISHED(String[] params)
	{
		Resource res = Resource.getResourceIfInUse(params[0]);
		if (res != null)
		{
			if (res instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) res;
				if (br.downloadProgressEvent != null)
				{
					// Same threshold as for caching and extraction: a final value of 100 or more
					// counts as success.
					if (Integer.parseInt(params[1]) >= 100)
						br.downloadProgressEvent.postSucceeded();
					else
						br.downloadProgressEvent.postFailed();
				}
			}
		}
		if (Session.downloadProgressEvent.hasListeners())
		{
			try
			{				
				if (res == null)
					res = Resource.getResource(params[0]);
				if (Integer.parseInt(params[1]) >= 100)
					Session.downloadProgressEvent.postSucceeded((BinaryResource) res);
				else
					Session.downloadProgressEvent.postFailed((BinaryResource) res);
			}
			catch (UnknownResourceException ure)
			{
				Log.err("CoreAPI", ure);
			}		
		}

	}
	
	/**
	 * getResource is used here, not the in-use lookup, so the resource and person are resolved
	 * even with no listeners. Any failure is logged under this method's name.
	 */
	private void processRESOURCE_REMOTE_QUERY_START(String[] params)
	{
		try
		{
			Resource res = Resource.getResource(params[0]);
			Person person = Person.getPerson(params[1]);
			if (Session.resourceStatusEvent.hasListeners())
			{
				Session.resourceStatusEvent.queryStarted(res, person);
			}
		}
		catch (Exception e)
		{
			Log.err("CoreAPI:processRESOURCE_REMOTE_QUERY_START", e);
		}
	}

	private void processRESOURCE_REMOTE_QUERY_FINISH(String[] params)
	{
		try
		{
			Resource res = Resource.getResource(params[0]);
			Person person = Person.getPerson(params[1]);
			// Boolean.valueOf yields true only for "true", ignoring case. Any other text,
			// including "1", means failure. params[3] must be an integer.
			boolean success = Boolean.valueOf(params[2]).booleanValue();
			int errorCode = Integer.parseInt(params[3]);
			if (Session.resourceStatusEvent.hasListeners())
			{
				Session.resourceStatusEvent.queryFinished((BinaryResource) res, person,
						                                  success, errorCode);
			}
		}
		catch (Exception e)
		{
			Log.err("CoreAPI:processRESOURCE_REMOTE_QUERY_FINISH", e);
		}
	}
	
	/**
	 * The session event is guarded by listeners, but the per-resource retrieve update below always
	 * runs for a BinaryResource.
	 */
	private void processRESOURCE_RETRIEVE_REQUESTED(String[] params)
	{
		try
		{
			Resource res = Resource.getResource(params[0]);
			Person person = Person.getPerson(params[1]);
			if (Session.resourceStatusEvent.hasListeners())
			{
				Session.resourceStatusEvent.retrieveStarted((BinaryResource) res, person);
			}
			
			if (res != null)
			{
				if (res instanceof BinaryResource)
				{
					BinaryResource br = (BinaryResource) res;
					br.remoteResourceRetrieveEvent.remoteResourceRetrieveRequestUpdated();
				}
			}
		}
		catch (Exception e)
		{
			Log.err("CoreAPI:processRESOURCE_RETRIEVE_REQUESTED", e);
		}
	}

	private void processRESOURCE_RETRIEVE_FAILED(String[] params)
	{
		try
		{
			Resource res = Resource.getResource(params[0]);
			Person person = Person.getPerson(params[1]);
			// params[2] is a numeric reason code and is passed on as is. Otherwise this follows
			// processRESOURCE_RETRIEVE_REQUESTED.
			int reason = Integer.parseInt(params[2]);
			if (Session.resourceStatusEvent.hasListeners())
			{
				Session.resourceStatusEvent.retrieveFailed((BinaryResource) res, person, reason);
			}
			
			if (res != null)
			{
				if (res instanceof BinaryResource)
				{
					BinaryResource br = (BinaryResource) res;
					br.remoteResourceRetrieveEvent.remoteResourceRetrieveRequestUpdated();
				}
			}
		}
		catch (Exception e)
		{
			Log.err("CoreAPI:processRESOURCE_RETRIEVE_FAILED", e);
		}
	}
	
	/**
	 * Only params[0], the resource id, is used. The session event is posted only when it has
	 * listeners.
	 */
	private void processRESOURCE_DOWNLOAD_REQUEST_ADDED(String[] params)
	{
		try
		{
			Resource res = Resource.getResource(params[0]);
			if (Session.resourceStatusEvent.hasListeners())
			{
				Session.resourceStatusEvent.retrieveRequestAdded((BinaryResource) res);
			}
		}
		catch (Exception e)
		{
			Log.err("CoreAPI:processRESOURCE_DOWNLOAD_REQUEST_ADDED", e);
		}
	}
	
	private void processRESOURCE_DOWNLOAD_REQUEST_REMOVED(String[] params)
	{
		try
		{
			Resource res = Resource.getResource(params[0]);
			if (Session.resourceStatusEvent.hasListeners())
			{
				Session.resourceStatusEvent.retrieveRequestRemoved((BinaryResource) res);
			}
		}
		catch (Exception e)
		{
			Log.err("CoreAPI:processRESOURCE_DOWNLOAD_REQUEST_REMOVED", e);
		}
	}
	
	/**
	 * Upload messages carry a person id in params[1], and the session event is given that person's
	 * Peer.
	 */
	private void processRESOURCE_UPLOAD_STARTED(String[] params)
	{
		Resource res = Resource.getResourceIfInUse(params[0]);
		if (res != null)
		{
			if (res instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) res;
				if (br.uploadProgressEvent != null)
					br.uploadProgressEvent.postProgress(0.0);
			}
		}
		if (Session.uploadProgressEvent.hasListeners())
		{
			try
			{
				if (res == null)
					res = Resource.getResource(params[0]);
				Person person = Person.getPerson(params[1]);
				Session.uploadProgressEvent.postStarted((BinaryResource) res, Peer.getPeer(person));
			}
			catch (UnknownResourceException ure)
			{
				Log.err("CoreAPI", ure);
			}
			catch (UnknownPersonException upe)
			{
				Log.err("CoreAPI", upe);
			}
		}

	}
	
	private void processRESOURCE_UPLOAD_PROGRESS(String[] params)
	{
		Resource res = Resource.getResourceIfInUse(params[0]);
		if (res != null)
		{
			if (res instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) res;
				if (br.uploadProgressEvent != null)
				{
					// The upload percentage is in params[2], not params[1] as for downloads. So
					// "r|p|30" gives 0.3.
					double progress = Integer.parseInt(params[2])/100.0;
					br.uploadProgressEvent.postProgress(progress);
				}
			}
		}
		if (Session.uploadProgressEvent.hasListeners())
		{
			try
			{
				if (res == null)
					res = Resource.getResource(params[0]);
				Person person = Person.getPerson(params[1]);
				double progress = Integer.parseInt(params[2])/100.0;
				Session.uploadProgressEvent.postProgress((BinaryResource) res, Peer.getPeer(person), progress);
			}
			catch (UnknownResourceException ure)
			{
				Log.err("CoreAPI", ure);
			}		
			catch (UnknownPersonException upe)
			{
				Log.err("CoreAPI", upe);
			}		
		}

	}
	
	private void processRESOURCE_UPLOAD_FINISHED(String[] params)
	{
		Resource res = Resource.getResourceIfInUse(params[0]);
		if (res != null)
		{
			if (res instanceof BinaryResource)
			{
				BinaryResource br = (BinaryResource) res;
				if (br.uploadProgressEvent != null)
				{
					// Success means params[2] is 100 or more, matching the other finished handlers
					// but one field further along.
					if (Integer.parseInt(params[2]) >= 100)
						br.uploadProgressEvent.postSucceeded();
					else
						br.uploadProgressEvent.postFailed();
				}
			}
		}
		if (Session.uploadProgressEvent.hasListeners())
		{
			try
			{				
				if (res == null)
					res = Resource.getResource(params[0]);
				Person person = Person.getPerson(params[1]);
				if (Integer.parseInt(params[2]) >= 100)
					Session.uploadProgressEvent.postSucceeded((BinaryResource) res, Peer.getPeer(person));
				else
					Session.uploadProgressEvent.postFailed((BinaryResource) res, Peer.getPeer(person));
					
			}
			catch (UnknownResourceException ure)
			{
				Log.err("CoreAPI", ure);
			}		
			catch (UnknownPersonException upe)
			{
				Log.err("CoreAPI", upe);
			}		
		}
	}
	/*
	 * Space joined!
	 */
	private void processJOIN_OK(String[] params)
	{
		// The space id is in params[1] here and in processJOIN_FAIL. params[0] is not read.
		Space space = Space.getSpaceIfInUse(params[1]);
		
		if (space != null)
			space.spaceJoinedEvent.postJoined();
	}

	/*
	 * Space can't be joined!
	 */
	private void processJOIN_FAIL(String[] params)
	{
		Space space = Space.getSpaceIfInUse(params[1]);
		
		if (space != null)
			space.spaceJoinedEvent.postJoinFailed();
	}
	
	private void processINVITATION(String[] params)
	{
		if (Space.spaceAddedEvent.hasListeners())
		{
			Space invite = null;
			try
			{
				// params[1] is the space id. Unlike processNEW_SPACE, an unknown space is logged
				// instead of asserted. The isInvitation check runs only with assertions enabled.
				invite = Space.getSpace(params[1]);
				assert(invite.isInvitation());
				Space.spaceAddedEvent.postInvitation(invite);			
			}
			catch (UnknownSpaceException use)
			{
				Log.err("CoreAPI", use);
			}
		}		
	}
	
	private void processCERTIFICATE_LOADED(String[] params)
	{
		Calendar validFrom = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Both fields are parsed as milliseconds since the epoch, which is what Date(long)
		// expects, so "0" is the epoch instant itself. Both calendars are set to GMT, so their
		// field values are UTC times.
		validFrom.setTime(new Date(Long.parseLong(params[0])));
		Calendar validTo = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		validTo.setTime(new Date(Long.parseLong(params[1])));
		
		Session.peerCertificateEvent.post(validFrom, validTo);
	}
	
}
