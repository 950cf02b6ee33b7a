/*
 * Bundles eight loop support services into one immutable record so they can be passed as a single
 * argument. empty() supplies a pack in which every component is null, so any reader of a component
 * from it gets null.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.ThinkingBudgetConfig;
import com.mivelor.server.agent.semantic.SqlGroundingNormalizer;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetSearchService;

/** Input: ReAct support services. Output: dependency pack. Pos: loop composition. */
public record ReActLoopDependencies(
    AgentFeatureFlags featureFlags,
    ThinkingBudgetConfig thinkingBudgetConfig,
    SqlVerifier sqlVerifier,
    SqlGroundingNormalizer sqlGroundingNormalizer,
    ToolSchemaValidator toolSchemaValidator,
    SqlSnippetSearchService snippetSearchService,
    AgentAdvancedConfig advancedConfig,
    MaxComputeSqlRewriter sqlRewriter) {

  public static ReActLoopDependencies empty() {
    return new ReActLoopDependencies(null, null, null, null, null, null, null, null);
  }
}
