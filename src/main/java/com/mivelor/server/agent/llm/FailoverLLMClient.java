/*
 * Wraps another LLMClient so that blocking chat and tool-calling calls are retried with backoff,
 * while streaming calls run once; both paths first pass the same per-group gate.
 * checkCircuitBreaker rejects a group whose breaker is open, then waitForRateLimitCooldown pauses
 * while a cooldown is pending. Each failure is sorted into a FailureType from its message, which
 * decides retrying, delay length and cooldown. Three concurrent maps keyed by RequestGroup hold
 * cooldown deadlines, failure streaks and breaker deadlines; calls without a group touch none of
 * them. Async variants run the retrying chat methods on a four-thread pool.
 */
package com.mivelor.server.agent.llm;

import com.mivelor.server.agent.core.PromptEnvelope;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 带故障转移、重试与熔断功能的 LLM 客户端装饰器。
 *
 * <ul>
 *   <li>按请求分组独立管理重试状态</li>
 *   <li>只重试可恢复的错误（rate_limit、timeout、overloaded、unknown）</li>
 *   <li>auth、billing、invalid_request 直接失败，不重试</li>
 *   <li>指数退避 + 随机抖动</li>
 *   <li>熔断器：连续失败达到阈值后进入冷却期</li>
 * </ul>
 */
public class FailoverLLMClient implements LLMClient {

    private static final Logger log = LoggerFactory.getLogger(FailoverLLMClient.class);

    /**
     * Retries after the first attempt, so a retried call makes up to four attempts (MAX_RETRIES +
     * 1), the count shown in logs and in the timeout exception.
     */
    private static final int MAX_RETRIES = 3;
    private static final long BASE_DELAY_MS = 1000;
    /**
     * Upper bound on any single backoff sleep and on any single cooldown wait.
     */
    private static final long MAX_DELAY_MS = 30000;
    /**
     * How far ahead a rate-limit failure sets the group's cooldown deadline; it is also the
     * RATE_LIMIT backoff base.
     */
    private static final long RATE_LIMIT_COOLDOWN_MS = 60000; // 60 秒冷却期
    private static final int ADAPTIVE_TIMEOUT_ABSOLUTE_CAP_MS = 300000; // 绝对最大超时 5 分钟
    /**
     * Counts failed calls, not attempts: a whole failed retry loop or one failed stream adds one.
     */
    private static final int CIRCUIT_BREAKER_THRESHOLD = 5;
    /**
     * How long an opened breaker rejects the group before checkCircuitBreaker clears it.
     */
    private static final long CIRCUIT_BREAKER_RESET_MS = 120000; // 熔断器重置时间 2 分钟

    /**
     * Receives every call; this class only adds gating, retry and bookkeeping around it.
     */
    private final LLMClient delegate;
    /**
     * Performs both the backoff sleeps and the cooldown waits, so swapping it changes every delay
     * without touching the retry logic.
     */
    private final Sleeper sleeper;

    @FunctionalInterface
    public interface Sleeper {
        /**
         * Callers turn an InterruptedException into a RuntimeException after restoring the
         * thread's interrupt flag.
         */
        void sleep(long delayMs) throws InterruptedException;
    }

    // 每个请求分组的冷却时间（rate limit 时设置）
    private final ConcurrentHashMap<RequestGroup, Long> rateLimitCooldowns = new ConcurrentHashMap<>();

    // 每个分组的连续失败计数
    private final ConcurrentHashMap<RequestGroup, Integer> failureCounts = new ConcurrentHashMap<>();

    // 每个分组的熔断器状态
    private final ConcurrentHashMap<RequestGroup, Long> circuitBreakerOpenUntil = new ConcurrentHashMap<>();

    // 异步调用线程池
    private final ExecutorService asyncExecutor = Executors.newFixedThreadPool(4);

    public FailoverLLMClient(LLMClient delegate) {
        this(delegate, Thread::sleep);
    }

    /**
     * Package-private, so code in the same package can supply its own Sleeper.
     */
    FailoverLLMClient(LLMClient delegate, Sleeper sleeper) {
        this.delegate = delegate;
        this.sleeper = sleeper;
    }

    @Override
    public boolean isConfigured() {
        return delegate.isConfigured();
    }

    @Override
    public String getModelName() {
        return delegate.getModelName();
    }

    @Override
    public boolean supportsStreamingToolCalls() {
        return delegate.supportsStreamingToolCalls();
    }

    // ========== Chat 方法 ==========

    @Override
    public String chat(String systemPrompt, String userMessage) {
        // Overloads without RequestOptions pass null, so they get retries and backoff but no group
        // (hence no cooldown or breaker) and no adaptive timeout; opts is ignored here.
        return executeWithRetry(null, "chat", opts ->
                delegate.chat(systemPrompt, userMessage));
    }

    @Override
    public String chat(String systemPrompt, String userMessage, RequestOptions options) {
        // Forwards opts rather than options, so later attempts can carry a raised timeout.
        return executeWithRetry(options, "chat-options", opts ->
                delegate.chat(systemPrompt, userMessage, opts));
    }

    @Override
    public String chat(String systemPrompt, List<Map<String, String>> messages) {
        return executeWithRetry(null, "chat-messages", opts ->
                delegate.chat(systemPrompt, messages));
    }

    @Override
    public String chat(String systemPrompt, List<Map<String, String>> messages, RequestOptions options) {
        return executeWithRetry(options, "chat-messages-options", opts ->
                delegate.chat(systemPrompt, messages, opts));
    }

    // ========== Stream 方法（不重试）==========

    @Override
    public void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk) {
        // Streaming overloads use executeStreamingOnce, which never repeats the call, so chunks
        // already given to onChunk or a handler are not delivered a second time.
        executeStreamingOnce(null, "chatStream", () ->
                delegate.chatStream(systemPrompt, userMessage, onChunk));
    }

    @Override
    public void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk, RequestOptions options) {
        // The original options go straight to the delegate; only their group is used by the gate.
        executeStreamingOnce(options, "chatStream-options", () ->
                delegate.chatStream(systemPrompt, userMessage, onChunk, options));
    }

    @Override
    public void chatStreamWithTools(String systemPrompt, String userMessage,
                                     List<ToolDefinition> tools, StreamHandler handler) {
        executeStreamingOnce(null, "chatStreamWithTools", () ->
                delegate.chatStreamWithTools(systemPrompt, userMessage, tools, handler));
    }

    @Override
    public void chatStreamWithTools(String systemPrompt, String userMessage,
                                     List<ToolDefinition> tools, StreamHandler handler, RequestOptions options) {
        executeStreamingOnce(options, "chatStreamWithTools-options", () ->
                delegate.chatStreamWithTools(systemPrompt, userMessage, tools, handler, options));
    }

    @Override
    public void chatStreamWithTools(PromptEnvelope envelope, String userMessage,
                                     List<ToolDefinition> tools, StreamHandler handler, RequestOptions options) {
        executeStreamingOnce(options, "chatStreamWithTools-envelope-options", () ->
                delegate.chatStreamWithTools(envelope, userMessage, tools, handler, options));
    }

    // ========== ToolCalling 方法 ==========

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage,
                                                 List<ToolDefinition> tools) {
        return executeWithRetry(null, "chatWithTools", opts ->
                delegate.chatWithTools(systemPrompt, userMessage, tools));
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages,
                                                 List<ToolDefinition> tools) {
        return executeWithRetry(null, "chatWithTools-messages", opts ->
                delegate.chatWithTools(systemPrompt, messages, tools));
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage,
                                                 List<ToolDefinition> tools, RequestOptions options) {
        return executeWithRetry(options, "chatWithTools-options", opts ->
                delegate.chatWithTools(systemPrompt, userMessage, tools, opts));
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages,
                                                 List<ToolDefinition> tools, RequestOptions options) {
        return executeWithRetry(options, "chatWithTools-messages-options", opts ->
                delegate.chatWithTools(systemPrompt, messages, tools, opts));
    }

    // ========== Async 方法 ==========

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, String userMessage) {
        // Runs the retrying chat on asyncExecutor; backoff and cooldown sleeps hold one of its
        // four threads for their whole length.
        return CompletableFuture.supplyAsync(() -> chat(systemPrompt, userMessage), asyncExecutor);
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, String userMessage, RequestOptions options) {
        return CompletableFuture.supplyAsync(() -> chat(systemPrompt, userMessage, options), asyncExecutor);
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, List<Map<String, String>> messages) {
        return CompletableFuture.supplyAsync(() -> chat(systemPrompt, messages), asyncExecutor);
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, List<Map<String, String>> messages, RequestOptions options) {
        return CompletableFuture.supplyAsync(() -> chat(systemPrompt, messages, options), asyncExecutor);
    }

    // ========== 核心重试逻辑 ==========

    /**
     * 带重试的执行器（用于 chat 方法）。
     */
    private <T> T executeWithRetry(RequestOptions options, String operationName,
                                    LLMOperation<T> operation) {
        // A null options or a null group disables every per-group check and update for this call.
        RequestGroup group = options != null ? options.getRequestGroup() : null;

        // 熔断器检查
        checkCircuitBreaker(group);

        // rate limit 冷却检查
        waitForRateLimitCooldown(group);

        // Start time for the totalElapsed values in logs and in the timeout exception.
        long overallStartMs = System.currentTimeMillis();
        // 自适应超时提升：记录连续超时次数和当前实际使用的超时值
        int consecutiveTimeouts = 0;
        // Reassigned from withTimeout when timeouts repeat; the caller's own reference is left as
        // is.
        RequestOptions currentOptions = options;

        // Holds the final failure, used for the thrown message, its cause and the terminal
        // classification.
        Exception lastException = null;

        // Attempts 0 to MAX_RETRIES; a return on success or a break on a non-retryable type ends
        // it early.
        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            long attemptStartMs = System.currentTimeMillis();
            try {
                T result = operation.execute(currentOptions);
                // 成功时重置失败计数
                if (group != null) {
                    // One success clears the group's failure streak and any pending cooldown, so
                    // earlier failures no longer count toward the breaker threshold.
                    failureCounts.put(group, 0);
                    rateLimitCooldowns.remove(group);
                }
                long totalElapsedMs = System.currentTimeMillis() - overallStartMs;
                // Only successes that needed a retry are logged.
                if (attempt > 0) {
                    log.info("[Failover] {} succeeded on attempt {}/{} after retries: group={}, " +
                            "totalElapsed={}ms, attemptElapsed={}ms",
                            operationName, attempt + 1, MAX_RETRIES + 1, group,
                            totalElapsedMs, System.currentTimeMillis() - attemptStartMs);
                }
                return result;
            } catch (Exception e) {
                lastException = e;
                long attemptElapsedMs = System.currentTimeMillis() - attemptStartMs;
                long totalElapsedMs = System.currentTimeMillis() - overallStartMs;
                // Classification uses the message text alone, so the same exception class can land
                // in different categories.
                FailureType failureType = classifyFailure(e);

                // 提取当前生效的超时值
                int effectiveTimeoutMs = currentOptions != null && currentOptions.getTimeoutMs() != null
                        ? currentOptions.getTimeoutMs() : -1;

                // An effectiveTimeout of -1 means the current options carry no timeout.
                log.warn("[Failover] {} attempt {}/{} failed: group={}, type={}, attemptElapsed={}ms, " +
                        "totalElapsed={}ms, effectiveTimeout={}ms, message={}",
                        operationName, attempt + 1, MAX_RETRIES + 1, group, failureType,
                        attemptElapsedMs, totalElapsedMs, effectiveTimeoutMs, e.getMessage());

                // 不可恢复错误，直接失败
                if (!isRetryable(failureType)) {
                    log.error("[Failover] Non-retryable failure: {}, totalElapsed={}ms", failureType, totalElapsedMs);
                    // The break skips remaining attempts but still reaches the failure accounting
                    // after the loop, so an auth or billing error adds to the group's streak just
                    // like an exhausted loop.
                    break;
                }

                // 自适应超时提升：连续 2 次超时后，每次重试将 timeout 上调 50%，上限 ADAPTIVE_TIMEOUT_ABSOLUTE_CAP_MS
                if (failureType == FailureType.TIMEOUT) {
                    // Only an unbroken run of timeouts counts; any other retryable type resets it
                    // in the else branch.
                    consecutiveTimeouts++;
                    if (consecutiveTimeouts >= 2 && currentOptions != null && currentOptions.getTimeoutMs() != null) {
                        int currentTimeout = currentOptions.getTimeoutMs();
                        // Example with a 10000 ms timeout: the first timeout keeps it, the second
                        // raises it to 15000, the third to 22500; the value never exceeds 300000,
                        // and options without a timeout are never changed.
                        int newTimeout = Math.min(ADAPTIVE_TIMEOUT_ABSOLUTE_CAP_MS,
                                (int) Math.ceil(currentTimeout * 1.5));
                        currentOptions = currentOptions.withTimeout(newTimeout);
                        log.info("[Failover] Adaptive timeout: increasing from {}ms to {}ms for attempt {} " +
                                "(consecutiveTimeouts={})", currentTimeout, newTimeout, attempt + 2, consecutiveTimeouts);
                    }
                } else {
                    // 非 timeout 错误重置连续超时计数
                    consecutiveTimeouts = 0;
                }

                // rate limit 时设置冷却
                if (failureType == FailureType.RATE_LIMIT && group != null) {
                    // Other calls for this group that reach waitForRateLimitCooldown in the next
                    // 60 s pause first; this loop itself just continues with its own backoff.
                    long cooldownUntil = System.currentTimeMillis() + RATE_LIMIT_COOLDOWN_MS;
                    rateLimitCooldowns.put(group, cooldownUntil);
                    log.warn("[Failover] Rate limit cooldown set for group={} until {}", group, cooldownUntil);
                }

                // 如果还有重试机会，等待后重试
                if (attempt < MAX_RETRIES) {
                    // No sleep follows the last attempt; the loop ends and failure handling runs.
                    long delay = calculateBackoff(attempt, failureType);
                    log.info("[Failover] Retrying in {}ms...", delay);
                    try {
                        sleeper.sleep(delay);
                    } catch (InterruptedException ie) {
                        // Restoring the interrupt flag before throwing lets callers up the stack
                        // still see the interruption.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("LLM 重试等待被中断", ie);
                    }
                }
            }
        }

        // 所有重试失败
        long totalElapsedMs = System.currentTimeMillis() - overallStartMs;
        if (group != null) {
            // merge adds one atomically for this key and returns the new streak.
            int failures = failureCounts.merge(group, 1, Integer::sum);
            log.error("[Failover] All {} retries exhausted for {}, group={}, failures={}, " +
                    "totalElapsed={}ms, lastFailureType={}",
                    MAX_RETRIES + 1, operationName, group, failures, totalElapsedMs,
                    classifyFailure(lastException));

            // 检查是否需要熔断
            if (failures >= CIRCUIT_BREAKER_THRESHOLD) {
                // Example: the fifth failed call in a row for a group rejects its calls for the
                // next 120000 ms.
                long openUntil = System.currentTimeMillis() + CIRCUIT_BREAKER_RESET_MS;
                circuitBreakerOpenUntil.put(group, openUntil);
                log.error("[Failover] Circuit breaker OPEN for group={}, failures={}, openUntil={}",
                        group, failures, openUntil);
            }
        } else {
            log.error("[Failover] All {} retries exhausted for {}, totalElapsed={}ms",
                    MAX_RETRIES + 1, operationName, totalElapsedMs);
        }

        // TIMEOUT is retryable, so reaching here with it means all four attempts ran, matching the
        // attempts value passed; other terminal types become a plain RuntimeException with the
        // last failure as cause.
        FailureType terminalFailureType = classifyFailure(lastException);
        if (terminalFailureType == FailureType.TIMEOUT) {
            throw new FailoverLLMClientTimeoutException(
                    "LLM 调用超时（已重试 " + MAX_RETRIES + " 次）: " +
                            (lastException != null ? lastException.getMessage() : "unknown error"),
                    terminalFailureType,
                    group,
                    MAX_RETRIES + 1,
                    totalElapsedMs,
                    lastException
            );
        }

        throw new RuntimeException("LLM 调用失败（已重试 " + MAX_RETRIES + " 次）: " +
                (lastException != null ? lastException.getMessage() : "unknown error"), lastException);
    }

    /**
     * 流式操作只执行一次，不重试。
     * 但仍然记录失败信息用于熔断器判断。
     */
    private void executeStreamingOnce(RequestOptions options, String operationName, Runnable operation) {
        // Same gate as the retry path, but the call runs once and its failure is booked through
        // recordFailure.
        RequestGroup group = options != null ? options.getRequestGroup() : null;

        // 熔断器检查
        checkCircuitBreaker(group);

        // rate limit 冷却检查
        waitForRateLimitCooldown(group);

        long startMs = System.currentTimeMillis();
        try {
            // A Runnable can only throw unchecked exceptions, so the catch below can rethrow e
            // unchanged.
            operation.run();
            // 成功时重置失败计数
            if (group != null) {
                failureCounts.put(group, 0);
                rateLimitCooldowns.remove(group);
            }
        } catch (Exception e) {
            FailureType failureType = classifyFailure(e);
            long elapsedMs = System.currentTimeMillis() - startMs;
            log.warn("[Failover] {} failed without retry: group={}, type={}, elapsed={}ms, message={}",
                    operationName, group, failureType, elapsedMs, e.getMessage());
            // 记录失败
            recordFailure(group, failureType);
            throw e; // 流式操作失败直接抛出，不重试
        }
    }

    /**
     * 等待 rate limit 冷却结束。
     */
    private void waitForRateLimitCooldown(RequestGroup group) {
        // Calls without a group never wait.
        if (group == null) {
            return;
        }
        Long cooldownUntil = rateLimitCooldowns.get(group);
        // The deadline is read once; if it is extended during the sleep, this call does not wait
        // again.
        if (cooldownUntil != null && System.currentTimeMillis() < cooldownUntil) {
            long waitMs = cooldownUntil - System.currentTimeMillis();
            log.warn("[Failover] Rate limit cooldown for group={}, waiting {}ms", group, waitMs);
            try {
                // The wait is capped at MAX_DELAY_MS: after a fresh 60000 ms cooldown a caller
                // sleeps 30000 ms and then proceeds although the deadline has not yet passed.
                sleeper.sleep(Math.min(waitMs, MAX_DELAY_MS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("LLM 调用在 rate limit 冷却期间被中断", e);
            }
        }
    }

    /**
     * 记录失败并更新熔断器。
     */
    private void recordFailure(RequestGroup group, FailureType failureType) {
        if (group == null) {
            return;
        }
        // With no retry loop here, a stream failure sets the cooldown and bumps the streak at
        // once.
        if (failureType == FailureType.RATE_LIMIT) {
            long cooldownUntil = System.currentTimeMillis() + RATE_LIMIT_COOLDOWN_MS;
            rateLimitCooldowns.put(group, cooldownUntil);
            log.warn("[Failover] Rate limit cooldown set for group={} until {}",
                    group, cooldownUntil);
        }
        // Every stream failure counts, retryable or not, so five failed streams in a row open the
        // breaker.
        int failures = failureCounts.merge(group, 1, Integer::sum);
        if (failures >= CIRCUIT_BREAKER_THRESHOLD) {
            long openUntil = System.currentTimeMillis() + CIRCUIT_BREAKER_RESET_MS;
            circuitBreakerOpenUntil.put(group, openUntil);
            log.error("[Failover] Circuit breaker OPEN for group={}, failures={}, openUntil={}",
                    group, failures, openUntil);
        }
    }

    /**
     * 检查熔断器状态。
     */
    private void checkCircuitBreaker(RequestGroup group) {
        if (group == null) {
            return;
        }
        // No entry means the breaker was never opened for this group or was already reset.
        Long openUntil = circuitBreakerOpenUntil.get(group);
        if (openUntil == null) {
            return;
        }
        if (System.currentTimeMillis() < openUntil) {
            long waitMs = openUntil - System.currentTimeMillis();
            // Rejects before the delegate is called; remainingMs tells the caller how long until
            // calls are admitted again.
            throw new CircuitBreakerOpenException(
                    "Circuit breaker is OPEN for group=" + group + ", remaining=" + waitMs + "ms",
                    group, waitMs);
        }
        // 熔断器时间到，重置
        circuitBreakerOpenUntil.remove(group);
        // After expiry the streak restarts from 0, so the breaker reopens only after five more
        // failed calls.
        failureCounts.put(group, 0);
        log.info("[Failover] Circuit breaker RESET for group={}", group);
    }

    /**
     * 分类失败类型。
     */
    private FailureType classifyFailure(Exception e) {
        // Lowercasing makes every match case-insensitive; a null message becomes empty, matches
        // nothing and yields UNKNOWN.
        String message = e.getMessage() != null ? e.getMessage().toLowerCase() : "";

        // The first matching group wins and matching is on substrings anywhere in the text, so
        // "invalid api key" is AUTH rather than INVALID_REQUEST, and any 401 or 403 digits in the
        // message also match.
        if (message.contains("401") || message.contains("403") ||
                message.contains("unauthorized") || message.contains("invalid api key") ||
                message.contains("authentication")) {
            return FailureType.AUTH;
        }
        if (message.contains("429") || message.contains("rate limit") ||
                message.contains("too many requests")) {
            return FailureType.RATE_LIMIT;
        }
        // Checked after RATE_LIMIT, so a message containing both 429 and timeout gets the
        // rate-limit handling.
        if (message.contains("timeout") || message.contains("timed out") ||
                message.contains("read timed out")) {
            return FailureType.TIMEOUT;
        }
        if (message.contains("503") || message.contains("502") ||
                message.contains("overloaded") || message.contains("service unavailable") ||
                message.contains("bad gateway")) {
            return FailureType.OVERLOADED;
        }
        // "quota" or "insufficient" anywhere in the message puts it in BILLING, which is never
        // retried.
        if (message.contains("402") || message.contains("billing") ||
                message.contains("quota") || message.contains("insufficient")) {
            return FailureType.BILLING;
        }
        // This broad check runs after every other named type has had its chance.
        if (message.contains("400") || message.contains("invalid") ||
                message.contains("malformed")) {
            return FailureType.INVALID_REQUEST;
        }
        // Unmatched messages fall to UNKNOWN, which is retried.
        return FailureType.UNKNOWN;
    }

    /**
     * 判断失败类型是否可重试。
     */
    private boolean isRetryable(FailureType type) {
        // The switch covers every FailureType constant, so adding one without a case here fails
        // compilation.
        return switch (type) {
            case RATE_LIMIT, TIMEOUT, OVERLOADED, UNKNOWN -> true;
            case AUTH, BILLING, INVALID_REQUEST -> false;
        };
    }

    /**
     * 计算退避延迟（指数退避 + 随机抖动）。
     */
    private long calculateBackoff(int attempt, FailureType type) {
        // Base delays per type: RATE_LIMIT 60000 ms, OVERLOADED 4000 ms, all others 1000 ms.
        long baseDelay = switch (type) {
            case RATE_LIMIT -> RATE_LIMIT_COOLDOWN_MS;
            case OVERLOADED -> BASE_DELAY_MS * 4;
            default -> BASE_DELAY_MS;
        };
        // Doubles per attempt: for attempts 0, 1 and 2 a timeout waits 1000, 2000 and 4000 ms
        // before jitter, an overload 4000, 8000 and 16000 ms.
        long delay = baseDelay * (1L << attempt);
        // 添加 20% 随机抖动
        long jitter = (long) (delay * 0.2 * Math.random());
        // Jitter adds 0 to 20 percent before the cap; RATE_LIMIT always ends at 30000 ms because
        // its base already exceeds the cap.
        return Math.min(delay + jitter, MAX_DELAY_MS);
    }

    /** 失败类型枚举 */
    enum FailureType {
        AUTH,           // 认证错误，不重试
        RATE_LIMIT,     // 限流，延迟后重试
        TIMEOUT,        // 超时，可重试
        OVERLOADED,     // 过载，可重试
        BILLING,        // 计费错误，不重试
        INVALID_REQUEST,// 无效请求，不重试
        UNKNOWN         // 未知错误，可重试
    }

    // ========== 自定义异常 ==========

    /**
     * LLM 调用超时异常（所有重试耗尽后抛出）。
     *
     * <p>携带失败诊断信息：失败类型、请求分组、重试次数、总耗时。
     */
    public static class FailoverLLMClientTimeoutException extends RuntimeException {
        /**
         * Diagnostic values filled in once at the end of the retry loop; the loop passes TIMEOUT
         * and MAX_RETRIES + 1 here.
         */
        private final FailureType failureType;
        private final RequestGroup group;
        private final int attempts;
        private final long totalElapsedMs;

        public FailoverLLMClientTimeoutException(String message, FailureType failureType,
                                                  RequestGroup group, int attempts,
                                                  long totalElapsedMs, Throwable cause) {
            super(message, cause);
            this.failureType = failureType;
            this.group = group;
            this.attempts = attempts;
            this.totalElapsedMs = totalElapsedMs;
        }

        public FailureType getFailureType() { return failureType; }
        public RequestGroup getGroup() { return group; }
        public int getAttempts() { return attempts; }
        public long getTotalElapsedMs() { return totalElapsedMs; }
    }

    /**
     * 熔断器开放异常（请求因熔断器开放而被拒绝）。
     */
    public static class CircuitBreakerOpenException extends RuntimeException {
        private final RequestGroup group;
        private final long remainingMs;

        /**
         * remainingMs is measured from the breaker deadline at the moment of rejection.
         */
        public CircuitBreakerOpenException(String message, RequestGroup group, long remainingMs) {
            super(message);
            this.group = group;
            this.remainingMs = remainingMs;
        }

        public RequestGroup getGroup() { return group; }
        public long getRemainingMs() { return remainingMs; }
    }

    /** LLM 操作接口 */
    @FunctionalInterface
    private interface LLMOperation<T> {
        /**
         * Receives the current options each attempt so lambdas can forward a raised timeout;
         * lambdas for calls without options ignore it.
         */
        T execute(RequestOptions options);
    }
}
