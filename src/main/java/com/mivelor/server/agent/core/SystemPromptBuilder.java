/*
 * Collects prompt sections and joins them into one system prompt, with a fixed marker between the
 * stable part and the per-turn part. Sections are added through add or its cached and uncached
 * shortcuts. build splits them by isCacheBreak, orders each group by priority, and joins the
 * contents with blank lines around the marker. buildWithStats calls build and adds per-group
 * counts. The section list persists across builds until clear is called, so repeated builds on one
 * instance return the same text.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统提示词构建器 - 双区分离合并（缓存区 + 非缓存区）。
 * <p>
 * - 缓存区：跨轮复用的稳定内容
 * - 非缓存区：每轮或每条消息变化的内容
 * <p>
 * 边界标记：`__SYSTEM_PROMPT_DYNAMIC_BOUNDARY__`
 */
public class SystemPromptBuilder {

    private static final Logger log = LoggerFactory.getLogger(SystemPromptBuilder.class);

    private final List<SystemPromptSection> sections = new ArrayList<>();

    /**
     * 添加一个 section（null 或空 section 被忽略）。
     */
    public SystemPromptBuilder add(SystemPromptSection section) {
        // Sections for which isEmpty is true never enter the list, so they affect neither the
        // prompt nor the counts in buildWithStats.
        if (section != null && !section.isEmpty()) {
            sections.add(section);
        }
        return this;
    }

    /**
     * 快捷方法：添加缓存区 section。
     */
    public SystemPromptBuilder addCached(String tag, String content) {
        return add(SystemPromptSection.cached(tag, content));
    }

    /**
     * 快捷方法：添加缓存区 section（带优先级）。
     */
    public SystemPromptBuilder addCached(String tag, String content, int priority) {
        return add(SystemPromptSection.cached(tag, content, priority));
    }

    /**
     * 快捷方法：添加非缓存区 section。
     */
    public SystemPromptBuilder addUncached(String tag, String content) {
        return add(SystemPromptSection.uncached(tag, content));
    }

    /**
     * 快捷方法：添加非缓存区 section（带优先级）。
     */
    public SystemPromptBuilder addUncached(String tag, String content, int priority) {
        return add(SystemPromptSection.uncached(tag, content, priority));
    }

    /**
     * 构建最终 system prompt 字符串。
     * <p>
     * 顺序：缓存区 sections -> boundary -> 非缓存区 sections。
     * 同区内按 priority 升序排列。
     */
    public String build() {
        StringBuilder sb = new StringBuilder();

        // 分离缓存区与非缓存区
        List<SystemPromptSection> cachedSections = new ArrayList<>();
        List<SystemPromptSection> uncachedSections = new ArrayList<>();
        for (SystemPromptSection section : sections) {
            // A section with isCacheBreak true goes after the marker; every other section goes
            // before it.
            if (section.isCacheBreak()) {
                uncachedSections.add(section);
            } else {
                cachedSections.add(section);
            }
        }

        // 同区内按 priority 排序
        Comparator<SystemPromptSection> byPriority = Comparator.comparingInt(SystemPromptSection::getPriority);
        // List.sort is stable, so sections with equal priority keep the order in which they were
        // added.
        cachedSections.sort(byPriority);
        uncachedSections.sort(byPriority);

        // 构建缓存区
        for (SystemPromptSection section : cachedSections) {
            sb.append(section.getContent()).append("\n\n");
        }

        // 添加边界标记
        sb.append("__SYSTEM_PROMPT_DYNAMIC_BOUNDARY__").append("\n\n");

        // 构建非缓存区
        for (SystemPromptSection section : uncachedSections) {
            sb.append(section.getContent()).append("\n\n");
        }

        // trim drops the trailing blank line. The marker is always written, so with no sections
        // the prompt is just the marker itself.
        String result = sb.toString().trim();

        log.debug("[SystemPromptBuilder] Built prompt with {} cached sections, {} uncached sections, total {} chars",
                cachedSections.size(), uncachedSections.size(), result.length());

        return result;
    }

    /**
     * 构建 Prompt 并返回统计信息。
     * <p>
     * 统计缓存区 section 数/字符数、非缓存区 section 数/字符数，
     * 可用于评估缓存效率。
     *
     * @return BuildResult 包含 prompt 字符串和统计信息
     */
    public BuildResult buildWithStats() {
        String prompt = build();

        int cachedCount = 0;
        int uncachedCount = 0;
        int cachedChars = 0;
        int uncachedChars = 0;

        // Counts come from the stored sections and section.length(), so the blank-line separators
        // and the marker are not counted.
        for (SystemPromptSection section : sections) {
            if (section.isCacheBreak()) {
                uncachedCount++;
                uncachedChars += section.length();
            } else {
                cachedCount++;
                cachedChars += section.length();
            }
        }

        return new BuildResult(prompt, cachedCount, uncachedCount, cachedChars, uncachedChars);
    }

    /**
     * 清空所有 section（用于复用 builder 实例）。
     */
    public void clear() {
        // Needed before reusing the builder, because sections otherwise accumulate across builds.
        sections.clear();
    }

    /**
     * 返回当前 section 数量。
     */
    public int size() {
        return sections.size();
    }

    /**
     * 返回所有 section（防御性拷贝，用于调试）。
     */
    public List<SystemPromptSection> getSections() {
        // Copies the list, not the sections inside it.
        return new ArrayList<>(sections);
    }

    // ==================== 内部类 ====================

    /**
     * 构建结果（含统计信息）。
     */
    public static class BuildResult {
        private final String prompt;
        private final int cachedSections;
        private final int uncachedSections;
        private final int cachedChars;
        private final int uncachedChars;

        public BuildResult(String prompt, int cachedSections, int uncachedSections,
                           int cachedChars, int uncachedChars) {
            this.prompt = prompt;
            this.cachedSections = cachedSections;
            this.uncachedSections = uncachedSections;
            this.cachedChars = cachedChars;
            this.uncachedChars = uncachedChars;
        }

        public String getPrompt() {
            return prompt;
        }

        public int getCachedSections() {
            return cachedSections;
        }

        public int getUncachedSections() {
            return uncachedSections;
        }

        public int getCachedChars() {
            return cachedChars;
        }

        public int getUncachedChars() {
            return uncachedChars;
        }

        public int getTotalChars() {
            return cachedChars + uncachedChars;
        }

        /**
         * 计算缓存效率估算（基于字符数比例，粗略值）。
         * <p>
         * 返回"缓存区占比 x 假设命中率(80%) x 假设节省比例(90%)"的乘积，
         * 作为粗略的缓存节省估算。
         *
         * @return 0.0~1.0 的缓存节省比例估算
         */
        public double estimateCacheSavingsRatio() {
            // The zero check avoids dividing by zero when no sections were added.
            int total = getTotalChars();
            if (total == 0) {
                return 0.0;
            }
            // 假设命中率 80%，节省 90%
            double assumedHitRate = 0.8;
            double assumedSavingsRate = 0.9;
            // Example: 3,000 cached and 1,000 uncached characters give 3000 × 0.8 × 0.9 / 4000 =
            // 0.54. With every character cached, the result peaks at 0.72.
            return cachedChars * assumedHitRate * assumedSavingsRate / total;
        }

        @Override
        public String toString() {
            // Formats the savings estimate as a percentage with one decimal, so 0.54 becomes
            // "54.0%".
            return "BuildResult{" +
                    "promptLength=" + prompt.length() +
                    ", cachedSections=" + cachedSections +
                    ", uncachedSections=" + uncachedSections +
                    ", cachedChars=" + cachedChars +
                    ", uncachedChars=" + uncachedChars +
                    ", estimatedSavings=" + String.format("%.1f%%", estimateCacheSavingsRatio() * 100) +
                    '}';
        }
    }
}
