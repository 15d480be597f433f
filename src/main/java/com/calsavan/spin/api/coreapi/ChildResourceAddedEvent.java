/*
 * Tells ResourceAddedListener objects about child resources added to one ResourceContainer; post
 * announces a new child to every listener, while add can first replay the container's current
 * children to the newcomer.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

final class ChildResourceAddedEvent extends EventHost
{
    private ResourceContainer resourceContainer;
    
    ChildResourceAddedEvent(ResourceContainer resourceContainer) {
        super();

        this.resourceContainer = resourceContainer;
    }
    
    public final void add(ResourceAddedListener listener, boolean syncWithCurrentContents) {
        if( syncWithCurrentContents ) {
            // The children are read before the listener is registered, and one event is posted per
            // child, so an empty container posts nothing beyond the registration.
            com.calsavan.spin.api.coreapi.Resource resource[] = resourceContainer.getChildResources();   
            addListener(listener);
            for(int index=0; index < resource.length; index++) {
            	// The element is copied to a final local so the anonymous EventFunction can
            	// capture it.
            	final com.calsavan.spin.api.coreapi.Resource res = resource[index];
            	
            	// only the newly added listener is told about the existing children
            	postEvent( new EventFunction() {
            		public void fire(Listener listener) {
            			((ResourceAddedListener)listener).resourceAdded(res); }}, listener);                       
            }
        }
        else addListener(listener);
    }

    public final void remove(ResourceAddedListener listener) {
        removeListener(listener);
    }

    public final void post(final com.calsavan.spin.api.coreapi.Resource resource) {
        if( hasListeners() ) {
            postEvent( new EventFunction() {
            	public void fire(Listener listener) {
            		((ResourceAddedListener)listener).resourceAdded(resource); }});
        }
    }
}
