/*
 * Checks that each suggested prompt in the routing metadata routes back to the playbook it belongs
 * to. validate first passes all domains to the matcher's compileRoutingMetadata, then runs every
 * prompt through matchGoal against the full domain list and counts a pass only when both the
 * domain id and the scenario id agree. Each mismatch becomes a PromptCoverageFailure tagged with
 * whether its domain is a starter pack, and PromptCoverageSummary splits these into blocking
 * (starter) and warning (other) failures. Domains and playbooks are loose maps read through
 * helpers that turn missing or wrong-typed values into empty strings or empty lists.
 */
package com.mivelor.server.knowledge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PromptCoverageValidator {
    /**
     * Each prompt is matched against all domains, so a prompt that lands on another domain's
     * playbook fails. A missing domain or id field reads as "", which passes only if the matched
     * result also reads as "".
     */
    public PromptCoverageSummary validate(List<Map<String, Object>> domains, CompiledRouteMatcher matcher) {
        matcher.compileRoutingMetadata(domains);
        int total = 0;
        int passed = 0;
        List<PromptCoverageFailure> failures = new ArrayList<>();
        List<Map<String, Object>> domainSummaries = new ArrayList<>();

        for (Map<String, Object> domain : domains) {
            String domainId = stringValue(domain.get("domain"));
            boolean starter = isStarterDomain(domain);
            int domainTotal = 0;
            int domainPassed = 0;
            for (Map<String, Object> playbook : listOfMaps(domain.get("playbooks"))) {
                String scenarioId = stringValue(playbook.get("id"));
                for (String prompt : extractPromptTexts(playbook)) {
                    total++;
                    domainTotal++;
                    CompiledRouteMatcher.MatchOutcome outcome = matcher.matchGoal(prompt, domains);
                    // Ids are compared through stringValue, so a numeric 1 in the metadata equals
                    // the string "1" in the match result.
                    boolean success = outcome.matched()
                        && domainId.equals(stringValue(outcome.routeMatch().domain().get("domain")))
                        && scenarioId.equals(stringValue(outcome.routeMatch().scenario().get("id")));
                    if (success) {
                        passed++;
                        domainPassed++;
                        continue;
                    }
                    // When nothing matched, the actual ids are recorded as "", and the matcher's
                    // reason is kept either way. Each non-passing prompt adds exactly one failure,
                    // so failures.size() equals failed().
                    failures.add(new PromptCoverageFailure(
                        domainId,
                        scenarioId,
                        prompt,
                        outcome.matched() ? stringValue(outcome.routeMatch().domain().get("domain")) : "",
                        outcome.matched() ? stringValue(outcome.routeMatch().scenario().get("id")) : "",
                        outcome.reason(),
                        starter
                    ));
                }
            }
            // Map.of rejects null values, which stringValue and the int counters rule out; the
            // LinkedHashMap copy is mutable.
            domainSummaries.add(new LinkedHashMap<>(Map.of(
                "domainId", domainId,
                "starter", starter,
                "total", domainTotal,
                "passed", domainPassed,
                "failed", domainTotal - domainPassed
            )));
        }
        return new PromptCoverageSummary(total, passed, failures, domainSummaries);
    }

    /**
     * A domain counts as a starter when packStatus is "starter" in any case, or when
     * starterPackVersion is a Number with a positive intValue. A value of 0.5 truncates to 0 and
     * does not count, and the string "1" fails the instanceof check.
     */
    private boolean isStarterDomain(Map<String, Object> domain) {
        String status = stringValue(domain.get("packStatus"));
        if ("starter".equalsIgnoreCase(status)) {
            return true;
        }
        Object starterPackVersion = domain.get("starterPackVersion");
        return starterPackVersion instanceof Number number && number.intValue() > 0;
    }

    /**
     * Uses fallbackPrompts only when suggestedPrompts yields no map entries; if suggested entries
     * exist but all their texts are blank, nothing is returned. Each text comes from "text", else
     * "prompt". Duplicates are dropped in first-seen order, so a repeated prompt is counted once.
     */
    private List<String> extractPromptTexts(Map<String, Object> playbook) {
        List<Map<String, Object>> prompts = listOfMaps(playbook.get("suggestedPrompts"));
        if (prompts.isEmpty()) {
            prompts = listOfMaps(playbook.get("fallbackPrompts"));
        }
        Set<String> texts = new LinkedHashSet<>();
        for (Map<String, Object> prompt : prompts) {
            String text = stringValue(prompt.get("text"));
            if (text.isBlank()) {
                text = stringValue(prompt.get("prompt"));
            }
            if (!text.isBlank()) {
                texts.add(text);
            }
        }
        return new ArrayList<>(texts);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> listOfMaps(Object value) {
        if (value instanceof Map<?, ?> map) {
            List<Map<String, Object>> results = new ArrayList<>();
            for (Object item : map.values()) {
                if (item instanceof Map<?, ?> itemMap) {
                    results.add((Map<String, Object>) itemMap);
                }
            }
            return results;
        }
        if (value instanceof Collection<?> collection) {
            List<Map<String, Object>> results = new ArrayList<>();
            for (Object item : collection) {
                if (item instanceof Map<?, ?> map) {
                    results.add((Map<String, Object>) map);
                }
            }
            return results;
        }
        return List.of();
    }

    private String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    public record PromptCoverageFailure(
        String domainId,
        String scenarioId,
        String prompt,
        String actualDomainId,
        String actualScenarioId,
        String reason,
        boolean starter
    ) {
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("domainId", domainId);
            map.put("scenarioId", scenarioId);
            map.put("prompt", prompt);
            map.put("actualDomainId", actualDomainId);
            map.put("actualScenarioId", actualScenarioId);
            map.put("reason", reason);
            map.put("starter", starter);
            return map;
        }
    }

    public record PromptCoverageSummary(
        int total,
        int passed,
        List<PromptCoverageFailure> failures,
        List<Map<String, Object>> domains
    ) {
        /**
         * Computed from total and passed rather than stored, so it cannot disagree with them.
         */
        public int failed() {
            return total - passed;
        }

        /**
         * Returns the failures in starter domains; together with warningFailures it covers every
         * failure exactly once.
         */
        public List<PromptCoverageFailure> blockingFailures() {
            return failures.stream().filter(PromptCoverageFailure::starter).toList();
        }

        public List<PromptCoverageFailure> warningFailures() {
            return failures.stream().filter(failure -> !failure.starter()).toList();
        }

        /**
         * Each failure is serialized through its own toMap; domains is inserted as the same list
         * object.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("total", total);
            map.put("passed", passed);
            map.put("failed", failed());
            map.put("domains", domains);
            map.put("failures", failures.stream().map(PromptCoverageFailure::toMap).toList());
            return map;
        }
    }
}
