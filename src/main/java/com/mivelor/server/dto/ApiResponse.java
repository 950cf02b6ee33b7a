/*
 * Wraps every answer in one immutable shape built only through its static factories. ok sets
 * success with data and an optional message. error sets failure with a message and no data.
 */
package com.mivelor.server.dto;

/**
 * Envelope of every /api/v1 answer: {success, data, message}.
 */
public class ApiResponse<T> {

    private final boolean success;
    private final T data;
    private final String message;

    /**
     * Private so that only the factories can build one, keeping data null on every failed
     * response.
     */
    private ApiResponse(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static <T> ApiResponse<T> ok(T data) {
        // The plain success form carries no message.
        return new ApiResponse<>(true, data, null);
    }

    public static <T> ApiResponse<T> ok(T data, String message) {
        return new ApiResponse<>(true, data, message);
    }

    public static <T> ApiResponse<T> error(String message) {
        return new ApiResponse<>(false, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
