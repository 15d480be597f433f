package com.calsavan.spin.api.coreapi;

/**
 * Empty implementation of the SpaceAddedListener. Create your
 * own subclass and override the methods you need.
 * @see SpaceAddedEvent
 */
public class SpaceAddedAdapter implements SpaceAddedListener {

    /**
     * @see com.calsavan.spin.api.coreapi.SpaceAddedListener#spaceAdded(com.calsavan.spin.api.coreapi.Space)
     */
    public void spaceAdded(Space s) {
    }

    /**
     * @see com.calsavan.spin.api.coreapi.SpaceAddedListener#spaceInvitation(com.calsavan.spin.api.coreapi.Invitation)
     */
    public void spaceInvitation(Invitation i) {
    }

}
