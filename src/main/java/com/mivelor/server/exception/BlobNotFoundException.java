/*
 * Unchecked exception that keeps both a message and the underlying cause.
 */
package com.mivelor.server.exception;

/**
 * Blob 不存在或已过期
 */
public class BlobNotFoundException extends RuntimeException {

    public BlobNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
