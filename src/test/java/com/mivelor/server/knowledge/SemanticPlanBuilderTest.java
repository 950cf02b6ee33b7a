/*
 * Checks that SemanticPlanBuilder, over the compiled information_schema domain, turns a question
 * that matches a scenario into a deterministic plan. An off-topic question gets only
 * partial-domain hints and no plan, and an unknown domain gets an empty bundle. The test waits for
 * the domain and compiles it first, because the hints are read from the compiled pack.
 */
package com.mivelor.server.knowledge;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.TestDataDir;
import com.mivelor.server.agent.core.ExecutionPlan;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Semantic hints and the deterministic plan the agent gets from the compiled built-in domain. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SemanticPlanBuilderTest extends TestDataDir {

    @Autowired
    SemanticPlanBuilder builder;
    @Autowired
    SemanticKnowledgeService knowledge;

    @Test
    void aScenarioQuestionGetsItsChecksAsAPlanAndOtherQuestionsOnlyHints() throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, for the domain to be listed. The
        // loop never fails by itself, so a domain that never appears shows up in the compile
        // assertion.
        for (int i = 0; i < 100 && !knowledge.listAvailableDomains().contains("information_schema"); i++) {
            Thread.sleep(100);
        }
        assertThat(knowledge.compile("information_schema", false).compiled()).isTrue();

        SemanticHintBundle hints = builder.suggestHints("最近作业失败很多，帮我看看失败率", null, Set.of("information_schema"));
        assertThat(hints.getScenarioId()).isEqualTo("task_failure_analysis");
        assertThat(hints.canBuildDeterministicPlan()).isTrue();
        assertThat(hints.getVerifiedQueryHints()).anyMatch(sql -> sql.contains("TASKS_HISTORY"));
        ExecutionPlan plan = builder.buildDeterministicPlanFromHints("最近作业失败很多", null, hints);
        // Only the relative order of these three checks is fixed; containsSubsequence lets other
        // steps sit between them.
        assertThat(plan.getSteps()).extracting(ExecutionPlan.PlanStep::getCheckId)
                .containsSubsequence("task_history_query", "task_failure_trend", "task_owner_breakdown");
        assertThat(plan.getTemplateMatch().get("packId")).isEqualTo("information_schema");
        // A bundle rebuilt from its map form must give the same template match, so the map keeps
        // everything toTemplateMatch reads.
        assertThat(SemanticHintBundle.fromMap(hints.toMap()).toTemplateMatch()).isEqualTo(hints.toTemplateMatch());

        SemanticHintBundle partial = builder.suggestHints("今天天气怎么样", null, Set.of("information_schema"));
        assertThat(partial.getMatchType()).isEqualTo(SemanticHintBundle.PARTIAL_DOMAIN_MATCH);
        assertThat(builder.buildDeterministicPlanFromHints("今天天气怎么样", null, partial)).isNull();
        assertThat(builder.suggestHints("哪些表存储最大", null, Set.of("no_such_domain")).isEmpty()).isTrue();
    }
}
