package com.calsavan.spin.api.coreapi;

/**
 * This exception is thrown when an invalid email is supplied
 * to one of the API calls.
 */
public class InvalidEmailException extends Exception {
  /**
   * The email is put in the message; getPersonByEmail passes "null!" for a null email.
   */
  public InvalidEmailException(String email) {
    super("Invalid email: " + email);
  }
}
