/*
 * Decides, once per agent turn, whether the run should continue, replan, ask the user for
 * clarification or stop with a partial result, judging the streak counters and recent tool
 * fingerprints of a ProgressLedger against the profile's LoopBudget. Checks run in a fixed order
 * and the first that fires wins. Replan-type outcomes are counted in the ledger's progressData, so
 * the count travels with the ledger between calls; the third in a row is upgraded to a
 * clarification request, and every other outcome resets the count.
 */
package com.mivelor.server.agent.core.progress;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.profile.LoopBudget;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class StagnationGuard {

    /**
     * Number of back-to-back replan outcomes after which trackReplanOrUpgrade asks for
     * clarification instead.
     */
    private static final int MAX_CONSECUTIVE_REPLAN = 3;
    private static final String CONSECUTIVE_REPLAN_PROGRESS_KEY = "consecutiveReplanWithoutProgress";

    public enum Action {
        CONTINUE,
        REPLAN,
        ASK_CLARIFICATION,
        STOP_WITH_PARTIAL_RESULT
    }

    /**
     * Verdict returned to the caller; suggestedActions is copied into an unmodifiable list, and a
     * null list becomes empty.
     */
    public static class Decision {
        private final Action action;
        private final String reason;
        private final List<String> suggestedActions;

        private Decision(Action action, String reason, List<String> suggestedActions) {
            this.action = action;
            this.reason = reason;
            this.suggestedActions = suggestedActions != null ? List.copyOf(suggestedActions) : List.of();
        }

        public static Decision continueRun() {
            return new Decision(Action.CONTINUE, null, List.of());
        }

        public static Decision of(Action action, String reason, List<String> suggestedActions) {
            return new Decision(action, reason, suggestedActions);
        }

        public Action getAction() { return action; }
        public String getReason() { return reason; }
        public List<String> getSuggestedActions() { return suggestedActions; }
        /**
         * Any action other than CONTINUE counts as stagnant.
         */
        public boolean isStagnant() { return action != Action.CONTINUE; }
    }

    /**
     * Order matters: repeated SQL failures, repeated finish blocks, repeated actions, the hard
     * no-progress limit, the soft no-progress limit, then the exploration loop; the first
     * condition met decides.
     */
    public Decision evaluate(TaskProfile profile,
                             CompletionContract contract,
                             ProgressLedger ledger,
                             AgentContext context,
                             ReActResult.Action nextAction) {
        if (ledger == null) return Decision.continueRun();

        boolean isRepairingOrProgressing = false;

        if (context != null) {
            // A pending remediation marker is consumed here: it is removed so it excuses only this
            // one turn, and its presence alone yields CONTINUE with the replan count reset.
            Object lastRemediation = context.get("lastRemediationReason");
            if (lastRemediation != null) {
                isRepairingOrProgressing = true;

                context.remove("lastRemediationReason");
            }
        }

        if (isRepairingOrProgressing) {
            resetReplanCount(ledger);
            return Decision.continueRun();
        }

        // Falls back to default budgets when the profile or its budget is missing.
        LoopBudget budget = profile != null && profile.getLoopBudget() != null
                ? profile.getLoopBudget() : LoopBudget.defaults();

        if (ledger.getConsecutiveSameSqlFailures() >= budget.getMaxSameSqlFailures()) {
            return trackReplanOrUpgrade(
                    ledger,
                    "相同 SQL 失败次数过多，当前方案已停滞",
                    List.of("调整查询路径或缩小问题范围",
                            "回退到 schema/knowledge-first 路径重新规划")
            );
        }

        // Because a new finish-block reason restarts that streak at 1, a budget of 1 fires on the
        // very first block.
        if (ledger.getConsecutiveSameFinishBlocks() >= budget.getMaxFinishAttempts()) {
            resetReplanCount(ledger);
            return Decision.of(
                    Action.ASK_CLARIFICATION,
                    "finish 连续被同一原因拦截，当前执行缺少明确补充方向",
                    List.of("向用户确认是否接受部分结果",
                            "明确还缺哪些交付物再继续")
            );
        }

        // Strict comparison on a repeat count: with maxSameActionRetries 2 the streak must reach
        // 3, meaning four identical tool fingerprints in a row.
        if (ledger.getConsecutiveSameActionTurns() > budget.getMaxSameActionRetries()) {
            resetReplanCount(ledger);
            return Decision.of(
                    Action.ASK_CLARIFICATION,
                    "连续重复相同行动，执行已进入徘徊状态",
                    List.of("停止重复工具调用",
                            "改用其他工具或向用户澄清范围")
            );
        }

        // Hard limit checked before the soft one below: with a threshold of 3, streaks of 3 and 4
        // lead to a replan, and 5 stops the run.
        if (ledger.getConsecutiveNoProgressTurns() > budget.getStagnationThreshold() + 1) {
            resetReplanCount(ledger);
            return Decision.of(
                    Action.STOP_WITH_PARTIAL_RESULT,
                    "连续多轮无新增进展，继续执行收益很低",
                    List.of("返回当前已确认结果",
                            "提示用户补充线索或缩小问题范围")
            );
        }

        if (ledger.getConsecutiveNoProgressTurns() >= budget.getStagnationThreshold()) {
            return trackReplanOrUpgrade(
                    ledger,
                    "连续多轮无新增证据或交付物，建议重规划",
                    List.of("切换分析路径",
                            "优先补齐缺失交付物")
            );
        }

        if (isExplorationLoop(ledger)) {
            return trackReplanOrUpgrade(
                    ledger,
                    "最近多轮停留在探索工具，未产生新证据",
                    List.of("停止重复 listTables/searchSqlKnowledge",
                            "直接验证最有希望的假设或向用户澄清")
            );
        }

        // Nothing fired, so the replan streak restarts; only uninterrupted replan-type outcomes
        // accumulate.
        resetReplanCount(ledger);
        return Decision.continueRun();
    }

    /**
     * Example: stored counts 0, 1, 2 before the call yield REPLAN, REPLAN, then ASK_CLARIFICATION
     * with the reason prefixed and the count reset to 0.
     */
    private Decision trackReplanOrUpgrade(ProgressLedger ledger, String reason, List<String> suggestedActions) {
        int currentCount = readReplanCount(ledger);
        currentCount++;
        ledger.putProgressData(CONSECUTIVE_REPLAN_PROGRESS_KEY, currentCount);

        if (currentCount >= MAX_CONSECUTIVE_REPLAN) {
            resetReplanCount(ledger);
            return Decision.of(
                    Action.ASK_CLARIFICATION,
                    "连续多次重规划仍无进展，需要更明确的执行方向：" + reason,
                    suggestedActions
            );
        }
        return Decision.of(Action.REPLAN, reason, suggestedActions);
    }

    /**
     * Anything other than a Number under the key, including a missing entry, reads as 0.
     */
    private int readReplanCount(ProgressLedger ledger) {
        if (ledger == null || ledger.getProgressData() == null) return 0;
        Object value = ledger.getProgressData().get(CONSECUTIVE_REPLAN_PROGRESS_KEY);
        if (value instanceof Number number) {
            return number.intValue();
        }
        return 0;
    }

    private void resetReplanCount(ProgressLedger ledger) {
        if (ledger != null) {
            ledger.putProgressData(CONSECUTIVE_REPLAN_PROGRESS_KEY, 0);
        }
    }

    /**
     * Looks at the last four recorded tool fingerprints (the window holds up to eight) and reports
     * a loop only if every one names a schema or knowledge exploration tool; fewer than four never
     * counts.
     */
    private boolean isExplorationLoop(ProgressLedger ledger) {
        List<String> toolFingerprints = new ArrayList<>(ledger.getRecentToolFingerprints());
        if (toolFingerprints.size() < 4) return false;
        int fromIndex = Math.max(toolFingerprints.size() - 4, 0);
        List<String> last = toolFingerprints.subList(fromIndex, toolFingerprints.size());
        return last.stream().allMatch(fp -> fp.contains("listTables")
                || fp.contains("searchSqlKnowledge")
                || fp.contains("getMultiTableSchema"));
    }
}
