/*
 * Turns the argument text of a "/memory" chat command into a Markdown reply. isMemoryCommand spots
 * the prefix and extractArgs yields the text after it, in the form handleCommand takes.
 * handleCommand then picks a sub-command by its first word. list, show and status format topics or
 * state fetched from MemoryManager. consolidate goes through the scheduled-task bean, and clear
 * asks the manager to delete a topic. Nothing is kept between calls beyond the two injected
 * collaborators, so each reply is built from scratch.
 */
package com.mivelor.server.agent.memory;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * /memory 命令处理器
 * 处理 /memory 斜杠命令
 */
@Component
public class MemoryCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(MemoryCommandHandler.class);

    private final MemoryManager memoryManager;
    private final MemoryConsolidationScheduledTask consolidationTask;

    public MemoryCommandHandler(MemoryManager memoryManager,
                               MemoryConsolidationScheduledTask consolidationTask) {
        this.memoryManager = memoryManager;
        this.consolidationTask = consolidationTask;
    }

    /**
     * 处理 /memory 命令
     * @param args 命令参数
     * @return 命令响应
     */
    public String handleCommand(String args) {
        if (args == null || args.isBlank()) {
            return getHelp();
        }

        // The input is trimmed first, so parts[0] is never empty, and the limit of 3 caps the
        // split: "show t1 extra words" gives ["show", "t1", "extra words"]. Only parts[1] is ever
        // used as the topic id.
        String[] parts = args.trim().split("\\s+", 3);
        // Lowercased so that "LIST" and "list" reach the same case; aliases such as "ls" or "rm"
        // map to the same handler.
        String subCommand = parts[0].toLowerCase();

        return switch (subCommand) {
            case "list", "ls" -> handleList();
            case "status", "info" -> handleStatus();
            case "show", "get" -> parts.length > 1 ? handleShow(parts[1]) : "用法: /memory show <topicId>";
            case "consolidate", "merge" -> handleConsolidate();
            case "clear", "delete", "rm" -> parts.length > 1 ? handleClear(parts[1]) : "用法: /memory clear <topicId>";
            case "help", "?" -> getHelp();
            default -> "未知命令: " + subCommand + "\n" + getHelp();
        };
    }

    /**
     * 检查是否是 /memory 命令
     */
    public boolean isMemoryCommand(String message) {
        // This is a bare prefix test, so "/memoryx" returns true here while extractArgs returns
        // null for it; a true result does not promise non-null arguments.
        return message != null && message.trim().startsWith("/memory");
    }

    /**
     * 从消息中提取命令参数
     */
    public String extractArgs(String message) {
        if (message == null) return null;
        String trimmed = message.trim();
        // Only a literal space after the prefix is accepted, e.g. "  /memory show t1 " yields
        // "show t1".
        if (trimmed.startsWith("/memory ")) {
            return trimmed.substring("/memory ".length()).trim();
        }
        // The bare command yields "", which handleCommand treats as blank and answers with the
        // help text.
        if (trimmed.equals("/memory")) {
            return "";
        }
        return null;
    }

    /**
     * /memory list - 列出所有记忆主题
     */
    private String handleList() {
        // Builds a Markdown list of all topics grouped by type, with the total count in the header
        // and a per-topic snapshot count.
        List<AgentMemoryTopic> topics = memoryManager.listAgentMemoryTopics();
        
        if (topics.isEmpty()) {
            return "📝 当前没有记忆主题。\n\n" +
                   "提示：记忆会在以下情况自动创建：\n" +
                   "- 探索新表结构时\n" +
                   "- 用户提供反馈时\n" +
                   "- 会话结束后后台合并时";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("📝 **记忆主题列表** (共 ").append(topics.size()).append(" 个)\n\n");

        // 按类型分组
        Map<AgentMemoryTopic.MemoryType, List<AgentMemoryTopic>> grouped = topics.stream()
                .collect(Collectors.groupingBy(AgentMemoryTopic::getType));

        // 按固定顺序输出各类型
        List<AgentMemoryTopic.MemoryType> typeOrder = Arrays.asList(
                AgentMemoryTopic.MemoryType.TABLE,
                AgentMemoryTopic.MemoryType.QUERY_PATTERN,
                AgentMemoryTopic.MemoryType.USER,
                AgentMemoryTopic.MemoryType.FEEDBACK
        );

        // Iterating this fixed list rather than the map keys gives a stable section order.
        // getTypeName's switch has no default, so these four constants are the whole enum, and
        // every grouped topic is printed.
        for (var type : typeOrder) {
            // Types with no topics fall back to an empty list and get no heading at all.
            List<AgentMemoryTopic> typeTopics = grouped.getOrDefault(type, Collections.emptyList());
            if (!typeTopics.isEmpty()) {
                sb.append("### ").append(getTypeIcon(type)).append(" ").append(getTypeName(type)).append("\n");
                for (AgentMemoryTopic topic : typeTopics) {
                    // Stale topics get a warning marker, which the footer explains as not updated
                    // for over one day.
                    String staleMarker = topic.isStale() ? " ⚠️" : "";
                    sb.append("- `").append(topic.getTopicId()).append("`")
                      .append(" - ").append(topic.getName())
                      .append(" (").append(topic.getSnapshotCount()).append(" 个快照)")
                      .append(staleMarker)
                      .append("\n");
                }
                sb.append("\n");
            }
        }

        sb.append("---\n");
        sb.append("使用 `/memory show <topicId>` 查看详情\n");
        sb.append("⚠️ 标记表示记忆超过 1 天未更新");

        return sb.toString();
    }

    /**
     * /memory status - 显示记忆系统状态
     */
    private String handleStatus() {
        // Renders the counters from AgentMemoryState as a Markdown table, followed by progress
        // toward the next automatic consolidation.
        AgentMemoryState state = memoryManager.getAgentMemoryState();
        
        StringBuilder sb = new StringBuilder();
        sb.append("📊 **记忆系统状态**\n\n");
        sb.append("| 指标 | 值 |\n");
        sb.append("|------|----|\n");
        sb.append("| 总会话数 | ").append(state.getTotalSessions()).append(" |\n");
        sb.append("| 总事件数 | ").append(state.getTotalEvents()).append(" |\n");
        sb.append("| 合并次数 | ").append(state.getConsolidationCount()).append(" |\n");
        // A missing time shows as "never"; otherwise formatTime converts it, or echoes it
        // unchanged if it does not parse.
        sb.append("| 最后合并 | ").append(state.getLastConsolidationTime() != null ? 
                formatTime(state.getLastConsolidationTime()) : "从未").append(" |\n");
        sb.append("\n");
        
        // 计算下次合并需要的条件
        int sessionsNeeded = Math.max(0, 5 - state.getTotalSessions());
        sb.append("**下次合并条件**:\n");
        sb.append("- 会话数: ").append(state.getTotalSessions()).append("/5");
        // sessionsNeeded is clamped at zero: 3 sessions prints "3/5" plus "2 more needed", and 7
        // sessions prints "7/5" with a check mark. The 5-session and 24-hour figures are literal
        // text here and in getHelp, not read from the manager.
        if (sessionsNeeded > 0) {
            sb.append(" (还需 ").append(sessionsNeeded).append(" 个)");
        } else {
            sb.append(" ✅");
        }
        sb.append("\n");
        sb.append("- 时间间隔: 需要 >= 24 小时\n");
        
        return sb.toString();
    }

    /**
     * /memory show <topicId> - 显示指定记忆详情
     */
    private String handleShow(String topicId) {
        if (topicId == null || topicId.isBlank()) {
            return "请指定 topicId，例如: `/memory show table:information_schema.tables`";
        }

        AgentMemoryTopic topic = memoryManager.getAgentMemoryTopic(topicId);
        // A null from the manager is treated as "not found" and points the user to /memory list.
        if (topic == null) {
            return "❌ 未找到记忆主题: " + topicId + "\n\n使用 `/memory list` 查看所有主题";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("📄 **").append(topic.getName()).append("**\n\n");
        sb.append("- **TopicId**: `").append(topic.getTopicId()).append("`\n");
        sb.append("- **类型**: ").append(getTypeName(topic.getType())).append("\n");
        sb.append("- **描述**: ").append(topic.getDescription() != null ? topic.getDescription() : "无").append("\n");
        sb.append("- **快照数**: ").append(topic.getSnapshotCount()).append("\n");
        sb.append("- **最新日期**: ").append(topic.getLatestSnapshotDate() != null ? topic.getLatestSnapshotDate() : "无").append("\n");
        if (topic.isStale()) {
            sb.append("- **状态**: ⚠️ 超过 1 天未更新\n");
        }

        // 显示最新快照内容摘要
        AgentMemorySnapshot latest = topic.getLatestSnapshot();
        // A topic without a latest snapshot shows only its metadata lines.
        if (latest != null) {
            sb.append("\n### 最新快照 (").append(latest.getSnapshotDate()).append(")\n\n");
            // 截取前 500 字符
            if (latest.getContent() != null) {
                String content = latest.getContent();
                // Content over 500 chars is cut. A 1200-char snapshot prints chars 0–499 plus a
                // truncation note, and a 500-char one prints whole.
                if (content.length() > 500) {
                    sb.append(content.substring(0, 500)).append("\n\n... (已截断)");
                } else {
                    sb.append(content);
                }
            }
        }

        return sb.toString();
    }

    /**
     * /memory consolidate - 手动触发记忆合并
     */
    private String handleConsolidate() {
        // The manager's reply text is classified by substring to choose an icon.
        String result = consolidationTask.triggerManualConsolidation();
        
        // The "in progress" check runs before the "failed" check, so a message containing both
        // words is shown as in progress. Any other text counts as success.
        if (result.contains("正在执行中")) {
            return "⏳ " + result;
        }
        
        if (result.contains("失败")) {
            return "❌ " + result;
        }
        
        return "✅ " + result + "\n\n合并将在后台执行，完成后可使用 `/memory status` 查看状态。";
    }

    /**
     * /memory clear <topicId> - 删除指定记忆
     */
    private String handleClear(String topicId) {
        if (topicId == null || topicId.isBlank()) {
            return "请指定 topicId，例如: `/memory clear table:trade.ods_sales`";
        }

        // Success is reported whenever the delete returns without throwing. Any exception is
        // logged with the topic id, and its message is returned to the user instead of
        // propagating.
        try {
            memoryManager.deleteAgentMemoryTopic(topicId);
            return "✅ 已删除记忆主题: " + topicId;
        } catch (Exception e) {
            log.error("[MemoryCommandHandler] Failed to delete topic: {}", topicId, e);
            return "❌ 删除失败: " + e.getMessage();
        }
    }

    /**
     * /memory help - 显示帮助
     */
    private String getHelp() {
        return "📚 **记忆系统命令帮助**\n\n" +
                "| 命令 | 说明 |\n" +
                "|------|------|\n" +
                "| `/memory list` | 列出所有记忆主题 |\n" +
                "| `/memory status` | 显示记忆系统状态 |\n" +
                "| `/memory show <topicId>` | 显示指定记忆详情 |\n" +
                "| `/memory consolidate` | 手动触发记忆合并 |\n" +
                "| `/memory clear <topicId>` | 删除指定记忆 |\n" +
                "| `/memory help` | 显示此帮助 |\n" +
                "\n" +
                "**记忆类型**:\n" +
                "- 📊 table - 表知识\n" +
                "- 🔍 query-pattern - 查询模式\n" +
                "- 👤 user - 用户偏好\n" +
                "- 💬 feedback - 反馈记忆\n" +
                "\n" +
                "**自动合并条件**:\n" +
                "- 距离上次合并 >= 24 小时\n" +
                "- 会话数 >= 5 个\n";
    }

    /**
     * 获取类型名称
     */
    private String getTypeName(AgentMemoryTopic.MemoryType type) {
        // A switch expression with no default only compiles while it covers every constant, so
        // adding a MemoryType forces updates here and in getTypeIcon. A null type throws.
        return switch (type) {
            case TABLE -> "表知识";
            case QUERY_PATTERN -> "查询模式";
            case USER -> "用户偏好";
            case FEEDBACK -> "反馈记忆";
        };
    }

    /**
     * 获取类型图标
     */
    private String getTypeIcon(AgentMemoryTopic.MemoryType type) {
        return switch (type) {
            case TABLE -> "📊";
            case QUERY_PATTERN -> "🔍";
            case USER -> "👤";
            case FEEDBACK -> "💬";
        };
    }

    /**
     * 格式化时间
     */
    private String formatTime(String isoTime) {
        // Expects an ISO-8601 instant such as one ending in "Z". It converts it to the server's
        // default zone at minute precision, and any parse failure returns the input string
        // unchanged.
        try {
            Instant instant = Instant.parse(isoTime);
            ZonedDateTime zdt = instant.atZone(ZoneId.systemDefault());
            return zdt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (Exception e) {
            return isoTime;
        }
    }
}
