/*
 * Static hub that relays UI messages, along with user errors, warnings and information, to
 * registered listeners. All state sits in static Vectors shared by every caller, and the private
 * constructor means the class is used only through static methods. A warning or information
 * message fired while no listener of that kind is registered is queued. It is then replayed to
 * each listener of that kind as it registers. Errors and UI messages sent with no listener are
 * dropped. Each fire method returns true only when at least one listener received the message.
 */
package com.calsavan.spin.api.ui;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.coreapi.UserErrorListener;
import com.calsavan.spin.api.coreapi.UserInformationListener;
import com.calsavan.spin.api.coreapi.UserWarningListener;

import java.util.Enumeration;
import java.util.Vector;

public class UserInterfaceMessenger {
  /**
   * Receivers of sendUIMessage; duplicates are allowed and each copy is called.
   */
  static private Vector listeners = new Vector();
  private static UserInterfaceMessenger  instance = null;
  static private Vector userErrorListeners = new Vector();
  static private Vector userWarningListeners = new Vector();
  static private Vector userInformationListeners = new Vector();

  /**
   * Warnings fired while no warning listener existed, replayed on registration and cleared by the
   * next delivered warning.
   */
  static private Vector userWarnings = new Vector();
  static private Vector userInformation = new Vector();

  private UserInterfaceMessenger() {
    // Private constructor prevents instantiation
  }
  
  static public void addUIListener(UserInterfaceListener listener) {
    listeners.add(listener);
  }
  
  /**
   * Removes only the first matching registration, so a listener added twice stays once.
   */
  static public void removeUIListener(UserInterfaceListener listener) {
    listeners.remove(listener);
  }

  static public void addUserErrorListener(UserErrorListener listener) {
    userErrorListeners.add(listener);
  }
  
  static public void removeUserErrorListener(UserErrorListener listener) {
    userErrorListeners.remove(listener);
  }

  static public boolean fireUserError(String message, Exception e) {
    // With no listener the error is lost, because unlike warnings it is not queued.
    if(userErrorListeners.isEmpty()) {
      return false;
    }

    for(int x = 0; x < userErrorListeners.size(); x++) {
      // A null exception selects the one-argument reportError overload.
      if(e == null) {
        ((UserErrorListener) userErrorListeners.get(x)).reportError(message);
      } else {
        ((UserErrorListener) userErrorListeners.get(x)).reportError(message, e);
      }
    }
    return true;
  }
  
  static public void addUserWarningListener(UserWarningListener listener) {
    userWarningListeners.add(listener);
    // The backlog is replayed but not cleared here, so a listener added later also receives the
    // same queued warnings until a delivered warning clears them.
    int warningsSize = userWarnings.size();
    for(int x = 0; x < warningsSize; x++) {
      listener.displayWarning((String) userWarnings.get(x));
    }
  }
  
  static public void removeUserWarningListener(UserWarningListener listener) {
    userWarningListeners.remove(listener);
  }

  static public boolean fireUserWarning(String message) {
    if(userWarningListeners.isEmpty()) {
      userWarnings.add(message);
      return false;
    }

    for(int x = 0; x < userWarningListeners.size(); x++) {
      ((UserWarningListener) userWarningListeners.get(x)).displayWarning(message);
    }

    // The backlog is dropped once any warning is delivered. For example, with [A, B] queued,
    // adding a listener shows A and B, and firing C then shows C and empties the queue.
    userWarnings.clear();

    return true;
  }
  
  static public void addUserInformationListener(UserInformationListener listener) {
    userInformationListeners.add(listener);
    int informationSize = userInformation.size();
    for(int x = 0; x < informationSize; x++) {
      listener.displayInformation((String) userInformation.get(x));
    }
  }
  
  static public void removeUserInformationListener(UserInformationListener listener) {
    userInformationListeners.remove(listener);
  }

  static public boolean fireUserInformation(String message) {
    if(userInformationListeners.isEmpty()) {
      // Queued exactly like warnings, replayed to later information listeners.
      userInformation.add(message);
      return false;
    }

    for(int x = 0; x < userInformationListeners.size(); x++) {
      ((UserInformationListener) userInformationListeners.get(x)).displayInformation(message);
    }

    // Delivery to at least one listener discards the queued backlog.
    userInformation.clear();

    return true;
  }

  static public void sendUIMessage(int type, String text) {
    // Each listener's return value is discarded, and a failure in one is logged while the rest
    // still run.
    for(Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
      UserInterfaceListener listener = (UserInterfaceListener) e.nextElement();
      try {
	listener.message(type, text);
      } catch(Exception ignorable) {
	// If we can't do anything in the UI then report the message
	try {
	  // Logging is itself guarded, so a failing Log call cannot stop delivery to later listeners.
	  Log.err("UserInterfaceMessenger", "Problems sending message: " + text + " to " + listener.getClass());
	} catch(Exception undriveable) {
	  // forget about it
	}
      }
    }
  }
}
