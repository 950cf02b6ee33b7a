/*
 * Holds a finished system prompt with the counts of its characters treated as cached and uncached,
 * from which totals, a savings estimate and a summary string are derived. fromBuilder reads the
 * text and counts from the builder's stats result, while fromPlainText counts everything as
 * uncached.
 */
package com.mivelor.server.agent.core;

import java.util.Collections;
import java.util.List;

/** Input: SystemPromptBuilder. Output: prompt text with cached/uncached size stats. */
public class PromptEnvelope {
  private final String plainText;
  private final List<SystemPromptSection> sections;
  private final int cachedChars;
  private final int uncachedChars;

  private PromptEnvelope(String plainText, List<SystemPromptSection> sections,
                        int cachedChars, int uncachedChars) {
    this.plainText = plainText;
    // Null becomes an empty list; otherwise the list is wrapped in a read-only view, not a copy,
    // so changes to the source list still show through.
    this.sections = sections != null ? Collections.unmodifiableList(sections) : Collections.emptyList();
    this.cachedChars = cachedChars;
    this.uncachedChars = uncachedChars;
  }

  public static PromptEnvelope fromBuilder(SystemPromptBuilder builder) {
    SystemPromptBuilder.BuildResult result = builder.buildWithStats();
    return new PromptEnvelope(
        result.getPrompt(),
        builder.getSections(),
        result.getCachedChars(),
        result.getUncachedChars()
    );
  }

  public static PromptEnvelope fromPlainText(String plainText) {
    // A null text throws NullPointerException at length().
    return new PromptEnvelope(plainText, Collections.emptyList(), 0, plainText.length());
  }

  public String getPlainText() { return plainText; }
  public List<SystemPromptSection> getSections() { return sections; }
  public int getCachedChars() { return cachedChars; }
  public int getUncachedChars() { return uncachedChars; }
  public int getTotalChars() { return cachedChars + uncachedChars; }

  public boolean hasCacheableContent() {
    return cachedChars > 0;
  }

  public double estimateCacheSavingsRatio() {
    int total = getTotalChars();
    if (total == 0) return 0.0;
    // With 1000 cached and 250 uncached characters this gives 1000 * 0.72 / 1250 = 0.576, which
    // getSummary prints as 57.6%.
    return (double) cachedChars * 0.8 * 0.9 / total;
  }

  public String getSummary() {
    return String.format("PromptEnvelope{sections=%d, cached=%d, uncached=%d, savings=%.1f%%}",
        sections.size(), cachedChars, uncachedChars, estimateCacheSavingsRatio() * 100);
  }

  @Override
  public String toString() {
    return getSummary();
  }
}
