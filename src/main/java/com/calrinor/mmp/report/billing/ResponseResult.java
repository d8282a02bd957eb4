/*
 * Maps the server's integer result code to an outcome: 0 is Success and -1 is Error.
 */
package com.calrinor.mmp.report.billing;

/**
 * The outcome of a credit purchase as the server reports it (its result code).
 */
public enum ResponseResult {
	Success(0), Error(-1);

	private final int code;

	ResponseResult(int code) {
		this.code = code;
	}

	/**
	 * The result of a server code; codes the app does not know are Error.
	 */
	public static ResponseResult fromCode(int code) {
		// Checks the constants in turn; the first with a matching code wins.
		for (ResponseResult result : values()) {
			if (result.code == code)
				return result;
		}
		return Error;
	}
}
