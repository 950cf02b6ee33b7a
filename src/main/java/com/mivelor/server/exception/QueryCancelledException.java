/*
 * Unchecked exception for a cancelled query that keeps the caller's message unchanged.
 */
package com.mivelor.server.exception;

/**
 * 查询取消异常
 */
public class QueryCancelledException extends RuntimeException {

    public QueryCancelledException(String message) {
        super(message);
    }
}
