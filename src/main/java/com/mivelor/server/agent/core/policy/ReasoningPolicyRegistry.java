/*
 * Maps each ReasoningDepth to one ReasoningPolicy bean. Whenever a depth, or a profile's depth,
 * has no match, it hands back a built-in policy that never activates. The constructor fills an
 * EnumMap once, and get and getForProfile only read it afterwards.
 */
package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.profile.ReasoningDepth;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 推理策略注册表
 * <p>
 * 管理所有 {@link ReasoningPolicy} 实现，提供策略查找能力。
 * Spring 会自动注入所有 ReasoningPolicy Bean。
 *
 */
@Component
public class ReasoningPolicyRegistry {

    private static final Logger log = LoggerFactory.getLogger(ReasoningPolicyRegistry.class);

    private final Map<ReasoningDepth, ReasoningPolicy> policies = new EnumMap<>(ReasoningDepth.class);

    /**
     * Kept outside the map, so hasPolicy(NONE) is false unless a bean registers for NONE.
     */
    private final ReasoningPolicy defaultPolicy;

    /**
     * 构造函数，自动注入所有 ReasoningPolicy 实现
     */
    public ReasoningPolicyRegistry(List<ReasoningPolicy> policyList) {
        for (ReasoningPolicy policy : policyList) {
            // A later bean with the same depth overwrites an earlier one. A policy whose
            // supports() returns null makes EnumMap.put throw, which fails construction.
            policies.put(policy.supports(), policy);
            log.debug("Registered reasoning policy: {}", policy.supports());
        }

        // NONE 类型使用默认策略（永不激活）
        this.defaultPolicy = new NoReasoningPolicy();

        // The logged count excludes the default policy.
        log.info("ReasoningPolicyRegistry initialized with {} policies", policies.size());
    }

    /**
     * 根据推理深度获取对应的策略
     *
     * @param depth 推理深度
     * @return 推理策略，如果未找到则返回默认策略（永不激活）
     */
    public ReasoningPolicy get(ReasoningDepth depth) {
        // Null and unregistered depths both fall back to the default policy.
        if (depth == null) {
            return defaultPolicy;
        }
        ReasoningPolicy policy = policies.get(depth);
        if (policy == null) {
            log.debug("No policy found for depth {}, using default", depth);
            return defaultPolicy;
        }
        return policy;
    }

    /**
     * 根据 TaskProfile 获取对应的策略
     *
     * @param profile 任务画像
     * @return 推理策略
     */
    public ReasoningPolicy getForProfile(TaskProfile profile) {
        if (profile == null || profile.getReasoningDepth() == null) {
            return defaultPolicy;
        }
        return get(profile.getReasoningDepth());
    }

    /**
     * 检查是否有指定深度的策略
     */
    public boolean hasPolicy(ReasoningDepth depth) {
        // Returns false for null, because EnumMap accepts null lookups.
        return policies.containsKey(depth);
    }

    /**
     * 默认空策略（NONE 等级使用）
     */
    private static class NoReasoningPolicy implements ReasoningPolicy {

        @Override
        public ReasoningDepth supports() {
            return ReasoningDepth.NONE;
        }

        @Override
        public boolean shouldActivate(TaskProfile profile, AgentContext context) {
            // This policy never activates. validateBeforeFinish always passes with a reason, and
            // phase transitions use the interface default, which also passes.
            return false;
        }

        @Override
        public ReasoningDecision validateBeforeFinish(TaskProfile profile, AgentContext context) {
            return ReasoningDecision.valid("无需深度推理");
        }

        @Override
        public String describeRequirements(TaskProfile profile) {
            return "无需推理分析";
        }
    }
}
