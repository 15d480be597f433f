/*
 * Loads a native library from the classpath once, through a lazily created single instance, and
 * exposes its flashWindow call for a native window handle. Load errors are only logged.
 */
package com.calsavan.util.swt;

import com.calsavan.spin.api.common.Log;

import java.net.URL;
import java.net.URLDecoder;

public class WindowUtilities
{
  private static WindowUtilities instance = null;

  public native void flashWindow(int windowHandle);

  public static WindowUtilities getInstance()
  {
    if (instance == null)
    {
      instance = new WindowUtilities();     
    }

    return (instance);
  }

  private WindowUtilities()
  {
    try
    {
      final URL utilURL = getClass().getResource("/lib\\native\\WindowUtilities.dll");
      Log.dev("WindowUtilities", "Got URL: " + utilURL);

      if (utilURL != null)
      {
        // The file part of the URL is percent-encoded, with a space appearing as %20, so it is
        // decoded before System.load uses it as a path.
        String decodedFile = URLDecoder.decode(utilURL.getFile(),"UTF-8");
        System.load(decodedFile);
        Log.dev("WindowUtilities", "Window Utilities library loaded");
      }
      else
      {
        Log.err("WindowUtilities", "Could not load proxy detection library");
      }
    }
    catch (Throwable t)
    {
      Log.err("WindowUtilities", t);
    }
  }
  
  public void flash(int handle)
  {
    flashWindow(handle);
  }
}
