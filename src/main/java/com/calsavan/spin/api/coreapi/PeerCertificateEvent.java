/*
 * Holds a peer's license start and end calendars and passes itself to PeerCertificateListener
 * objects whenever post updates them. A listener added after a post gets the current state at
 * once. The getters read the stored calendars, so they describe the last post.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

import java.util.Calendar;
import java.util.TimeZone;

public class PeerCertificateEvent extends EventHost {
  private Calendar startDate;
  private Calendar endDate;
  
  
  public boolean isTrialLicense() {
    return startDate.equals(trialDate);
  }
  
  public Calendar getExpirationDate() {
    return endDate;
  }
  
  public double getNumberOfDaysLeftOnLicense() {
    long timeLeftOnLicense = endDate.getTime().getTime() - System.currentTimeMillis();
    if (timeLeftOnLicense > 0) {
      // Converts the remaining milliseconds to fractional days; for example 129,600,000 ms gives
      // 1.5, and an end that has already passed gives 0.
      return timeLeftOnLicense / 1000.0 / 60.0 / 60.0 / 24.0;
    } else {
      return 0;
    }
  }
  
    
  public final void add(PeerCertificateListener listener) {
    addListener(listener);
    if (startDate != null) {
      listener.certificateUpdated(this);
    }
  }
  
  public final void remove(PeerCertificateListener listener) {
    removeListener(listener);
  }
  
  public final static Calendar trialDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
  static {
    trialDate.set(2004, 1, 1, 0, 0, 0);
    // Calendar.getInstance carries the current milliseconds, which set does not clear; zeroing
    // them lets isTrialLicense match a start calendar with equals.
    trialDate.set(Calendar.MILLISECOND, 0);
  }
  
  final void post(Calendar startDate, Calendar endDate) {
    this.startDate = startDate;
    this.endDate = endDate;
    final PeerCertificateEvent event = this;
    if (hasListeners()) {
      postEvent(new EventFunction() {
        public void fire(Listener listener) {
          ((PeerCertificateListener) listener).certificateUpdated(event);          
        }
      });
    }
  }
}
