/*
 * Rebuilds an agent run's completion contract and progress ledger from its task profile and
 * current plan. The new contract is stored on the context. When the run has a session, the
 * contract is also merged into the session's scope and snapshotted together with the profile. The
 * ledger is bootstrapped again and earlier progress is replayed onto it. A run without a context
 * or profile is left untouched.
 */
package com.mivelor.server.agent.core.contract;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.progress.ProgressLedger;
import com.mivelor.server.agent.session.SessionManager;

import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Unified refresher for Task Profile / Contract / Progress Ledger consistency.
 */
@Component
public class ExecutionContractRefresher {

    private static final Logger log = LoggerFactory.getLogger(ExecutionContractRefresher.class);

    private final CompletionContractBuilder completionContractBuilder;
    private final SessionManager sessionManager;

    public ExecutionContractRefresher(
            CompletionContractBuilder completionContractBuilder,
            SessionManager sessionManager) {
        this.completionContractBuilder = completionContractBuilder;
        this.sessionManager = sessionManager;
    }

    /**
     * Each call replaces both the contract and the ledger, yet completed steps and deliverables
     * survive through the replay below. The task_contract_built event is sent only when emitEvent
     * is true and an emitter is given.
     */
    public void refresh(AgentContext context, Consumer<Map<String, Object>> eventEmitter, boolean emitEvent) {
        if (context == null) {
            return;
        }
        TaskProfile profile = context.getTaskProfile();
        if (profile == null) {
            return;
        }

        CompletionContract contract = completionContractBuilder.build(profile, context);
        context.setCompletionContract(contract);
        // Session writes are skipped when the run has no session id or no session manager was
        // supplied. The snapshots store the map forms of the profile and contract.
        if (context.getSessionId() != null && sessionManager != null) {
            // 将契约合并进会话的授权范围，并保存 profile/contract 快照
            sessionManager.mergeCompletionContractIntoScope(context.getSessionId(), contract);
            sessionManager.applySessionMutation(context.getSessionId(), session -> {
                session.setTaskProfileSnapshot(profile.toMap());
                session.setCompletionContractSnapshot(contract.toMap());
            });
        }

        ProgressLedger existingLedger = context.getProgressLedger();
        // Bootstrapping starts from the profile and current plan alone, so anything recorded only
        // on the old ledger would be lost without the replay that follows.
        ProgressLedger refreshedLedger = ProgressLedger.bootstrap(profile, context.getPlan());
        // Progress carries over whenever an earlier ledger exists. Each deliverable is
        // re-recorded with its enum name.
        if (existingLedger != null) {
            existingLedger.getCompletedPlanStepIds().forEach(refreshedLedger::recordCompletedStep);
            existingLedger.getAcquiredDeliverables().forEach(type ->
                    refreshedLedger.recordDeliverable(type, type.name()));
        }
        context.setProgressLedger(refreshedLedger);

        if (emitEvent && eventEmitter != null) {
            AgentEventEmitter.emit(eventEmitter, "task_contract_built",
                    Map.of("contract", contract.toMap(), "profile", profile.toMap()));
        }

        log.debug("[ExecutionContractRefresher] Contract refreshed for session={}, hasPlan={}",
                context.getSessionId(), context.getPlan() != null);
    }
}
