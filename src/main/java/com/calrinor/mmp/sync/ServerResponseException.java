/*
 * Carries a server error code and builds the exception's message from it. The constructor resolves
 * the code to a string resource through a static helper and keeps the code for getErrorCode.
 */
package com.calrinor.mmp.sync;

import android.content.Context;

import com.calrinor.mmp.R;

/**
 * A call to the server that failed: no answer (NO_RESPONSE) or the error code the server answered
 * with. The message is the user's text for that code.
 */
public class ServerResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int NO_RESPONSE = -1;
	public static final int INVALID_TOKEN = 1;
	public static final int WRONG_LOGIN = 2;
	public static final int NO_CREDITS = 3;
	public static final int BAD_REQUEST = 4;

	private final int errorCode;

	public ServerResponseException(int errorCode, Context context) {
		// The message comes from a static method because nothing on the instance can be used
		// before super returns.
		super(getMessage(errorCode, context));
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	private static String getMessage(int errorCode, Context context) {
		switch (errorCode) {
		case NO_RESPONSE:
			return context.getString(R.string.server_error_no_response);
		case INVALID_TOKEN:
			return context.getString(R.string.server_error_token);
		case WRONG_LOGIN:
			return context.getString(R.string.server_error_login);
		case NO_CREDITS:
			return context.getString(R.string.server_error_credits);
		case BAD_REQUEST:
			return context.getString(R.string.server_error_request);
		// Codes not listed fall here and are formatted into the text, so code 7 gives
		// server_error_unknown filled with 7.
		default:
			return context.getString(R.string.server_error_unknown, errorCode);
		}
	}
}
