/*
 * Holds the agent's feature switches and tuning values, which Spring binds from properties under
 * the agent prefix into nested groups: runtime, session transport, semantic memory, eval and
 * guardrail pipeline. Every group starts with defaults, and each setter replaces a null argument
 * with a fresh default group, so the tree stays fully populated after binding. Predicate methods
 * combine nested values into single yes/no decisions. deepCopy produces an independent snapshot
 * that can be changed without touching the bound bean.
 */
package com.mivelor.server.agent.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Relaxed binding maps keys such as agent.session.transport.v2 or agent.memory.semantic.top-k
 * through the getters and setters of the nested groups below.
 */
@Component
@ConfigurationProperties(prefix = "agent")
public class AgentFeatureFlags {

    private RuntimeFlags runtime = new RuntimeFlags();
    private SessionFlags session = new SessionFlags();
    private MemoryFlags memory = new MemoryFlags();
    private EvalFlags eval = new EvalFlags();
    private GuardrailFlags guardrail = new GuardrailFlags();

    public RuntimeFlags getRuntime() { return runtime; }
    /**
     * Replacing null with a default here and in the other setters keeps every group non-null,
     * which deepCopy depends on because it dereferences them without checks.
     */
    public void setRuntime(RuntimeFlags runtime) { this.runtime = runtime != null ? runtime : new RuntimeFlags(); }

    public SessionFlags getSession() { return session; }
    public void setSession(SessionFlags session) { this.session = session != null ? session : new SessionFlags(); }

    /**
     * Returns false instead of throwing if any level of the session tree were null.
     */
    public boolean isSessionV2() {
        return session != null && session.getTransport() != null && session.getTransport().getV2();
    }

    /**
     * Incremental is honoured only when session v2 is on. With the defaults v2=false and
     * incremental=true this returns false, and setting v2 to true alone makes it return true.
     */
    public boolean shouldUseIncrementalEvents() {
        return isSessionV2() && session.getTransport().getIncremental();
    }

    public MemoryFlags getMemory() { return memory; }
    public void setMemory(MemoryFlags memory) { this.memory = memory != null ? memory : new MemoryFlags(); }

    public boolean isMemorySemanticV2() {
        return memory != null && memory.getSemantic() != null
                && memory.getSemantic().getV2();
    }

    /**
     * Independent of isMemorySemanticV2: embedding can report enabled while semantic v2 is off,
     * since neither check consults the other.
     */
    public boolean isEmbeddingEnabled() {
        return memory != null && memory.getSemantic() != null
                && memory.getSemantic().getEmbeddingEnabled();
    }

    public EvalFlags getEval() { return eval; }
    public void setEval(EvalFlags eval) { this.eval = eval != null ? eval : new EvalFlags(); }

    /**
     * Reads only the gate switch; the threshold values play no part here.
     */
    public boolean isEvalGateEnabled() {
        return eval != null && eval.getGate();
    }

    public GuardrailFlags getGuardrail() { return guardrail; }
    public void setGuardrail(GuardrailFlags guardrail) { this.guardrail = guardrail != null ? guardrail : new GuardrailFlags(); }

    /**
     * The guardrail switch sits one level deeper under pipeline, so both levels are null-checked.
     */
    public boolean shouldUseGuardrailPipeline() {
        return guardrail != null && guardrail.getPipeline() != null
                && guardrail.getPipeline().isEnabled();
    }

    /**
     * Builds a fresh instance whose field initializers already create default groups, then copies
     * each leaf value across instead of sharing nested objects, so changes to the copy never reach
     * this bean. A new flag field needs its own line here, or the copy silently keeps that field's
     * default.
     */
    public AgentFeatureFlags deepCopy() {
        AgentFeatureFlags copy = new AgentFeatureFlags();
        copy.runtime.setSqlVerifier(this.runtime.getSqlVerifier());
        copy.runtime.setGroundingValidator(this.runtime.getGroundingValidator());
        copy.session.getTransport().setV2(this.session.getTransport().getV2());
        copy.session.getTransport().setIncremental(this.session.getTransport().getIncremental());
        copy.session.getTransport().setSnapshotInterval(this.session.getTransport().getSnapshotInterval());
        copy.memory.getSemantic().setV2(this.memory.getSemantic().getV2());
        copy.memory.getSemantic().setEmbeddingEnabled(this.memory.getSemantic().getEmbeddingEnabled());
        copy.memory.getSemantic().setTopK(this.memory.getSemantic().getTopK());
        copy.memory.getSemantic().setMinRelevanceThreshold(this.memory.getSemantic().getMinRelevanceThreshold());
        copy.eval.setGate(this.eval.getGate());
        copy.eval.setAccuracyThreshold(this.eval.getAccuracyThreshold());
        copy.eval.setLatencyThreshold(this.eval.getLatencyThreshold());
        copy.eval.setTokenThreshold(this.eval.getTokenThreshold());
        copy.eval.setSseThreshold(this.eval.getSseThreshold());
        // Guardrail is the only group copied behind a null check; when the check fails, the copy
        // keeps the pipeline default of disabled.
        if (this.guardrail != null && this.guardrail.getPipeline() != null) {
            copy.guardrail.getPipeline().setEnabled(this.guardrail.getPipeline().isEnabled());
        }
        return copy;
    }

    /**
     * Both runtime checks stay off unless enabled through properties.
     */
    public static class RuntimeFlags {
        private boolean sqlVerifier = false;
        private boolean groundingValidator = false;

        public boolean getSqlVerifier() { return sqlVerifier; }
        public void setSqlVerifier(boolean sqlVerifier) { this.sqlVerifier = sqlVerifier; }
        public boolean getGroundingValidator() { return groundingValidator; }
        public void setGroundingValidator(boolean groundingValidator) { this.groundingValidator = groundingValidator; }
    }

    public static class SessionFlags {
        private TransportFlags transport = new TransportFlags();
        public TransportFlags getTransport() { return transport; }
        public void setTransport(TransportFlags transport) { this.transport = transport != null ? transport : new TransportFlags(); }
    }

    public static class TransportFlags {
        /**
         * Defaults are v2 off, incremental on and a snapshot interval of 50. Incremental has an
         * effect only once v2 is enabled, as shouldUseIncrementalEvents shows.
         */
        private boolean v2 = false;
        private boolean incremental = true;
        private int snapshotInterval = 50;

        public boolean getV2() { return v2; }
        public void setV2(boolean v2) { this.v2 = v2; }
        public boolean getIncremental() { return incremental; }
        public void setIncremental(boolean incremental) { this.incremental = incremental; }
        public int getSnapshotInterval() { return snapshotInterval; }
        public void setSnapshotInterval(int snapshotInterval) { this.snapshotInterval = snapshotInterval; }
    }

    public static class MemoryFlags {
        private SemanticFlags semantic = new SemanticFlags();
        public SemanticFlags getSemantic() { return semantic; }
        public void setSemantic(SemanticFlags semantic) { this.semantic = semantic != null ? semantic : new SemanticFlags(); }
    }

    public static class SemanticFlags {
        /**
         * Defaults are semantic v2 and embeddings off, topK of 5 and a minimum relevance threshold
         * of 0.3. deepCopy carries these numbers across, but this class does not interpret them.
         */
        private boolean v2 = false;
        private boolean embeddingEnabled = false;
        private int topK = 5;
        private double minRelevanceThreshold = 0.3;

        public boolean getV2() { return v2; }
        public void setV2(boolean v2) { this.v2 = v2; }
        public boolean getEmbeddingEnabled() { return embeddingEnabled; }
        public void setEmbeddingEnabled(boolean embeddingEnabled) { this.embeddingEnabled = embeddingEnabled; }
        public int getTopK() { return topK; }
        public void setTopK(int topK) { this.topK = topK; }
        public double getMinRelevanceThreshold() { return minRelevanceThreshold; }
        public void setMinRelevanceThreshold(double minRelevanceThreshold) { this.minRelevanceThreshold = minRelevanceThreshold; }
    }

    public static class GuardrailFlags {
        private PipelineFlags pipeline = new PipelineFlags();
        public PipelineFlags getPipeline() { return pipeline; }
        public void setPipeline(PipelineFlags pipeline) { this.pipeline = pipeline != null ? pipeline : new PipelineFlags(); }
    }

    public static class PipelineFlags {
        private boolean enabled = false;
        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
    }

    public static class EvalFlags {
        /**
         * Gate defaults to off. The four threshold setters do no range checks, so any value is
         * stored as given, including negatives such as the -3.0 accuracy default.
         */
        private boolean gate = false;
        private double accuracyThreshold = -3.0;
        private double latencyThreshold = 10.0;
        private double tokenThreshold = 10.0;
        private double sseThreshold = 50.0;

        public boolean getGate() { return gate; }
        public void setGate(boolean gate) { this.gate = gate; }
        public double getAccuracyThreshold() { return accuracyThreshold; }
        public void setAccuracyThreshold(double accuracyThreshold) { this.accuracyThreshold = accuracyThreshold; }
        public double getLatencyThreshold() { return latencyThreshold; }
        public void setLatencyThreshold(double latencyThreshold) { this.latencyThreshold = latencyThreshold; }
        public double getTokenThreshold() { return tokenThreshold; }
        public void setTokenThreshold(double tokenThreshold) { this.tokenThreshold = tokenThreshold; }
        public double getSseThreshold() { return sseThreshold; }
        public void setSseThreshold(double sseThreshold) { this.sseThreshold = sseThreshold; }
    }
}
