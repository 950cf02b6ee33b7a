/*
 * Blocks a report-saving action once the deliverable tracker in the context reports that a report
 * has already been saved. The existing report artifact is put into both the message and the
 * metadata. A null action, null context or null tracker passes.
 */
package com.mivelor.server.agent.core.guardrail;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.TurnState;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.DeliverableTracker;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuplicateReportGuardrail implements Guardrail {

    private static final Logger log = LoggerFactory.getLogger(DuplicateReportGuardrail.class);

    @Override
    public String name() {
        return "duplicate_report";
    }

    @Override
    public GuardrailPhase phase() {
        return GuardrailPhase.PRE_ACTION;
    }

    @Override
    public GuardrailResult check(ReActResult.Action action, AgentContext context, TurnState turnState) {
        if (action == null || context == null) {
            return GuardrailResult.pass();
        }

        // The comparison uses the value returned by normalizePlanTool, not the raw tool name, so
        // either of these two normalized names triggers the check.
        String tool = PlanStepSynchronizer.normalizePlanTool(action.getTool());
        if ("saveReport".equals(tool) || "generateReport".equals(tool)) {
            DeliverableTracker tracker = context.getDeliverableTracker();
            // Only the tracker's saved flag is consulted; the arguments of the new save are not
            // compared with the earlier report.
            if (tracker != null && tracker.isReportSaved()) {
                String msg = "报告已保存（ID: " + tracker.getLastReportArtifact() + "），无需重复保存。";
                log.warn("[Guardrail] Duplicate saveReport blocked: report already saved");
                return GuardrailResult.block(msg, "duplicate_artifact", Map.of(
                        "guardBlocked", true,
                        "guardType", "duplicate_artifact",
                        "artifactType", "REPORT",
                        "existingArtifactId", tracker.getLastReportArtifact()
                ));
            }
        }

        return GuardrailResult.pass();
    }
}
