/*
 * Fixed set of login outcomes. The private constructor allows only the three shared instances, so
 * results compare by identity and print their name.
 */
package com.calsavan.spin.api.coreapi;

public class LoginResult {
    public static final LoginResult Success = new LoginResult("Success");
    public static final LoginResult BadUsername = new LoginResult("BadUsername");
    public static final LoginResult BadPassword = new LoginResult("BadPassword");

    private final String myName;

    private LoginResult(String name) {
        myName = name;
    }

    public String toString() {
        return myName;
    }
}
