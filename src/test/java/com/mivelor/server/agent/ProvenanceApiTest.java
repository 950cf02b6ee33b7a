/*
 * Runs one agent question on the information_schema domain, then reads the insight endpoints for
 * the analysis it produced. Setup configures the model and an orders connection through AgentRun,
 * waits for the semantic runtime index, creates a session and selects the domain, all before
 * engine.execute is called. The analysis is first read by agent session id, which yields an
 * analysis id. The provenance, Mermaid and statistics endpoints then take that analysis id in the
 * {id} slot.
 */
package com.mivelor.server.agent;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import com.mivelor.server.TestDataDir;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.knowledge.WorkspaceKnowledgePaths;
import com.mivelor.server.service.AIConfigService;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;

/**
 * Insight views: a run on a semantic domain's playbook opens an analysis session with one
 * hypothesis per check; after the run its analysis, provenance graph, Mermaid text and statistics
 * are read through the agent session.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ProvenanceApiTest extends TestDataDir {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    AgentEngine engine;

    @Autowired
    SessionManager sessions;

    @Autowired
    AIConfigService aiConfig;

    @Autowired
    ConnectionService connections;

    @Autowired
    QueryService queries;

    @Test
    @SuppressWarnings("unchecked")
    void finishedRunShowsItsAnalysisAndProvenance() throws Exception {
        AgentRun.useLlmStandIn(aiConfig);
        AgentRun.connectWithOrders(connections, queries, "insight");
        // The built-in information_schema domain is compiled in the background at start-up.
        Path runtimeIndex = DATA_DIR.resolve("workspace").resolve(WorkspaceKnowledgePaths.semanticRuntimeIndexPath());
        // Waits at most 300 × 100 ms = 30 s for the index file; the loop gives up after that
        // without failing by itself.
        for (int i = 0; i < 300 && !Files.exists(runtimeIndex); i++) {
            Thread.sleep(100);
        }
        Session session = sessions.createSession("agent", "存储分析");
        // The domain must be selected before execute, since the run follows that domain's playbook
        // and the two hypotheses checked below come from its two checks.
        sessions.setSelectedDomains(session.getId(), List.of("information_schema"));
        // The stand-in has no SYSTEM_CATALOG, so the schema steps fail; the run is stopped where it
        // would wait for the user after repeated failures.
        engine.execute(session.getId(), "当前项目存储占用最大的 20 张表是哪些？", event -> {
            // The callback sees every run event and interrupts only on consecutive_failures, so
            // execute can return and the assertions read a stopped run.
            if ("consecutive_failures".equals(event.get("type"))) {
                engine.interrupt(session.getId());
            }
        });

        Map<String, Object> analysis = rest.getForObject("/api/v1/insight/sessions/{id}/analysis", Map.class, session.getId());
        assertThat(analysis.get("originalQuestion")).isEqualTo("当前项目存储占用最大的 20 张表是哪些？");
        // containsExactly also fixes the order: table_meta_query before storage_topn.
        assertThat((List<Map<String, Object>>) analysis.get("hypotheses")).extracting(h -> h.get("verificationQueryId"))
                .containsExactly("table_meta_query", "storage_topn");
        String analysisId = (String) analysis.get("id");
        assertThat(rest.getForObject("/api/v1/insight/analysis-sessions/{id}", Map.class, analysisId).get("sessionId"))
                .isEqualTo(session.getId());

        Map<String, Object> graph = rest.getForObject("/api/v1/insight/sessions/{id}/provenance", Map.class, analysisId);
        // Five nodes: the question Q1, then each hypothesis followed by its query node, whose id
        // is the query id with a QUERY_ prefix.
        assertThat((List<Map<String, Object>>) graph.get("nodes")).extracting(n -> n.get("id"))
                .containsExactly("Q1", "H1", "QUERY_table_meta_query", "H2", "QUERY_storage_topn");
        // Four links: Q1 to each hypothesis and each hypothesis to its query, which is where the
        // execution view's nodeCount 5 and edgeCount 4 below come from.
        assertThat((List<Map<String, Object>>) graph.get("links")).extracting(l -> l.get("source") + ">" + l.get("target"))
                .containsExactly("Q1>H1", "H1>QUERY_table_meta_query", "Q1>H2", "H2>QUERY_storage_topn");
        assertThat(sessions.getSession(session.getId()).getExecutionView().get("provenance"))
                .isEqualTo(Map.of("analysisSessionId", analysisId, "nodeCount", 5, "edgeCount", 4));
        assertThat((String) rest.getForObject("/api/v1/insight/sessions/{id}/mermaid", Map.class, analysisId).get("mermaid"))
                .contains("Q1((\"当前项目存储占用最大的 20 张表是哪些？\"))", "H1 -.->|验证| QUERY_table_meta_query");
        // supportedHypotheses is expected to be 0 because the failing schema steps verified
        // neither hypothesis.
        assertThat(rest.getForObject("/api/v1/insight/sessions/{id}/statistics", Map.class, analysisId))
                .containsEntry("totalNodes", 5).containsEntry("supportedHypotheses", 0);
        // An unknown session returns a map with exists false rather than an error status.
        assertThat(rest.getForObject("/api/v1/insight/sessions/{id}/analysis", Map.class, "no-such-session"))
                .isEqualTo(Map.of("exists", false));
    }
}
