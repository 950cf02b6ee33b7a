/*
 * Runs the routing beans inside the full Spring Boot application and checks three stages a
 * question goes through. FastRequestRouter picks a direct skill call or lightweight chat for
 * simple requests. RoutingOrchestrator builds a TaskProfile (intent, deliverables, reasoning and
 * iteration budget) for everything else. GenericPlanBuilder turns a question into a fixed list of
 * tool steps and leaves the profile it used on the AgentContext it was given.
 */
package com.mivelor.server.agent.core.routing;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.TestDataDir;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.FastRequestRouter;
import com.mivelor.server.agent.core.planning.GenericPlanBuilder;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * How a question is routed before the ReAct loop: the fast path to a single skill, the task
 * profile, and the generic plan built from it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AgentRoutingTest extends TestDataDir {

    @Autowired
    FastRequestRouter fastRequestRouter;

    @Autowired
    RoutingOrchestrator routingOrchestrator;

    @Autowired
    GenericPlanBuilder genericPlanBuilder;

    @Test
    void plainQuestionsTakeTheFastPathOrGetAProfile() {
        // A request to view a table's structure goes straight to getTableSchema, with the table
        // name extracted as the only argument.
        FastRequestRouter.FastRouteDecision schema = fastRequestRouter.route("查看 dwd_orders 表结构", new AgentContext());
        assertThat(schema.isDirectSkillRoute()).isTrue();
        assertThat(schema.getSkillName()).isEqualTo("getTableSchema");
        assertThat(schema.getArgs()).isEqualTo(Map.of("table", "dwd_orders"));
        // A preview request is turned into a SELECT whose LIMIT is the number in the question, 10
        // here.
        assertThat(fastRequestRouter.route("预览 dwd_orders 前 10 行", new AgentContext()).getArgs())
                .isEqualTo(Map.of("sql", "SELECT * FROM dwd_orders LIMIT 10"));
        // A greeting takes the lightweight chat route instead of a skill.
        assertThat(fastRequestRouter.route("你好", new AgentContext()).isLightweightChatRoute()).isTrue();

        String analysis = "分析 dwd_orders 最近一周销售额下降的原因";
        // A request for a cause analysis is not short-cut to one skill, so it falls through to
        // profiling.
        assertThat(fastRequestRouter.route(analysis, new AgentContext()).isDirectSkillRoute()).isFalse();
        TaskProfile profile = routingOrchestrator.resolveTaskProfile(analysis, new AgentContext());
        assertThat(profile.getPrimaryIntent()).isEqualTo(PrimaryIntent.ANALYZE);
        assertThat(profile.shouldActivateReasoning()).isTrue();
        // The analysis gets an iteration budget above 15 from calculateMaxIterations.
        assertThat(routingOrchestrator.calculateMaxIterations(profile, analysis)).isGreaterThan(15);

        TaskProfile chart = routingOrchestrator.resolveTaskProfile("画一个 dwd_orders 每天订单数的折线图", new AgentContext());
        assertThat(chart.getPrimaryIntent()).isEqualTo(PrimaryIntent.VISUALIZE);
        assertThat(chart.hasDeliverable(DeliverableType.CHART)).isTrue();
        // A chart request carries a CHART deliverable but, unlike the analysis, does not switch
        // reasoning on.
        assertThat(chart.shouldActivateReasoning()).isFalse();
    }

    @Test
    void wordsThatOnlyContainAGreetingAreNotTakenForOne() {
        // Both inputs contain hi inside a longer word, ship_orders and Which. The first still
        // routes to getTableSchema, and the second still needs SQL, rather than being taken for
        // chat.
        assertThat(fastRequestRouter.route("查看 ship_orders 表结构", new AgentContext()).getSkillName()).isEqualTo("getTableSchema");
        assertThat(routingOrchestrator.resolveTaskProfile("Which region had the most orders last week?", new AgentContext())
                .getExecutionNeed()).isEqualTo(ExecutionNeed.EXECUTE_SQL_REQUIRED);
    }

    @Test
    void genericPlanFollowsTheRoutedIntentAndTheNamedTables() {
        AgentContext context = new AgentContext();
        // Comparing two named tables and asking for a report yields one multi-table schema lookup,
        // two queries, a saved report and finish, in that order.
        ExecutionPlan plan = genericPlanBuilder.buildGenericProfilePlanIfEligible(
                "对比 dwd_orders 和 dim_user 的订单量并生成报告", context);

        assertThat(plan.getSteps()).extracting(ExecutionPlan.PlanStep::getTool).containsExactly(
                "getMultiTableSchema", "executeQuery", "executeQuery", "saveReport", "finish");
        // The tables argument keeps the order in which the names appear in the question.
        assertThat(plan.getSteps().get(0).getArgs().get("tables")).isEqualTo(List.of("dwd_orders", "dim_user"));
        // The plan builder stored the profile it resolved on the context passed to it.
        assertThat(context.getTaskProfile().getPrimaryIntent()).isEqualTo(PrimaryIntent.COMPARE);
        // Null, not an empty plan, is the answer for a question that is not eligible for a generic
        // plan.
        assertThat(genericPlanBuilder.buildGenericProfilePlanIfEligible("你好", new AgentContext())).isNull();
    }
}
