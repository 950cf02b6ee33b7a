/*
 * Decides whether a query goal is a simple lookup. The goal is lowercased, two keyword checks can
 * reject it outright, and the remaining keyword and pattern matches each add weighted points. A
 * total of 5 or more counts as simple, and containsAny is the substring test behind most of the
 * checks.
 */
package com.mivelor.server.agent.core;

import java.util.Locale;

/** Input: compact query goal. Output: simple-query classification helpers. Pos: intent boundary. */
public final class QueryIntentClassifier {
  private QueryIntentClassifier() {
  }

  public static boolean isSimpleQueryGoal(String goal) {
    if (goal == null || goal.isBlank()) {
      return false;
    }
    String lower = goal.toLowerCase(Locale.ROOT);

    boolean isAnalysisRequest = containsAny(lower, "\u5206\u6790", "\u8d8b\u52bf", "\u5f52\u56e0", "\u539f\u56e0", "\u4e3a\u4ec0\u4e48",
        "\u4e3a\u4f55", "\u6839\u56e0", "\u5bf9\u6bd4", "\u6bd4\u8f83", "\u5dee\u5f02", "\u53d8\u5316", "\u62c6\u89e3",
        "\u6d1e\u5bdf", "\u5206\u5e03", "\u5360\u6bd4", "\u8bc4\u4f30", "\u8bca\u65ad", "\u6316\u6398", "\u626b\u63cf",
        "\u4f18\u5316", "\u6539\u8fdb", "\u5efa\u8bae", "\u63a8\u8350");
    if (isAnalysisRequest) {
      return false;
    }
    // Rejects only when each of the three keyword groups contributes at least one match.
    boolean isAnalyticalTopN = (lower.contains("\u6700\u5927") || lower.contains("\u6700\u5c0f") || lower.contains("\u5360\u7528"))
        && (lower.contains("\u8868") || lower.contains("\u5b58\u50a8"))
        && (lower.contains("\u5206\u6790") || lower.contains("\u7edf\u8ba1") || lower.contains("\u7a7f\u900f"));
    if (isAnalyticalTopN) {
      return false;
    }

    int simpleScore = 0;
    if (containsAny(lower, "\u660e\u7ec6", "\u5931\u8d25\u4efb\u52a1\u660e\u7ec6", "\u4efb\u52a1\u660e\u7ec6", "\u660e\u7ec6\u5217\u8868")) {
      simpleScore += 10;
    }
    if (containsAny(lower, "\u5217\u51fa", "\u663e\u793a", "\u5c55\u793a")) {
      simpleScore += 5;
    }
    // matches must cover the whole string, and by default . does not match line terminators, so a
    // goal containing a line break never earns these 8 points.
    if (lower.matches(".*(\u6700\u8fd1|\u8fd1\\d+).*(\u4efb\u52a1|\u8bb0\u5f55|\u6570\u636e).*")) {
      simpleScore += 8;
    }
    if (containsAny(lower, "\u67e5\u770b", "\u67e5\u8be2", "\u83b7\u53d6")) {
      simpleScore += 2;
    }
    if ((lower.contains("top") || lower.contains("\u6392\u884c"))
        && !containsAny(lower, "\u5206\u6790", "\u8d8b\u52bf", "\u5f52\u56e0")) {
      simpleScore += 3;
    }
    // A rule worth 5 or more is enough on its own; the lookup rule alone gives 2 and fails, while
    // adding the top rule's 3 reaches exactly 5.
    return simpleScore >= 5;
  }

  public static boolean containsAny(String text, String... needles) {
    // Null or blank text, or an empty needle array, gives false; null or blank needles are
    // skipped.
    if (text == null || text.isBlank() || needles == null || needles.length == 0) {
      return false;
    }
    for (String needle : needles) {
      if (needle != null && !needle.isBlank() && text.contains(needle)) {
        return true;
      }
    }
    return false;
  }
}
