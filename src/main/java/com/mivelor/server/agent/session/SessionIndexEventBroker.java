/*
 * Fans out session lifecycle events to in-process listeners kept in a concurrent map. A single
 * daemon thread sends a keepalive event to all of them every 15 seconds, starting 15 seconds after
 * construction. Listeners are removed either through the Runnable returned by subscribe or
 * automatically when they throw, and destroy stops the timer and drops all listeners.
 */
package com.mivelor.server.agent.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class SessionIndexEventBroker implements SessionEventPublisher, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(SessionIndexEventBroker.class);
    private static final long KEEPALIVE_INTERVAL_SECONDS = 15;

    private final Map<String, Consumer<SessionLifecycleEvent>> listeners = new ConcurrentHashMap<>();
    private final ScheduledExecutorService keepaliveExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "session-index-keepalive");
        thread.setDaemon(true);
        return thread;
    });

    public SessionIndexEventBroker() {
        keepaliveExecutor.scheduleAtFixedRate(
                () -> publish(SessionLifecycleEvent.keepalive()),
                KEEPALIVE_INTERVAL_SECONDS,
                KEEPALIVE_INTERVAL_SECONDS,
                TimeUnit.SECONDS
        );
    }

    @Override
    public Runnable subscribe(Consumer<SessionLifecycleEvent> listener) {
        String subscriptionId = UUID.randomUUID().toString();
        listeners.put(subscriptionId, listener);
        log.debug("[SessionIndexEventBroker] Listener subscribed: id={}, active={}", subscriptionId, listeners.size());
        // Removal by the random id makes calling the returned action twice harmless; only the
        // first call logs.
        return () -> {
            if (listeners.remove(subscriptionId) != null) {
                log.debug("[SessionIndexEventBroker] Listener unsubscribed: id={}, active={}", subscriptionId, listeners.size());
            }
        };
    }

    @Override
    public void publish(SessionLifecycleEvent event) {
        // Runs listeners synchronously on the publishing thread, which is the keepalive thread for
        // keepalive events. ConcurrentHashMap allows a failing listener to be removed during
        // forEach, and one failure does not stop delivery to the rest.
        listeners.forEach((subscriptionId, listener) -> {
            try {
                listener.accept(event);
            } catch (Exception e) {
                listeners.remove(subscriptionId);
                log.debug("[SessionIndexEventBroker] Removed failing listener {} during {}: {}, active={}",
                        subscriptionId, event != null ? event.type() : "unknown", e.getMessage(), listeners.size());
            }
        });
    }

    int activeListenerCount() {
        return listeners.size();
    }

    @Override
    public void destroy() {
        keepaliveExecutor.shutdownNow();
        listeners.clear();
    }
}
