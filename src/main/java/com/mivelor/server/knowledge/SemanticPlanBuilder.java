/*
 * Picks the compiled domains the caller selected, routes the goal to a domain and possibly a
 * scenario, and copies that domain's tables, metrics, terms, field examples and verified SQL into
 * a SemanticHintBundle. suggestHints runs first. buildDeterministicPlanFromHints only reads the
 * bundle it produced and turns the bundle's tables and checks into numbered plan steps. Index
 * values are untyped maps, so small helpers turn missing or wrongly typed entries into empty lists
 * or empty strings instead of failing.
 */
package com.mivelor.server.knowledge;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Turns a question into semantic hints from the compiled runtime index (the domains the user
 * selected, routed by {@link CompiledRouteMatcher}), and a confident scenario match into a
 * deterministic plan: the scenario's tables, one query step per playbook check, then finish.
 */
@Service
public class SemanticPlanBuilder {

    private static final Logger log = LoggerFactory.getLogger(SemanticPlanBuilder.class);
    /**
     * Caps how many verified SQL texts are attached; bound queries past the third, in index order,
     * are dropped.
     */
    private static final int MAX_VERIFIED_QUERY_HINTS = 3;

    private final SemanticRuntimeRepository runtimeRepository;
    /**
     * Created here rather than injected; it receives the filtered domain list on each call.
     */
    private final CompiledRouteMatcher matcher = new CompiledRouteMatcher();

    public SemanticPlanBuilder(SemanticRuntimeRepository runtimeRepository) {
        this.runtimeRepository = runtimeRepository;
    }

    /**
     * Empty when no selected domain is compiled. A scenario match gives SCENARIO_MATCH (or
     * HINT_ONLY below {@link SemanticHintBundle#PLAN_CONFIDENCE}); a domain keyword without a
     * scenario, or a single selected domain, gives PARTIAL_DOMAIN_MATCH with the domain's defaults.
     */
    public SemanticHintBundle suggestHints(String goal, AgentContext context, Set<String> selectedDomains) {
        // Only domains whose id matches a selected name, ignoring case, survive, in index order,
        // so a selection that was never compiled contributes nothing.
        List<Map<String, Object>> domains = selectedRuntimeDomains(selectedDomains);
        if (domains.isEmpty()) {
            return SemanticHintBundle.empty();
        }
        CompiledRouteMatcher.MatchOutcome outcome = matcher.matchGoal(goal, domains);
        SemanticHintBundle hints = new SemanticHintBundle();
        Map<String, Object> domain;
        Map<String, Object> scenario = Map.of();
        // A full match carries both a domain and a scenario. Its score becomes the confidence, and
        // comparing that score with PLAN_CONFIDENCE decides whether a plan may be built later.
        if (outcome.matched()) {
            domain = outcome.routeMatch().domain();
            scenario = outcome.routeMatch().scenario();
            hints.setConfidence(outcome.routeMatch().score());
            hints.setMatchType(outcome.routeMatch().score() >= SemanticHintBundle.PLAN_CONFIDENCE
                    ? SemanticHintBundle.SCENARIO_MATCH : SemanticHintBundle.HINT_ONLY);
        } else if (outcome.routeMatch() != null || domains.size() == 1) {
            // Reached when the matcher found a domain but no scenario, or when only one domain was
            // selected. In the second case that sole domain is used even if nothing in the goal
            // matched. The scenario stays empty, so fill falls back to the domain defaults
            // everywhere.
            domain = outcome.routeMatch() != null ? outcome.routeMatch().domain() : domains.get(0);
            hints.setConfidence(0.3);
            hints.setMatchType(SemanticHintBundle.PARTIAL_DOMAIN_MATCH);
        } else {
            // With several selected domains and no route, no domain is guessed.
            log.debug("[SemanticPlan] No route for goal: {}", outcome.reason());
            return SemanticHintBundle.empty();
        }
        fill(hints, goal, domain, scenario);
        log.info("[SemanticPlan] Hints: pack={}, scenario={}, matchType={}, confidence={}, reason={}",
                hints.getPackId(), hints.getScenarioId(), hints.getMatchType(), hints.getConfidence(), outcome.reason());
        return hints;
    }

    /** Null unless the hints can build a plan (a confident scenario match with checks). */
    public ExecutionPlan buildDeterministicPlanFromHints(String goal, AgentContext context, SemanticHintBundle hints) {
        // Partial and low-confidence matches stop here, so no steps are built from domain defaults
        // alone.
        if (hints == null || !hints.canBuildDeterministicPlan()) {
            return null;
        }
        ExecutionPlan plan = new ExecutionPlan();
        // The id is derived from the current time in milliseconds.
        plan.setId("plan-semantic-" + System.currentTimeMillis());
        plan.setGoal(goal);
        plan.setStatus("planning");
        plan.setTemplateMatch(hints.toTemplateMatch());

        List<ExecutionPlan.PlanStep> steps = new ArrayList<>();
        // The schema step exists only when tables were hinted; without it the first check becomes
        // step-1, because numbering always follows steps.size() + 1.
        if (!hints.getTables().isEmpty()) {
            ExecutionPlan.PlanStep schema = step(steps.size() + 1, "获取场景相关表结构，确认字段与时间列", "getMultiTableSchema");
            schema.setArgs(new LinkedHashMap<>(Map.of("tables", new ArrayList<>(hints.getTables()))));
            steps.add(schema);
        }
        for (String checkId : hints.getChecks()) {
            // A check id may carry a qualifier after the first colon, as in group_aggregate:user.
            // Only the part before it looks up the registry definition, while the full id is kept
            // on the step and in its args.
            PlaybookCheckRegistry.CheckDefinition def = PlaybookCheckRegistry.get(checkId.split(":", 2)[0]);
            // Without a registry definition the step still runs, with a generic description and no
            // acceptance criteria or outputs.
            ExecutionPlan.PlanStep query = step(steps.size() + 1,
                    def != null ? def.title() + "：" + def.stepDescription() : checkId + " 检查", "executeQuery");
            query.setCheckId(checkId);
            if (def != null) {
                query.setAcceptanceCriteria(new ArrayList<>(def.acceptanceCriteria()));
                query.setOutputs(new ArrayList<>(def.outputs()));
            }
            Map<String, Object> args = new LinkedHashMap<>();
            // Each query step gets its own copy of the table list, so editing one step's args
            // leaves the bundle and other steps untouched.
            args.put("tableHints", new ArrayList<>(hints.getTables()));
            args.put("checkId", checkId);
            query.setArgs(args);
            steps.add(query);
        }
        // Finish is always last: two hinted tables and three checks give step-1 schema, step-2 to
        // step-4 queries, step-5 finish.
        steps.add(step(steps.size() + 1, "汇总各项检查的结论并回答问题", "finish"));
        plan.setSteps(steps);
        return plan;
    }

    private ExecutionPlan.PlanStep step(int number, String description, String tool) {
        ExecutionPlan.PlanStep step = new ExecutionPlan.PlanStep();
        step.setId("step-" + number);
        step.setDescription(description);
        step.setTool(tool);
        return step;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> selectedRuntimeDomains(Set<String> selectedDomains) {
        List<Map<String, Object>> domains = new ArrayList<>();
        if (selectedDomains == null || selectedDomains.isEmpty()) {
            return domains;
        }
        // Both the selected names and the index ids are lowercased with Locale.ROOT, so matching
        // does not depend on the default locale.
        Set<String> wanted = new LinkedHashSet<>();
        selectedDomains.forEach(d -> wanted.add(d.toLowerCase(Locale.ROOT)));
        Object list = runtimeRepository.loadRuntimeIndex().get("domainsList");
        if (list instanceof List<?> items) {
            for (Object item : items) {
                if (item instanceof Map<?, ?> map && wanted.contains(text(map.get("domain")).toLowerCase(Locale.ROOT))) {
                    domains.add((Map<String, Object>) map);
                }
            }
        }
        return domains;
    }

    /**
     * Fills the bundle for one domain and optional scenario; with an empty scenario every scenario
     * lookup yields an empty list, so domain defaults apply throughout.
     */
    private void fill(SemanticHintBundle hints, String goal, Map<String, Object> domain, Map<String, Object> scenario) {
        String domainId = text(domain.get("domain"));
        hints.setPackId(domainId);
        hints.setPackName(text(domain.get("packName")));
        hints.getEffectiveDomains().add(domainId);
        if (!scenario.isEmpty()) {
            hints.setScenarioId(text(scenario.get("id")));
            hints.setScenarioName(text(scenario.get("name")));
            for (Object check : listOf(scenario.get("checks"))) {
                // Checks may be plain ids or maps with a checkId; blank or missing ids are
                // skipped.
                String id = check instanceof Map<?, ?> m ? text(m.get("checkId")) : text(check);
                if (!id.isBlank()) {
                    hints.getChecks().add(id);
                }
            }
        }

        // Scenario tables win. Only when the scenario names none, which is always so for partial
        // matches, do the domain's default tables apply. The reason text then names the domain
        // instead of the scenario.
        List<String> tables = strings(scenario.get("requiredTables"));
        String tableReason = "场景 " + text(scenario.get("name")) + " 所需表";
        if (tables.isEmpty()) {
            tables = strings(domain.get("defaultTables"));
            tableReason = "领域 " + text(domain.get("packName")) + " 默认表";
        }
        hints.getTables().addAll(tables);
        for (String table : tables) {
            hints.getTableSelectionReasons().add(table + ": " + tableReason);
        }
        // Default tables not already chosen become backups, so when the defaults themselves were
        // chosen there are none.
        for (String table : strings(domain.get("defaultTables"))) {
            if (!tables.contains(table)) {
                hints.getBackupTables().add(table);
            }
        }
        // The first fact-role registry entry whose table was chosen wins; registry order decides
        // between several.
        for (Map<String, Object> reg : maps(domain.get("tableRegistry"))) {
            if ("fact".equals(reg.get("role")) && tables.contains(text(reg.get("name")))) {
                hints.setPreferredFactTable(text(reg.get("name")));
                hints.setPreferredFactTableType("fact");
                break;
            }
        }

        List<String> metricIds = strings(scenario.get("preferredMetrics"));
        // Scenario preferences replace the domain defaults rather than merging with them; the same
        // holds for dimensions below.
        hints.getMetrics().addAll(metricIds.isEmpty() ? strings(domain.get("defaultMetrics")) : metricIds);
        List<String> dimensions = strings(scenario.get("preferredDimensions"));
        hints.getDimensions().addAll(dimensions.isEmpty() ? strings(domain.get("defaultDimensions")) : dimensions);
        // Formulas are only offered for metrics already selected above that have an expression, as
        // name = expression.
        for (Map<String, Object> metric : maps(domain.get("metrics"))) {
            if (hints.getMetrics().contains(text(metric.get("id"))) && !text(metric.get("expression")).isBlank()) {
                hints.getMetricHints().add(text(metric.get("name")) + " = " + text(metric.get("expression")));
            }
        }

        // Term matching is a case-insensitive substring test against the goal; a null goal matches
        // nothing. For example, a term with synonym GMV matches the goal why did gmv drop.
        String goalLower = goal == null ? "" : goal.toLowerCase(Locale.ROOT);
        for (Map<String, Object> term : maps(domain.get("terms"))) {
            List<String> names = new ArrayList<>(strings(term.get("synonyms")));
            names.add(0, text(term.get("term")));
            // Blank names are skipped because an empty string is contained in every goal and would
            // match everything.
            if (names.stream().anyMatch(n -> !n.isBlank() && goalLower.contains(n.toLowerCase(Locale.ROOT)))) {
                hints.getTerms().add(text(term.get("term")));
                if (!text(term.get("description")).isBlank()) {
                    hints.getTermHints().add(text(term.get("term")) + ": " + text(term.get("description")));
                }
            }
        }

        for (Map<String, Object> entity : maps(domain.get("entities"))) {
            // Only entities backed by a chosen table contribute field examples.
            if (!tables.contains(text(entity.get("table")))) {
                continue;
            }
            for (Map<String, Object> field : maps(entity.get("fields"))) {
                List<String> values = strings(field.get("exampleValues"));
                // Only dimension fields with example values produce hints; a field region with
                // values north and south yields region 取值如: north, south.
                if ("dimension".equals(field.get("semanticRole")) && !values.isEmpty()) {
                    hints.getEntityFieldHints().add(text(field.get("name")) + " 取值如: " + String.join(", ", values));
                }
            }
        }

        // Queries bind to the chosen checks when a check names their verifiedQueryId or when they
        // carry a tag equal to a chosen check id. The tag test compares full ids, so the check
        // group_aggregate:user binds only a tag written the same way.
        Set<String> queryIds = new LinkedHashSet<>();
        for (Map<String, Object> check : maps(domain.get("checks"))) {
            if (hints.getChecks().contains(text(check.get("id"))) && !text(check.get("verifiedQueryId")).isBlank()) {
                queryIds.add(text(check.get("verifiedQueryId")));
            }
        }
        for (Map<String, Object> query : maps(domain.get("verifiedQueries"))) {
            boolean bound = queryIds.contains(text(query.get("id")))
                    || strings(query.get("tags")).stream().anyMatch(hints.getChecks()::contains);
            // Queries without SQL are skipped, and the cap is applied in index order.
            if (bound && !text(query.get("sql")).isBlank() && hints.getVerifiedQueryHints().size() < MAX_VERIFIED_QUERY_HINTS) {
                hints.getVerifiedQueryHints().add(text(query.get("sql")));
            }
        }
    }

    private static List<?> listOf(Object value) {
        return value instanceof List<?> list ? list : List.of();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object value) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : listOf(value)) {
            if (item instanceof Map<?, ?> map) {
                result.add((Map<String, Object>) map);
            }
        }
        return result;
    }

    /**
     * Null items and items whose string form is blank are dropped, other items go through
     * String.valueOf, and a value that is not a collection gives an empty list.
     */
    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof Collection<?> collection) {
            for (Object item : collection) {
                if (item != null && !String.valueOf(item).isBlank()) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    /**
     * Null becomes an empty string so callers can use isBlank and toLowerCase without null checks.
     */
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
