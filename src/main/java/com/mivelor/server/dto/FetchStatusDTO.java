package com.mivelor.server.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Fetch 执行状态 DTO。
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record FetchStatusDTO(
    String phase,
    int attempt,
    long rowsRead,
    long rowsTotal,
    int boundaryPercent,
    String message
) {}
