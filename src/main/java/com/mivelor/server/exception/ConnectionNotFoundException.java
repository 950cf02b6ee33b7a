/*
 * Unchecked exception whose message puts a fixed label before the missing connection id.
 */
package com.mivelor.server.exception;

/**
 * 连接不存在异常
 */
public class ConnectionNotFoundException extends RuntimeException {

    public ConnectionNotFoundException(String connectionId) {
        super("连接不存在: " + connectionId);
    }
}
