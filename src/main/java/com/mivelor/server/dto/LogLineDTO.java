/*
 * Immutable log entry holding a millisecond timestamp, level, logger name and message.
 */
package com.mivelor.server.dto;

public record LogLineDTO(long tsMs, String level, String logger, String message) {}
