/*
 * Callback pair matching QOSEvent's two post overloads, with or without a person.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface QOSListener extends Listener
{
    public abstract void qos(Person p, int flag);
    public abstract void qos(int flag);
}
