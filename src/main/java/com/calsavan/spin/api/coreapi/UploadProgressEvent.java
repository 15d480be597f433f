/*
 * Reports the lifecycle of uploading a binary resource to a peer. postStarted leads to begin,
 * postProgress to progress with the value passed unchanged, and postSucceeded and postFailed both
 * end in done, differing only in its failed flag. Each method posts only when listeners exist.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

class UploadProgressEvent extends EventHost {
  public void addProgressListener(UploadProgressListener listener) {
    addListener(listener);
  }

  public void removeProgressListener(UploadProgressListener listener) {
    removeListener(listener);
  }

  /**
   * Only this post method is synchronized, so concurrent progress posts on one host enter it one
   * at a time.
   */
  public synchronized void postProgress(final BinaryResource binaryResource,
                           final Peer peer,
                           final double value) {
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener l) {
          ((UploadProgressListener) l).progress(binaryResource, peer, value);
        }
      });
    }
  }

  public void postStarted(final BinaryResource binaryResource, final Peer peer) {
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener l) {
          ((UploadProgressListener) l).begin(binaryResource, peer);
        }
      });
    }
  }

  public void postSucceeded(final BinaryResource binaryResource, final Peer peer) {
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener l) {
          ((UploadProgressListener) l).done(binaryResource, peer, false);
        }
      });
    }
  }

  public void postFailed(final BinaryResource binaryResource, final Peer peer) {
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener l) {
          ((UploadProgressListener) l).done(binaryResource, peer, true);
        }
      });
    }
  }
}
