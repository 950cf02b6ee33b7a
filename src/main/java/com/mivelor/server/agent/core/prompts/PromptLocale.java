/*
 * Maps a configured language string to a prompt locale, returning English for null or any value
 * other than CN, ZH or ZH_CN.
 */
package com.mivelor.server.agent.core.prompts;

/**
 * 提示词语言。
 */
public enum PromptLocale {
    /** 中文 */
    CN,
    /** 英文（默认） */
    EN;

    public static PromptLocale fromConfig(String raw) {
        if (raw == null) {
            return EN;
        }
        // Trimming and upper-casing first lets inputs such as " zh_cn " match ZH_CN.
        String v = raw.trim().toUpperCase();
        if ("CN".equals(v) || "ZH".equals(v) || "ZH_CN".equals(v)) {
            return CN;
        }
        return EN;
    }

    public boolean isEnglish() {
        return this == EN;
    }

    public boolean isChinese() {
        return this == CN;
    }
}
