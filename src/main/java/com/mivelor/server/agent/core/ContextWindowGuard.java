/*
 * Estimates token use for a list of ReAct steps and, when that estimate passes fixed fractions of
 * a context window, shrinks the history in up to three escalating layers. compress computes usage,
 * collapses skipped and repeated same-tool failing steps, and above 90% turns older steps into a
 * numbered text summary while keeping a few recent steps. Above 95% it asks an LLM to shorten that
 * summary. Every compressing path then drops orphan steps and returns a layer label with an
 * estimated saving. The L3 failure counter and breaker-open time are instance fields read and
 * written by both compress and forceAutoCompact, so their state carries across calls on the same
 * instance.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.llm.LLMClient;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context Window 预算管理与三层压缩策略。
 *
 * <p>当分析步骤积累过多导致 Token 超预算时，逐步压缩历史上下文，
 * 确保 LLM 始终能获得关键信息。</p>
 *
 * <h3>L1 步骤折叠 (70%)：</h3>
 * <ul>
 *   <li>移除已跳过的步骤</li>
 *   <li>合并连续的同工具失败步骤</li>
 * </ul>
 *
 * <h3>L2 摘要压缩 (90%)：</h3>
 * <ul>
 *   <li>将早期步骤压缩为文本摘要</li>
 *   <li>动态调整保留最近步骤数</li>
 * </ul>
 *
 * <h3>L3 自动压缩 (95%)：</h3>
 * <ul>
 *   <li>调用 LLM 将已有摘要进一步压缩</li>
 *   <li>包含熔断器：连续失败 N 次后禁用 L3</li>
 * </ul>
 */
public class ContextWindowGuard {

    private static final Logger log = LoggerFactory.getLogger(ContextWindowGuard.class);

    // ==================== 配置 ====================

    /** 默认上下文窗口大小（tokens） */
    private static final int DEFAULT_CONTEXT_WINDOW = 128000;

    /**
     * Fractions of contextWindow: compress compares its double usage ratio against these directly,
     * and the constructor also turns them into token counts.
     */
    private static final double L1_COLLAPSE_THRESHOLD = 0.70;
    private static final double L2_SUMMARY_THRESHOLD = 0.90;
    private static final double L3_AUTOCOMPACT_THRESHOLD = 0.95;

    /** 保留最近步骤数（动态调整范围） */
    private static final int MIN_KEEP_RECENT_STEPS = 3;
    /**
     * computeDynamicKeepRecent returns values from 3 to 6. The default of 4 is what compressSteps
     * always keeps and also its cutoff for returning the list untouched.
     */
    private static final int MAX_KEEP_RECENT_STEPS = 6;
    private static final int DEFAULT_KEEP_RECENT_STEPS = 4;

    /** 中文字符占用 token 数（1 中文字符 ≈ 1.5 tokens） */
    private static final double CJK_TOKENS_PER_CHAR = 1.5;

    /** ASCII 字符占用 token 数（1 英文字符 ≈ 0.25 tokens） */
    private static final double ASCII_TOKENS_PER_CHAR = 0.25;

    // ==================== 熔断器 ====================
    /** L3 连续失败次数 */
    private int autoCompactConsecutiveFailures = 0;
    /** 熔断阈值：L3 连续失败达到该次数后暂停 L3 */
    private static final int AUTOCOMPACT_CIRCUIT_BREAKER = 3;

    /** 熔断器重置窗口（防止永久锁死） */
    private static final Duration CIRCUIT_BREAKER_RESET_WINDOW = Duration.ofMinutes(5);
    /**
     * Set only when the failure count first reaches the breaker threshold. Null means no open time
     * is recorded. Reset happens lazily at the next L3 attempt once more than five minutes have
     * passed, not by a timer.
     */
    private Instant lastCircuitBreakerOpenTime = null;

    /** L3 自动压缩的专用系统提示词 */
    private static final String AUTOCOMPACT_SYSTEM_PROMPT =
            "你是一个上下文压缩专家。请将以下分析历史压缩为精简摘要，保留以下 5 类关键信息：\n" +
            "1. 用户原始请求和核心意图\n" +
            "2. 已发现的表结构和关键字段\n" +
            "3. 已执行查询的结果和关键数据\n" +
            "4. 遇到的错误和修复过程\n" +
            "5. 分析洞察和中间结论\n\n" +
            "要求：只保留对后续分析必要的信息，去除冗余细节。用简洁的列表格式输出。";

    // ==================== 成员变量 ====================

    private final int contextWindow;
    /**
     * Truncated by the int cast in the constructor. With the default window, 128000 × 0.70 gives
     * 89600, which needsCompression compares against.
     */
    private final int l1ThresholdTokens;
    private final int l2ThresholdTokens;
    private final int l3ThresholdTokens;

    // ==================== 构造函数 ====================

    public ContextWindowGuard() {
        // Uses the 128000-token default window.
        this(DEFAULT_CONTEXT_WINDOW);
    }

    /**
     * The value is stored as given; every usage ratio and logged percentage in this class divides
     * by it.
     */
    public ContextWindowGuard(int contextWindow) {
        this.contextWindow = contextWindow;
        this.l1ThresholdTokens = (int) (contextWindow * L1_COLLAPSE_THRESHOLD);
        this.l2ThresholdTokens = (int) (contextWindow * L2_SUMMARY_THRESHOLD);
        this.l3ThresholdTokens = (int) (contextWindow * L3_AUTOCOMPACT_THRESHOLD);
    }

    // ==================== Public Methods ====================

    /**
     * 估算文本的 Token 数量（支持中英文混合）。
     *
     * @param text 待估算的文本
     * @return 估算的 Token 数
     */
    @SuppressWarnings("unused") // Public API
    public int estimateTokens(String text) {
        // Null and empty text both cost 0, so callers can pass nullable tool names and errors
        // directly.
        if (text == null || text.isEmpty()) return 0;
        // Counts per UTF-16 char. Anything not in the listed CJK blocks, including spaces, digits
        // and other scripts, is charged at the ASCII rate.
        int cjkChars = 0, asciiChars = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isCJK(c)) {
                cjkChars++;
            } else {
                asciiChars++;
            }
        }
        // Rounded up once over the mixed total. For example, "abc中文" gives 2 × 1.5 + 3 × 0.25 =
        // 3.75, which becomes 4.
        return (int) Math.ceil(cjkChars * CJK_TOKENS_PER_CHAR + asciiChars * ASCII_TOKENS_PER_CHAR);
    }

    /**
     * 获取上下文窗口大小。
     */
    @SuppressWarnings("unused") // Public API
    public int getContextWindow() {
        return contextWindow;
    }

    /**
     * 判断字符是否为 CJK 字符（汉字、假名及 CJK/全角符号）。
     */
    private static boolean isCJK(char c) {
        // Membership is decided by Unicode block of the single char, so kana and full-width
        // punctuation are charged like Chinese ideographs.
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.HIRAGANA
                || block == Character.UnicodeBlock.KATAKANA;
    }

    /**
     * 估算分析步骤列表的 Token 总量。
     */
    public int estimateStepsTokens(List<ReActResult.ReActStep> steps) {
        // Sum of per-step estimates; null or empty lists give 0.
        if (steps == null || steps.isEmpty()) return 0;

        int total = 0;
        for (ReActResult.ReActStep step : steps) {
            total += estimateStepTokens(step);
        }
        return total;
    }

    /**
     * 估算单个步骤的 Token 数量。
     */
    private int estimateStepTokens(ReActResult.ReActStep step) {
        // Counts only the tool name, the formatted result of a successful observation with a
        // non-null result, the error text, and a flat 15. Thought text and action arguments are
        // not counted.
        int tokens = 0;
        if (step.getAction() != null) {
            tokens += estimateTokens(step.getAction().getTool());
        }
        if (step.getObservation() != null) {
            if (step.getObservation().isSuccess() && step.getObservation().getResult() != null) {
                // 使用格式化后的结果估算（更接近实际传入 LLM 的大小）
                try {
                    // Formatting may throw. In that case the raw result's String.valueOf text is
                    // measured instead, so estimation itself never fails on a bad result.
                    String formatted = ResultFormatter.formatForLLM(step.getObservation().getResult());
                    tokens += estimateTokens(formatted);
                } catch (Exception e) {
                    // Fallback: 用 toString 估算
                    tokens += estimateTokens(String.valueOf(step.getObservation().getResult()));
                }
            }
            if (step.getObservation().getError() != null) {
                tokens += estimateTokens(step.getObservation().getError());
            }
        }
        // Fixed per-step allowance; ten steps with no content still estimate to 150.
        tokens += 15; // 其他格式开销
        return tokens;
    }

    /**
     * 判断是否需要压缩。
     */
    public boolean needsCompression(int systemPromptTokens, int stepsTokens, int otherTokens) {
        // Strictly greater than the L1 token threshold. The logged percentage uses integer
        // division, so 100000 of 128000 logs as 78.
        int total = systemPromptTokens + stepsTokens + otherTokens;
        boolean needs = total > l1ThresholdTokens;
        if (needs) {
            log.info("[ContextWindowGuard] Context approaching limit: {} / {} tokens ({}%)",
                    total, contextWindow, (total * 100 / contextWindow));
        }
        return needs;
    }

    /**
     * 压缩分析步骤列表，返回压缩结果。
     */
    public CompressedSteps compressSteps(List<ReActResult.ReActStep> steps) {
        // Null input yields an empty list. Five or fewer steps are returned as-is with a null
        // summary and layer NONE, so wasCompressed is false.
        if (steps == null || steps.size() <= DEFAULT_KEEP_RECENT_STEPS) {
            return new CompressedSteps(null, steps != null ? steps : new ArrayList<>(), "NONE", 0);
        }

        // 应用 L1 + L2
        StepCollapseResult collapsed = applyStepCollapse(steps);
        // Runs L1 then L2 with a fixed keep count of 4, ignoring usage. If collapse leaves 4 or
        // fewer steps, the L2 summary is empty.
        SummaryCompactResult summarized = applySummaryCompact(
                collapsed.steps, DEFAULT_KEEP_RECENT_STEPS);

        // Collapse notes come first, then the numbered L2 summary, separated by one newline.
        String combinedSummary = collapsed.summary.isEmpty()
                ? summarized.summary
                : collapsed.summary + "\n" + summarized.summary;

        // Original steps minus kept steps minus the summary's own cost. This can be negative when
        // the summary is longer than what it replaced.
        int savedTokens = estimateStepsTokens(steps)
                - estimateStepsTokens(summarized.recentSteps)
                - estimateTokens(combinedSummary);

        log.info("[ContextWindowGuard] Compressed {} steps into summary, saved ~{} tokens",
                steps.size() - summarized.recentSteps.size(), savedTokens);

        return new CompressedSteps(combinedSummary, summarized.recentSteps,
                "L2_SUMMARY", savedTokens);
    }

    /**
     * 应用三层压缩。
     *
     * <p>使用步骤实际 Token 使用率决定压缩级别：</p>
     * <ul>
     *   <li>L1 步骤折叠 (70%+): 移除跳过的步骤、合并连续相似失败</li>
     *   <li>L2 摘要压缩 (90%+): 动态调整保留步骤数、生成摘要</li>
     *   <li>L3 自动压缩 (95%+): 调 LLM 精简摘要，带熔断器</li>
     * </ul>
     *
     * @param steps 待压缩的分析步骤
     * @param systemTokens 系统提示词 Token 数
     * @param otherTokens 其他消息 Token 数
     * @param llmClient LLM 客户端（用于 L3，可为 null 跳过）
     * @return 压缩结果
     */
    public CompressionResult compress(List<ReActResult.ReActStep> steps,
                                       int systemTokens, int otherTokens, LLMClient llmClient) {
        // 使用步骤实际 Token 使用率
        int stepsTokens = estimateStepsTokens(steps);
        // Usage includes system and other tokens, so a short step list can still trigger
        // compression when the prompt is large.
        int total = systemTokens + stepsTokens + otherTokens;
        double usage = (double) total / contextWindow;

        // 无需压缩
        if (usage <= L1_COLLAPSE_THRESHOLD) {
            // At or below 70%, the original list is returned unchanged and without orphan removal,
            // with a null summary.
            return CompressionResult.none(steps);
        }

        // === L1: SNIP 步骤折叠 ===
        StepCollapseResult collapsed = applyStepCollapse(steps);
        // Re-measured after collapse, so the L2 decision sees the reduced size.
        stepsTokens = estimateStepsTokens(collapsed.steps);
        total = systemTokens + stepsTokens + otherTokens;
        usage = (double) total / contextWindow;

        // L1 result: the summary is only the collapse notes, possibly an empty string. It is still
        // non-null, so wasCompressed is true. The saving ignores the notes' own tokens.
        if (usage <= L2_SUMMARY_THRESHOLD) {
            List<ReActResult.ReActStep> cleaned = removeOrphanSteps(collapsed.steps);
            int savedTokens = estimateStepsTokens(steps) - estimateStepsTokens(cleaned);
            return CompressionResult.of(cleaned, collapsed.summary, "L1_COLLAPSE", savedTokens);
        }

        // === L2: 摘要压缩 ===
        int keepRecent = computeDynamicKeepRecent(usage);
        SummaryCompactResult summarized = applySummaryCompact(collapsed.steps, keepRecent);
        String combinedSummary = collapsed.summary.isEmpty()
                ? summarized.summary
                : collapsed.summary + "\n" + summarized.summary;
        stepsTokens = estimateStepsTokens(summarized.recentSteps);
        // Unlike the L1 check, this total also counts the summary text, since the summary will be
        // sent in place of the old steps.
        total = systemTokens + stepsTokens + otherTokens + estimateTokens(combinedSummary);
        usage = (double) total / contextWindow;

        // Between 90% and 95% after adding the summary, the L2 result is accepted without calling
        // the LLM.
        if (usage <= L3_AUTOCOMPACT_THRESHOLD) {
            List<ReActResult.ReActStep> cleaned = removeOrphanSteps(summarized.recentSteps);
            int savedTokens = estimateStepsTokens(steps) - estimateStepsTokens(cleaned);
            return CompressionResult.of(cleaned, combinedSummary, "L2_SUMMARY", savedTokens);
        }

        // === L3: 自动压缩（带熔断器） ===
        // 熔断器自动重置检查：5 分钟窗口后自动重置，防止永久锁死
        if (autoCompactConsecutiveFailures >= AUTOCOMPACT_CIRCUIT_BREAKER
                && lastCircuitBreakerOpenTime != null
                && Duration.between(lastCircuitBreakerOpenTime, Instant.now()).compareTo(CIRCUIT_BREAKER_RESET_WINDOW) > 0) {
            // Reached only when the breaker is open and more than five minutes have passed since
            // it opened. Clearing both fields lets this call try L3 again.
            log.info("[ContextWindowGuard] Circuit breaker auto-reset after 5min window");
            autoCompactConsecutiveFailures = 0;
            lastCircuitBreakerOpenTime = null;
        }
        // A null client skips L3 entirely and leaves the failure counter untouched, falling
        // through to L2_FALLBACK.
        if (autoCompactConsecutiveFailures < AUTOCOMPACT_CIRCUIT_BREAKER && llmClient != null) {
            try {
                // The LLM output replaces the whole combined summary. The same kept recent steps
                // are still returned alongside it.
                String autoCompactSummary = applyAutoCompact(combinedSummary, summarized.recentSteps, llmClient);
                // 成功则重置熔断器和时间戳
                autoCompactConsecutiveFailures = 0;
                lastCircuitBreakerOpenTime = null;
                List<ReActResult.ReActStep> cleaned = removeOrphanSteps(summarized.recentSteps);
                int savedTokens = estimateStepsTokens(steps) - estimateStepsTokens(cleaned);
                return CompressionResult.of(cleaned, autoCompactSummary, "L3_AUTOCOMPACT", savedTokens);
            } catch (Exception e) {
                // Any exception counts as a failure. The open time is recorded only on the call
                // that first reaches 3, so later failures do not push the reset window back. For
                // example, a third failure at time T blocks L3 until the first call after T + 5
                // minutes.
                autoCompactConsecutiveFailures++;
                if (autoCompactConsecutiveFailures >= AUTOCOMPACT_CIRCUIT_BREAKER && lastCircuitBreakerOpenTime == null) {
                    lastCircuitBreakerOpenTime = Instant.now();
                }
                log.warn("[ContextWindowGuard] AutoCompact failed ({}/{}): {}",
                        autoCompactConsecutiveFailures, AUTOCOMPACT_CIRCUIT_BREAKER, e.getMessage());
            }
        }

        // 降级到 L2 摘要
        List<ReActResult.ReActStep> cleaned = removeOrphanSteps(summarized.recentSteps);
        // Returns the L2 summary and steps even though usage was above 95%; no further reduction
        // is attempted.
        int savedTokens = estimateStepsTokens(steps) - estimateStepsTokens(cleaned);
        return CompressionResult.of(cleaned, combinedSummary, "L2_FALLBACK", savedTokens);
    }

    /**
     * 强制 L3 压缩（不检查 Token 使用率）。
     */
    public CompressionResult forceAutoCompact(List<ReActResult.ReActStep> steps,
                                              int systemTokens, int otherTokens,
                                              LLMClient llmClient) {
        // 先应用 L1 + L2 压缩
        StepCollapseResult collapsed = applyStepCollapse(steps);
        // Always keeps the minimum of 3 recent steps, with no usage check, unlike compress.
        int keepRecent = MIN_KEEP_RECENT_STEPS;
        SummaryCompactResult summarized = applySummaryCompact(collapsed.steps, keepRecent);

        String combinedSummary = collapsed.summary.isEmpty()
                ? summarized.summary
                : collapsed.summary + "\n" + summarized.summary;

        // 自动重置逻辑，防止熔断器永久锁死
        if (autoCompactConsecutiveFailures >= AUTOCOMPACT_CIRCUIT_BREAKER
                && lastCircuitBreakerOpenTime != null
                && Duration.between(lastCircuitBreakerOpenTime, Instant.now()).compareTo(CIRCUIT_BREAKER_RESET_WINDOW) > 0) {
            // Same lazy five-minute reset as in compress; both methods share one counter and
            // timestamp.
            log.info("[ContextWindowGuard] Circuit breaker auto-reset in forceAutoCompact");
            autoCompactConsecutiveFailures = 0;
            lastCircuitBreakerOpenTime = null;
        }

        // L3 强制压缩（熔断器打开时跳过）
        if (llmClient != null && autoCompactConsecutiveFailures < AUTOCOMPACT_CIRCUIT_BREAKER) {
            // Failures here increment the shared counter, so they can open the breaker that
            // compress also respects, and a success here closes it.
            try {
                String autoCompactSummary = applyAutoCompact(combinedSummary, summarized.recentSteps, llmClient);
                autoCompactConsecutiveFailures = 0;
                lastCircuitBreakerOpenTime = null;  // 成功时清空窗口
                List<ReActResult.ReActStep> cleaned = removeOrphanSteps(summarized.recentSteps);
                int savedTokens = estimateStepsTokens(steps) - estimateStepsTokens(cleaned);
                return CompressionResult.of(cleaned, autoCompactSummary, "L3_FORCED", savedTokens);
            } catch (Exception e) {
                autoCompactConsecutiveFailures++;
                if (autoCompactConsecutiveFailures >= AUTOCOMPACT_CIRCUIT_BREAKER
                        && lastCircuitBreakerOpenTime == null) {
                    lastCircuitBreakerOpenTime = Instant.now();
                }
                // On failure, execution falls through to the L2 result with its own fallback
                // label.
                log.warn("[ContextWindowGuard] Forced AutoCompact failed: {}", e.getMessage());
            }
        }

        List<ReActResult.ReActStep> cleaned = removeOrphanSteps(summarized.recentSteps);
        int savedTokens = estimateStepsTokens(steps) - estimateStepsTokens(cleaned);
        // L2_FORCED_FALLBACK is returned when the client is null, the breaker is open, or the LLM
        // call threw.
        return CompressionResult.of(cleaned, combinedSummary, "L2_FORCED_FALLBACK", savedTokens);
    }

    // ==================== L1: SNIP 步骤折叠 ====================

    /**
     * Remove orphan steps that contain no meaningful content (no action, no observation,
     * no thought). These can accumulate after compression when partial step data is left behind.
     *
     * <p>Called after every compression operation to ensure clean output.</p>
     *
     * @param steps The recent steps (post-compaction)
     * @return Cleaned list with orphan steps removed
     */
    List<ReActResult.ReActStep> removeOrphanSteps(List<ReActResult.ReActStep> steps) {
        // Null or empty input is returned as the same reference. Otherwise a new list is built in
        // the original order, and the input list is not modified.
        if (steps == null || steps.isEmpty()) return steps;

        List<ReActResult.ReActStep> cleaned = new ArrayList<>(steps.size());
        int removed = 0;
        for (ReActResult.ReActStep step : steps) {
            if (!isOrphanStep(step)) {
                cleaned.add(step);
            } else {
                removed++;
            }
        }
        if (removed > 0) {
            log.info("[ContextWindowGuard] Removed {} orphan step(s) after compression", removed);
        }
        return cleaned;
    }

    /**
     * Check if a step is an orphan (has no meaningful content at all).
     */
    private boolean isOrphanStep(ReActResult.ReActStep step) {
        // A step counts as content if it has a non-blank thought content or reasoning, a non-blank
        // tool name, or an observation.
        if (step == null) return true;

        boolean hasThought = step.getThought() != null
                && ((step.getThought().getContent() != null && !step.getThought().getContent().isBlank())
                    || (step.getThought().getReasoning() != null && !step.getThought().getReasoning().isBlank()));
        boolean hasAction = step.getAction() != null
                && step.getAction().getTool() != null && !step.getAction().getTool().isBlank();
        // A successful observation counts as content even with no result or error; a failed one
        // needs a non-blank error or a non-null result.
        boolean hasObservation = step.getObservation() != null
                && (step.getObservation().isSuccess()
                    || (step.getObservation().getError() != null && !step.getObservation().getError().isBlank())
                    || step.getObservation().getResult() != null);

        return !hasThought && !hasAction && !hasObservation;
    }

    /**
     * Walks steps in order and compares each one only with the last step kept so far. Skipped
     * steps are dropped with a note, and a failing step whose tool matches a failing kept
     * predecessor replaces it. For example, [A ok, B fail, B fail, B fail, C ok] becomes [A, third
     * B, C] plus two "merged" notes.
     */
    private StepCollapseResult applyStepCollapse(List<ReActResult.ReActStep> steps) {
        List<ReActResult.ReActStep> collapsed = new ArrayList<>();
        StringBuilder removedSummary = new StringBuilder();

        for (int i = 0; i < steps.size(); i++) {
            ReActResult.ReActStep step = steps.get(i);

            // 跳过已跳过的步骤
            if (isSkippedStep(step)) {
                // With no action, the note uses "unknown" as the tool name.
                String tool = step.getAction() != null ? step.getAction().getTool() : "unknown";
                removedSummary.append("- ").append(tool).append(" (已跳过)\n");
                continue;
            }

            // 检查连续同工具失败
            if (!collapsed.isEmpty()) {
                ReActResult.ReActStep prevStep = collapsed.get(collapsed.size() - 1);
                // Because a dropped skipped step is never added to collapsed, same-tool failures
                // on either side of it still merge.
                if (isConsecutiveFailureOfSameTool(prevStep, step)) {
                    String tool = step.getAction() != null ? step.getAction().getTool() : "unknown";
                    removedSummary.append("- 重复失败的 ").append(tool).append(" (已合并)\n");
                    // Replacing the previous step rather than appending keeps only the latest
                    // error of the run.
                    collapsed.set(collapsed.size() - 1, step);
                } else {
                    collapsed.add(step);
                }
            } else {
                collapsed.add(step);
            }
        }
        return new StepCollapseResult(collapsed, removedSummary.toString());
    }

    private boolean isSkippedStep(ReActResult.ReActStep step) {
        if (step.getObservation() != null && step.getObservation().getError() != null) {
            // Lowercasing lets "Skipped" or "SKIPPED" match. The check runs before the duplicate
            // check, so a skipped step never takes part in merging.
            String error = step.getObservation().getError().toLowerCase();
            return error.contains("skipped") || error.contains("已跳过");
        }
        return false;
    }

    private boolean isConsecutiveFailureOfSameTool(ReActResult.ReActStep prev, ReActResult.ReActStep current) {
        // Both steps need an action and an observation; otherwise they are kept separately.
        if (prev.getAction() == null || current.getAction() == null) return false;
        if (prev.getObservation() == null || current.getObservation() == null) return false;
        return !prev.getObservation().isSuccess()
                && !current.getObservation().isSuccess()
                && prev.getAction().getTool().equals(current.getAction().getTool());
    }

    // ==================== L2: 摘要压缩 ====================

    private SummaryCompactResult applySummaryCompact(List<ReActResult.ReActStep> steps, int keepRecentSteps) {
        // Short lists come back unsummarized with an empty summary and the same list reference.
        if (steps.size() <= keepRecentSteps) {
            return new SummaryCompactResult("", steps);
        }

        // For example, 10 steps with keep 4 give a cutoff of 6: steps 1–6 are summarized and 7–10
        // are kept.
        int cutoff = steps.size() - keepRecentSteps;
        List<ReActResult.ReActStep> oldSteps = steps.subList(0, cutoff);
        // oldSteps is a subList view of the input; the kept steps are copied into a new list.
        List<ReActResult.ReActStep> recentSteps = new ArrayList<>(steps.subList(cutoff, steps.size()));

        StringBuilder summary = new StringBuilder();
        // The header records how many steps were folded, which is the cutoff.
        summary.append("（前 ").append(cutoff).append(" 步已压缩为摘要）\n");

        // 基于前面步骤生成主题摘要
        String topicHint = TopicHintExtractor.generateGroupSummary(oldSteps);
        // The hint is added only when it is non-null and differs from that fixed placeholder
        // value.
        if (topicHint != null && !topicHint.equals("分析步骤")) {
            summary.append("**涉及主题:** ").append(topicHint).append("\n\n");
        }

        for (int i = 0; i < oldSteps.size(); i++) {
            ReActResult.ReActStep s = oldSteps.get(i);
            summary.append(i + 1).append(". ");
            if (s.getAction() != null) {
                summary.append(s.getAction().getTool());
                if (s.getAction().getArgs() != null) {
                    String argsStr = s.getAction().getArgs().toString();
                    if (argsStr.length() > 80) argsStr = argsStr.substring(0, 80) + "...";
                    summary.append("(").append(argsStr).append(")");
                }
            } else {
                summary.append("思考");
            }

            summary.append(" → ");
            if (s.getObservation() != null) {
                if (s.getObservation().isSuccess()) {
                    // 关键步骤保留更多结果信息
                    boolean isKeyStep = s.getAction() != null
                            && "executeQuery".equals(s.getAction().getTool());
                    // Successful executeQuery steps get up to 200 characters of summary text;
                    // other tools get 100, with "..." appended when truncated.
                    int maxLen = isKeyStep ? 200 : 100;
                    // The result is passed to the summarizer only when it is a Map; otherwise null
                    // is passed along with the tool name.
                    String result = ResultFormatter.summarizeForLLM(
                            s.getAction() != null ? s.getAction().getTool() : null,
                            s.getObservation().getResult() instanceof Map ?
                                    (Map<String, Object>) s.getObservation().getResult() : null);
                    if (result != null && result.length() > maxLen) {
                        result = result.substring(0, maxLen) + "...";
                    }
                    // The word for success is used when the summarizer returns null.
                    summary.append(result != null ? result : "成功");
                    if (isKeyStep) {
                        summary.append(" [查询结果已缓存]");
                    }
                } else {
                    // Failed steps show at most 80 error characters plus "...". A null error is
                    // appended by StringBuilder as the text "null".
                    String error = s.getObservation().getError();
                    if (error != null && error.length() > 80) error = error.substring(0, 80) + "...";
                    summary.append("失败: ").append(error);
                }
            }
            summary.append("\n");
        }

        return new SummaryCompactResult(summary.toString(), recentSteps);
    }

    /**
     * 根据 Token 使用率动态调整保留步骤数。
     *
     * <p><b>动态调整逻辑：</b>越接近上下文窗口上限，保留的步骤数越少。
     * 目的是在硬性约束下，在"保留更多历史上下文"和"确保不超过 Token 限制"之间取得平衡。</p>
     *
     * <p><b>注意：这不是一个可调优的优化器，而是一个带硬约束的资源分配策略。</b>
     * MIN/MAX 参数控制的是压缩激进程度，而非模型行为的优化目标。</p>
     */
    private int computeDynamicKeepRecent(double usage) {
        // 使用率越高，保留步骤越少，确保不超过 Token 限制
        // usage > 0.92 接近 L3 阈值 → 保留最少步骤（更激进的压缩）
        // usage <= 0.85 离 L3 阈值较远 → 保留较多步骤（保留更多上下文）
        if (usage > 0.92) return MIN_KEEP_RECENT_STEPS;
        // For example, usage 0.93 gives 3, 0.90 gives 4, 0.86 gives 5, and 0.85 or below gives 6.
        if (usage > 0.88) return MIN_KEEP_RECENT_STEPS + 1;
        if (usage > 0.85) return MIN_KEEP_RECENT_STEPS + 2;
        return MAX_KEEP_RECENT_STEPS;
    }

    // ==================== L3: 自动压缩 ====================

    private String applyAutoCompact(String existingSummary, List<ReActResult.ReActStep> recentSteps,
                                    LLMClient llmClient) {
        // 构建压缩输入
        StringBuilder compactInput = new StringBuilder();
        // Input order is a fixed instruction, then the existing summary if non-blank, then one
        // line per kept step.
        compactInput.append("以下是分析历史的摘要，请进一步压缩：\n\n");

        if (existingSummary != null && !existingSummary.isBlank()) {
            compactInput.append("已有摘要:\n").append(existingSummary).append("\n\n");
        }

        compactInput.append("最近的操作步骤:\n");
        for (int i = 0; i < recentSteps.size(); i++) {
            ReActResult.ReActStep step = recentSteps.get(i);
            compactInput.append(i + 1).append(". ");
            if (step.getAction() != null) {
                compactInput.append(step.getAction().getTool());
            }
            if (step.getObservation() != null) {
                compactInput.append(" → ");
                if (step.getObservation().isSuccess()) {
                    compactInput.append("成功");
                } else {
                    // Error text here is cut to 80 characters without an ellipsis, and a null
                    // error becomes a fixed "unknown error" marker.
                    compactInput.append("失败: ").append(
                            step.getObservation().getError() != null
                                    ? step.getObservation().getError().substring(0, Math.min(80, step.getObservation().getError().length()))
                                    : "未知错误");
                }
            }
            compactInput.append("\n");
        }

        // 调 LLM 压缩
        LLMClient.RequestOptions opts = LLMClient.RequestOptions.withMaxTokens(800);
        // Asks for at most 800 output tokens. Any exception from chat propagates to the callers,
        // which count it as an L3 failure.
        String compactedSummary = llmClient.chat(
                AUTOCOMPACT_SYSTEM_PROMPT,
                compactInput.toString(),
                opts
        );

        log.info("[ContextWindowGuard] AutoCompact: input={} chars, output={} chars",
                compactInput.length(), compactedSummary != null ? compactedSummary.length() : 0);

        // A null reply falls back to the existing summary. The callers still treat it as success
        // and reset the breaker.
        return compactedSummary != null ? compactedSummary : existingSummary;
    }

    // ==================== Result Classes ====================

    public static class CompressedSteps {
        /** 压缩后的摘要文本 */
        private final String summary;
        /** 保留的最近步骤 */
        private final List<ReActResult.ReActStep> recentSteps;
        /** 应用的压缩层级 */
        @SuppressWarnings("unused") // Observability: compression layer metadata
        private final String layer;
        /** 节省的 Token 数 */
        @SuppressWarnings("unused") // Observability: saved tokens metadata
        private final int savedTokens;

        /**
         * Holds the output of compressSteps; the NONE path passes a null summary.
         */
        public CompressedSteps(String summary, List<ReActResult.ReActStep> recentSteps,
                               String layer, int savedTokens) {
            this.summary = summary;
            this.recentSteps = recentSteps;
            this.layer = layer;
            this.savedTokens = savedTokens;
        }

        public String getSummary() { return summary; }
        public List<ReActResult.ReActStep> getRecentSteps() { return recentSteps; }
        @SuppressWarnings("unused") // Observability accessor
        public String getLayer() { return layer; }
        @SuppressWarnings("unused") // Observability accessor
        public int getSavedTokens() { return savedTokens; }
        /**
         * True for any non-null summary, including an empty one.
         */
        public boolean wasCompressed() { return summary != null; }
    }

    /**
     * Carries the L2 output. The summary is never null: it is an empty string when nothing was
     * folded.
     */
    private static class SummaryCompactResult {
        final String summary;
        final List<ReActResult.ReActStep> recentSteps;
        SummaryCompactResult(String summary, List<ReActResult.ReActStep> recentSteps) {
            this.summary = summary;
            this.recentSteps = recentSteps;
        }
    }

    /**
     * Carries the L1 output. The summary is the concatenated collapse notes and is empty when
     * nothing was dropped or merged.
     */
    private static class StepCollapseResult {
        final List<ReActResult.ReActStep> steps;
        final String summary;
        StepCollapseResult(List<ReActResult.ReActStep> steps, String summary) {
            this.steps = steps;
            this.summary = summary;
        }
    }

    /**
     * 三层压缩结果。
     */
    public static class CompressionResult {
        /** 压缩后保留的最近步骤 */
        private final List<ReActResult.ReActStep> recentSteps;
        /** 生成的摘要（null 表示未触发压缩） */
        private final String summary;
        /** 应用的压缩层级: NONE / L1_COLLAPSE / L2_SUMMARY / L3_AUTOCOMPACT / L2_FALLBACK / L3_FORCED / L2_FORCED_FALLBACK */
        private final String layer;
        /** 节省的 Token 数量（估算） */
        private final int savedTokens;

        /**
         * Private; instances come only from the none and of factories.
         */
        private CompressionResult(List<ReActResult.ReActStep> recentSteps, String summary,
                                   String layer, int savedTokens) {
            this.recentSteps = recentSteps;
            this.summary = summary;
            this.layer = layer;
            this.savedTokens = savedTokens;
        }

        /**
         * Keeps the caller's list reference with a null summary and zero saving.
         */
        public static CompressionResult none(List<ReActResult.ReActStep> steps) {
            return new CompressionResult(steps, null, "NONE", 0);
        }

        public static CompressionResult of(List<ReActResult.ReActStep> recentSteps, String summary,
                                            String layer, int savedTokens) {
            return new CompressionResult(recentSteps, summary, layer, savedTokens);
        }

        public List<ReActResult.ReActStep> getRecentSteps() { return recentSteps; }
        public String getSummary() { return summary; }
        public String getLayer() { return layer; }
        public int getSavedTokens() { return savedTokens; }
        /**
         * False only for results from none, because every other path passes a non-null summary.
         */
        public boolean wasCompressed() { return summary != null; }
    }
}
