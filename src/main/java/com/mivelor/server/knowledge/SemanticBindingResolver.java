package com.mivelor.server.knowledge;

import com.mivelor.server.agent.insight.AnalysisSession;
import com.mivelor.server.agent.insight.Hypothesis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 语义绑定解析器：负责将Playbook定义的语义检查点映射到Agent可执行的步骤。
 *
 * <p>核心职责：
 * <ul>
 *   <li>解析检查列表中的 CheckBinding 结构</li>
 *   <li>注入绑定信息到 Agent 执行步骤</li>
 *   <li>建立 查找键 → hypothesisId 的运行时映射</li>
 * </ul>
 */
@Service
public class SemanticBindingResolver {

    private static final Logger log = LoggerFactory.getLogger(SemanticBindingResolver.class);

    /**
     * 解析检查绑定列表。
     *
     * @param checksRaw 检查列表的原始值（元素可以是 String 或 Map）
     * @return 解析后的 CheckBinding 列表
     */
    public List<PlaybookCheckRegistry.CheckBinding> resolveBindings(Object checksRaw) {
        if (checksRaw == null) {
            // The empty result for null is immutable, while a non-null input returns a mutable
            // list. Input that is not a List gives an empty mutable list.
            return Collections.emptyList();
        }

        List<PlaybookCheckRegistry.CheckBinding> bindings = new ArrayList<>();

        if (checksRaw instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String checkId) {
                    // 简单字符串格式，只有 checkId
                    bindings.add(PlaybookCheckRegistry.CheckBinding.minimal(checkId));
                } else if (item instanceof Map<?, ?> map) {
                    // 详细 Map 格式，包含完整绑定信息
                    PlaybookCheckRegistry.CheckBinding binding =
                            PlaybookCheckRegistry.CheckBinding.fromMap((Map<String, Object>) map);
                    if (binding != null) {
                        bindings.add(binding);
                    }
                }
            }
        }

        return bindings;
    }

    /**
     * 构建 查找键 → hypothesisId 的运行时映射。
     *
     * <p>查找键来自每个 Hypothesis 的 verificationQueryId 和 targetDimension。
     *
     * @param session Agent 分析会话
     * @return 查找键 → hypothesisId 的映射
     */
    public Map<String, String> buildHypothesisKeyMapping(AnalysisSession session) {
        if (session == null || session.getHypotheses() == null) {
            // A null session or hypothesis list gives an immutable empty map that callers cannot
            // add to.
            return Collections.emptyMap();
        }

        Map<String, String> mapping = new HashMap<>();
        for (Hypothesis hypothesis : session.getHypotheses()) {
            // 通过 verificationQueryId 建立映射
            if (hypothesis.getVerificationQueryId() != null) {
                mapping.put(hypothesis.getVerificationQueryId(), hypothesis.getId());
            }
            // 通过 targetDimension 建立映射（如果 hypothesis 有定义）
            if (hypothesis.getTargetDimension() != null) {
                // Both keys share one map, so a later hypothesis whose key equals an earlier
                // hypothesis's verificationQueryId or targetDimension overwrites that entry.
                mapping.put(hypothesis.getTargetDimension(), hypothesis.getId());
            }
        }

        log.debug("[SemanticBindingResolver] Built hypothesis mapping: {} entries", mapping.size());
        return mapping;
    }

    /**
     * 将 CheckBinding 注入到指定步骤的参数中。
     *
     * <p>注入规则：
     * <ul>
     *   <li>总是写入 checkId</li>
     *   <li>verifiedQueryId 存在时写入 verifiedQueryId</li>
     *   <li>依次通过 hypothesisKey、verifiedQueryId、checkId 查找 hypothesisId，找到则写入</li>
     * </ul>
     *
     * @param stepArgs 步骤的工具调用参数 Map
     * @param binding  待注入的检查绑定
     * @param hypothesisIdMapping 查找键 → hypothesisId 的映射
     * @return true 如果注入了 hypothesisId
     */
    public boolean injectBindingToStep(
            Map<String, Object> stepArgs,
            PlaybookCheckRegistry.CheckBinding binding,
            Map<String, String> hypothesisIdMapping) {

        if (stepArgs == null || binding == null) {
            return false;
        }

        // 注入 checkId
        stepArgs.put("checkId", binding.checkId());

        // 注入 verifiedQueryId（如果存在）
        if (binding.verifiedQueryId() != null) {
            stepArgs.put("verifiedQueryId", binding.verifiedQueryId());
        }

        // 注入 hypothesisId，先尝试通过 hypothesisKey 解析
        String hypothesisId = null;
        // hypothesisIdMapping must not be null. A key that is present but maps to null falls
        // through to the next lookup.
        if (binding.hypothesisKey() != null && hypothesisIdMapping.containsKey(binding.hypothesisKey())) {
            hypothesisId = hypothesisIdMapping.get(binding.hypothesisKey());
        }
        // 也尝试通过 verifiedQueryId 查找
        if (hypothesisId == null && binding.verifiedQueryId() != null) {
            hypothesisId = hypothesisIdMapping.get(binding.verifiedQueryId());
        }
        // 最后尝试通过 checkId 查找
        if (hypothesisId == null && binding.checkId() != null) {
            hypothesisId = hypothesisIdMapping.get(binding.checkId());
        }

        if (hypothesisId != null) {
            stepArgs.put("hypothesisId", hypothesisId);
            log.debug("[SemanticBindingResolver] Injected binding: checkId={}, hypothesisId={}",
                    binding.checkId(), hypothesisId);
            return true;
        }

        log.debug("[SemanticBindingResolver] No hypothesis mapping found for checkId={}", binding.checkId());
        return false;
    }

    /**
     * 批量注入 CheckBinding 到多个步骤。
     *
     * @param stepArgsList 步骤参数列表
     * @param bindings     检查绑定列表
     * @param session      Agent 分析会话
     */
    public void injectBindingsToSteps(
            List<Map<String, Object>> stepArgsList,
            List<PlaybookCheckRegistry.CheckBinding> bindings,
            AnalysisSession session) {

        // A null session is not rejected here. It yields an empty mapping, so steps still get
        // checkId and verifiedQueryId but never a hypothesisId.
        if (stepArgsList == null || bindings == null || bindings.isEmpty()) {
            return;
        }

        // 构建映射关系
        Map<String, String> hypothesisIdMapping = buildHypothesisKeyMapping(session);

        // 按顺序匹配并注入
        int bindingIndex = 0;
        int injectedCount = 0;
        for (Map<String, Object> stepArgs : stepArgsList) {
            // bindingIndex advances only when the step received the binding at the current index,
            // so a step matched by its own checkId to another binding does not consume a position.
            PlaybookCheckRegistry.CheckBinding matchedBinding = findMatchingBinding(stepArgs, bindings, bindingIndex);
            if (matchedBinding != null) {
                injectBindingToStep(stepArgs, matchedBinding, hypothesisIdMapping);
                injectedCount++;
                if (bindingIndex < bindings.size() && matchedBinding == bindings.get(bindingIndex)) {
                    bindingIndex++;
                }
            }
        }

        // This count is the number of steps that received a binding. A binding applied to several
        // steps is counted each time.
        log.info("[SemanticBindingResolver] Injected {} bindings to {} steps", injectedCount, stepArgsList.size());
    }

    /**
     * 找到与当前步骤匹配的 CheckBinding。
     */
    private PlaybookCheckRegistry.CheckBinding findMatchingBinding(
            Map<String, Object> stepArgs,
            List<PlaybookCheckRegistry.CheckBinding> bindings,
            int defaultIndex) {

        // 优先通过已有的 checkId 匹配
        Object checkIdObj = stepArgs.get("checkId");
        if (checkIdObj instanceof String checkId) {
            for (PlaybookCheckRegistry.CheckBinding binding : bindings) {
                // If several bindings share a checkId, the first one in the list wins.
                if (checkId.equals(binding.checkId())) {
                    return binding;
                }
            }
        }

        // 如果没有匹配，按默认索引返回
        if (defaultIndex < bindings.size()) {
            return bindings.get(defaultIndex);
        }

        return null;
    }

    /**
     * 创建默认的 CheckBinding 从简单的 checkId 字符串。
     *
     * <p>verifiedQueryId 由 checkId 和 domain 推断，hypothesisKey 与 fallbackBuiltinTool 均为 null。
     *
     * @param checkId 检查点ID（如 "sql_injection"）
     * @param domain  域名（如 "ecommerce"），用于推断 verifiedQueryId
     * @return 推断的 CheckBinding
     */
    public PlaybookCheckRegistry.CheckBinding createDefaultBinding(String checkId, String domain) {
        String verifiedQueryId = inferVerifiedQueryId(checkId, domain);
        return new PlaybookCheckRegistry.CheckBinding(
                checkId,
                verifiedQueryId,
                null,
                null
        );
    }

    /**
     * 从 checkId 推断 verifiedQueryId。
     *
     * <p>命名约定映射（domain 为 "ecommerce" 时）：
     * <ul>
     *   <li>sql_injection → verified_ecommerce_sql_injection</li>
     *   <li>latency-p95 → verified_ecommerce_latency_p95</li>
     * </ul>
     * domain 为 null 时使用 "default"。
     */
    private String inferVerifiedQueryId(String checkId, String domain) {
        if (checkId == null) {
            return null;
        }

        // 规范化 checkId：连字符 → 下划线，小写
        String normalizedCheckId = checkId.replace("-", "_").toLowerCase();
        String normalizedDomain = domain != null ? domain.replace("-", "_").toLowerCase() : "default";

        // 基础格式：verified_{domain}_{checkId}
        return String.format("verified_%s_%s", normalizedDomain, normalizedCheckId);
    }

    /**
     * 将检查列表转换为标准化的 List<Map>。
     *
     * <ul>
     *   <li>字符串元素（仅 checkId）自动补全绑定信息</li>
     *   <li>Map 元素复制后直接使用</li>
     * </ul>
     *
     * @param checksRaw 原始 checks 值
     * @param domain    域名（用于推断 verifiedQueryId）
     * @return 标准化的 List<Map>
     */
    public List<Map<String, Object>> normalizeChecks(Object checksRaw, String domain) {
        if (checksRaw == null) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> normalized = new ArrayList<>();

        if (checksRaw instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String checkId) {
                    PlaybookCheckRegistry.CheckBinding binding = createDefaultBinding(checkId, domain);
                    normalized.add(binding.toMap());
                } else if (item instanceof Map<?, ?> map) {
                    // 已经是标准化格式，保持原样
                    normalized.add(new LinkedHashMap<>((Map<String, Object>) map));
                }
            }
        }

        return normalized;
    }
}
