package com.mivelor.server.transport;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.server.transport.WebMvcSseServerTransportProvider;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * The MCP SDK's Spring MVC SSE transport, managed by the Spring context: when the context shuts
 * down, open MCP sessions are closed gracefully so their SSE streams do not hold the server.
 */
public class ManagedWebMvcSseServerTransportProvider extends WebMvcSseServerTransportProvider implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(ManagedWebMvcSseServerTransportProvider.class);

    private static final Duration CLOSE_TIMEOUT = Duration.ofSeconds(5);

    public ManagedWebMvcSseServerTransportProvider(ObjectMapper objectMapper, String messageEndpoint, String sseEndpoint) {
        super(objectMapper, messageEndpoint, sseEndpoint);
    }

    @Override
    public void destroy() {
        try {
            closeGracefully().block(CLOSE_TIMEOUT);
        } catch (Exception e) {
            log.warn("[MCP] Closing SSE sessions failed: {}", e.getMessage());
        }
    }
}
