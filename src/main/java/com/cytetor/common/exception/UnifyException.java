/*
 * Unchecked exception carrying a message and an optional cause; the error code argument is taken
 * by two constructors but is neither passed on nor stored.
 */
package com.cytetor.common.exception;

/**
 * 统一异常
 */
public class UnifyException extends RuntimeException {

    public UnifyException(UnifyErrorCode errorCode, String message) {
        super(message);
    }

    public UnifyException(UnifyErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
    }

    public UnifyException(String message) {
        super(message);
    }
}
