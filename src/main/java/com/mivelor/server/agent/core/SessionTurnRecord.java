/*
 * Immutable record of one question turn, holding the user's goal, its result and the creation time
 * in epoch milliseconds.
 */
package com.mivelor.server.agent.core;

/** 记录一轮问数结果 */
public final class SessionTurnRecord {
    public final String goal;     // 用户问题
    public final String result;   // 结果
    public final long timestamp;

    public SessionTurnRecord(String goal, String result) {
        this.goal = goal;
        this.result = result;
        this.timestamp = System.currentTimeMillis();
    }
}
