/*
 * Renders a Markdown analysis report from string arguments and returns it inside a success result,
 * reading no data source. execute reads the arguments with defaults. generateReport then builds,
 * in order, the title, timestamp, optional project line, summary, template-specific body, numbered
 * recommendations and footer. sanitizeFileName derives the .md path attached to the result.
 */
package com.mivelor.server.agent.skills.builtin;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.agent.skills.SkillParameter;
import com.mivelor.server.agent.skills.SkillResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 报告生成技能
 */
public class ReportGeneratorSkill implements Skill {

    @Override
    public String getName() {
        return "generateReport";
    }

    @Override
    public String getDescription() {
        return "生成数据分析报告，支持多种报告模板（数据概览、趋势分析、对比分析等）";
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                SkillParameter.string("title", "报告标题", true),
                SkillParameter.string("template",
                        "报告模板: overview(概览), trend(趋势), comparison(对比), insight(洞察)",
                        false),
                SkillParameter.string("content", "报告主要内容", false),
                SkillParameter.string("summary", "执行摘要", false),
                SkillParameter.string("recommendations", "建议（多个用分号分隔）", false)
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // Omitted arguments take the defaults given here; for example, the default template
        // overview goes to the default branch of the switch.
        String title = SkillArgUtils.asString(args.get("title"), "数据分析报告");
        String template = SkillArgUtils.asString(args.get("template"), "overview");
        String content = SkillArgUtils.asString(args.get("content"), "");
        String summary = SkillArgUtils.asString(args.get("summary"), "");
        String recommendations = SkillArgUtils.asString(args.get("recommendations"), "");

        String report = generateReport(title, template, content, summary, recommendations, context);

        // wordCount holds the character length of the rendered Markdown. The third argument is a
        // relative path under outputs/reports built from the sanitized title.
        return SkillResult.success("已生成报告: " + title,
                Map.of("title", title, "template", template,
                        "content", report, "wordCount", report.length()),
                "outputs/reports/" + sanitizeFileName(title) + ".md");
    }

    private String generateReport(String title, String template, String content,
                                  String summary, String recommendations, AgentContext context) {
        StringBuilder sb = new StringBuilder();

        // 标题
        sb.append("# ").append(title).append("\n\n");
        // The timestamp is formatted at render time in the JVM default time zone.
        sb.append("> 生成时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\n\n");

        if (context.getProjectName() != null) {
            sb.append("**项目**: ").append(context.getProjectName()).append("\n\n");
        }

        // 摘要
        if (summary != null && !summary.isBlank()) {
            sb.append("## 执行摘要\n\n");
            sb.append(summary).append("\n\n");
        }

        // 主要内容（根据模板调整结构）
        switch (template) {
            case "trend" -> {
                sb.append("## 趋势分析\n\n");
                // Supplied content gets no trailing blank line here; the "\n###" heading appended
                // next supplies the line break.
                sb.append(content != null && !content.isBlank() ? content : "暂无分析内容\n\n");
                sb.append("\n### 数据趋势\n\n");
                sb.append("![趋势图](./charts/trend.png)\n\n");
            }
            case "comparison" -> {
                sb.append("## 对比分析\n\n");
                sb.append(content != null && !content.isBlank() ? content : "暂无分析内容\n\n");
                sb.append("\n### 对比图表\n\n");
                sb.append("![对比图](./charts/comparison.png)\n\n");
            }
            case "insight" -> {
                sb.append("## 数据洞察\n\n");
                sb.append(content != null && !content.isBlank() ? content + "\n\n" : "暂无分析内容\n\n");
            }
            default -> {
                sb.append("## 分析内容\n\n");
                sb.append(content != null && !content.isBlank() ? content + "\n\n" : "暂无分析内容\n\n");
            }
        }

        // 建议
        if (recommendations != null && !recommendations.isBlank()) {
            sb.append("## 建议\n\n");
            // Items are split on semicolons and trimmed, and blank items are skipped. Numbers
            // follow the position in the split array, so "a; ;b" gives "1. a" and "3. b".
            String[] items = recommendations.split(";");
            for (int i = 0; i < items.length; i++) {
                String item = items[i].trim();
                if (!item.isEmpty()) {
                    sb.append(i + 1).append(". ").append(item).append("\n");
                }
            }
            sb.append("\n");
        }

        // 页脚
        sb.append("---\n\n");
        sb.append("*本报告由 MaxMan Agent 自动生成*\n");

        return sb.toString();
    }

    private String sanitizeFileName(String name) {
        if (name == null) return "report";
        // Characters outside ASCII letters, digits, the CJK ideograph range, underscore and hyphen
        // become underscores, and runs of underscores then collapse; for example, "Q1 / Sales
        // Report" becomes "Q1___Sales_Report" and then "Q1_Sales_Report".
        String sanitized = name.replaceAll("[^a-zA-Z0-9一-龥_-]", "_")
                .replaceAll("_{2,}", "_");
        // Cut to at most 50 characters; shorter names are kept whole.
        return sanitized.substring(0, Math.min(50, sanitized.length()));
    }
}
