package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.dto.QueryAssessment;
import com.mivelor.server.agent.insight.AipLogicIntegrationService;
import com.mivelor.server.agent.insight.AnalysisSession;
import com.mivelor.server.agent.insight.Hypothesis;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReActLoop {

    private static final Logger log = LoggerFactory.getLogger(ReActLoop.class);

    // ==================== 依赖注入 ====================

    private final SkillRegistry skillRegistry;
    private final AipLogicIntegrationService aipLogicService;

    // ==================== 运行时状态 ====================

    private List<ReActResult.ReActStep> steps;

    /** 事件发射器（委托给 AgentEventEmitter） */
    private Consumer<Map<String, Object>> eventEmitter;
    private final PlanStepSynchronizer planStepSynchronizer;

    /**
     * Key layout is connection|project|semanticVersion|normalizedSql. For example, "c1", "p", 3
     * and a query give "c1|p|3|<normalized sql>". A change in semantic version yields a new key,
     * so older entries are not matched. Missing parts become empty segments.
     */
    private String buildQueryResultCacheKey(AgentContext context, String sql) {
        if (sql == null || sql.isBlank()) {
            // An empty key tells callers not to cache.
            return "";
        }
        String connectionId = context != null && context.getConnectionId() != null ? context.getConnectionId() : "";
        String project = context != null && context.getProjectName() != null ? context.getProjectName() : "";
        Object semanticVersion = context != null ? context.get("semanticVersion") : null;
        return connectionId + "|" + project + "|" + String.valueOf(semanticVersion != null ? semanticVersion : "") + "|" + normalizeSql(sql);
    }

    private String extractSqlFromAction(ReActResult.Action action) {
        if (action == null || action.getArgs() == null) {
            return "";
        }
        // "sql" takes precedence over "query" when both are present.
        Object sql = action.getArgs().get("sql");
        if (sql == null) {
            sql = action.getArgs().get("query");
        }
        return sql != null ? String.valueOf(sql) : "";
    }

    private boolean isReportTool(String tool) {
        String normalized = PlanStepSynchronizer.normalizePlanTool(tool);
        return "saveReport".equals(normalized) || "generateReport".equals(normalized);
    }

    /**
     * 应用确定性 remediation 动作。
     * 不可自动执行的条目只记录为 deferred。
     * <p>
     * 自动执行的动作：
     * <ul>
     *   <li>AUTO_FIX — 使用 replacementArgs 构建修复后的参数，重新执行一次</li>
     *   <li>AUTO_RETRY — 以原参数重新执行（次数受限）</li>
     *   <li>SKIP_STEP — 标记当前计划步骤为 not_applicable</li>
     *   <li>FALLBACK_SCHEMA_FIRST — 改成 schema-first 闭环</li>
     *   <li>REPLAN / ASK_LLM_REWRITE / ASK_USER — 此处不执行</li>
     * </ul>
     *
     * @param action  原始 Action（含计划步索引）
     * @param result  skill 执行结果
     * @param context Agent 上下文
     * @return 应用 remediation 后的最终结果（可能替换原 result）
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> applyDeterministicRemediation(ReActResult.Action action, Map<String, Object> result, AgentContext context) {
        if (action == null || result == null) {
            return result;
        }
        Object remediationObj = result.get("remediation");
        // A non-list or empty "remediation" value returns the same map unchanged, with no trace
        // key added.
        if (!(remediationObj instanceof List<?> rawRemediation) || rawRemediation.isEmpty()) {
            return result;
        }

        // Non-map entries are dropped silently.
        List<Map<String, Object>> remediationEntries = rawRemediation.stream()
                .filter(Map.class::isInstance)
                .map(e -> (Map<String, Object>) e)
                .toList();
        if (remediationEntries.isEmpty()) {
            return result;
        }

        List<Map<String, Object>> remediationTaken = new ArrayList<>();
        Map<String, Object> currentResult = result;

        // 按优先级排序：AUTO_FIX > AUTO_RETRY > SKIP_STEP > FALLBACK_SCHEMA_FIRST > REPLAN > ASK_LLM_REWRITE > ASK_USER
        List<String> priorityOrder = List.of("AUTO_FIX", "AUTO_RETRY", "SKIP_STEP", "FALLBACK_SCHEMA_FIRST", "REPLAN", "ASK_LLM_REWRITE", "ASK_USER");

        // Entries are handled in the fixed priority order below, not in list order. An entry whose
        // action is not in this list never appears in the trace.
        for (String actionName : priorityOrder) {
            for (Map<String, Object> remediationEntry : remediationEntries) {
                if (!actionName.equals(String.valueOf(remediationEntry.get("action")))) {
                    continue;
                }
                // Only a Boolean TRUE makes an entry executable. A missing flag or the string
                // "true" leaves it deferred.
                if (!Boolean.TRUE.equals(remediationEntry.get("autoExecutable"))) {
                    remediationTaken.add(buildRemediationTrace(remediationEntry, "deferred"));
                    continue;
                }

                boolean applied = false;
                switch (actionName) {
                    case "AUTO_FIX" -> {
                        Map<String, Object> fixResult = applyAutoFixRemediation(action, context, remediationEntry);
                        if (fixResult != null) {
                            // If both AUTO_FIX and AUTO_RETRY succeed, the retry result comes
                            // later and replaces the fix result. Both still run with the original
                            // action.
                            currentResult = fixResult;
                            applied = true;
                        }
                    }
                    case "AUTO_RETRY" -> {
                        Map<String, Object> retryResult = applyAutoRetryRemediation(action, context, remediationEntry);
                        if (retryResult != null) {
                            currentResult = retryResult;
                            applied = true;
                        }
                    }
                    case "SKIP_STEP" -> {
                        applied = applySkipStepRemediation(action, context, remediationEntry);
                    }
                    case "FALLBACK_SCHEMA_FIRST" -> {
                        applied = applySchemaFirstFallbackRemediation(action, context, remediationEntry);
                    }
                    // REPLAN, ASK_LLM_REWRITE and ASK_USER are never run here. When marked
                    // executable they are left out of the trace, because applied stays false.
                    default -> {}
                }
                if (applied) {
                    remediationTaken.add(buildRemediationTrace(remediationEntry, "applied"));
                }
            }
        }

        if (!remediationTaken.isEmpty()) {
            // The trace goes on whichever map is current, which is the caller's own result map
            // when no re-execution succeeded.
            currentResult.put("remediation_taken", remediationTaken);
        }
        return currentResult;
    }

    private Map<String, Object> applyAutoFixRemediation(ReActResult.Action action, AgentContext context, Map<String, Object> remediationEntry) {
        Object replacementArgsObj = remediationEntry.get("replacementArgs");
        if (!(replacementArgsObj instanceof Map<?, ?> replacementArgs) || replacementArgs.isEmpty()) {
            return null;
        }

        // Falls back to the action's own tool unless replacementTool is a non-blank string.
        String tool = remediationEntry.get("replacementTool") instanceof String rt && !rt.isBlank()
                ? rt : action.getTool();
        Map<String, Object> fixedArgs = new LinkedHashMap<>();
        if (action.getArgs() instanceof Map<?, ?> originalArgs) {
            fixedArgs.putAll((Map<? extends String, ?>) originalArgs);
        }
        // Replacement values override original args with the same key. For example, {sql: A,
        // limit: 10} merged with {sql: B} gives {sql: B, limit: 10}.
        fixedArgs.putAll((Map<? extends String, ?>) replacementArgs);

        // 使用独立 fingerprint 防抖，不与普通重试冲突
        String fixFingerprint = "auto_fix|" + tool + "|" + fixedArgs.hashCode();
        int fixCount = context != null && context.get(fixFingerprint) instanceof Number n ? n.intValue() : 0;
        // Once the stored count reaches the limit, the fix is not re-run and null tells the caller
        // nothing was applied.
        if (fixCount >= ruleRemediationReExecuteLimit()) {
            log.warn("[ReAct] AUTO_FIX skipped: already applied {} times for {}", fixCount, tool);
            return null;
        }
        // The count is raised before execution, so a failed or throwing attempt still uses up one
        // try.
        context.put(fixFingerprint, fixCount + 1);

        String reason = remediationEntry.get("reason") instanceof String r ? r : "auto_fix";
        log.debug("[ReAct] AUTO_FIX applying: tool={}, reason={}", tool, reason);
        AgentEventEmitter.emit(eventEmitter, "remediation_auto_fix", Map.of(
                "tool", tool, "reason", reason, "replacementArgs", new LinkedHashMap<>(replacementArgs)));

        try {
            Map<String, Object> fixResult = skillRegistry.executeSkill(tool, fixedArgs, context);
            // Only an explicit success replaces the result. If the skill returns null, the get
            // call throws and the catch below turns that into null.
            if (Boolean.TRUE.equals(fixResult.get("success"))) {
                log.info("[ReAct] AUTO_FIX succeeded for tool={}: {}", tool, reason);
                fixResult.put("remediation_auto_fixed", true);
                return fixResult;
            }
            log.warn("[ReAct] AUTO_FIX re-execution failed for tool={}: {}", tool, fixResult.get("error"));
            return null;
        } catch (Exception e) {
            log.warn("[ReAct] AUTO_FIX execution exception for tool={}: {}", tool, e.getMessage());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> applyAutoRetryRemediation(ReActResult.Action action, AgentContext context, Map<String, Object> remediationEntry) {
        // 检查是否已经重试过（通过 context 标记防止无限循环）
        String retryFingerprint = "auto_retry|" + action.getTool() + "|" + Objects.hashCode(action.getArgs());
        int retryAttempts = context != null && context.get(retryFingerprint) instanceof Number n ? n.intValue() : 0;
        if (retryAttempts >= ruleRemediationReExecuteLimit()) {
            log.warn("[ReAct] AUTO_RETRY skipped: already retried {} times for {}", retryAttempts, action.getTool());
            return null;
        }
        context.put(retryFingerprint, retryAttempts + 1);

        String reason = remediationEntry.get("reason") instanceof String r ? r : "auto_retry";
        log.debug("[ReAct] AUTO_RETRY applying: tool={}, attempt={}", action.getTool(), retryAttempts + 1);
        AgentEventEmitter.emit(eventEmitter, "remediation_auto_retry", Map.of(
                "tool", action.getTool(), "reason", reason, "attempt", retryAttempts + 1));

        try {
            // The retry runs on a copy, so changes the skill makes to its args do not reach the
            // action.
            Map<String, Object> args = action.getArgs() instanceof Map<?, ?> a ? new LinkedHashMap<>((Map<String, Object>) a) : new LinkedHashMap<>();
            Map<String, Object> retryResult = skillRegistry.executeSkill(action.getTool(), args, context);
            if (Boolean.TRUE.equals(retryResult.get("success"))) {
                log.info("[ReAct] AUTO_RETRY succeeded for tool={}: {}", action.getTool(), reason);
                retryResult.put("remediation_auto_retried", true);
                return retryResult;
            }
            log.warn("[ReAct] AUTO_RETRY failed for tool={}: {}", action.getTool(), retryResult.get("error"));
            return null;
        } catch (Exception e) {
            log.warn("[ReAct] AUTO_RETRY execution exception for tool={}: {}", action.getTool(), e.getMessage());
            return null;
        }
    }

    /**
     * 从 Action 和计划上下文中提取关联的假设 ID。
     *
     * <p>优先级：
     * <ol>
     *   <li>Action.args 显式携带的 hypothesisId</li>
     *   <li>从 Action.planStepIndex 对应的 PlanStep.hypothesisId 获取</li>
     *   <li>按 PlanStep.checkId 在计划步骤和 Hypothesis.verificationQueryId 中查找</li>
     *   <li>按 Action.args 携带的 checkId 查找</li>
     * </ol>
     */
    public String getHypothesisIdFromAction(ReActResult.Action action, AgentContext context) {
        if (action == null || context == null) {
            return null;
        }

        // 优先级 1: Action.args 显式携带
        if (action.getArgs() != null && action.getArgs().get("hypothesisId") instanceof String hid && !hid.isBlank()) {
            return hid;
        }

        // 优先级 2: 从 PlanStep 获取
        ExecutionPlan plan = context.getPlan();
        Integer planStepIndex = action.getPlanStepIndex();
        // An out-of-range or missing step index skips straight to the args checkId lookup.
        if (planStepIndex != null && plan != null && plan.getSteps() != null
                && planStepIndex >= 0 && planStepIndex < plan.getSteps().size()) {
            ExecutionPlan.PlanStep step = plan.getSteps().get(planStepIndex);
            if (step.getHypothesisId() != null && !step.getHypothesisId().isBlank()) {
                return step.getHypothesisId();
            }
            // 优先级 3: 从 PlanStep.checkId 在 Hypothesis.verificationQueryId 中查找
            String hypothesisId = resolveHypothesisIdByCheckId(step.getCheckId(), plan, context);
            if (hypothesisId != null) {
                return hypothesisId;
            }
        }

        // 如果 Action.args 携带 checkId，也可以尝试匹配
        if (action.getArgs() != null) {
            Object rawCheckId = action.getArgs().get("checkId");
            if (rawCheckId instanceof String checkId && !checkId.isBlank()) {
                // This is the last resort, and its result is returned even when it is null.
                return resolveHypothesisIdByCheckId(checkId, plan, context);
            }
        }

        return null;
    }

    private String resolveHypothesisIdByCheckId(String checkId, ExecutionPlan plan, AgentContext context) {
        if (checkId == null || checkId.isBlank()) {
            return null;
        }
        // 优先从 ExecutionPlan 中查找
        if (plan != null && plan.getSteps() != null) {
            for (ExecutionPlan.PlanStep step : plan.getSteps()) {
                // Plan steps are searched before the analysis session, and the first match wins.
                if (checkId.equals(step.getCheckId()) && step.getHypothesisId() != null && !step.getHypothesisId().isBlank()) {
                    return step.getHypothesisId();
                }
            }
        }
        // 从 AnalysisSession.hypotheses 中查找
        if (aipLogicService != null && context.hasActiveAnalysisSession()) {
            AnalysisSession analysisSession = aipLogicService.getSession(context.getAnalysisSessionId());
            if (analysisSession != null && analysisSession.getHypotheses() != null) {
                for (Hypothesis hypothesis : analysisSession.getHypotheses()) {
                    // Session hypotheses match on verificationQueryId, not on the hypothesis id.
                    if (checkId.equals(hypothesis.getVerificationQueryId())) {
                        return hypothesis.getId();
                    }
                }
            }
        }
        return null;
    }

    public void cacheSuccessfulQueryResult(ReActResult.Action action, Map<String, Object> result, AgentContext context) {
        if (action == null || result == null || context == null || !"executeQuery".equals(action.getTool())) {
            return;
        }
        // Results still marked running are not final and are not cached.
        if (!Boolean.TRUE.equals(result.get("success")) || "running".equalsIgnoreCase(String.valueOf(result.get("status")))) {
            return;
        }
        String sql = extractSqlFromAction(action);
        if (sql.isBlank() || isMutatingSql(sql)) {
            return;
        }
        QueryAssessment assessment = QueryAssessment.fromMap(result.get("assessment"));
        if (assessment.isBlock()) {
            return;
        }
        String cacheKey = buildQueryResultCacheKey(context, sql);
        if (cacheKey.isBlank()) {
            return;
        }
        Map<String, Map<String, Object>> cache = getQueryResultCache(context, true);
        // The stored copy drops cache_hit so a stored entry never carries the flag. The live
        // result is marked false to show it came from execution, not the cache.
        Map<String, Object> cachedCopy = new LinkedHashMap<>(result);
        cachedCopy.remove("cache_hit");
        cachedCopy.put("cacheKey", cacheKey);
        cache.put(cacheKey, cachedCopy);
        result.put("cache_hit", false);
        result.put("cacheKey", cacheKey);
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("tool", "executeQuery");
        event.put("cacheKey", cacheKey);
        event.put("rowCount", result.getOrDefault("rowCount", 0));
        AgentEventEmitter.emit(eventEmitter, "query_result_cached", event);
    }

    /**
     * 应用 SKIP_STEP remediation：标记当前计划步为 not_applicable 并继续。
     */
    private boolean applySkipStepRemediation(ReActResult.Action action, AgentContext context, Map<String, Object> remediationEntry) {
        if (action == null || context == null) {
            return false;
        }
        // A missing reason becomes "deterministic_skip"; any other value is stringified.
        String reason = remediationEntry.get("reason") != null ? String.valueOf(remediationEntry.get("reason")) : "deterministic_skip";
        planStepSynchronizer.markPlanStepSkippedNotApplicable(action, context, reason);
        // 同步更新 checklist
        rebuildChecklistFromPlan(context);
        syncSessionPlanAndChecklist(context);
        return true;
    }

    /**
     * 应用 FALLBACK_SCHEMA_FIRST remediation：跳过待执行的 executeSqlSnippet 步骤，
     * 插入 getMultiTableSchema + executeQuery schema-first 闭环。
     */
    private boolean applySchemaFirstFallbackRemediation(ReActResult.Action action, AgentContext context, Map<String, Object> remediationEntry) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return false;
        }

        // 检测是否已经循环了太多次（防止无限循环）
        int noSnippetLoopCount = context.get("noSnippetMatchLoopCount") instanceof Number n ? n.intValue() : 0;
        if (noSnippetLoopCount >= ruleNoSnippetMatchLoopCutoff()) {
            log.warn("[ReAct] FALLBACK_SCHEMA_FIRST cutoff: already looped {} times, skipping further fallback", noSnippetLoopCount);
            AgentEventEmitter.emit(eventEmitter, "remediation_cutoff", Map.of(
                    "reason", "no_snippet_match_loop_cutoff",
                    "loopCount", noSnippetLoopCount,
                    "maxAllowed", ruleNoSnippetMatchLoopCutoff()));
            return false;
        }

        // 跳过当前 snippet 步骤
        String skipReason = (action != null && "searchSqlKnowledge".equals(action.getTool()))
                ? "no_snippet_match"
                : "step_not_applicable";
        // Only a pending executeSqlSnippet step is marked. The returned index may be null, and the
        // anchor then comes from the action alone.
        Integer skippedIndex = planStepSynchronizer.markPendingPlanStepSkippedNotApplicable("executeSqlSnippet", context, skipReason);

        // 在当前 snippet 步骤之后插入 getMultiTableSchema + executeQuery schema-first 闭环
        boolean inserted = ensureSchemaFirstFallbackSteps(context, action, skippedIndex);

        // 同步 checklist
        rebuildChecklistFromPlan(context);
        syncSessionPlanAndChecklist(context);

        // 更新循环计数
        context.put("noSnippetMatchLoopCount", noSnippetLoopCount + 1);
        context.put("lastRemediationReason", skipReason);
        context.put("forceSchemaFirstFallback", true);
        if (inserted) {
            // A replan is suggested only when steps were actually added.
            context.put("constrainedReplanSuggested", true);
        }

        Map<String, Object> event = new LinkedHashMap<>();
        event.put("reason", remediationEntry.getOrDefault("reason", "fallback_schema_first"));
        event.put("skipReason", skipReason);
        event.put("insertedFallbackStep", inserted);
        event.put("plan", context.getPlan().toMap());
        AgentEventEmitter.emit(eventEmitter, "plan_updated", event);
        return true;
    }

    /**
     * 确保在计划中插入 schema-first 兜底步骤（getMultiTableSchema + executeQuery）。
     * 返回是否有新增步骤。
     */
    private boolean ensureSchemaFirstFallbackSteps(AgentContext context, ReActResult.Action action, Integer skippedSnippetIndex) {
        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        // Terminal steps count here, so a finish step that is already done still bounds insertion.
        // Without a finish step, new steps go to the end.
        int finishIndex = findFirstPlanStepIndex(steps, "finish", 0, true);
        if (finishIndex < 0) {
            finishIndex = steps.size();
        }

        // Without a step index on the action, the anchor is the step before the current one,
        // clamped at 0. For example, currentStepIndex 0 or 1 both give anchor 0.
        int anchorIndex = action != null && action.getPlanStepIndex() != null
                ? action.getPlanStepIndex()
                : Math.max(context.getPlan().getCurrentStepIndex() - 1, 0);
        if (skippedSnippetIndex != null) {
            anchorIndex = Math.max(anchorIndex, skippedSnippetIndex);
        }

        // These searches ignore steps in a terminal non-blocking status, so a finished schema or
        // query step after the anchor does not count as present.
        int schemaIndex = findFirstPlanStepIndex(steps, "getMultiTableSchema", anchorIndex + 1, false);
        int executeQueryIndex = findFirstPlanStepIndex(steps, "executeQuery", anchorIndex + 1, false);
        boolean inserted = false;

        // A schema step placed after finish is treated as missing.
        if (schemaIndex < 0 || schemaIndex > finishIndex) {
            // New steps go right after the anchor but never past finish. For example, anchor 2 and
            // finish 5 insert at 3, and finish moves to 6.
            int insertIndex = Math.min(finishIndex, Math.max(anchorIndex + 1, 0));
            ExecutionPlan.PlanStep schemaStep = createFallbackPlanStep(
                    "fallback-schema-" + System.currentTimeMillis(),
                    "知识库未命中，回退到 schema-first 获取表结构",
                    "getMultiTableSchema");
            // 如果 context 已知表结构，将表名注入 schema 步骤并预标记 skipped
            Map<String, AgentContext.TableSchema> knownSchemas = context.getKnownTableSchemas();
            if (knownSchemas != null && !knownSchemas.isEmpty()) {
                List<String> knownTableNames = new ArrayList<>(knownSchemas.keySet());
                Map<String, Object> args = new LinkedHashMap<>();
                args.put("tables", knownTableNames);
                schemaStep.setArgs(args);
                // 预跳过：schema 已知，无需执行
                schemaStep.setStatus("skipped_not_applicable");
                schemaStep.setSkipReason("schema_already_known_in_context: " + String.join(", ", knownTableNames));
                log.info("[ReAct] Fallback schema step pre-skipped: {} tables already known ({})",
                        knownTableNames.size(), knownTableNames);
            }
            steps.add(insertIndex, schemaStep);
            schemaIndex = insertIndex;
            // The insertion pushes a later executeQuery back one place, so its index is shifted to
            // stay correct.
            if (executeQueryIndex >= insertIndex && executeQueryIndex >= 0) {
                executeQueryIndex += 1;
            }
            finishIndex += 1;
            inserted = true;
        }

        // The query step must lie after the schema step and no later than finish. Otherwise a new
        // one is inserted.
        if (executeQueryIndex < 0 || executeQueryIndex > finishIndex || executeQueryIndex < schemaIndex) {
            // The query is placed directly after the schema step, capped at the finish position.
            int insertIndex = Math.min(finishIndex, schemaIndex + 1);
            steps.add(insertIndex, createFallbackPlanStep(
                    "fallback-execute-" + System.currentTimeMillis(),
                    "基于 schema-first 结果生成并执行查询",
                    "executeQuery"));
            inserted = true;
        }

        resolvePlanStepIndex(context);
        return inserted;
    }

    private ExecutionPlan.PlanStep createFallbackPlanStep(String id, String description, String tool) {
        ExecutionPlan.PlanStep step = new ExecutionPlan.PlanStep();
        step.setId(id);
        step.setDescription(description);
        step.setTool(tool);
        step.setStatus("pending");
        return step;
    }

    private int findFirstPlanStepIndex(List<ExecutionPlan.PlanStep> steps, String tool, int fromIndex, boolean allowTerminal) {
        if (steps == null || steps.isEmpty()) {
            return -1;
        }
        int start = Math.max(fromIndex, 0);
        String normalizedTool = PlanStepSynchronizer.normalizePlanTool(tool);
        for (int i = start; i < steps.size(); i++) {
            ExecutionPlan.PlanStep step = steps.get(i);
            if (!Objects.equals(normalizedTool, PlanStepSynchronizer.normalizePlanTool(step.getTool()))) {
                continue;
            }
            // When terminal steps are excluded, matching steps already in a terminal non-blocking
            // status are passed over.
            if (!allowTerminal && isTerminalNonBlockingPlanStatus(step.getStatus())) {
                continue;
            }
            return i;
        }
        return -1;
    }

    private Map<String, Object> buildRemediationTrace(Map<String, Object> remediationEntry, String status) {
        Map<String, Object> trace = new LinkedHashMap<>();
        trace.put("action", remediationEntry.get("action"));
        trace.put("status", status);
        if (remediationEntry.get("reason") != null) {
            trace.put("reason", remediationEntry.get("reason"));
        }
        if (remediationEntry.get("replacementTool") != null) {
            trace.put("replacementTool", remediationEntry.get("replacementTool"));
        }
        if (remediationEntry.get("replanHint") != null) {
            trace.put("replanHint", remediationEntry.get("replanHint"));
        }
        return trace;
    }

    /**
     * 根据计划重新构建检查清单
     *
     * @param context Agent 上下文
     */
    private void rebuildChecklistFromPlan(AgentContext context) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return;
        }
        List<Map<String, Object>> checklist = new ArrayList<>();
        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        for (int i = 0; i < steps.size(); i++) {
            checklist.add(createChecklistItemFromPlanStep(steps.get(i), i));
        }
        context.put("checklist", checklist);
        AgentEventEmitter.emit(eventEmitter, "checklist_updated", Map.of("checklist", checklist));
    }

    /**
     * 从计划步骤创建检查清单项
     *
     * @param step  计划步骤
     * @param index 步骤索引
     * @return 检查清单项 Map
     */
    private Map<String, Object> createChecklistItemFromPlanStep(ExecutionPlan.PlanStep step, int index) {
        Map<String, Object> item = new LinkedHashMap<>();
        // Ids are 1-based while planStepIndex is 0-based. The list is rebuilt from scratch, so ids
        // follow position, and an insertion renumbers every later item.
        item.put("id", "checklist-" + (index + 1));
        item.put("title", step.getDescription());
        item.put("tool", step.getTool());
        item.put("stepId", step.getId());
        item.put("planStepIndex", index);
        item.put("status", mapPlanStepStatusToChecklistStatus(step.getStatus()));
        if (step.getCheckId() != null && !step.getCheckId().isBlank()) {
            item.put("checkId", step.getCheckId());
        }
        if (step.getAcceptanceCriteria() != null && !step.getAcceptanceCriteria().isEmpty()) {
            item.put("acceptanceCriteria", new ArrayList<>(step.getAcceptanceCriteria()));
        }
        if (step.getOutputs() != null && !step.getOutputs().isEmpty()) {
            item.put("outputs", new ArrayList<>(step.getOutputs()));
        }
        if (step.getSkipReason() != null && !step.getSkipReason().isBlank()) {
            item.put("skipReason", step.getSkipReason());
        }
        return item;
    }
}
