/*
 * Maps numeric API error codes to messages: from looks a code up, and getMessage returns the
 * explicit message if one was set, otherwise the constant's string resource read through the given
 * Context.
 */
package com.norretix.mmplibrary.data.apiobject;

import android.content.Context;

import com.norretix.mmpupgradelibrary.R;

public enum ApiCode {
    ERROR_UNKNOWN(5000, R.string.error_during_process);

    int errorCode;
    String message = null;
    int errorString;

    ApiCode(int errorCode, int errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    ApiCode(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Only ERROR_UNKNOWN is declared, so from(5000) and from(404) both give ERROR_UNKNOWN.
     */
    public static ApiCode from(int errorCode) {
        for (ApiCode code : ApiCode.values()) {
            if (code.errorCode == errorCode) {
                return code;
            }
        }
        return ERROR_UNKNOWN;
    }

    public String getMessage(Context ctx) {
        if (message != null) {
            return message;
        } else {
            return ctx.getString(errorString);
        }
    }

    /**
     * Enum constants are single instances, so a message set here is seen wherever this constant is
     * used.
     */
    public void setMessage(String msg) {
        message = msg;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
