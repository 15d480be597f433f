package com.calsavan.util;

import java.util.HashSet;

/**
 *  A thread-safe collection of objects.  Listeners are notified through
 *  CollectionListener when items are added or removed.  Never add a null
 *  object.
 */
public class Collection extends EventHost {
    private HashSet objects = new HashSet();

    /**
     * Add the item to the collection if not already present.  Notify
     * listeners only if the object is added.
     */
    public void addItem(Object object) {
        // Only the set change is locked. Listeners are notified through the dispatcher after the
        // monitor is released.
        synchronized (this) {
            if ( !objects.add(object) ) {
                return;
            }
        }
        
        if (hasListeners()) {
            postEvent(new EventFunction() {
                public void fire(Listener listener) {
                	((CollectionListener)listener).itemAdded(object);
                }
            });
        }
    }

    /**
     * Remove the item from the collection if present.  Notify
     * listeners only if the object is removed.
     */
    public void removeItem(Object object) {
        synchronized (this) {
            // Removing an absent item posts no event.
            if ( !objects.remove(object) ) {
               return;
            }
        }

        if (hasListeners()) {
            postEvent(new EventFunction() {
                public void fire(Listener listener) {
                	((CollectionListener)listener).itemRemoved(object);
                }
            });            
        }
    }
    
    public void removeAllItems() {
        Object[] items;
        // Snapshot and clear happen under one lock, so each item present at that moment gets one
        // itemRemoved.
        synchronized (this) {
            items = objects.toArray();
            objects.clear();
        }
        
        if (hasListeners()) {
            for (int i = 0; i < items.length; i++) {
                final Object object = items[i];
	            postEvent(new EventFunction() {
	                public void fire(Listener listener) {
	                	((CollectionListener)listener).itemRemoved(object);
	                }
	            });
            }
        }
    }
    
    public synchronized Object[] toArray() {
        return objects.toArray();
    }
    
    public synchronized boolean contains(Object object) {
        return objects.contains(object);
    }
    
    /**
     * The listener is added under the same lock as the snapshot, so items added after the snapshot
     * are reported by events. Snapshot items are delivered synchronously on the calling thread.
     */
    public final void addObjectAddedListener(CollectionListener listener, boolean notifyAboutExistingObjects) {
        if (notifyAboutExistingObjects) {
            Object[] snapshot;
            synchronized (this) {
                snapshot = objects.toArray();
                addListener(listener); 
            }
            
            for (int i = 0; i < snapshot.length; i++) {
                listener.itemAdded(snapshot[i]);
            }
        } else {
            addListener(listener);
        }
    }

    public final void removeObjectAddedListener(CollectionListener listener) {
        removeListener( listener );
    }
}
