/*
 * Maps numeric error codes onto enum constants: negative codes come from the server and positive
 * ones are produced locally. Each constant can carry an Android string resource for a user-facing
 * message. getErrorByCode searches the constants one by one, and getMessage uses the resource when
 * there is one and otherwise builds a generic text holding the code.
 */
package com.midanex.mega;

import android.content.Context;

/**
 * Representation of actions' error.
 *
 */
public enum MegaError {

    INTERNAL(-1),
    ARGS(-2),
    AGAIN(-3),
    RATELIMIT(-4),
    FAILED(-5),
    TOOMANY(-6),
    RANGE(-7),
    EXPIRED(-8),
    NOENT(-9, R.string.error_entity_not_found),
    CIRCULAR(-10),
    ACCESS(-11),
    EXIST(-12),
    INCOMPLETE(-13),
    KEY(-14),
    SID(-15),
    BLOCKED(-16, R.string.error_user_blocked),
    OVERQUOTA(-17),
    TEMPUNAVAIL(-18, R.string.error_temporary_unavaible),

    UNKNOWN_ERROR(100),
    RESPONSE_ENCODING_ERROR(101),
    SERVER_CONNECTION_PROBLEM(102, R.string.error_server_connection_problem),
    DECODING_SESSION_ID_PROBLEM(103),
    IO_PROBLEM(104, R.string.error_io_problem),

    CONFIRMATION_REQUIRED(105);
    /**
     * -1 marks a constant built without a resource id, and hasMessage depends on this sentinel.
     */
    private int messageResId = -1;
    private int errorCode;

    MegaError(int errorCode) {
        this.errorCode = errorCode;
    }

    MegaError(int errorCode, int messageResId) {
        this.errorCode = errorCode;
        this.messageResId = messageResId;
    }

    public boolean hasMessage() {
        return messageResId != -1;
    }

    public String getMessage(Context context) {
        if (!hasMessage()) {
            // With no resource the text embeds the raw code, for example "Unknown error -3" for
            // AGAIN.
            return "Unknown error " + errorCode;
        } else {
            return context.getResources().getString(messageResId);
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public static MegaError getErrorByCode(int errorCode) {
        for (MegaError error  : values()) {
            if (error.getErrorCode() == errorCode) {
                return error;
            }
        }
        // Any unlisted code, for example -20 or 0, lands here, so callers cannot tell an unknown
        // code apart from a real code 100.
        return UNKNOWN_ERROR;
    }

    @Override
    public String toString() {
        return "MegaError( CODE=" + getErrorCode() + " )";
    }
}
