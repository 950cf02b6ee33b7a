/*
 * Static helpers run before an agent test. useLlmStandIn stores an AIConfig that points at the LLM
 * stub's apiUrl. connectWithOrders creates a connection to the MaxCompute stub, then runs the
 * CREATE and the INSERT through QueryService, waiting for each statement before starting the next.
 */
package com.mivelor.server.agent;

import java.io.IOException;

import com.aliyun.odps.Odps;
import com.mivelor.server.StandIns;
import com.mivelor.server.dto.ConnectionRequest;
import com.mivelor.server.entity.AIConfig;
import com.mivelor.server.service.AIConfigService;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;

/**
 * What an agent run needs in tests: the LLM stand-in as the active model, and a new connection to
 * the MaxCompute stand-in holding the table bench_orders(order_id, region, amount). The newest
 * connection is the one a run without a bound connection uses.
 */
final class AgentRun {

    private AgentRun() {
    }

    static void useLlmStandIn(AIConfigService aiConfig) throws IOException {
        aiConfig.saveConfig(new AIConfig(StandIns.llm().apiUrl(), "stand-in-key", "stub-model"));
    }

    /** A new connection on project `project` with the orders table filled; returns its id. */
    static String connectWithOrders(ConnectionService connections, QueryService queries, String project) throws Exception {
        ConnectionRequest req = new ConnectionRequest();
        req.setName(project);
        req.setEndpoint(StandIns.maxCompute().endpoint());
        req.setProject(project);
        req.setAccessKeyId("stand-in-key-id");
        req.setAccessKeySecret("stand-in-key-secret");
        String id = connections.createConnection(req).getId();
        // The client belongs to the connection just created, so both statements below run on that
        // connection's project.
        Odps odps = connections.getClient(id);
        run(queries, odps, "CREATE TABLE bench_orders (order_id BIGINT, region STRING, amount DOUBLE);");
        // Rows give region totals east 10.5 + 5.0 = 15.5 and west 20.0, which the harness test
        // looks for.
        run(queries, odps, "INSERT INTO bench_orders VALUES (1, 'east', 10.5), (2, 'west', 20.0), (3, 'east', 5.0);");
        return id;
    }

    /**
     * Submits with a null third argument, then polls the instance status every 100 ms until it
     * reads TERMINATED in any letter case, so the INSERT never starts before the CREATE has ended.
     */
    static void run(QueryService queries, Odps odps, String sql) throws InterruptedException {
        String instanceId = queries.submitSQL(odps, sql, null);
        while (!"TERMINATED".equalsIgnoreCase(queries.getInstanceStatus(odps, instanceId).getStatus())) {
            Thread.sleep(100);
        }
    }
}
