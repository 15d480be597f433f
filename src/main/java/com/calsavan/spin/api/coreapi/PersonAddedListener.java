/*
 * Callback that receives each Person that PersonAddedEvent posts or replays.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface PersonAddedListener extends Listener {
    public abstract void personAdded(Person person);
}
