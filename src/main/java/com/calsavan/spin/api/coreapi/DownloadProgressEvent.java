/*
 * Sends download stage notifications to registered DownloadProgressListener objects. Each post
 * method wraps the matching listener call in an EventFunction and hands it to the inherited
 * postEvent. The stages are begin, progress, and a done call flagged true for success or false for
 * failure. Each post method skips building the callback when no listener is registered.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

class DownloadProgressEvent extends EventHost {
  public void addProgressListener(DownloadProgressListener listener) {
    addListener(listener);
  }
  
  public void removeProgressListener(DownloadProgressListener listener) {
    removeListener(listener);    
  }
  
  public void postStarted(final BinaryResource binaryResource) {
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener listener) {
          ((DownloadProgressListener) listener).begin(binaryResource);
        }
      });
    }
  }
  
  /**
   * Unlike the other post methods this one is synchronized, so concurrent progress posts on one
   * host are issued one at a time; value is passed on unchanged.
   */
  public synchronized void postProgress(final BinaryResource binaryResource, final double value) {
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener listener) {
          ((DownloadProgressListener) listener).progress(binaryResource, value);
        }
      });
    }    
  }
  
  public void postSucceeded(final BinaryResource binaryResource) {
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener listener) {
          ((DownloadProgressListener) listener).done(binaryResource, true);
        }
      });
    }
  }
  
  public void postFailed(final BinaryResource binaryResource) {
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener listener) {
          ((DownloadProgressListener) listener).done(binaryResource, false);
        }
      });
    }
  }

  
}
