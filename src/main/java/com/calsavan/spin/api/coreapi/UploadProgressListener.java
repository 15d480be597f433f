/*
 * Upload callbacks for each resource and peer; done reports both outcomes, with failed set to true
 * when the upload did not succeed.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface UploadProgressListener extends Listener {
  void begin(BinaryResource resource, Peer peer);
  void progress(BinaryResource resource, Peer peer, double percentDone);
  void done(BinaryResource resource, Peer peer, boolean failed);
}
