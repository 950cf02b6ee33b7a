/*
 * Builds a SkillRegistry by hand, with only ReportGeneratorSkill and an empty AgentContext and no
 * Spring context. It calls executeSkill three ways: with an unknown tool name, with a title that
 * is only whitespace, and with a valid title. Each call returns a map with a success flag rather
 * than throwing.
 */
package com.mivelor.server.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.agent.skills.builtin.ReportGeneratorSkill;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The registry's checks before a skill runs, and the result map it returns. */
class SkillRegistryTest {

    @Test
    void unknownToolsAndMissingRequiredArgumentsFailWithoutRunningTheSkill() {
        SkillRegistry registry = new SkillRegistry();
        registry.register(new ReportGeneratorSkill());
        AgentContext ctx = new AgentContext();

        Map<String, Object> unknown = registry.executeSkill("noSuchTool", Map.of(), ctx);
        assertThat(unknown).containsEntry("success", false);
        assertThat((String) unknown.get("error")).contains("noSuchTool");

        // A title of a single space is treated as missing, so a blank value fails the same check
        // as an absent one.
        Map<String, Object> missing = registry.executeSkill("generateReport", new HashMap<>(Map.of("title", " ")), ctx);
        assertThat(missing).containsEntry("success", false).containsEntry("error", "缺少必需参数: title");

        Map<String, Object> ok = registry.executeSkill("generateReport", new HashMap<>(Map.of("title", "Sales")), ctx);
        assertThat(ok).containsEntry("success", true);
        assertThat((String) ok.get("message")).contains("Sales");
        // The artifact path is built from the title: Sales gives outputs/reports/Sales.md.
        assertThat(ok).containsEntry("artifactPath", "outputs/reports/Sales.md");
    }
}
