/*
 * Exposes the MCP SDK's Spring MVC SSE transport as a Spring lifecycle bean, so context shutdown
 * calls stop(), which closes every open session through the inherited closeGracefully(). start()
 * and isRunning() only set and report a volatile flag, which Spring checks to decide whether
 * stop() is called.
 */
package com.mivelor.server.transport;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.server.transport.WebMvcSseServerTransportProvider;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

/**
 * The MCP SDK's Spring MVC SSE transport, managed by the Spring context: on shutdown the open MCP
 * sessions are closed before the web server's graceful shutdown starts, so their long-lived SSE
 * responses do not hold it until its timeout.
 */
public class ManagedWebMvcSseServerTransportProvider extends WebMvcSseServerTransportProvider implements SmartLifecycle {

    private static final Logger log = LoggerFactory.getLogger(ManagedWebMvcSseServerTransportProvider.class);

    private static final Duration CLOSE_TIMEOUT = Duration.ofSeconds(5);

    private volatile boolean running;

    public ManagedWebMvcSseServerTransportProvider(ObjectMapper objectMapper, String messageEndpoint, String sseEndpoint) {
        super(objectMapper, messageEndpoint, sseEndpoint);
    }

    @Override
    public void start() {
        running = true;
    }

    /**
     * Runs in the default (last-started, first-stopped) phase, ahead of the web server's graceful
     * shutdown.
     */
    @Override
    public void stop() {
        running = false;
        try {
            // Waits at most CLOSE_TIMEOUT (5 s); a timeout surfaces from block() as an exception,
            // and every exception is logged and swallowed so the rest of the shutdown goes on,
            // with running already cleared.
            closeGracefully().block(CLOSE_TIMEOUT);
        } catch (Exception e) {
            log.warn("[MCP] Closing SSE sessions failed: {}", e.getMessage());
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
