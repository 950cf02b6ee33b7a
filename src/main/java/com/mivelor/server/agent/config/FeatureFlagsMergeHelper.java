/*
 * Produces the effective feature flags for one session by layering that session's override values
 * on top of the global AgentFeatureFlags. merge is the only entry point. When no override is set,
 * it hands back the global instance itself. Otherwise it calls deepCopy and writes each non-null
 * session value into the matching runtime, session transport, memory semantic or eval section of
 * that copy.
 */
package com.mivelor.server.agent.config;

import com.mivelor.server.agent.session.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session Override 合并辅助类
 * 将 Session 级别的 Override 合并到全局 flags
 */
public final class FeatureFlagsMergeHelper {
    private static final Logger log = LoggerFactory.getLogger(FeatureFlagsMergeHelper.class);
    
    private FeatureFlagsMergeHelper() {
        // Utility class
    }
    
    /**
     * 将 Session 级别的 Override 合并到全局 Flags
     * 
     * @param globalFlags 全局 Feature Flags
     * @param session 当前 Session（可能包含 Override）
     * @return 合并后的 Flags（如果无 Override 则返回原 Flags）
     */
    public static AgentFeatureFlags merge(AgentFeatureFlags globalFlags, Session session) {
        // A null global set yields null, not a default, so callers must cope with a null result.
        if (globalFlags == null) {
            return null;
        }
        
        // 没有 Session 时直接返回全局 Flags
        if (session == null) {
            return globalFlags;
        }
        
        // 检查是否有任何 Override
        boolean hasOverride = session.getRuntimeSqlVerifier() != null
                || session.getRuntimeGroundingValidator() != null
                || session.getSessionTransportV2() != null
                || session.getSessionIncremental() != null
                || session.getMemorySemanticV2() != null
                || session.getMemoryEmbeddingEnabled() != null
                || session.getEvalGate() != null;
        
        // With no override set, the copy is skipped and the result is the very global object
        // passed in.
        if (!hasOverride) {
            return globalFlags;
        }
        
        // 执行合并：创建全局 Flags 的深拷贝，然后应用 Session Override
        AgentFeatureFlags merged = globalFlags.deepCopy();
        
        // Each override is applied only when non-null, so a null session value keeps the global
        // setting. For example, a sqlVerifier override of false with everything else null changes
        // just runtime.sqlVerifier on the copy.
        AgentFeatureFlags.RuntimeFlags mergedRuntime = merged.getRuntime();
        if (session.getRuntimeSqlVerifier() != null) {
            mergedRuntime.setSqlVerifier(session.getRuntimeSqlVerifier());
        }
        if (session.getRuntimeGroundingValidator() != null) {
            mergedRuntime.setGroundingValidator(session.getRuntimeGroundingValidator());
        }
        if (session.getSessionTransportV2() != null) {
            merged.getSession().getTransport().setV2(session.getSessionTransportV2());
        }
        // Both transport overrides write into the same transport section of the copy: one sets v2,
        // the other sets incremental.
        if (session.getSessionIncremental() != null) {
            merged.getSession().getTransport().setIncremental(session.getSessionIncremental());
        }
        if (session.getMemorySemanticV2() != null) {
            merged.getMemory().getSemantic().setV2(session.getMemorySemanticV2());
        }
        if (session.getMemoryEmbeddingEnabled() != null) {
            merged.getMemory().getSemantic().setEmbeddingEnabled(session.getMemoryEmbeddingEnabled());
        }
        if (session.getEvalGate() != null) {
            merged.getEval().setGate(session.getEvalGate());
        }
        
        // Only the two runtime values are logged; the other overrides are applied but do not
        // appear in this debug line.
        log.debug("[FeatureFlagsMerge] Session override applied: sqlVerifier={}, groundingValidator={}",
                mergedRuntime.getSqlVerifier(), mergedRuntime.getGroundingValidator());
        
        return merged;
    }
}
