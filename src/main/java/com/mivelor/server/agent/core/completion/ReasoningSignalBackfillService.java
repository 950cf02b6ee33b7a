/*
 * Pulls hypothesis, evidence and conclusion signals out of free-form model text, such as a finish
 * summary or a thought, and writes them into the AgentContext under "hypotheses", "evidenceMap"
 * and "synthesis". When the context is on the semantic path with an analysis session id and a
 * service is present, new hypotheses and evidence are also sent to an analysis session through
 * AipLogicIntegrationService. backfillFinishSummarySignals is the entry point. It creates the
 * containers and runs the strict tag parser, then falls back to loose "C1: ..." lines and then to
 * one conclusion taken from a heading section. Finally it marks SQL and evidence-set deliverables
 * on the tracker. Entries are deduplicated by id, so parsing the same text again adds nothing.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.progress.ProgressLedger;
import com.mivelor.server.agent.insight.AipLogicIntegrationService;
import com.mivelor.server.agent.insight.Evidence;
import com.mivelor.server.agent.insight.EvidenceDirection;
import com.mivelor.server.agent.insight.Hypothesis;
import com.mivelor.server.agent.insight.HypothesisStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从非标准思考格式中回填结构化推理信号。
 */
public class ReasoningSignalBackfillService {

    private static final Logger log = LoggerFactory.getLogger(ReasoningSignalBackfillService.class);
    /**
     * Group 1 is the id (for example H3) and group 2 is the text up to the next hypothesis,
     * evidence or conclusion tag, or the end. DOTALL lets that text span lines, and the lazy match
     * stops at the first following tag.
     */
    private static final Pattern HYPOTHESIS_PATTERN = Pattern.compile(
            "\\[假设(H\\d+)]\\s*(.+?)(?=\\[假设H|\\[证据|\\[结论|$)", Pattern.DOTALL);
    /**
     * Matches a tag such as [证据E2→H1] followed by one of three verdict words and an optional full-
     * or half-width colon. Groups: 1 is the evidence id, 2 the hypothesis id, 3 the verdict, 4 the
     * text.
     */
    private static final Pattern EVIDENCE_PATTERN = Pattern.compile(
            "\\[证据(E\\d+)→(H\\d+)]\\s*(支持|反驳|不确定)[：:]?\\s*(.+?)(?=\\[证据|\\[假设|\\[结论|$)", Pattern.DOTALL);
    /**
     * The lookahead stops only at another conclusion tag or the end, so hypothesis or evidence
     * tags that follow a conclusion become part of its content.
     */
    private static final Pattern CONCLUSION_PATTERN = Pattern.compile(
            "\\[结论(C\\d+)]\\s*(.+?)(?=\\[结论|$)", Pattern.DOTALL);
    /**
     * Multiline form for untagged lines such as "C2: text", "**C2**：text" or a table row "| C2:
     * text |"; content stops at a pipe or newline. Example: "| **C1**: revenue fell |" gives id C1
     * and content "revenue fell".
     */
    private static final Pattern CONCLUSION_PATTERN_LOOSE = Pattern.compile(
            "(?m)^\\s*(?:\\|\\s*)?\\*{0,2}\\s*(C\\d+)\\s*\\*{0,2}\\s*[:：]\\s*([^|\\n]+?)\\s*(?:\\||$)");
    private static final Pattern MARKDOWN_TABLE_FIRST_CELL = Pattern.compile("^\\|\\s*([^|]+?)\\s*\\|");
    /**
     * Recognises a table separator row such as "|---|:--:|", which marks where the header ends and
     * data rows begin.
     */
    private static final Pattern MARKDOWN_TABLE_SEPARATOR = Pattern.compile("^\\|[\\s\\-:|]+\\|?$");

    /**
     * May be null, in which case both sync methods return without calling it.
     */
    private final AipLogicIntegrationService aipLogicService;

    public ReasoningSignalBackfillService(AipLogicIntegrationService aipLogicService) {
        this.aipLogicService = aipLogicService;
    }

    public void backfillFinishSummarySignals(
            String summary,
            AgentContext context,
            DeliverableTracker tracker) {
        // A null tracker is allowed and only skips the deliverable steps; a null or blank summary
        // or a null context does nothing at all.
        if (summary == null || summary.isBlank() || context == null) {
            return;
        }

        // 确保 Hypothesis/Evidence/Conclusion 结构已初始化
        ensureReasoningContainers(context);

        // 解析结构化标签
        boolean hasAnyStrictTag = summary.contains("[结论C")
                || summary.contains("[证据E")
                || summary.contains("[假设H");
        // Strict parsing runs only when a strict tag prefix is present. The containers created
        // above guarantee that "synthesis" exists for the conclusion step.
        if (hasAnyStrictTag) {
            parseAndStoreReasoningOutput(context, summary);
        }
        // Loose lines are tried only when no strict conclusion tag exists. Narrative inference
        // runs only when the loose pass added nothing, and it then still requires the conclusion
        // list to be empty.
        if (!summary.contains("[结论C")) {
            boolean looseMatched = parseLooseConclusions(context, summary);
            if (!looseMatched) {
                maybeInferNarrativeConclusion(summary, context);
            }
        }

        // SQL 交付物回填
        if (tracker != null && containsSqlBlock(summary) && !tracker.isSqlReady()) {
            // containsSqlBlock is a case-insensitive substring test. The isSqlReady guard keeps an
            // earlier ready mark from being overwritten.
            tracker.markSqlReady("finish");
        }

        // EVIDENCE_SET 交付物回填（仅当任务需要证据时）
        TaskProfile profile = context.getTaskProfile();
        // Either flag on the profile is enough; a missing profile means no evidence-set backfill.
        boolean needsEvidence = profile != null
                && (profile.isNeedsEvidence() || profile.hasDeliverable(DeliverableType.EVIDENCE_SET));
        if (tracker != null && needsEvidence) {
            int evidenceMentions = countTaggedEvidence(summary);
            boolean hasConclusion = summary.contains("[结论C");
            if (evidenceMentions > 0 || hasConclusion) {
                // The count is at least 1, so a summary with a conclusion tag but zero evidence
                // mentions reports 1, while three evidence mentions report 3.
                tracker.markEvidenceSetReady("finish", Math.max(evidenceMentions, 1), null);
            }
        }
    }

    /**
     * 解析并存储推理输出（假设、证据、结论）。
     */
    public void parseAndStoreReasoningOutput(AgentContext context, String thought) {
        // context is not null-checked here, so direct callers must pass a non-null context.
        if (thought == null || thought.isEmpty()) {
            return;
        }

        // When a semantic-path context has an active analysis session, hypotheses and evidence are
        // not parsed into local state at all; only conclusions are extracted below.
        boolean analysisSessionAuthoritative = context.isSemanticAgentPath() && context.hasActiveAnalysisSession();

        if (!analysisSessionAuthoritative) {
            // 1. 解析假设
            Matcher hMatcher = HYPOTHESIS_PATTERN.matcher(thought);
            while (hMatcher.find()) {
                String id = hMatcher.group(1);
                String description = hMatcher.group(2).trim();

                List<Map<String, Object>> hypotheses = context.getHypotheses();
                // Deduplicated by id: the first description seen for an id is kept, and later
                // repeats are ignored and are not synced again.
                boolean exists = hypotheses.stream().anyMatch(h -> id.equals(h.get("id")));
                if (!exists) {
                    Map<String, Object> hypothesis = new HashMap<>();
                    hypothesis.put("id", id);
                    hypothesis.put("description", description);
                    hypothesis.put("status", "proposed");
                    hypotheses.add(hypothesis);
                    log.debug("[RSB] Parsed hypothesis: [{}] {}", id, description.substring(0, Math.min(50, description.length())));
                    syncHypothesisToAnalysisSession(context, id, description);
                }
            }

            // 2. 解析证据
            Matcher eMatcher = EVIDENCE_PATTERN.matcher(thought);
            while (eMatcher.find()) {
                String evidenceId = eMatcher.group(1);
                String hypothesisId = eMatcher.group(2);
                String verdict = eMatcher.group(3);
                String summary = eMatcher.group(4).trim();

                Map<String, List<Map<String, Object>>> evidenceMap = context.getEvidenceMap();
                // Evidence is grouped per hypothesis id. A list is created even when no hypothesis
                // with that id was parsed.
                List<Map<String, Object>> evidenceList = evidenceMap.computeIfAbsent(hypothesisId, k -> new ArrayList<>());

                // Duplicates are checked only within this hypothesis's list, so the same evidence
                // id under two hypotheses is stored twice.
                boolean exists = evidenceList.stream().anyMatch(e -> evidenceId.equals(e.get("id")));
                if (!exists) {
                    Map<String, Object> evidence = new HashMap<>();
                    evidence.put("id", evidenceId);
                    evidence.put("verdict", verdict);
                    // The stored summary is capped at 200 characters, while the untruncated text
                    // is passed to the session sync, which caps it at 500.
                    evidence.put("summary", summary.substring(0, Math.min(200, summary.length())));
                    evidenceList.add(evidence);
                    log.debug("[RSB] Parsed evidence: [{}→{}] {} - {}",
                            evidenceId, hypothesisId, verdict, summary.substring(0, Math.min(50, summary.length())));

                    List<Map<String, Object>> hypotheses = context.getHypotheses();
                    // Only the first hypothesis with a matching id is updated, and the latest new
                    // evidence sets its status. Example: E1 supports H1 and then E2 refutes it, so
                    // H1 ends as "refuted". Any other verdict gives "testing", and an unknown id
                    // changes nothing.
                    for (Map<String, Object> h : hypotheses) {
                        if (hypothesisId.equals(h.get("id"))) {
                            h.put("status", "支持".equals(verdict) ? "supported"
                                    : "反驳".equals(verdict) ? "refuted"
                                    : "testing");
                            break;
                        }
                    }

                    ProgressLedger ledger = context.getProgressLedger();
                    if (ledger != null) {
                        // Called once for each new evidence item, so a hypothesis with several
                        // pieces of evidence is recorded several times.
                        ledger.recordValidatedHypothesis(hypothesisId);
                    }

                    syncEvidenceToAnalysisSession(context, evidenceId, hypothesisId, verdict, summary);
                }
            }
        }

        // 3. 解析结论
        Matcher cMatcher = CONCLUSION_PATTERN.matcher(thought);
        while (cMatcher.find()) {
            String id = cMatcher.group(1);
            String content = cMatcher.group(2).trim();

            @SuppressWarnings("unchecked")
            Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
            if (synthesis != null) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> conclusions =
                        (List<Map<String, Object>>) synthesis.computeIfAbsent("conclusions", k -> new ArrayList<>());
                // Deduplicated by id, and content is capped at 300 characters, the same cap used
                // by the loose and narrative paths.
                boolean exists = conclusions.stream().anyMatch(c -> id.equals(c.get("id")));
                if (!exists) {
                    Map<String, Object> conclusion = new HashMap<>();
                    conclusion.put("id", id);
                    conclusion.put("content", content.substring(0, Math.min(300, content.length())));
                    conclusions.add(conclusion);
                    log.debug("[RSB] Parsed conclusion: [{}] {}", id, content.substring(0, Math.min(50, content.length())));
                }
            }
        }
    }

    private void syncHypothesisToAnalysisSession(AgentContext context, String hypothesisId, String description) {
        // Syncing needs a service, a semantic-path context and an analysis session id; any missing
        // piece makes it a silent no-op.
        if (aipLogicService == null || context == null) {
            return;
        }
        if (!context.isSemanticAgentPath()) {
            return;
        }
        String analysisSessionId = context.getAnalysisSessionId();
        if (analysisSessionId == null) {
            return;
        }
        try {
            // New session hypotheses always start as PROPOSED with a fixed confidence of 0.5,
            // whatever the local status later becomes.
            Hypothesis hypothesis = Hypothesis.builder()
                    .id(hypothesisId)
                    .description(description)
                    .status(HypothesisStatus.PROPOSED)
                    .confidence(0.5)
                    .build();
            aipLogicService.addHypothesis(analysisSessionId, hypothesis, context.getSessionId());
            log.debug("[RSB] Synced hypothesis {} to AnalysisSession {}", hypothesisId, analysisSessionId);
        } catch (Exception e) {
            log.warn("[RSB] Failed to sync hypothesis {} to AnalysisSession: {}", hypothesisId, e.getMessage());
        }
    }

    private void syncEvidenceToAnalysisSession(AgentContext context, String evidenceId,
                                               String hypothesisId, String verdict, String summary) {
        if (aipLogicService == null || context == null) {
            return;
        }
        if (!context.isSemanticAgentPath()) {
            return;
        }
        String analysisSessionId = context.getAnalysisSessionId();
        if (analysisSessionId == null) {
            return;
        }
        try {
            // Uses the same verdict mapping as the local status update: any word other than the
            // two recognised ones becomes INCONCLUSIVE.
            EvidenceDirection direction = "支持".equals(verdict) ? EvidenceDirection.SUPPORTS
                    : "反驳".equals(verdict) ? EvidenceDirection.REFUTES
                    : EvidenceDirection.INCONCLUSIVE;

            Evidence evidence = Evidence.builder()
                    .id(evidenceId)
                    .hypothesisId(hypothesisId)
                    .direction(direction)
                    .judgmentReason(summary.substring(0, Math.min(500, summary.length())))
                    .impactScore(0.5)
                    .build();
            aipLogicService.addEvidence(analysisSessionId, evidence, context.getSessionId());
            log.debug("[RSB] Synced evidence {} to AnalysisSession {}", evidenceId, analysisSessionId);
        } catch (Exception e) {
            log.warn("[RSB] Failed to sync evidence {} to AnalysisSession: {}", evidenceId, e.getMessage());
        }
    }

    /**
     * Returns true only when at least one new conclusion was added; if every match is blank,
     * filtered or a duplicate, it returns false.
     */
    boolean parseLooseConclusions(AgentContext context, String summary) {
        if (summary == null || summary.isBlank() || context == null) {
            return false;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        if (synthesis == null) {
            return false;
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> conclusions =
                (List<Map<String, Object>>) synthesis.computeIfAbsent("conclusions", k -> new ArrayList<>());

        boolean added = false;
        Matcher m = CONCLUSION_PATTERN_LOOSE.matcher(summary);
        while (m.find()) {
            String id = m.group(1);
            String rawContent = m.group(2) == null ? "" : m.group(2).trim();
            if (rawContent.isBlank()) {
                continue;
            }
            // Normalisation strips markup and numbering, and it drops label-like lines, for
            // example ones that end with a colon.
            String normalized = normalizeNarrativeConclusionLine(rawContent);
            if (normalized.isBlank()) {
                continue;
            }

            boolean exists = conclusions.stream().anyMatch(c -> id.equals(c.get("id")));
            if (exists) {
                continue;
            }

            Map<String, Object> conclusion = new HashMap<>();
            conclusion.put("id", id);
            conclusion.put("content", normalized.substring(0, Math.min(300, normalized.length())));
            conclusions.add(conclusion);
            added = true;
            log.debug("[RSB] Parsed loose conclusion: [{}] {}", id, normalized.substring(0, Math.min(50, normalized.length())));
        }
        return added;
    }

    /**
     * 长文本语义报告缺少标准标签时，尝试从结论章节提取一条保守结论。
     */
    private void maybeInferNarrativeConclusion(String summary, AgentContext context) {
        if (summary == null || summary.isBlank() || context == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        if (synthesis == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> conclusions =
                (List<Map<String, Object>>) synthesis.computeIfAbsent("conclusions", k -> new ArrayList<>());
        // Runs only when no conclusion exists yet, so at most one inferred conclusion is ever
        // added.
        if (!conclusions.isEmpty()) {
            return;
        }

        String inferredConclusion = extractNarrativeConclusion(summary);
        if (inferredConclusion == null || inferredConclusion.isBlank()) {
            return;
        }

        Map<String, Object> conclusion = new HashMap<>();
        // The inferred conclusion always takes id C1, which cannot clash because the list was
        // empty.
        conclusion.put("id", "C1");
        conclusion.put("content", inferredConclusion.substring(0, Math.min(300, inferredConclusion.length())));
        conclusions.add(conclusion);
        log.debug("[RSB] Inferred narrative conclusion from finish summary: {}", inferredConclusion);
    }

    String extractNarrativeConclusion(String summary) {
        if (summary == null || summary.isBlank()) {
            return null;
        }

        // CRLF is collapsed so the later split on "\n" leaves no trailing carriage returns. The
        // specific headings are searched first, and the generic conclusion headings only when they
        // yield nothing.
        String normalized = summary.replace("\r\n", "\n");
        String inferred = extractNarrativeConclusionFromSection(normalized, Set.of("核心结论", "关键结论", "关键发现", "主要发现"));
        if (inferred != null) {
            return inferred;
        }
        return extractNarrativeConclusionFromSection(normalized, Set.of("分析结论", "结论摘要", "结论"));
    }

    /**
     * Scans line by line, skipping fenced code. It returns the first usable prose line under a
     * matching heading, or else the first usable data-row cell of a table in that section; another
     * markdown heading ends the section.
     */
    private String extractNarrativeConclusionFromSection(String summary, Set<String> sectionHeadings) {
        boolean inCodeFence = false;
        boolean inTargetSection = false;
        String tableFallback = null;
        boolean sawTableSeparator = false;

        for (String rawLine : summary.split("\n")) {
            String line = rawLine.trim();
            // Fence lines toggle the flag and are skipped, so headings or text inside code blocks
            // are never matched.
            if (line.startsWith("```")) {
                inCodeFence = !inCodeFence;
                continue;
            }
            if (inCodeFence || line.isBlank()) {
                continue;
            }

            // A matching heading starts or restarts the section and clears any table fallback
            // gathered under an earlier matching heading.
            if (matchesNarrativeConclusionHeading(line, sectionHeadings)) {
                inTargetSection = true;
                sawTableSeparator = false;
                tableFallback = null;
                continue;
            }

            // A non-matching heading ends the search once inside the section, and is otherwise
            // ignored.
            if (line.startsWith("#")) {
                if (inTargetSection) {
                    break;
                }
                continue;
            }

            if (!inTargetSection) {
                continue;
            }

            // Table rows before the separator are headers and are skipped. Only the first data row
            // that normalises to non-blank text supplies the fallback, and any later prose line in
            // the section still wins over it.
            if (line.startsWith("|")) {
                if (tableFallback == null) {
                    if (MARKDOWN_TABLE_SEPARATOR.matcher(line).matches()) {
                        sawTableSeparator = true;
                        continue;
                    }
                    if (!sawTableSeparator) {
                        continue;
                    }
                    Matcher cellMatcher = MARKDOWN_TABLE_FIRST_CELL.matcher(line);
                    if (cellMatcher.find()) {
                        String cell = cellMatcher.group(1).trim();
                        String normalizedCell = normalizeNarrativeConclusionLine(cell);
                        if (!normalizedCell.isBlank()) {
                            tableFallback = normalizedCell;
                        }
                    }
                }
                continue;
            }

            String normalizedLine = normalizeNarrativeConclusionLine(line);
            if (!normalizedLine.isBlank()) {
                return normalizedLine;
            }
        }

        // Null when the section was never found or held no usable prose or table cell.
        return tableFallback;
    }

    private boolean matchesNarrativeConclusionHeading(String line, Set<String> sectionHeadings) {
        // Strips the leading hashes and bold markers, then cuts at the colon. Example: "##
        // **核心结论**：如下" becomes "核心结论". If both colon kinds appear, Math.max picks the later one.
        String heading = line.replaceFirst("^#{1,6}\\s*", "")
                .replace("**", "")
                .trim();
        int separatorIndex = Math.max(heading.indexOf('：'), heading.indexOf(':'));
        if (separatorIndex >= 0) {
            heading = heading.substring(0, separatorIndex).trim();
        }
        return sectionHeadings.contains(heading);
    }

    private String normalizeNarrativeConclusionLine(String line) {
        if (line == null) {
            return "";
        }

        // Removes bold and code markers, then one leading bullet, one list number such as "1." or
        // "2、", a [C1] or [结论C1] tag, and a quote marker, in that order.
        String normalized = line.trim()
                .replace("**", "")
                .replace("`", "")
                .replaceFirst("^[-*+•]\\s*", "")
                .replaceFirst("^\\d+[.)、]\\s*", "")
                .replaceFirst("^\\[(?:结论)?C\\d+\\]\\s*", "")
                .replaceFirst("^>\\s*", "")
                .trim();

        // Lines that are empty, end with a colon (labels introducing a list) or start with one of
        // the listed prefixes are rejected as non-conclusions by returning "".
        if (normalized.isBlank()
                || normalized.endsWith(":")
                || normalized.endsWith("：")
                || normalized.startsWith("总计")
                || normalized.startsWith("执行SQL")
                || normalized.startsWith("执行的 SQL")
                || normalized.startsWith("数据表")
                || normalized.startsWith("证据集")
                || normalized.startsWith("SQL")) {
            return "";
        }

        return normalized;
    }

    /**
     * Only absent keys are filled, so existing containers and their contents are kept.
     */
    private void ensureReasoningContainers(AgentContext context) {
        if (context.get("hypotheses") == null) {
            context.put("hypotheses", new ArrayList<Map<String, Object>>());
        }
        if (context.get("evidenceMap") == null) {
            context.put("evidenceMap", new HashMap<String, List<Map<String, Object>>>());
        }
        if (context.get("synthesis") == null) {
            context.put("synthesis", new HashMap<String, Object>());
        }
    }

    private boolean containsSqlBlock(String summary) {
        // Locale.ROOT keeps lowercasing independent of the default locale. A match on "select " or
        // "with " anywhere in the text counts, not only inside a fenced block.
        String lower = summary.toLowerCase(Locale.ROOT);
        return lower.contains("```sql")
                || lower.contains("select ")
                || lower.contains("with ");
    }

    private int countTaggedEvidence(String summary) {
        // Counts every occurrence, bracketed or not, including repeated mentions of the same id.
        // Example: "[证据E1→H1] ... 证据E1" counts 2.
        Matcher matcher = Pattern.compile("(\\[证据E\\d+|证据E\\d+)").matcher(summary);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
