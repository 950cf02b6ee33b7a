/*
 * Immutable prompt segment that pairs a required tag with text, a cache-break flag and a priority.
 * The static factories are the only way to build one: cached and empty set the flag to false,
 * uncached sets it to true, and the priority defaults to 100 unless given. Equality and hashing
 * cover all four fields, so two sections with the same text but a different priority or flag are
 * unequal.
 */
package com.mivelor.server.agent.core;

import java.util.Objects;

/**
 * 系统提示词段落
 *
 * 表示系统提示词中的一个独立段落，支持缓存控制
 */
public class SystemPromptSection {

    /**
     * 缓存断点标记
     * 用于分割可缓存和不可缓存的内容
     */
    public static final String DYNAMIC_BOUNDARY = "__SYSTEM_PROMPT_DYNAMIC_BOUNDARY__";

    /**
     * 段落标识符
     */
    private final String tag;

    /**
     * 段落内容
     */
    private final String content;

    /**
     * 是否需要缓存断点
     * true: 该段落包含动态内容，不应被缓存
     * false: 该段落可以被缓存
     */
    private final boolean cacheBreak;

    /**
     * 段落优先级
     */
    private final int priority;

    /**
     * Only a null tag is rejected, with a NullPointerException. A null content is replaced by the
     * empty string, so content is never null after construction and the null checks in isEmpty and
     * length never take effect.
     */
    private SystemPromptSection(String tag, String content, boolean cacheBreak, int priority) {
        this.tag = Objects.requireNonNull(tag, "tag cannot be null");
        this.content = content != null ? content : "";
        this.cacheBreak = cacheBreak;
        this.priority = priority;
    }

    /**
     * 创建可缓存段落
     *
     * @param tag 段落标识
     * @param content 段落内容
     * @return 可缓存的段落
     */
    public static SystemPromptSection cached(String tag, String content) {
        return new SystemPromptSection(tag, content, false, 100);
    }

    /**
     * 创建可缓存段落（带优先级）
     *
     * @param tag 段落标识
     * @param content 段落内容
     * @param priority 优先级
     * @return 可缓存的段落
     */
    public static SystemPromptSection cached(String tag, String content, int priority) {
        return new SystemPromptSection(tag, content, false, priority);
    }

    /**
     * 创建不可缓存段落
     *
     * @param tag 段落标识
     * @param content 段落内容
     * @return 不可缓存的段落
     */
    public static SystemPromptSection uncached(String tag, String content) {
        return new SystemPromptSection(tag, content, true, 100);
    }

    /**
     * 创建不可缓存段落（带优先级）
     *
     * @param tag 段落标识
     * @param content 段落内容
     * @param priority 优先级
     * @return 不可缓存的段落
     */
    public static SystemPromptSection uncached(String tag, String content, int priority) {
        return new SystemPromptSection(tag, content, true, priority);
    }

    /**
     * 创建空段落（用于占位）
     *
     * @param tag 段落标识
     * @return 空段落
     */
    public static SystemPromptSection empty(String tag) {
        // Same result as cached(tag, ""): a cacheable placeholder with priority 100.
        return new SystemPromptSection(tag, "", false, 100);
    }

    public String getTag() {
        return tag;
    }

    public String getContent() {
        return content;
    }

    public boolean isCacheBreak() {
        return cacheBreak;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Whitespace-only text counts as empty here, so a section holding "  \n" reports isEmpty as
     * true while length returns 3.
     */
    public boolean isEmpty() {
        return content == null || content.trim().isEmpty();
    }

    public int length() {
        return content != null ? content.length() : 0;
    }

    /**
     * Prints the content length rather than the text itself.
     */
    @Override
    public String toString() {
        return "SystemPromptSection{" +
                "tag='" + tag + '\'' +
                ", cacheBreak=" + cacheBreak +
                ", priority=" + priority +
                ", length=" + length() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SystemPromptSection that = (SystemPromptSection) o;
        // Content is compared exactly, whitespace included, so two sections that both report
        // isEmpty can still be unequal.
        return cacheBreak == that.cacheBreak &&
                priority == that.priority &&
                Objects.equals(tag, that.tag) &&
                Objects.equals(content, that.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tag, content, cacheBreak, priority);
    }
}
