package com.calsavan.spin.api.coreapi;

/**
 * The result of a login dialog action: 100 on success, -100 on failure, with
 * a message for the user.
 */
public class SecurityDialogResponse {
	private final int code;
	private final String message;

	public SecurityDialogResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
