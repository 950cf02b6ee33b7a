/*
 * Picks the best domain and playbook scenario for a user question, working from plain map data.
 * compileRoutingMetadata precomputes a routing map for each domain (keywords plus packName) and
 * each playbook (normalized prompts, aliases, concepts) and writes it back into those maps.
 * matchGoal reads that stored map when present and otherwise derives it on every call, so
 * compiling first only saves work. Both methods depend on IntentNormalizer for normalized text,
 * concept sets and alias containment.
 */
package com.mivelor.server.knowledge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routes a question to a domain and one of its playbook scenarios, using the domain maps of the
 * runtime index (domain, packName, keywords, playbooks[{id, name, description, intentSignals,
 * suggestedPrompts|fallbackPrompts}]).
 *
 * <p>compileRoutingMetadata stores a "routing" map in each domain and playbook (normalized prompts,
 * aliases, concepts); matchGoal uses it, and computes it on the fly for maps that lack it.</p>
 *
 * <p>Scoring, per scenario: a question equal to one of the scenario's prompts after normalization
 * scores 1.0. Otherwise 0.5 when one of its aliases (intent signals, name, examples) occurs in the
 * question, plus 0.4 times the share of the question's specific concepts the scenario covers, plus
 * 0.1 when a domain keyword occurs. The best score wins if it reaches {@value #MATCH_THRESHOLD};
 * equal scores keep the first domain and scenario in list order.</p>
 */
public final class CompiledRouteMatcher {

    /**
     * An alias hit alone scores 0.5 and passes; concepts alone reach at most 0.4 and never pass,
     * while a domain keyword plus at least 87.5% concept coverage does (0.1 + 0.4 × 0.875 = 0.45).
     */
    static final double MATCH_THRESHOLD = 0.45;
    private static final String ROUTING = "routing";
    /** Concepts nearly every metadata question carries; they say nothing about the scenario. */
    private static final Set<String> GENERIC_CONCEPTS = Set.of(
            "analysis_request", "table", "view_request", "schema_metadata", "recent_period");

    private final IntentNormalizer normalizer = new IntentNormalizer();

    public record RouteMatch(Map<String, Object> domain, Map<String, Object> scenario, double score) {}

    /** routeMatch is null when no domain was even touched; scenario is empty when only a domain keyword hit. */
    public record MatchOutcome(boolean matched, RouteMatch routeMatch, String reason) {}

    /**
     * Mutates the given maps in place, overwriting any routing entry already there; a null list is
     * ignored.
     */
    public void compileRoutingMetadata(List<Map<String, Object>> domains) {
        if (domains == null) {
            return;
        }
        for (Map<String, Object> domain : domains) {
            domain.put(ROUTING, domainRouting(domain));
            for (Map<String, Object> playbook : listOfMaps(domain.get("playbooks"))) {
                playbook.put(ROUTING, scenarioRouting(playbook));
            }
        }
    }

    public MatchOutcome matchGoal(String prompt, List<Map<String, Object>> domains) {
        IntentNormalizer.NormalizedIntent intent = normalizer.normalize(prompt);
        // A blank question is rejected before any domain is examined.
        if (intent.rawNormalized().isBlank()) {
            return new MatchOutcome(false, null, "empty prompt");
        }
        if (domains == null || domains.isEmpty()) {
            return new MatchOutcome(false, null, "no domains");
        }
        // Generic concepts are dropped from the question so they neither count toward the overlap
        // share nor dilute it.
        Set<String> specific = new LinkedHashSet<>(intent.canonicalConcepts());
        specific.removeAll(GENERIC_CONCEPTS);

        Map<String, Object> bestDomain = null;
        Map<String, Object> bestScenario = null;
        double bestScore = 0;
        String bestReason = "";
        Map<String, Object> keywordDomain = null;

        for (Map<String, Object> domain : domains) {
            Map<String, Object> domainRouting = routingOf(domain, true);
            boolean keywordHit = strings(domainRouting.get("keywords")).stream()
                    .anyMatch(k -> normalizer.containsAlias(intent, k));
            // Only the first domain with a keyword hit is remembered, for the keyword-only
            // fallback below.
            if (keywordHit && keywordDomain == null) {
                keywordDomain = domain;
            }
            for (Map<String, Object> playbook : listOfMaps(domain.get("playbooks"))) {
                Map<String, Object> routing = routingOf(playbook, false);
                double score;
                String reason;
                // Compares the question's normalized form with the scenario's normalized prompts;
                // a hit scores 1.0 and skips the additive formula.
                if (strings(routing.get("prompts")).contains(intent.rawNormalized())) {
                    score = 1.0;
                    reason = "exact prompt match";
                } else {
                    String alias = strings(routing.get("aliases")).stream()
                            .filter(a -> normalizer.containsAlias(intent, a)).findFirst().orElse(null);
                    Set<String> covered = new LinkedHashSet<>(specific);
                    covered.retainAll(strings(routing.get("concepts")));
                    // With question concepts {a, b, c, d} and the scenario covering {a, b},
                    // overlap is 0.5, so an alias hit plus a keyword gives 0.5 + 0.2 + 0.1 = 0.8.
                    double overlap = specific.isEmpty() ? 0 : (double) covered.size() / specific.size();
                    score = (alias != null ? 0.5 : 0) + 0.4 * overlap + (keywordHit ? 0.1 : 0);
                    reason = "alias=" + (alias != null ? alias : "-") + ", concepts=" + covered
                            + (keywordHit ? ", domain keyword" : "");
                }
                // Strict greater-than keeps the earliest scenario on ties, and a score of 0 never
                // replaces the initial null.
                if (score > bestScore) {
                    bestScore = score;
                    bestDomain = domain;
                    bestScenario = playbook;
                    bestReason = reason;
                }
            }
        }

        if (bestScenario != null && bestScore >= MATCH_THRESHOLD) {
            return new MatchOutcome(true, new RouteMatch(bestDomain, bestScenario, bestScore),
                    String.format("%s (score %.2f)", bestReason, bestScore));
        }
        // Below the threshold, the first keyword domain is still returned, marked unmatched, with
        // an empty scenario and a nominal score of 0.1.
        if (keywordDomain != null) {
            return new MatchOutcome(false, new RouteMatch(keywordDomain, Map.of(), 0.1),
                    "domain keyword only, no scenario matched");
        }
        return new MatchOutcome(false, null, String.format("no scenario reached %.2f (best %.2f)", MATCH_THRESHOLD, bestScore));
    }

    private Map<String, Object> routingOf(Map<String, Object> map, boolean domainLevel) {
        // Uses the stored routing map when present; otherwise computes a fresh one without saving
        // it.
        if (map.get(ROUTING) instanceof Map<?, ?> routing) {
            @SuppressWarnings("unchecked")
            Map<String, Object> typed = (Map<String, Object>) routing;
            return typed;
        }
        return domainLevel ? domainRouting(map) : scenarioRouting(map);
    }

    private Map<String, Object> domainRouting(Map<String, Object> domain) {
        Set<String> keywords = new LinkedHashSet<>(strings(domain.get("keywords")));
        String packName = text(domain.get("packName"));
        // packName is added as one more keyword; the set drops duplicates while keeping their
        // order.
        if (!packName.isBlank()) {
            keywords.add(packName);
        }
        Map<String, Object> routing = new LinkedHashMap<>();
        routing.put("keywords", new ArrayList<>(keywords));
        return routing;
    }

    private Map<String, Object> scenarioRouting(Map<String, Object> playbook) {
        Set<String> prompts = new LinkedHashSet<>();
        Set<String> concepts = new LinkedHashSet<>();
        // Prompts are stored in normalized form for the exact-match test, and their concepts also
        // feed the concept set.
        for (String promptText : promptTexts(playbook)) {
            IntentNormalizer.NormalizedIntent normalized = normalizer.normalize(promptText);
            if (!normalized.rawNormalized().isBlank()) {
                prompts.add(normalized.rawNormalized());
                concepts.addAll(normalized.canonicalConcepts());
            }
        }
        Set<String> aliases = new LinkedHashSet<>(strings(playbook.get("intentSignals")));
        aliases.addAll(strings(playbook.get("examples")));
        String name = text(playbook.get("name"));
        if (!name.isBlank()) {
            aliases.add(name);
        }
        // Aliases keep their raw text for containsAlias, but their concepts are added as well.
        for (String alias : aliases) {
            concepts.addAll(normalizer.normalize(alias).canonicalConcepts());
        }
        // The description contributes concepts only, never aliases; a missing description is
        // normalized as empty text.
        concepts.addAll(normalizer.normalize(text(playbook.get("description"))).canonicalConcepts());
        // Generic concepts are removed here too, matching the filtering applied to the question.
        concepts.removeAll(GENERIC_CONCEPTS);

        Map<String, Object> routing = new LinkedHashMap<>();
        routing.put("prompts", new ArrayList<>(prompts));
        routing.put("aliases", new ArrayList<>(aliases));
        routing.put("concepts", new ArrayList<>(concepts));
        return routing;
    }

    /** Prompt texts from suggestedPrompts, or fallbackPrompts when it holds none; "text" before "prompt". */
    private List<String> promptTexts(Map<String, Object> playbook) {
        List<Map<String, Object>> prompts = listOfMaps(playbook.get("suggestedPrompts"));
        if (prompts.isEmpty()) {
            prompts = listOfMaps(playbook.get("fallbackPrompts"));
        }
        List<String> texts = new ArrayList<>();
        for (Map<String, Object> prompt : prompts) {
            String text = text(prompt.get("text"));
            if (text.isBlank()) {
                text = text(prompt.get("prompt"));
            }
            if (!text.isBlank()) {
                texts.add(text);
            }
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> listOfMaps(Object value) {
        List<Map<String, Object>> results = new ArrayList<>();
        // A value that is not a collection yields an empty list, and non-map items are skipped, so
        // malformed metadata just contributes nothing.
        if (value instanceof Collection<?> collection) {
            for (Object item : collection) {
                if (item instanceof Map<?, ?> map) {
                    results.add((Map<String, Object>) map);
                }
            }
        }
        return results;
    }

    private static List<String> strings(Object value) {
        List<String> results = new ArrayList<>();
        if (value instanceof Collection<?> collection) {
            for (Object item : collection) {
                // Null and blank items are dropped; any other object is taken in its
                // String.valueOf form.
                if (item != null && !String.valueOf(item).isBlank()) {
                    results.add(String.valueOf(item));
                }
            }
        }
        return results;
    }

    private static String text(Object value) {
        // Turns null into an empty string so callers can test isBlank without a null check.
        return value == null ? "" : String.valueOf(value);
    }
}
