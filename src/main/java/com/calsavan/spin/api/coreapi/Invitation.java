package com.calsavan.spin.api.coreapi;

/**
 * An invitation through which a person can join a space.
 */
public interface Invitation {
  void joinSpace(String certificate);
  /**
   * bFireExisting is named like the flag on Person.addPersonAddedListener.
   */
  void addSpaceJoinedListener(SpaceJoinedListener listener, boolean bFireExisting);
  void removeSpaceJoinedListener(SpaceJoinedListener listener);
  String getID();
  void remove();
}
