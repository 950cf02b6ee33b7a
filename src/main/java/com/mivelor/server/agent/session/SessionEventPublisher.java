/*
 * Publish-subscribe contract for session lifecycle events. subscribe returns a Runnable that
 * removes the listener, and the default helpers wrap the event factories so callers pass only a
 * session id.
 */
package com.mivelor.server.agent.session;

import java.util.function.Consumer;

public interface SessionEventPublisher {
    Runnable subscribe(Consumer<SessionLifecycleEvent> listener);

    void publish(SessionLifecycleEvent event);

    default void publishCreated(String sessionId) {
        publish(SessionLifecycleEvent.created(sessionId));
    }

    default void publishUpdated(String sessionId) {
        publish(SessionLifecycleEvent.updated(sessionId));
    }

    default void publishDeleted(String sessionId) {
        publish(SessionLifecycleEvent.deleted(sessionId));
    }

    default void publishDeleteFailed(String sessionId) {
        publish(SessionLifecycleEvent.deleteFailed(sessionId));
    }

    /**
     * Returns one shared instance that drops every event and hands back an unsubscribe action that
     * does nothing; the holder class creates it on first use.
     */
    static SessionEventPublisher noop() {
        return NoOpHolder.INSTANCE;
    }

    final class NoOpHolder {
        private static final SessionEventPublisher INSTANCE = new SessionEventPublisher() {
            @Override
            public Runnable subscribe(Consumer<SessionLifecycleEvent> listener) {
                return () -> {
                };
            }

            @Override
            public void publish(SessionLifecycleEvent event) {
            }
        };

        private NoOpHolder() {
        }
    }
}
