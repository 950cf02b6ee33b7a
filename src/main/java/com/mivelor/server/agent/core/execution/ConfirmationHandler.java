/*
 * Gates agent tool calls behind a human decision before they run. Each of the two public await
 * methods decides whether a prompt is needed, records a pending confirmation in the store and on
 * the session, and pushes an event through the callback emitter. It then blocks the calling thread
 * until a decision arrives or the configured timeout passes. The policy check reads the session's
 * confirmation policy, while the scope check compares write-type actions against the session's
 * scope contract through evaluateScopeDecision, which may also bump a write counter inside that
 * contract. Both return null to let the action proceed and a failure observation otherwise, so
 * callers invoke them before executing the tool.
 */
package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.ConfirmationPolicy;
import com.mivelor.server.agent.core.ReActLoop;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.contract.CompletionContractBuilder;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * 用户确认处理器
 * 负责处理工具执行前的用户确认请求
 * 以及范围变更审批流程
 */
public class ConfirmationHandler {

    /**
     * Each await method checks both collaborators for null; if either is missing, no confirmation
     * is requested and the action proceeds.
     */
    private final PendingConfirmationStore pendingConfirmationStore;
    private final SessionManager sessionManager;
    /** 用户确认等待超时时间（毫秒） */
    private final long confirmationTimeoutMs;

    /** SSE 事件 emitter（仅保存，本类不使用） */
    private Map<String, Object> eventEmitter;
    /** 回调式 emitter，用于发送确认相关事件 */
    private Consumer<Map<String, Object>> eventEmitterConsumer;

    /**
     * The timeout bounds every blocking wait on a decision; the user-facing timeout texts divide
     * it by 1000 with integer division, so 30000 ms reads as 30 seconds and 1500 ms as 1 second.
     */
    public ConfirmationHandler(PendingConfirmationStore pendingConfirmationStore,
                               SessionManager sessionManager,
                               long confirmationTimeoutMs) {
        this.pendingConfirmationStore = pendingConfirmationStore;
        this.sessionManager = sessionManager;
        this.confirmationTimeoutMs = confirmationTimeoutMs;
    }

    /**
     * 设置 SSE 事件 emitter
     *
     * @param eventEmitter SSE 事件 emitter
     */
    public void setEventEmitter(Map<String, Object> eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    /**
     * Only this overload feeds emit; the Map overload above just stores its argument in a field
     * nothing else reads.
     */
    public void setEventEmitter(Consumer<Map<String, Object>> eventEmitter) {
        this.eventEmitterConsumer = eventEmitter;
    }

    /**
     * 如果动作需要确认，等待用户确认
     *
     * @param action  待执行的动作
     * @param context Agent 上下文
     * @return 如果需要确认且用户拒绝/超时/出错则返回错误观察结果，否则返回 null
     */
    public ReActResult.Observation awaitConfirmationIfRequired(ReActResult.Action action, AgentContext context) {
        // An action already marked approved skips the whole flow, so calling this again after
        // approval does not prompt a second time.
        if (action == null || context == null || action.isConfirmationApproved()) {
            return null;
        }
        // The policy decision comes first; the store and session manager are only needed once a
        // prompt is required, and without them the action proceeds without one.
        if (!requiresUserConfirmation(action, context)) {
            return null;
        }
        if (pendingConfirmationStore == null || sessionManager == null) {
            return null;
        }

        String sessionId = context.getSessionId();
        String riskReason = buildConfirmationReason(action);
        String title = "批准后继续执行工具";
        String message = "当前步骤涉及潜在写操作或高风险动作，需用户确认后继续。\n\n" + riskReason;
        // The tool args are copied into a new map for the stored confirmation, with null args
        // becoming an empty map.
        Map<String, Object> confirmation = pendingConfirmationStore.create(
                sessionId,
                "tool_confirmation_required",
                title,
                message,
                action.getTool(),
                new LinkedHashMap<>(action.getArgs() != null ? action.getArgs() : Collections.emptyMap()));
        String confirmationId = (String) confirmation.get("id");
        // The id is set on the action and registered on the session before the event is emitted,
        // so the pending entry already exists when a client receives the event.
        action.setConfirmationId(confirmationId);
        sessionManager.addPendingConfirmation(sessionId, confirmationId);
        Map<String, Object> eventData = new LinkedHashMap<>();
        eventData.put("confirmationId", confirmationId);
        eventData.put("title", confirmation.get("title"));
        eventData.put("message", confirmation.get("message"));
        eventData.put("tool", action.getTool());
        eventData.put("args", confirmation.get("args"));
        emit("tool_confirmation_required", eventData);

        try {
            CompletableFuture<Map<String, Object>> decisionFuture = pendingConfirmationStore.awaitDecision(confirmationId);
            // Blocks the calling thread for up to confirmationTimeoutMs; a decision map without a
            // status counts as "pending" and falls through to the unexpected-status failure below.
            Map<String, Object> decision = decisionFuture.get(confirmationTimeoutMs, TimeUnit.MILLISECONDS);
            String status = String.valueOf(decision.getOrDefault("status", "pending"));
            if ("approved".equals(status)) {
                // On approval the decision may carry edited args; when its args value is a map, a
                // copy of it replaces the action's args entirely, otherwise the original args
                // stay.
                action.setConfirmationApproved(true);
                Object approvedArgs = decision.get("args");
                if (approvedArgs instanceof Map<?, ?> approvedArgMap) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> typedArgs = new LinkedHashMap<>((Map<String, Object>) approvedArgMap);
                    action.setArgs(typedArgs);
                }
                return null;
            }
            if ("rejected".equals(status)) {
                String reason = decision.get("reason") != null
                        ? String.valueOf(decision.get("reason")) : "用户拒绝执行该操作";
                // The rejection reason from the decision becomes the observation text, with a
                // default when absent; elapsed time is reported as 0.
                return ReActResult.Observation.failure(reason, 0L);
            }
            return ReActResult.Observation.failure("确认状态异常: " + status, 0L);
        } catch (TimeoutException e) {
            // 超时自动 reject
            pendingConfirmationStore.reject(confirmationId,
                    "确认超时（" + (confirmationTimeoutMs / 1000) + "秒无响应），自动跳过");
            // The pending entry has already been rejected in the store at this point, so it does
            // not stay pending after the wait gives up; the timeout event then tells the client
            // which confirmation and tool were skipped.
            emit("confirmation_timeout", Map.of(
                    "confirmationId", confirmationId,
                    "tool", action.getTool(),
                    "timeoutMs", Long.valueOf(confirmationTimeoutMs)));
            return ReActResult.Observation.failure(
                    "确认请求超时（" + (confirmationTimeoutMs / 1000) + "秒无响应），已自动跳过该操作。请决定下一步行动。", 0L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return ReActResult.Observation.failure("等待确认时被中断", 0L);
        } catch (ExecutionException e) {
            // ExecutionException means the decision future completed exceptionally; its message is
            // returned to the agent as a failure instead of being thrown.
            return ReActResult.Observation.failure("等待确认时发生错误: " + e.getMessage(), 0L);
        }
    }

    /**
     * 范围变更审批：检测工具调用是否偏离用户批准的执行计划范围
     *
     * <p>负责处理 addPartition 写操作和可变 SQL 的范围确认。
     *
     * <p>命名说明：
     * <ul>
     *   <li>{@link #awaitConfirmationIfRequired} — 工具安全确认（基于 ConfirmationPolicy）</li>
     *   <li>{@link #awaitScopeApprovalIfRequired} — 范围变更审批（addPartition + 可变 SQL，基于 scopeContract）</li>
     * </ul>
     *
     * @return 用户拒绝/超时/出错时返回错误观察结果，null 表示可以继续
     */
    public ReActResult.Observation awaitScopeApprovalIfRequired(ReActResult.Action action, AgentContext context) {
        // There is no approved-flag shortcut here, so every call re-evaluates the action against
        // the session's scope contract.
        if (action == null || context == null || pendingConfirmationStore == null || sessionManager == null) {
            return null;
        }
        String sessionId = context.getSessionId();
        if (sessionId == null || sessionId.isBlank()) {
            return null;
        }
        Session session = sessionManager.getSession(sessionId);
        // An absent or empty scope contract means no plan has set limits, so nothing is checked.
        if (session == null || session.getScopeContract() == null || session.getScopeContract().isEmpty()) {
            return null;
        }

        // The evaluation receives the map returned by getScopeContract, so any write-count update
        // lands in that map.
        ScopeDecision decision = evaluateScopeDecision(action, session.getScopeContract());
        if (!decision.requiresApproval()) {
            return null;
        }

        // 范围变更超出已批准计划，需要用户确认
        Map<String, Object> confirmationArgs = new LinkedHashMap<>(
                action.getArgs() != null ? action.getArgs() : Collections.emptyMap());
        // The four decision flags are added alongside the tool args, overwriting any tool args
        // with the same keys, so the user sees and can answer with the permissions this change
        // would grant.
        confirmationArgs.put("allowFileWrite", decision.allowFileWrite());
        confirmationArgs.put("allowSchemaMutation", decision.allowSchemaMutation());
        confirmationArgs.put("allowDataMutation", decision.allowDataMutation());
        confirmationArgs.put("mutatingSql", decision.mutatingSql());

        Map<String, Object> confirmation = pendingConfirmationStore.create(
                sessionId,
                "scope_change_detected",
                "确认任务范围变更",
                decision.reason(),
                action.getTool(),
                confirmationArgs);
        String confirmationId = (String) confirmation.get("id");
        sessionManager.addPendingConfirmation(sessionId, confirmationId);
        // Marks the run as paused in the act phase while the user decides.
        sessionManager.updateRunContext(sessionId, "act", "paused", null);
        // Map.of rejects null values, so this emit needs the store to return non-null title,
        // message and args, and the action to have a non-null tool name.
        emit("scope_change_detected", Map.of(
                "confirmationId", confirmationId,
                "title", confirmation.get("title"),
                "message", confirmation.get("message"),
                "tool", action.getTool(),
                "args", confirmation.get("args")));

        try {
            CompletableFuture<Map<String, Object>> decisionFuture = pendingConfirmationStore.awaitDecision(confirmationId);
            Map<String, Object> approvalResult = decisionFuture.get(confirmationTimeoutMs, TimeUnit.MILLISECONDS);
            String status = String.valueOf(approvalResult.getOrDefault("status", "pending"));
            if ("approved".equals(status)) {
                // The full decision map goes to applyApprovedScopeChange, and the method returns
                // null without marking the action approved.
                sessionManager.applyApprovedScopeChange(sessionId, approvalResult);
                return null;
            }
            if ("rejected".equals(status)) {
                String reason = approvalResult.get("reason") != null
                        ? String.valueOf(approvalResult.get("reason"))
                        : "用户拒绝扩大任务范围";
                return ReActResult.Observation.failure(reason, 0L);
            }
            return ReActResult.Observation.failure("范围审批状态异常: " + status, 0L);
        } catch (TimeoutException e) {
            // 超时自动 reject
            pendingConfirmationStore.reject(confirmationId,
                    "范围确认超时（" + (confirmationTimeoutMs / 1000) + "秒无响应），自动跳过");
            // Unlike the tool-confirmation path, no timeout event is emitted here; only the store
            // entry is rejected before the failure is returned.
            return ReActResult.Observation.failure(
                    "范围确认超时（" + (confirmationTimeoutMs / 1000) + "秒无响应），已自动跳过。", 0L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers up the stack.
            Thread.currentThread().interrupt();
            return ReActResult.Observation.failure("等待范围确认时被中断", 0L);
        } catch (ExecutionException e) {
            // Reports an exceptionally completed decision future as a failure observation.
            return ReActResult.Observation.failure("等待范围确认时发生错误: " + e.getMessage(), 0L);
        }
    }

    /**
     * 评估范围变更审批决策。
     *
     * 判定规则：
     * 1. 只有 addPartition 与 executeQuery + 可变语句（DDL/DML 等）会触发范围审批
     * 2. 依次检查 analysisOnly、forbiddenActions、maxWriteOperations、allowedCapabilities、
     *    allowedTools、allowSchemaMutation / allowDataMutation
     * 注意：未超出写操作上限时会在 contract 中累加 _writeOpCount。
     */
    ScopeDecision evaluateScopeDecision(ReActResult.Action action, Map<String, Object> contract) {
        if (action == null || contract == null) {
            return ScopeDecision.none();
        }
        // A missing key defaults to TRUE, so scope approval is on unless the contract holds
        // something other than Boolean.TRUE; even the string "true" turns it off.
        if (!Boolean.TRUE.equals(contract.getOrDefault("requiresApprovalOnScopeChange", Boolean.TRUE))) {
            return ScopeDecision.none();
        }

        String tool = action.getTool();
        boolean addPartitionAction = "addPartition".equals(tool);
        boolean mutatingQuery = false;
        // The statement is read from sql, then query, then an empty string; a key present with a
        // null value becomes the text "null" through String.valueOf.
        if ("executeQuery".equals(tool)) {
            String sql = action.getArgs() != null
                    ? String.valueOf(action.getArgs().getOrDefault("sql",
                    action.getArgs().getOrDefault("query", "")))
                    : "";
            mutatingQuery = ReActLoop.isMutatingSql(sql);
        }

        // 非写操作不触发范围审批
        if (!addPartitionAction && !mutatingQuery) {
            // Only addPartition and mutating executeQuery reach the checks below; every other tool
            // returns none().
            return ScopeDecision.none();
        }

        // ── analysisOnly 模式：不允许写操作 ──
        if (Boolean.TRUE.equals(contract.get("analysisOnly"))) {
            // In analysis-only mode every write needs approval, and the flags request exactly the
            // permission that write needs: schema mutation for addPartition, data mutation plus
            // the mutating-SQL marker for SQL.
            if (addPartitionAction) {
                return new ScopeDecision(true,
                        "当前为「仅分析」模式，不允许执行写操作（" + tool + "）。若需执行，请先确认范围变更。",
                        false, true, false, false);
            }
            if (mutatingQuery) {
                return new ScopeDecision(true,
                        "当前为「仅分析」模式，不允许执行写入/DDL SQL。",
                        false, false, true, true);
            }
        }

        // ── forbiddenActions 检查 ──
        List<String> forbiddenActions = contract.get("forbiddenActions") instanceof List
                ? (List<String>) contract.get("forbiddenActions") : Collections.emptyList();
        // A forbidden tool needs approval but its decision grants no permission flags.
        if (tool != null && forbiddenActions.contains(tool)) {
            return new ScopeDecision(true,
                    "工具 " + tool + " 已被明确禁止，需要用户确认后才能使用。",
                    false, false, false, false);
        }

        // ── maxWriteOperations 限制 ──
        int maxWriteOps = contract.get("maxWriteOperations") instanceof Number
                ? ((Number) contract.get("maxWriteOperations")).intValue() : -1;
        // A negative or absent limit disables counting. With a limit of 2 and _writeOpCount 1, the
        // count becomes 2 and evaluation continues; the next write sees 2 >= 2 and needs approval.
        // The count rises before the allow-list and permission checks, so it includes this write
        // even if those checks then require approval.
        if (maxWriteOps >= 0 && isWriteOperation(tool, action)) {
            int currentWriteCount = contract.get("_writeOpCount") instanceof Number
                    ? ((Number) contract.get("_writeOpCount")).intValue() : 0;
            if (currentWriteCount >= maxWriteOps) {
                return new ScopeDecision(true,
                        "已达到计划批准的写操作上限（" + maxWriteOps + "），需要用户确认后才能执行更多写操作。",
                        false, addPartitionAction, mutatingQuery, mutatingQuery);
            }
            // 记录写操作计数
            contract.put("_writeOpCount", currentWriteCount + 1);
        }

        // 检查 allowedCapabilities 与 allowedTools 白名单
        List<String> allowedTools = contract.get("allowedTools") instanceof List
                ? (List<String>) contract.get("allowedTools") : Collections.emptyList();
        List<String> allowedCapabilities = contract.get("allowedCapabilities") instanceof List
                ? (List<String>) contract.get("allowedCapabilities") : Collections.emptyList();
        // Capabilities are checked before tools, and an empty list skips its check; the reason
        // lists the capability codes resolved for this tool and its args.
        if (tool != null && !allowedCapabilities.isEmpty()
                && !CompletionContractBuilder.isCapabilityAllowed(new LinkedHashSet<>(allowedCapabilities), tool, action.getArgs())) {
            Set<String> requestedCapabilities = CompletionContractBuilder.resolveCapabilityCodesForTool(tool, action.getArgs());
            return new ScopeDecision(true,
                    "该操作缺少执行能力授权，需要用户确认后才能继续。\n\n"
                            + "新增 capability: " + requestedCapabilities,
                    false, addPartitionAction, mutatingQuery, mutatingQuery);
        }

        if (tool != null && !allowedTools.isEmpty()
                && !CompletionContractBuilder.isToolAllowed(new LinkedHashSet<>(allowedTools), tool)) {
            return new ScopeDecision(true,
                    "该操作不在已批准的执行计划范围内，需要用户确认后才能继续。\n\n"
                            + "新增工具: " + tool,
                    false, addPartitionAction, mutatingQuery, mutatingQuery);
        }

        // ── 按操作类型检查对应的变更许可 ──
        boolean allowSchemaMutation = Boolean.TRUE.equals(contract.get("allowSchemaMutation"));
        boolean allowDataMutation = Boolean.TRUE.equals(contract.get("allowDataMutation"));

        // Even with the tool and capability allowed, addPartition still needs allowSchemaMutation
        // and mutating SQL needs allowDataMutation to be Boolean.TRUE in the contract.
        if ("addPartition".equals(tool) && !allowSchemaMutation) {
            return new ScopeDecision(true,
                    "当前计划未批准修改表分区/Schema。若继续执行，需要先确认范围变更。",
                    false, true, false, false);
        }
        if (mutatingQuery && !allowDataMutation) {
            return new ScopeDecision(true,
                    "当前计划未批准执行写入/DDL SQL。若继续执行，需要先确认范围变更。",
                    false, false, true, true);
        }

        // Every gate passed, so the write proceeds without a prompt.
        return ScopeDecision.none();
    }

    // ── 私有辅助 ─────────────────────────────────────────────────

    private void emit(String eventType, Map<String, Object> data) {
        // All events go through the callback consumer set by setEventEmitter(Consumer).
        AgentEventEmitter.emit(eventEmitterConsumer, eventType, data);
    }

    private boolean requiresUserConfirmation(ReActResult.Action action, AgentContext context) {
        if (action == null || action.getTool() == null) {
            return false;
        }
        String tool = action.getTool();
        // CAUTIOUS applies when there is no session or the session has no policy; otherwise the
        // session's policy string is parsed with fromString.
        ConfirmationPolicy policy = ConfirmationPolicy.CAUTIOUS;
        if (context != null && sessionManager != null) {
            String sessionId = context.getSessionId();
            if (sessionId != null) {
                Session session = sessionManager.getSession(sessionId);
                if (session != null && session.getConfirmationPolicy() != null) {
                    policy = ConfirmationPolicy.fromString(session.getConfirmationPolicy());
                }
            }
        }
        boolean mutatingSql = false;
        if ("executeQuery".equals(tool)) {
            String sql = action.getArgs() != null
                    ? String.valueOf(action.getArgs().getOrDefault("sql", action.getArgs().getOrDefault("query", "")))
                    : "";
            mutatingSql = ReActLoop.isMutatingSql(sql);
        }
        // The policy sees only the tool name and whether its SQL mutates, not the other args.
        return policy.requiresConfirmation(tool, mutatingSql);
    }

    private String buildConfirmationReason(ReActResult.Action action) {
        if (action == null) {
            return "检测到高风险动作。";
        }
        // Each known tool gets a fixed explanation, and executeQuery is split by whether its SQL
        // mutates, so the prompt tells a read apart from a write.
        return switch (action.getTool()) {
            case "addPartition" -> "该操作会修改目标表的分区元数据。";
            case "executeQuery" -> {
                String sql = action.getArgs() != null
                        ? String.valueOf(action.getArgs().getOrDefault("sql", action.getArgs().getOrDefault("query", "")))
                        : "";
                yield ReActLoop.isMutatingSql(sql)
                        ? "该 SQL 被识别为写入/DDL 类语句，继续执行将对数据或对象产生影响。"
                        : "该操作将执行 SQL 查询。";
            }
            case "executeSqlSnippet" -> "该操作会执行 SQL 知识库片段，可能包含多语句或写入行为。";
            case "saveReport" -> "该操作会将分析结果写入 Workspace 报告文件。";
            default -> "该操作存在潜在副作用。";
        };
    }

    /**
     * Uses the same sql-then-query lookup as the other helpers, so the write counter counts
     * exactly addPartition and mutating executeQuery.
     */
    private boolean isWriteOperation(String tool, ReActResult.Action action) {
        if ("addPartition".equals(tool)) {
            return true;
        }
        if ("executeQuery".equals(tool)) {
            String sql = action.getArgs() != null
                    ? String.valueOf(action.getArgs().getOrDefault("sql", action.getArgs().getOrDefault("query", "")))
                    : "";
            return ReActLoop.isMutatingSql(sql);
        }
        return false;
    }

    /**
     * 范围变更决策结果。
     *
     * @param requiresApproval 是否需要用户确认
     * @param reason 确认原因（供前端展示）
     * @param allowFileWrite 审批通过后是否允许文件写入
     * @param allowSchemaMutation 审批通过后是否允许 Schema 修改
     * @param allowDataMutation 审批通过后是否允许数据写入
     * @param mutatingSql 是否为可变 SQL
     */
    record ScopeDecision(boolean requiresApproval, String reason,
                         boolean allowFileWrite, boolean allowSchemaMutation,
                         boolean allowDataMutation, boolean mutatingSql) {
        /**
         * The neutral result has no approval needed, an empty reason and all permission flags
         * false.
         */
        static ScopeDecision none() {
            return new ScopeDecision(false, "", false, false, false, false);
        }
    }
}
