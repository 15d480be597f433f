/*
 * Receives begin, progress values and done with a success flag for one binary resource, as posted
 * by DownloadProgressEvent.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface DownloadProgressListener extends Listener {
  void begin(BinaryResource binaryResource);
  void progress(BinaryResource binaryResource, double value);
  void done(BinaryResource binaryResource, boolean succeeded);
}
