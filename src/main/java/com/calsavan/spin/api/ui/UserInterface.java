/*
 * User interface lifecycle: started with MetaData arguments, asked for an int on closing, then
 * shut down.
 */
package com.calsavan.spin.api.ui;

import com.calsavan.spin.api.common.MetaData;

public interface UserInterface {
  public boolean startup(MetaData args);
  public int closing();
  public boolean shutdown();
}
