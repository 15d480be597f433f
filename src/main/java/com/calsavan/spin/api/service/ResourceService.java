/*
 * Resource operations layered on the Service lifecycle. Each one takes a MetaData argument bundle
 * and returns an int, and TYPE is a constant shared by every implementation.
 */
package com.calsavan.spin.api.service;

import com.calsavan.spin.api.common.MetaData;

public interface ResourceService extends Service {
  static final int TYPE = 1;
  public int addResource(MetaData args);
  public int removeResource(MetaData args);
  public int viewResource(MetaData args);
  public int saveResource(MetaData args);
}
