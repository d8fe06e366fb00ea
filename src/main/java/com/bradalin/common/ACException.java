package com.bradalin.common;

/**
 * An error from the library or the cloud. The code is one of the constants below, an HTTP status,
 * or the cloud's errorCode.
 */
public class ACException extends Exception {
    public static final int INTERNET_ERROR = 1000;
    public static final int INTERNAL_ERROR = 1001;
    public static final int INVALID_PARAMETERS = 1002;
    public static final int WRONG_PAYLOAD_FORMAT = 1003;
    public static final int TIMEOUT = 1004;
    public static final int CHECK_CRC_FAILURE = 1005;

    private int errorCode;
    private String description;

    public ACException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ACException(int errorCode, String message, String description) {
        this(errorCode, message);
        this.description = description;
    }

    public ACException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
