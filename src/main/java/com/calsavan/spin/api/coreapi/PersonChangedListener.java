/*
 * Callback that receives the Person that PersonChangedEvent reports as changed.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface PersonChangedListener extends Listener {
    public abstract void personChanged(Person person_);
}
