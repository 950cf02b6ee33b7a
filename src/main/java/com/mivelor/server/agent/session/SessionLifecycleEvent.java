/*
 * Immutable event carrying a type, a session id and its creation time in epoch milliseconds. The
 * static factories stamp the current time, and a keepalive event has no session id.
 */
package com.mivelor.server.agent.session;

public record SessionLifecycleEvent(Type type, String sessionId, long timestamp) {

    public enum Type {
        CREATED, UPDATED, DELETED, DELETE_FAILED, KEEPALIVE
    }

    public static SessionLifecycleEvent created(String sessionId) {
        return new SessionLifecycleEvent(Type.CREATED, sessionId, System.currentTimeMillis());
    }

    public static SessionLifecycleEvent updated(String sessionId) {
        return new SessionLifecycleEvent(Type.UPDATED, sessionId, System.currentTimeMillis());
    }

    public static SessionLifecycleEvent deleted(String sessionId) {
        return new SessionLifecycleEvent(Type.DELETED, sessionId, System.currentTimeMillis());
    }

    public static SessionLifecycleEvent deleteFailed(String sessionId) {
        return new SessionLifecycleEvent(Type.DELETE_FAILED, sessionId, System.currentTimeMillis());
    }

    public static SessionLifecycleEvent keepalive() {
        // Keepalive events refer to no session, so sessionId is null here and listeners cannot
        // assume it is set.
        return new SessionLifecycleEvent(Type.KEEPALIVE, null, System.currentTimeMillis());
    }
}
