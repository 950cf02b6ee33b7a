/*
 * Holds the immutable request and response records used to draft, enhance and publish a build of
 * docs, with the docs carried as loosely typed string-keyed maps. Request records carry Jakarta
 * Bean Validation constraints, which take effect only when a caller validates them. Two compact
 * constructors fill in defaults before any such check runs. Responses return a buildId, and the
 * enhance and publish requests carry a buildId as well.
 */
package com.mivelor.server.knowledge.build.api;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves only as a holder for the nested enums and records; the private constructor stops it from
 * being instantiated.
 */
public final class BuildApiModels {

    private BuildApiModels() {}

    /**
     * Sets how much table sampling a draft asks for; BuildDraftRequest falls back to LIGHT when no
     * mode is given.
     */
    public enum SamplingMode {
        NONE,
        LIGHT
    }

    public enum EnhanceScope {
        PACK,
        TERMS,
        ENTITIES,
        METRICS,
        JOINS,
        VERIFIED_QUERIES,
        PLAYBOOKS,
        CAUSAL_TEMPLATES
    }

    public record BuildDraftRequest(
            @NotBlank String domain,
            @NotBlank String name,
            String description,
            @NotBlank String connectionId,
            @NotBlank String project,
            @NotEmpty List<String> selectedTables,
            SamplingMode samplingMode) {

        /**
         * A compact constructor runs before the fields are assigned, so a null samplingMode, such
         * as one left out of the request, becomes LIGHT. No other field of this record gets a
         * default.
         */
        public BuildDraftRequest {
            if (samplingMode == null) samplingMode = SamplingMode.LIGHT;
        }
    }

    public record BuildDraftResponse(
            String buildId,
            String domain,
            Map<String, Object> docs,
            MetadataSummary metadataSummary,
            SamplingSummary samplingSummary,
            List<String> warnings,
            List<String> generationLog,
            Map<String, Integer> counts) {}

    public record MetadataSummary(int tablesScanned, int columnsScanned, int partitionTables) {}

    public record SamplingSummary(
            int tablesSampled,
            int tablesFailed,
            int totalRows,
            List<PerTableSamplingResult> perTable) {}

    public record PerTableSamplingResult(
            String table,
            boolean sampled,
            String mode,
            int rows,
            List<String> warnings) {}

    public record BuildEnhanceRequest(
            @NotBlank String buildId,
            @NotBlank String domain,
            @NotBlank String connectionId,
            @NotBlank String project,
            @NotEmpty Set<EnhanceScope> enhanceScope,
            @NotNull @Valid Map<String, Object> currentDocs,
            List<String> selectedTables) {}

    public record BuildEnhanceResponse(
            String buildId,
            String domain,
            Map<String, Object> docs,
            EnhancementSummary enhancementSummary,
            List<String> warnings,
            List<String> enhancementLog,
            Map<String, Integer> counts) {}

    public record EnhancementSummary(
            Set<EnhanceScope> requestedScopes,
            Set<EnhanceScope> enhancedScopes,
            Set<EnhanceScope> fallbackScopes) {}

    public record BuildPublishRequest(
            @NotBlank String buildId,
            @NotBlank String domain,
            @NotNull @Valid Map<String, Object> finalDocs,
            boolean compileAfterPublish) {

        public BuildPublishRequest {
            if (buildId == null || buildId.isBlank()) {
                buildId = "build_" + System.currentTimeMillis();
            }
        }
    }

    public record BuildPublishResponse(
            String buildId,
            String domain,
            boolean published,
            List<String> writtenFiles,
            boolean compiled,
            String runtimeIndexPath,
            String validationReportPath,
            List<String> warnings,
            List<String> errors) {}
}
