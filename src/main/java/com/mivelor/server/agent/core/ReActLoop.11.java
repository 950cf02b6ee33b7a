package com.mivelor.server.agent.core;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.completion.ReasoningSignalBackfillService;
import com.mivelor.server.agent.core.execution.ActionValidator;
import com.mivelor.server.agent.core.plan.PendingPlanActionFactory;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.dto.QueryAssessment;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ReAct 核心循环：Thought → Action → Observation 闭环。
 */
public class ReActLoop {

    private static final Logger log = LoggerFactory.getLogger(ReActLoop.class);

    private final ObjectMapper objectMapper;
    private int iteration;
    private int maxIterations;
    private volatile boolean aborted;
    private volatile boolean completed;
    private Consumer<Map<String, Object>> eventEmitter;
    private TurnState turnState = new TurnState();
    private ReasoningSignalBackfillService reasoningSignalBackfillService;
    private ActionValidator actionValidator = new ActionValidator();
    private StopHookOrchestrator stopHookOrchestrator = new StopHookOrchestrator();

    /**
     * 判断该步骤是否为在结果复用模式（result_reuse_only / result_reuse_preferred）下
     * 被守卫拦截的数据获取工具调用。
     */
    private boolean isReuseModeBlockedDataFetchStep(ReActResult.ReActStep step) {
        if (step == null || step.getAction() == null || step.getObservation() == null) {
            return false;
        }
        String normalizedTool = PlanStepSynchronizer.normalizePlanTool(step.getAction().getTool());
        if (!isDataFetchTool(normalizedTool)) {
            return false;
        }
        // guardBlocked must be a Boolean TRUE; a string "true" does not match. Only the two reuse
        // guard types qualify.
        return actionValidator.extractObservationResultMap(step.getObservation())
                .filter(result -> Boolean.TRUE.equals(result.get("guardBlocked")))
                .map(result -> result.get("guardType"))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .filter(guardType -> "result_reuse_only".equals(guardType)
                        || "result_reuse_preferred".equals(guardType))
                .isPresent();
    }

    /** 判断是否为数据获取工具（schema/query/SQL/SQL知识/表列表） */
    private boolean isDataFetchTool(String normalizedTool) {
        return "getTableSchema".equals(normalizedTool)
                || "getMultiTableSchema".equals(normalizedTool)
                || "executeQuery".equals(normalizedTool)
                || "executeSqlSnippet".equals(normalizedTool)
                || "generateSQL".equals(normalizedTool)
                || "searchSqlKnowledge".equals(normalizedTool)
                || "listTables".equals(normalizedTool);
    }

    private String resolveReuseModeRecoveryTool(AgentContext context) {
        if (context != null && context.getPlan() != null && context.getPlan().getSteps() != null) {
            // The first awaiting plan step whose tool is not a data-fetch tool wins. Data-fetch
            // steps are skipped because the reuse guard blocks them.
            for (ExecutionPlan.PlanStep step : context.getPlan().getSteps()) {
                if (step == null || !isAwaitingExecutionStep(step)) {
                    continue;
                }
                String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
                if (tool != null && !isDataFetchTool(tool)) {
                    return tool;
                }
            }
        }
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile != null) {
            // Chart is preferred over report when both are deliverables. Without either, recovery
            // falls back to finish.
            if (profile.hasDeliverable(DeliverableType.CHART)) {
                return "generateChart";
            }
            if (profile.hasDeliverable(DeliverableType.REPORT)) {
                return "saveReport";
            }
        }
        return "finish";
    }

    private String buildReuseModeRecoveryMessage(String blockedTool, String guardType, String nextTool) {
        // Only saveReport and generateChart get a tool-specific prompt. Any other target,
        // including a plan tool, gets the finish message.
        String targetTool = nextTool != null ? nextTool : "finish";
        if ("saveReport".equals(targetTool)) {
            return "当前任务处于结果复用模式，请不要继续调用 "
                    + (blockedTool != null ? blockedTool : "查询工具")
                    + "。请立即调用 saveReport；如果报告已经满足要求，再调用 finish。";
        }
        if ("generateChart".equals(targetTool)) {
            // Only the preferred mode permits falling back to schema/query tools, and only after
            // generateChart reports missing data or fields.
            if ("result_reuse_preferred".equals(guardType)) {
                return "当前任务处于结果优先复用模式，请不要继续调用 "
                        + (blockedTool != null ? blockedTool : "查询工具")
                        + "。请立即调用 generateChart；只有 generateChart 明确提示缺数据或缺字段时，才允许回退到 schema/query 工具。";
            }
            return "当前任务处于结果复用模式，请不要继续调用 "
                    + (blockedTool != null ? blockedTool : "查询工具")
                    + "。请立即调用 generateChart；如果图表已经满足要求，再调用 finish。";
        }
        return "当前任务处于结果复用模式，请停止重复调用 "
                + (blockedTool != null ? blockedTool : "查询工具")
                + "，直接调用 finish 完成收口。";
    }

    /**
     * 工具执行成功后更新 DeliverableTracker 的完成轨迹
     * （报告保存、图表就绪、answer/table/sql 就绪、证据集等）。
     */
    private void updateDeliverableTracker(ReActResult.Action action, ReActResult.Observation obs, AgentContext context) {
        // Only action and context are null-checked, so obs must be non-null. Failed observations
        // never change the tracker.
        if (action == null || !obs.isSuccess() || context == null) {
            return;
        }

        DeliverableTracker tracker = context.getDeliverableTracker();
        if (tracker == null) return;

        String tool = action.getTool();
        Object result = obs.getResult();

        TaskProfile profile = context.getTaskProfile();

        // This switches on the raw tool name, not the normalized one. A null tool throws
        // NullPointerException here, so callers must pass an action with a tool set.
        switch (tool) {
            case "saveReport", "generateReport" -> {
                String artifactId = extractArtifactId(result, "report");
                tracker.markReportSaved(artifactId);
                log.info("[ReAct] DeliverableTracker: report saved ({})", artifactId);
                // Map.of rejects null values. This is fine because extractArtifactId never returns
                // null.
                AgentEventEmitter.emit(eventEmitter, "deliverable_updated", Map.of(
                        "type", "REPORT", "status", "saved", "artifactId", artifactId));
                maybeMarkEvidenceFromContext(tracker, context, "saveReport");
            }
            case "generateChart" -> {
                String chartId = extractArtifactId(result, "chart");
                tracker.markChartReady(chartId);
                log.info("[ReAct] DeliverableTracker: chart ready ({})", chartId);
                AgentEventEmitter.emit(eventEmitter, "deliverable_updated", Map.of(
                        "type", "CHART", "status", "ready", "artifactId", chartId));
            }
            case "executeQuery" -> {
                if (hasValidQueryResult(result)) {
                    tracker.markAnswerReady("executeQuery");
                    tracker.markTableReady();
                    // executeQuery 成功且参数中带有 SQL，说明已有可用 SQL
                    if (action.getArgs() instanceof Map<?, ?> args) {
                        Object sql = args.get("sql");
                        if (sql instanceof String) {
                            tracker.markSqlReady("executeQuery");
                        }
                    }
                    log.info("[ReAct] DeliverableTracker: answer ready from executeQuery");
                    // 按查询指纹防重复计数
                    maybeMarkEvidenceFromQueryResult(tracker, context, action, result);
                }
            }
            case "executeSqlSnippet" -> {
                boolean hasQueryResult = hasValidQueryResult(result);
                if (hasQueryResult) {
                    tracker.markAnswerReady("executeSqlSnippet");
                    tracker.markTableReady();
                    log.info("[ReAct] DeliverableTracker: answer ready from executeSqlSnippet");
                    // 按查询指纹防重复计数
                    maybeMarkEvidenceFromQueryResult(tracker, context, action, result);
                }
                // sqlReady 与 answerReady/tableReady 解耦：拿到可执行 SQL 即可标记
                if (hasExecutableSqlResult(result) || hasQueryResult) {
                    tracker.markSqlReady("executeSqlSnippet");
                }
            }
            case "generateSQL" -> {
                // generateSQL 只代表 sqlReady，不代表 answerReady/tableReady
                tracker.markSqlReady("generateSQL");
                log.info("[ReAct] DeliverableTracker: sqlReady from generateSQL");
            }
            case "finish" -> {
                // finish 仅在有效业务结果时标记 answerReady
                if (hasValidFinishAnswer(result, action)) {
                    tracker.markAnswerReady("finish");
                    log.info("[ReAct] DeliverableTracker: answer ready from finish");
                }
                // This extraction also accepts result.summary, which hasValidFinishAnswer ignores.
                // A summary can therefore be backfilled while answerReady stays unset.
                String finishSummary = extractSummaryFromFinish(action, result);
                reasoningSignalBackfillService.backfillFinishSummarySignals(finishSummary, context, tracker);

                if (profile != null) {
                    // This runs after markAnswerReady above, so a valid finish answer alone is
                    // enough to mark the evidence set even when no evidence items exist.
                    maybeMarkEvidenceFromContext(tracker, context, "finish");
                    // Counts are floored at 1 below, so a summary with no list lines still reports
                    // one item. Each deliverable is marked only if not already ready, so counts
                    // recorded earlier are kept.
                    int summaryItems = estimateSummaryItemCount(result, action);
                    if (profile.hasDeliverable(DeliverableType.QUALITY_SCORECARD) && !tracker.isQualityScorecardReady()) {
                        tracker.markQualityScorecardReady("finish", null, Math.max(summaryItems, 1), null);
                    }
                    if (profile.hasDeliverable(DeliverableType.ANOMALY_LIST) && !tracker.isAnomalyListReady()) {
                        tracker.markAnomalyListReady("finish", Math.max(summaryItems, 1), null);
                    }
                    if (profile.hasDeliverable(DeliverableType.MINING_FINDINGS) && !tracker.isMiningFindingsReady()) {
                        tracker.markMiningFindingsReady("finish", Math.max(summaryItems, 1), null);
                    }
                }
                // This is recorded for any successful finish observation, even when the answer did
                // not qualify for answerReady.
                context.put("lastFinishSuccess", true);
                context.put("lastFinishTime", System.currentTimeMillis());
            }
            default -> {
                // 其他工具不更新完成轨迹
            }
        }
    }

    /** 从工具返回结果中提取 artifact ID */
    @SuppressWarnings("unchecked")
    private String extractArtifactId(Object result, String type) {
        // Keys are tried in a fixed order: artifactId, then path, savedPath, outputPath. For
        // example, {path: "a.md", savedPath: "b.md"} yields "a.md".
        if (result instanceof Map<?, ?> map) {
            // 尝试常见 key
            Object id = map.get("artifactId");
            if (id != null) return String.valueOf(id);
            Object path = map.get("path");
            if (path != null) return String.valueOf(path);
            Object savedPath = map.get("savedPath");
            if (savedPath != null) return String.valueOf(savedPath);
            Object outputPath = map.get("outputPath");
            if (outputPath != null) return String.valueOf(outputPath);
        }
        // 降级：使用类型 + 时间戳作为标识
        return type + "-" + System.currentTimeMillis();
    }

    /** 委托 PendingPlanActionFactory 判断计划状态是否为不阻塞执行的终态。 */
    static boolean isTerminalNonBlockingPlanStatus(String status) {
        return PendingPlanActionFactory.isTerminalNonBlockingPlanStatus(status);
    }

    /** 步骤状态为 pending 或 failed 时视为待执行。 */
    private boolean isAwaitingExecutionStep(ExecutionPlan.PlanStep step) {
        if (step == null) {
            return false;
        }
        String status = step.getStatus();
        // Failed steps are treated like pending ones, so they are offered again as recovery
        // targets.
        return "pending".equals(status) || "failed".equals(status);
    }

    /** 委托 PendingPlanActionFactory 判断 checklist 状态是否为终态。 */
    static boolean isChecklistTerminalStatus(String status) {
        return PendingPlanActionFactory.isChecklistTerminalStatus(status);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 有效性校验
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * 校验 executeQuery/executeSqlSnippet 是否产生了有效查询结果：
     * assessment 判定拦截时无效；status 为 success/completed，或带有 rows/rowCount 时有效。
     */
    private boolean hasValidQueryResult(Object result) {
        if (result instanceof Map<?, ?> map) {
            QueryAssessment assessment = QueryAssessment.fromMap(map.get("assessment"));
            // A blocking assessment wins over every success signal below, including status
            // "success".
            if (assessment.isBlock()) {
                return false;
            }
            // 检查多种成功信号
            Object status = map.get("status");
            if ("success".equals(status) || "completed".equals(status)) {
                return true;
            }
            // An empty rows list still counts as a valid result.
            Object rows = map.get("rows");
            if (rows instanceof List) {
                return true; // 有 rows 即视为成功（无论空不空，Agent 可自行判断）
            }
            Object rowCount = map.get("rowCount");
            if (rowCount instanceof Number) {
                return true; // 有 rowCount 即视为成功
            }
        }
        return false;
    }

    /**
     * 校验 finish 是否包含有效业务结果：args.summary 或 result.finalAnswer 为非空文本。
     */
    private boolean hasValidFinishAnswer(Object result, ReActResult.Action action) {
        // 从 action 参数中提取 summary
        if (action.getArgs() instanceof Map<?, ?> args) {
            Object summary = args.get("summary");
            if (summary instanceof String s && !s.isBlank()) {
                return true;
            }
        }
        // 从 result 中提取
        if (result instanceof Map<?, ?> map) {
            Object finalAnswer = map.get("finalAnswer");
            if (finalAnswer instanceof String s && !s.isBlank()) {
                return true;
            }
        }
        // finish 没有有效内容 → 不标记 answerReady
        return false;
    }

    /**
     * 结果中含 sql/originalSql/rewrittenSql 文本时，说明执行链已经拿到可执行 SQL。
     */
    private boolean hasExecutableSqlResult(Object result) {
        if (result instanceof Map<?, ?> map) {
            return map.get("sql") instanceof String
                    || map.get("originalSql") instanceof String
                    || map.get("rewrittenSql") instanceof String;
        }
        return false;
    }

    /** 统一统计当前证据数量：优先读取 tracker，退回读取 context 证据映射。 */
    private int countEvidenceItems(AgentContext context, DeliverableTracker tracker) {
        // A count recorded by the tracker takes precedence even if the context evidence map holds
        // more items. For example, a record of 2 against 5 mapped items returns 2.
        if (tracker != null) {
            DeliverableTracker.DeliverableRecord record = tracker.getRecord(DeliverableType.EVIDENCE_SET);
            if (record != null && record.getItemCount() != null) {
                return record.getItemCount();
            }
        }
        if (context == null) return 0;
        return context.getEvidenceMap().values().stream().mapToInt(List::size).sum();
    }

    /** 动作指纹：工具名 + 参数 JSON。 */
    private String buildActionFingerprint(ReActResult.Action action) {
        if (action == null || action.getTool() == null) return "";
        try {
            // Null args serialize as {}, giving a fingerprint such as "listTables:{}".
            return action.getTool() + ":" + objectMapper.writeValueAsString(action.getArgs() != null ? action.getArgs() : Map.of());
        } catch (Exception ignored) {
            return action.getTool() + ":" + action.getArgs();
        }
    }

    /** SQL 指纹：压缩空白后的 SQL；没有 SQL 时退回动作指纹。 */
    private String buildQueryFingerprint(ReActResult.Action action) {
        if (action == null || action.getArgs() == null) return "";
        Object sql = action.getArgs().get("sql");
        return sql != null ? String.valueOf(sql).replaceAll("\\s+", " ").trim() : buildActionFingerprint(action);
    }

    /**
     * 用 TaskProfile 判断查询结果是否需要更新 evidenceSet；
     * 相同查询指纹不重复计入 evidenceSet。
     */
    private void maybeMarkEvidenceFromQueryResult(DeliverableTracker tracker,
                                                  AgentContext context,
                                                  ReActResult.Action action,
                                                  Object result) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile == null) return;

        boolean needsEvidence = profile.isNeedsEvidence() || profile.hasDeliverable(DeliverableType.EVIDENCE_SET);
        if (!needsEvidence) return;

        // A repeated query returns here before counting, so re-running the same SQL never raises
        // the evidence count.
        if (!registerQueryEvidenceFingerprint(context, action)) {
            return;
        }

        int current = countEvidenceItems(context, tracker);
        // The new count is one more than the current count. For example, a tracker record of 2
        // becomes 3, and no prior evidence becomes 1.
        tracker.markEvidenceSetReady("executeQuery", Math.max(current + 1, 1), null);
    }

    /**
     * 首次看到该查询指纹时返回 true（无法计算指纹时也返回 true），
     * 避免重复查询抬高 evidenceSet.itemCount。
     */
    @SuppressWarnings("unchecked")
    private boolean registerQueryEvidenceFingerprint(AgentContext context, ReActResult.Action action) {
        // Missing context or action, or an empty fingerprint, counts as new. Such calls add
        // evidence every time.
        if (context == null || action == null) return true;
        String fingerprint = buildStableQueryFingerprint(action);
        if (fingerprint.isBlank()) return true;
        // The seen set lives in the context under this key, so deduplication spans every call
        // within the same context.
        Object existing = context.get("queryEvidenceFingerprints");
        Set<String> seen;
        if (existing instanceof Set<?> set) {
            seen = (Set<String>) set;
        } else {
            seen = new LinkedHashSet<>();
            context.put("queryEvidenceFingerprints", seen);
        }
        boolean added = seen.add(fingerprint);
        if (!added) {
            log.info("[ReAct] Duplicate query evidence ignored for fingerprint={}", fingerprint);
        }
        return added;
    }

    /** 证据指纹按规范化后的 SQL 计算；没有 SQL 时退回动作指纹。 */
    private String buildStableQueryFingerprint(ReActResult.Action action) {
        if (action == null || action.getArgs() == null) return "";
        Object sql = action.getArgs().get("sql");
        // A blank sql argument falls through to the action fingerprint rather than producing an
        // empty key.
        if (sql instanceof String s && !s.isBlank()) {
            return normalizeSql(s);
        }
        return buildActionFingerprint(action);
    }

    /**
     * 用 TaskProfile 判断是否需要证据集；已有证据或 answer 已就绪时标记 evidenceSet。
     */
    private void maybeMarkEvidenceFromContext(DeliverableTracker tracker,
                                               AgentContext context,
                                               String source) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile == null) return;

        boolean needsEvidence = profile.isNeedsEvidence() || profile.hasDeliverable(DeliverableType.EVIDENCE_SET);
        if (!needsEvidence) return;

        int evidenceCount = countEvidenceItems(context, tracker);
        // Evidence is marked if any evidence exists or an answer is already ready. The count is
        // floored at 1.
        if (evidenceCount > 0 || tracker.isAnswerReady()) {
            tracker.markEvidenceSetReady(source, Math.max(evidenceCount, 1), null);
        }
    }

    /** 按常见别名从 finish 参数中取第一个非空文本。 */
    private String extractFinishSummaryFromActionArgs(Map<?, ?> args) {
        // Keys are checked in this order, and the first non-blank string wins.
        for (String key : List.of("summary", "finalAnswer", "answer", "message", "content", "response", "reply")) {
            Object v = args.get(key);
            if (v instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }

    /** 优先从 finish 的 action.args.summary 提取，其次从 result.finalAnswer/summary 提取 */
    @SuppressWarnings("unchecked")
    private String extractSummaryFromFinish(ReActResult.Action action, Object result) {
        if (action != null && action.getArgs() instanceof Map<?, ?> args) {
            Object summary = args.get("summary");
            if (summary instanceof String s && !s.isBlank()) return s;
        }
        if (result instanceof Map<?, ?> map) {
            Object finalAnswer = map.get("finalAnswer");
            if (finalAnswer instanceof String s && !s.isBlank()) return s;
            Object summary = map.get("summary");
            if (summary instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }

    /** 统计摘要中列表项（-、*、数字编号开头）的行数。 */
    private int estimateSummaryItemCount(Object result, ReActResult.Action action) {
        String summary = null;
        // A string args.summary is used even when blank, which yields 0 without consulting
        // finalAnswer.
        if (action != null && action.getArgs() instanceof Map<?, ?> args && args.get("summary") instanceof String s) {
            summary = s;
        } else if (result instanceof Map<?, ?> map && map.get("finalAnswer") instanceof String s) {
            summary = s;
        }
        if (summary == null || summary.isBlank()) return 0;
        int count = 0;
        // Lines starting with "-", "*" or "digits." each count once. For example, "- a\n* b\n12.
        // c\nnote" gives 3. A "---" line also counts.
        for (String line : summary.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("-") || trimmed.startsWith("*") || trimmed.matches("^\\d+\\..*")) {
                count++;
            }
        }
        return count;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Stop Hooks 注册
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * 注册终止规则钩子。
     * 自定义规则可通过 stopHookOrchestrator.addHook() 添加。
     */
    private void registerStopHooks(AgentContext context) {
        // A new orchestrator is built on every call, so any hook added before this method runs is
        // dropped. Custom hooks must be added after registration.
        stopHookOrchestrator = new StopHookOrchestrator();
        // 规则 0：安全终止 — 迭代次数、用户中止、任务完成
        stopHookOrchestrator.addHook("max_iterations",
                () -> iteration >= maxIterations,
                String.format("迭代次数 %d/%d", iteration, maxIterations));
        // aborted and completed are volatile, so these checks see flags set from another thread.
        stopHookOrchestrator.addHook("user_abort",
                () -> aborted,
                "用户中断任务");
        stopHookOrchestrator.addHook("task_complete",
                () -> completed,
                "任务已完成");
        // 规则 1：工具连续失败阈值
        int maxFailures = ruleMaxConsecutiveFailures();
        // The threshold is read once at registration and does not change for this run.
        stopHookOrchestrator.addHook("consecutive_failures",
                () -> turnState.getConsecutiveFailures() >= maxFailures,
                String.format("连续失败 %d/%d", turnState.getConsecutiveFailures(), maxFailures));
        // 规则 2：全局超时兜底
        long startTime = System.currentTimeMillis();
        long timeout = ruleGlobalTimeoutMs();
        // The clock starts when hooks are registered, so the timeout counts from this call.
        // Because the comparison is strict, reaching exactly the timeout does not stop the loop.
        stopHookOrchestrator.addHook("timeout",
                () -> (System.currentTimeMillis() - startTime) > timeout,
                String.format("运行时间 %dms/%dms", System.currentTimeMillis() - startTime, timeout));
        // 规则 3：Plan Step 依赖死锁（GuardBlocked 回滚次数 >= 3）
        stopHookOrchestrator.addHook("plan_step_deadlock",
                () -> turnState.getGuardBlockedRollbackCount() >= 3,
                String.format("Plan Step 依赖死锁（回滚 %d 次）", turnState.getGuardBlockedRollbackCount()));
        log.info("[ReAct] Registered {} stop hooks", stopHookOrchestrator.getHookCount());
    }

}
