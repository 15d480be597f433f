package com.calsavan.util;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * A helper class to make it easy to create and post events to
 * EventListeners.
 */
public class EventHost {
  /* Shared dispatcher with three executor threads */
  private static EventDispatcher globalDispatcher = new EventDispatcher(3, "EventHost");

  /**
   * Holds WeakReferenceKey wrappers, so registration does not keep a listener reachable. Collected
   * entries are dropped while posting.
   */
  protected final CopyOnWriteSet listeners = new CopyOnWriteSet();

  private EventDispatcher eventDispatcher;

  protected EventHost() {
    this.eventDispatcher = globalDispatcher;
  }

  protected EventHost(EventDispatcher eventDispatcher) {
    this.eventDispatcher = eventDispatcher;
  }

  public void dispose() {
    synchronized (listeners) {
      listeners.clear();
    }
  }


  
  /**
   * Add the listener to the EventHost.  The listener will be notified
   * of events posted using the postEvent( EventFunction )
   */
  protected void addListener(final Listener listener) {
    synchronized (listeners) {
      // Removal looks up a fresh WeakReferenceKey for the same listener, so keys must match by
      // their referent.
      listeners.add(new WeakReferenceKey(listener));
    }
  }

  /**
   * Remove the listener from the EventHost and discard the events still
   * queued for it.
   */
  protected void removeListener(Listener listener) {
    synchronized (listeners) {
      if (listeners.remove(new WeakReferenceKey(listener))) {
        removeEventsFor(listener);
      }
    }
  }

  private void removeEventsFor(Listener listener) {
    // Locked on the dispatcher so put and take cannot change the queue during the scan.
    synchronized (eventDispatcher) {
      ListIterator i = eventDispatcher.listIterator();
      while (i.hasNext()) {
        Event event = (Event)i.next();
        // Events of any host whose listener was collected are dropped as well.
        if ((event.eventHost == this) &&
            (event.listenerReference.get() == listener)) {
          i.remove();
        } else if (event.listenerReference.get() == null) {
          i.remove();
        }
      }
    }
  }

  public boolean hasListeners() {
    return !listeners.isEmpty();
  }

  /**
   * Post an event to listener using the "event stream model."  A reference
   * to listener will be held until the Event is delivered.
   */
  protected void postEvent(EventFunction eventFunction, Listener listener) {
    // Event holds the listener only through a WeakReference. If the listener is collected before
    // delivery, the event is dropped.
    eventDispatcher.put(
        new Event(this, listener, eventFunction));
  }

  /**
   * Post an event to listeners using the "global event model."  New listeners
   * won't receive the event, depending on when they are added; and listeners
   * may not be notified if they are removed during firing.  However, a stable
   * copy of listeners is made before posting.
   */
  protected void postEvent(final EventFunction eventFunction) {
    assert eventFunction != null;
    // The iterator works on a read snapshot. i.remove prunes wrappers whose listener was
    // collected.
    for (Iterator i = this.listeners.iterator(); i.hasNext(); ) {
      WeakReferenceKey listenerRef = (WeakReferenceKey)i.next();
      final Listener listener =  (Listener)listenerRef.get();
      if (listener == null) {
        i.remove();
      } else {
        postEvent(eventFunction, listener);
      }
    }
  }

  /**
   * Post an event to listeners synchronously.
   */
  protected void syncPostEvent(final EventFunction eventFunction) {
    assert eventFunction != null;
    for (Iterator i = this.listeners.iterator(); i.hasNext(); ) {
      WeakReferenceKey listenerRef = (WeakReferenceKey)i.next();
      final Listener listener =  (Listener)listenerRef.get();
      if (listener == null) {
        i.remove();
      } else {
        // Fires on the calling thread. An exception from a listener reaches the caller and stops
        // the remaining notifications.
        eventFunction.fire(listener);
      }
    }
  }

  /**
   * Interface for firing events to listeners.
   */
  static protected interface EventFunction {
    public void fire(Listener listener);
  }

  /**
   * Runs on a dispatcher executor thread.
   */
  final private class Event implements Runnable {
    EventFunction eventFunction;
    WeakReference listenerReference;
    EventHost eventHost;

    public Event(EventHost eventHost, Listener listener, EventFunction eventFunction ) {
      this.eventHost = eventHost;
      listenerReference = new WeakReference(listener);
      this.eventFunction = eventFunction;
    }

    public void run() {
      Listener listener = (Listener)listenerReference.get();
      if (listener == null) {
        return;
      }

      eventFunction.fire(listener);
    }
  }
}
