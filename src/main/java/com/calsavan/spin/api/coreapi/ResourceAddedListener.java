package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

/**
 * Interface of classes that want to be informed when ChildResources are added into this ChildResource.
 *
 * @see Resource#addChildResourceAddedListener
 **/
public interface ResourceAddedListener extends Listener {
    /**
     * Called with the added resource, for live additions and for replays of existing ones.
     */
    public void resourceAdded(Resource subResource_);
}
