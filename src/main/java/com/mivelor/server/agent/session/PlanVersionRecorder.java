/*
 * Callback that receives a session, a plan snapshot and a transition label to keep plan versions.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.ExecutionPlan;

/**
 * 计划版本记录接口。
 * PlanLifecycleService 调用此方法来记录 draft/approved/rejected 等版本快照。
 */
public interface PlanVersionRecorder {
    void record(Session session, ExecutionPlan plan, String status);
}
