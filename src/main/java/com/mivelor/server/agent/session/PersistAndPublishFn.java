/*
 * Callback that saves a session and publishes a lifecycle event.
 */
package com.mivelor.server.agent.session;

/**
 * 持久化并发布生命周期事件的函数式接口。
 */
public interface PersistAndPublishFn {
    void apply(Session session, SessionLifecycleEvent.Type eventType, boolean persist);
}
