/*
 * Parses a benchmark dataset stream into an unmodifiable list of cases. It accepts either a
 * wrapping object or a bare array, and rejects any other shape with an IOException.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.dto.BenchmarkCaseV2;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Reads a V2 benchmark dataset: a JSON object with a "cases" array, or a bare array of cases. Each
 * case maps onto BenchmarkCaseV2 by property name; unknown properties are ignored.
 */
@Component
public class BenchmarkDatasetLoader {

    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public List<BenchmarkCaseV2> loadV2Format(InputStream inputStream) throws IOException {
        JsonNode root = objectMapper.readTree(inputStream);
        // For an object root the cases come from its "cases" field. Any other root, including a
        // bare array, is used as it is, so a scalar or an object without that field ends in the
        // exception below.
        JsonNode cases = root != null && root.isObject() ? root.get("cases") : root;
        if (cases == null || !cases.isArray()) {
            throw new IOException("benchmark dataset must be an array of cases or an object with a \"cases\" array");
        }
        return List.copyOf(objectMapper.convertValue(cases, new TypeReference<List<BenchmarkCaseV2>>() {}));
    }
}
