package com.calsavan.util;

/**
 * Notified when items are added to or removed from a Collection.
 */
public interface CollectionListener extends Listener {
    /**
     * Existing items at registration are reported on the registering thread.
     */
    public void itemAdded(Object object);
    public void itemRemoved(Object object);
}
