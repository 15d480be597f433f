/*
 * Callback that receives the Person that PersonRemovedEvent reports as removed.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface PersonRemovedListener extends Listener {
    public abstract void personRemoved(Person person);
}
