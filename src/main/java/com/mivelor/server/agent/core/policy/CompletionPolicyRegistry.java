/*
 * Maps each completion policy type to the single policy that serves it, built from the
 * CompletionPolicy beans handed to the constructor. get() returns the registered policy, or for an
 * unregistered type a built-in fallback that passes only when the context's deliverable tracker
 * reports an answer ready. hasPolicy() lets callers tell a real match from that fallback.
 */
package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * CompletionPolicyRegistry - 完成策略注册表
 *
 * 统一管理所有 CompletionPolicy 实例，根据类型分发
 */
@Component
public class CompletionPolicyRegistry {

    private static final Logger log = LoggerFactory.getLogger(CompletionPolicyRegistry.class);

    private final Map<CompletionPolicyType, CompletionPolicy> policies = new EnumMap<>(CompletionPolicyType.class);
    private final CompletionPolicy defaultPolicy;

    public CompletionPolicyRegistry(List<CompletionPolicy> policyList) {
        for (CompletionPolicy policy : policyList) {
            // Keyed by supports(). When two policies report the same type, the later one in the
            // list replaces the earlier. A null type would make EnumMap.put throw.
            policies.put(policy.supports(), policy);
            log.debug("Registered completion policy: {}", policy.supports());
        }

        // 默认策略：基础完成检查
        this.defaultPolicy = new DefaultCompletionPolicy();

        log.info("CompletionPolicyRegistry initialized with {} policies", policies.size());
    }

    /**
     * 根据策略类型获取对应的 CompletionPolicy
     *
     * @param type 策略类型
     * @return 完成策略实例，找不到时返回默认策略
     */
    public CompletionPolicy get(CompletionPolicyType type) {
        CompletionPolicy policy = policies.get(type);
        if (policy == null) {
            log.debug("No policy found for type {}, using default", type);
            return defaultPolicy;
        }
        return policy;
    }

    /**
     * 检查是否有对应类型的策略
     */
    public boolean hasPolicy(CompletionPolicyType type) {
        return policies.containsKey(type);
    }

    /**
     * 默认完成策略（基础检查）
     */
    private static class DefaultCompletionPolicy implements CompletionPolicy {
        @Override
        public CompletionPolicyType supports() {
            // Returns null because the fallback is never put in the map and is reached only
            // through get().
            return null;
        }

        @Override
        public CompletionDecision evaluate(TaskProfile profile, AgentContext context, ReActResult.ReActStep step) {
            // Passes only when a tracker exists and reports an answer ready. Otherwise it fails
            // with the legacy block code through the short fail() form.
            DeliverableTracker tracker = context.getDeliverableTracker();
            if (tracker != null && tracker.isAnswerReady()) {
                return CompletionDecision.pass();
            }
            return CompletionDecision.fail("未配置完成策略，且未检测到有效答案",
                    List.of("需要配置完成策略或生成有效答案"));
        }

        @Override
        public String describeRequirements(TaskProfile profile) {
            return "完成任务（默认策略：需要有效答案）";
        }
    }
}
