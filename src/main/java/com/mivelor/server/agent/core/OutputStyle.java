/*
 * Defines the selectable answer styles, each carrying a lookup key, a display label, a description
 * and an optional prompt text. getPromptSuffix turns that text into a titled section for appending
 * to a system prompt, and fromName maps a user-supplied key back to a style, falling back to
 * DEFAULT.
 */
package com.mivelor.server.agent.core;

/**
 * 输出风格枚举 — 控制 Agent 的回答风格。
 *
 * 不同的输出风格对 system prompt 末尾追加不同内容，
 * 引导 LLM 以不同的方式组织和呈现回答。
 */
public enum OutputStyle {

    /** 默认风格 — 不追加额外提示。 */
    DEFAULT("default", "默认", "标准响应风格", ""),

    /** 简洁版 — 要求最大化简洁，避免开场白。 */
    CONCISE(
            "concise",
            "简洁",
            "简短直接的回答，跳过前言和总结",
            """
            回答要最大化简洁。跳过前言、总结和填充词。直接给出答案。\
            不要说"根据查询结果"之类的开场白。"""
    ),

    /** 详细版 — 包含推理和替代方案的详细解释。 */
    EXPLANATORY(
            "explanatory",
            "详细",
            "包含推理和替代方案的详细解释",
            """
            解释分析结果时要详尽、有教育意义。包含推理过程、考虑的替代方案和潜在陷阱。\
            宁可过度解释也不要解释不足。"""
    ),

    /** 学习模式 — 解释模式和最佳实践。 */
    LEARNING(
            "learning",
            "学习",
            "教学模式，解释模式和最佳实践",
            """
            用户正在学习数据分析。在生成 SQL 或解释结果时，指出模式、最佳实践，说明每个决策的原因。\
            解释 SQL 语句的作用。"""
    );

    /**
     * This is the lowercase lookup key that fromName compares against. It is distinct from the
     * built-in Enum.name(), which returns the constant's identifier such as "CONCISE".
     */
    private final String name;
    private final String label;
    private final String description;
    private final String promptSuffix;

    OutputStyle(String name, String label, String description, String promptSuffix) {
        this.name = name;
        this.label = label;
        this.description = description;
        this.promptSuffix = promptSuffix;
    }

    public String getName() { return name; }
    public String getLabel() { return label; }
    public String getDescription() { return description; }

    /** 获取追加到 system prompt 末尾的提示词后缀。 */
    public String getPromptSuffix() {
        // DEFAULT has an empty suffix, so it appends nothing at all, not even the heading.
        if (promptSuffix == null || promptSuffix.isEmpty()) {
            return "";
        }
        // CONCISE, for example, returns two newlines, a "## 输出风格" heading line, then its text. The
        // trailing backslash in the text block joins its two lines into one.
        return "\n\n## 输出风格\n" + promptSuffix;
    }

    /** 判断是否为默认风格（不追加额外内容）。 */
    public boolean isDefault() {
        return this == DEFAULT;
    }

    /** 根据名称查找输出风格，未找到时返回 DEFAULT。 */
    public static OutputStyle fromName(String name) {
        // Null and empty input both fall back to DEFAULT before any comparison.
        if (name == null || name.isEmpty()) {
            return DEFAULT;
        }
        for (OutputStyle style : OutputStyle.values()) {
            // The comparison ignores case, so "Concise" returns CONCISE. An unknown key such as
            // "brief" falls through to DEFAULT, so this method never returns null or throws.
            if (style.name.equalsIgnoreCase(name)) {
                return style;
            }
        }
        return DEFAULT;
    }

    /** 获取所有可选的风格（排除 DEFAULT）。 */
    public static OutputStyle[] selectableValues() {
        // Builds a new array on each call, so callers may modify it. A new constant is not
        // selectable until it is added here as well.
        return new OutputStyle[]{CONCISE, EXPLANATORY, LEARNING};
    }
}
