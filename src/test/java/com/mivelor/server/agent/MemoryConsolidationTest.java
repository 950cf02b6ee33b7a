/*
 * Drives agent memory consolidation directly through MemoryManager and the scheduled task's
 * checkAndConsolidate. Each test first flushes pending inbox writes, deletes memory/agent under
 * the workspace and clears the topics cache, so files and cached topics from earlier runs do not
 * leak in. extractAndSaveMemory records a session's table events, and flushInboxWrites writes them
 * to the inbox. A check or triggerConsolidation can only see events after that flush, which is why
 * every save is followed by one.
 */
package com.mivelor.server.agent;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.util.FileSystemUtils;

import com.mivelor.server.TestDataDir;
import com.mivelor.server.agent.memory.AgentMemoryTopic;
import com.mivelor.server.agent.memory.MemoryConsolidationScheduledTask;
import com.mivelor.server.agent.memory.MemoryManager;
import com.mivelor.server.workspace.WorkspaceService;

/** Memory: sessions leave table events in the inbox; the scheduled check consolidates them once its gates open. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MemoryConsolidationTest extends TestDataDir {

    @Autowired
    MemoryManager memory;

    @Autowired
    MemoryConsolidationScheduledTask task;

    @Autowired
    WorkspaceService workspace;

    @Test
    void scheduledCheckConsolidatesAfterFiveSessionsAndThenWaitsADay() throws Exception {
        // Agent runs and /memory commands of other test classes share this data dir: start afresh.
        memory.flushInboxWrites();
        FileSystemUtils.deleteRecursively(workspace.getWorkspaceRootPath().resolve("memory/agent"));
        memory.clearTopicsCache();
        // After four sessions on sales.orders the check leaves no topics, so four sessions are not
        // enough to open the session gate.
        for (int i = 1; i <= 4; i++) {
            memory.extractAndSaveMemory("mem-s" + i, "统计 sales.orders 的订单数", "已查询 sales.orders");
        }
        memory.flushInboxWrites();
        task.checkAndConsolidate();
        assertThat(memory.listAgentMemoryTopics()).isEmpty();

        // The fifth session opens the gate, and the consolidation that follows covers all five:
        // the orders topic lists the four source sessions, and customers gets its own topic.
        memory.extractAndSaveMemory("mem-s5", "看看 sales.customers 的客户", "sales.customers 共 3 行");
        memory.flushInboxWrites();
        task.checkAndConsolidate();

        AgentMemoryTopic orders = memory.getAgentMemoryTopic("table:sales.orders");
        assertThat(orders.getType()).isEqualTo(AgentMemoryTopic.MemoryType.TABLE);
        assertThat(orders.getLatestSnapshot().getSourceSessionIds()).containsExactly("mem-s1", "mem-s2", "mem-s3", "mem-s4");
        assertThat(memory.getAgentMemoryTopic("table:sales.customers").getSnapshotCount()).isEqualTo(1);
        Path root = workspace.getWorkspaceRootPath();
        assertThat(Files.readString(root.resolve("memory/agent/MEMORY.md"))).contains("orders", "customers");
        // Consolidated events are no longer in the inbox, and the count of effective sessions
        // since the last consolidation is reset to zero.
        assertThat(Files.list(root.resolve("memory/agent/inbox"))).isEmpty();
        assertThat(memory.getAgentMemoryState().getConsolidationCount()).isEqualTo(1);
        assertThat(memory.getAgentMemoryState().getEffectiveSessionsSinceConsolidation()).isZero();

        // The next session's event waits in the inbox: the last consolidation is less than 24 h old.
        memory.extractAndSaveMemory("mem-s6", "sales.orders 再查一次", "好的");
        memory.flushInboxWrites();
        task.checkAndConsolidate();
        assertThat(memory.getAgentMemoryState().getConsolidationCount()).isEqualTo(1);
        // The topic from the earlier consolidation is still selected for a related question while
        // the new event waits in the inbox.
        assertThat(memory.readUnprocessedEvents()).hasSize(1);
        assertThat(memory.selectRelevantAgentMemories("sales.orders 的订单趋势", null))
                .extracting(s -> s.getTopicId()).contains("table:sales.orders");
    }

    @Test
    void aDayFileLeftInProcessingAndThatDaysNewerEventsAreBothConsolidated() throws Exception {
        memory.flushInboxWrites();
        Path agent = workspace.getWorkspaceRootPath().resolve("memory/agent");
        FileSystemUtils.deleteRecursively(agent);
        memory.clearTopicsCache();
        // Only one event is saved before the move, so the inbox holds a single day file and
        // findFirst picks it.
        memory.extractAndSaveMemory("mem-o1", "统计 sales.returns 的退货数", "已查询 sales.returns");
        memory.flushInboxWrites();
        // an interrupted run left today's inbox file in processing/
        Files.createDirectories(agent.resolve("processing"));
        try (Stream<Path> inbox = Files.list(agent.resolve("inbox"))) {
            Path day = inbox.findFirst().orElseThrow();
            Files.move(day, agent.resolve("processing").resolve(day.getFileName()));
        }
        // Saved after the move, this event lands in the inbox again, so one day's events are split
        // between processing/ and inbox/.
        memory.extractAndSaveMemory("mem-o2", "看看 sales.refunds 的退款", "sales.refunds 共 2 行");
        memory.flushInboxWrites();

        // Only two sessions were saved, fewer than the five the scheduled check waits for, yet
        // both topics must appear. The file left in processing/ is therefore consolidated along
        // with the inbox.
        memory.triggerConsolidation();

        assertThat(memory.getAgentMemoryTopic("table:sales.returns")).isNotNull();
        assertThat(memory.getAgentMemoryTopic("table:sales.refunds")).isNotNull();
    }
}
