/*
 * Provides three agent tools over the current session's archive in the workspace: list summarises
 * every query result, message and plan version; read returns one item or a page; grep searches
 * them line by line. Each factory wraps a lambda in a ToolSkill that first resolves the session id
 * from the AgentContext, then calls WorkspaceService and answers with a plain map whose success
 * flag tells the outcome. Exceptions from the workspace are caught and turned into failure maps.
 * The class keeps no state beyond constants and one shared ObjectMapper.
 */
package com.mivelor.server.agent.skills.builtin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.agent.skills.SkillParameter;
import com.mivelor.server.agent.skills.ToolSkill;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 会话归档工具三件套：listSessionArchive（枚举）、readSessionArchive（读取详情）、
 * grepSessionArchive（关键词搜索）。
 *
 * <p>归档是当前会话在工作区 sessions/&lt;sessionId&gt;/ 下持久化的内容：查询结果
 * （query-results/&lt;ref&gt;.json）、消息（messages.ndjson）与计划版本（plan-versions.ndjson）。
 * 三个工具都只读当前 AgentContext 的会话。</p>
 */
public final class SessionArchiveSkills {

    public static final String CATEGORY_QUERY_RESULT = "queryResult";
    public static final String CATEGORY_MESSAGE = "message";
    public static final String CATEGORY_PLAN_VERSION = "planVersion";
    /**
     * These are the accepted category values. read rejects anything else, while grep given an
     * unknown category enters none of its three branches and reports zero matches with success
     * true.
     */
    private static final List<String> CATEGORIES = List.of(CATEGORY_QUERY_RESULT, CATEGORY_MESSAGE, CATEGORY_PLAN_VERSION);

    private static final int DEFAULT_PAGE_SIZE = 50;
    /**
     * Caps message previews and grep snippets; longer text is cut to this many characters and gets
     * "..." appended.
     */
    private static final int PREVIEW_CHARS = 120;
    private static final int DEFAULT_GREP_LIMIT = 20;

    /**
     * Used only by toText to pretty-print archive records.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SessionArchiveSkills() {
    }

    public static Skill list(WorkspaceService workspaceService) {
        return new ToolSkill(
                "listSessionArchive",
                "列出当前会话的归档内容：查询结果（ref）、历史消息与计划版本",
                new SkillParameter[]{},
                (args, ctx) -> {
                    // A null context or a blank session id both end here, before any workspace
                    // access.
                    String sessionId = sessionIdOf(ctx);
                    if (sessionId == null) {
                        return failure("当前没有会话，无法读取归档");
                    }
                    try {
                        List<Map<String, Object>> queryResults = new ArrayList<>();
                        for (Map<String, Object> ref : workspaceService.listSessionQueryResultRefs(sessionId)) {
                            Map<String, Object> entry = new LinkedHashMap<>(ref);
                            // Each listed ref is copied and enriched from its stored file, one
                            // load per ref; a ref whose file loads as null keeps only the listing
                            // fields.
                            Map<String, Object> stored = workspaceService.loadSessionQueryResult(sessionId, String.valueOf(ref.get("ref")));
                            if (stored != null) {
                                putIfNotNull(entry, "sql", stored.get("sql"));
                                putIfNotNull(entry, "rowCount", rowCountOf(stored));
                                putIfNotNull(entry, "timestamp", stored.get("timestamp"));
                            }
                            queryResults.add(entry);
                        }
                        List<Map<String, Object>> messages = new ArrayList<>();
                        List<Map<String, Object>> storedMessages = workspaceService.loadSessionMessages(sessionId);
                        for (int i = 0; i < storedMessages.size(); i++) {
                            Map<String, Object> message = storedMessages.get(i);
                            Map<String, Object> entry = new LinkedHashMap<>();
                            // index is the list position, which readSessionArchive also accepts as
                            // ref when no message id matches.
                            entry.put("index", i);
                            putIfNotNull(entry, "id", message.get("id"));
                            putIfNotNull(entry, "role", message.get("role"));
                            // Only a preview of the content is listed; the full record comes from
                            // readSessionArchive.
                            entry.put("preview", preview(message.get("content")));
                            messages.add(entry);
                        }
                        List<Map<String, Object>> planVersions = new ArrayList<>();
                        for (Map<String, Object> version : workspaceService.loadSessionPlanVersions(sessionId)) {
                            Map<String, Object> entry = new LinkedHashMap<>();
                            putIfNotNull(entry, "version", version.get("version"));
                            putIfNotNull(entry, "action", version.get("action"));
                            putIfNotNull(entry, "timestamp", version.get("timestamp"));
                            planVersions.add(entry);
                        }
                        Map<String, Object> result = new LinkedHashMap<>();
                        result.put("success", true);
                        result.put("sessionId", sessionId);
                        result.put("queryResults", queryResults);
                        result.put("messages", messages);
                        result.put("planVersions", planVersions);
                        result.put("message", String.format("归档：查询结果 %d 个，消息 %d 条，计划版本 %d 个",
                                queryResults.size(), messages.size(), planVersions.size()));
                        return result;
                    } catch (Exception e) {
                        return failure("读取会话归档失败: " + e.getMessage());
                    }
                });
    }

    public static Skill read(WorkspaceService workspaceService) {
        return new ToolSkill(
                "readSessionArchive",
                "读取当前会话归档中的一项：查询结果按 ref 分页读取行；消息按下标或 id 读取（不给 ref 则分页列出）；计划版本按版本号读取",
                new SkillParameter[]{
                        SkillParameter.enumeration("category", "归档类别", true, CATEGORIES),
                        SkillParameter.string("ref", "查询结果 ref / 消息下标或 id / 计划版本号", false),
                        SkillParameter.string("offset", "分页起始行（默认 0）", false),
                        SkillParameter.string("limit", "分页行数（默认 50）", false)
                },
                (args, ctx) -> {
                    String sessionId = sessionIdOf(ctx);
                    if (sessionId == null) {
                        return failure("当前没有会话，无法读取归档");
                    }
                    String category = SkillArgUtils.asString(args.get("category"), "");
                    String ref = SkillArgUtils.asString(args.get("ref"), null);
                    // Non-numeric or negative offsets become 0, and limits below 1 become 1; e.g.
                    // offset "-5" reads from 0, and limit "0" returns one item.
                    int offset = Math.max(0, asInt(args.get("offset"), 0));
                    int limit = Math.max(1, asInt(args.get("limit"), DEFAULT_PAGE_SIZE));
                    try {
                        // category defaults to an empty string, so a missing category reaches the
                        // default branch, whose error lists the valid names.
                        return switch (category) {
                            case CATEGORY_QUERY_RESULT -> readQueryResult(workspaceService, sessionId, ref, offset, limit);
                            case CATEGORY_MESSAGE -> readMessages(workspaceService, sessionId, ref, offset, limit);
                            // Plan versions ignore offset and limit.
                            case CATEGORY_PLAN_VERSION -> readPlanVersion(workspaceService, sessionId, ref);
                            default -> failure("未知归档类别: " + category + "（可选: " + String.join(", ", CATEGORIES) + "）");
                        };
                    } catch (Exception e) {
                        return failure("读取会话归档失败: " + e.getMessage());
                    }
                });
    }

    public static Skill grep(WorkspaceService workspaceService) {
        return new ToolSkill(
                "grepSessionArchive",
                "在当前会话归档（查询结果、消息、计划版本）中按关键词或正则搜索，返回命中片段",
                new SkillParameter[]{
                        SkillParameter.string("pattern", "关键词或正则（不区分大小写）", true),
                        SkillParameter.enumeration("category", "只搜索某一类归档（留空搜索全部）", false, CATEGORIES),
                        SkillParameter.string("limit", "最多返回的命中数（默认 20）", false)
                },
                (args, ctx) -> {
                    String sessionId = sessionIdOf(ctx);
                    if (sessionId == null) {
                        return failure("当前没有会话，无法读取归档");
                    }
                    String patternText = SkillArgUtils.asString(args.get("pattern"), "");
                    String category = SkillArgUtils.asString(args.get("category"), null);
                    int limit = Math.max(1, asInt(args.get("limit"), DEFAULT_GREP_LIMIT));
                    Pattern pattern;
                    // Matching is case-insensitive, including non-ASCII letters, and find() hits
                    // anywhere within a line; text such as "sum(" fails to compile and is then
                    // matched literally.
                    try {
                        pattern = Pattern.compile(patternText, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    } catch (PatternSyntaxException e) {
                        // Text that is not a valid regex is searched for literally.
                        pattern = Pattern.compile(Pattern.quote(patternText), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    }
                    try {
                        List<Map<String, Object>> matches = new ArrayList<>();
                        // total counts every matching line across all searched items, even after
                        // matches is full, so matchCount can exceed the number of matches
                        // returned.
                        int total = 0;
                        if (category == null || CATEGORY_QUERY_RESULT.equals(category)) {
                            for (Map<String, Object> ref : workspaceService.listSessionQueryResultRefs(sessionId)) {
                                String refId = String.valueOf(ref.get("ref"));
                                Map<String, Object> stored = workspaceService.loadSessionQueryResult(sessionId, refId);
                                // Query results are searched as pretty-printed JSON, so line
                                // numbers refer to that rendering.
                                total += collectMatches(pattern, CATEGORY_QUERY_RESULT, refId, toText(stored), matches, limit);
                            }
                        }
                        if (category == null || CATEGORY_MESSAGE.equals(category)) {
                            List<Map<String, Object>> messages = workspaceService.loadSessionMessages(sessionId);
                            for (int i = 0; i < messages.size(); i++) {
                                Object content = messages.get(i).get("content");
                                // A message's ref is its list index as a string; only content is
                                // searched, not id or role.
                                total += collectMatches(pattern, CATEGORY_MESSAGE, String.valueOf(i),
                                        content != null ? String.valueOf(content) : "", matches, limit);
                            }
                        }
                        if (category == null || CATEGORY_PLAN_VERSION.equals(category)) {
                            for (Map<String, Object> version : workspaceService.loadSessionPlanVersions(sessionId)) {
                                // Plan versions are serialised whole, so all their fields are
                                // searchable.
                                total += collectMatches(pattern, CATEGORY_PLAN_VERSION, String.valueOf(version.get("version")),
                                        toText(version), matches, limit);
                            }
                        }
                        Map<String, Object> result = new LinkedHashMap<>();
                        result.put("success", true);
                        result.put("pattern", patternText);
                        result.put("matchCount", total);
                        result.put("matches", matches);
                        // E.g. with 35 matching lines and the default limit, the message reports
                        // 35 matches and 20 returned.
                        result.put("message", total == 0 ? "归档中没有匹配 " + patternText + " 的内容"
                                : String.format("共 %d 处匹配，返回 %d 处", total, matches.size()));
                        return result;
                    } catch (Exception e) {
                        return failure("搜索会话归档失败: " + e.getMessage());
                    }
                });
    }

    // ---- read ----

    private static Map<String, Object> readQueryResult(WorkspaceService workspaceService, String sessionId,
                                                       String ref, int offset, int limit) throws Exception {
        if (ref == null) {
            return failure("读取查询结果需要 ref（可先调用 listSessionArchive 查看）");
        }
        Map<String, Object> stored = workspaceService.loadSessionQueryResult(sessionId, ref);
        if (stored == null) {
            return failure("归档中没有查询结果: " + ref);
        }
        // A missing or non-list rows value is read as an empty list, giving an empty page rather
        // than an error.
        List<?> rows = stored.get("rows") instanceof List<?> list ? list : List.of();
        // from is clamped to the row count so subList never throws: with 30 rows, offset 40 and
        // limit 50 give from 30 and to 30, an empty page and hasMore false.
        int from = Math.min(offset, rows.size());
        int to = Math.min(rows.size(), from + limit);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("category", CATEGORY_QUERY_RESULT);
        result.put("ref", ref);
        putIfNotNull(result, "sql", stored.get("sql"));
        putIfNotNull(result, "columns", stored.get("columns"));
        // rowCount is the stored count when it is numeric, otherwise the length of rows, and does
        // not depend on the page.
        result.put("rowCount", rowCountOf(stored));
        // The page is copied into a new list, so the result holds no view into the stored list.
        result.put("rows", new ArrayList<>(rows.subList(from, to)));
        result.put("hasMore", to < rows.size());
        // pageInfo echoes the requested limit, not the size of the page actually returned.
        result.put("pageInfo", pageInfo(from, limit, rows.size()));
        return result;
    }

    private static Map<String, Object> readMessages(WorkspaceService workspaceService, String sessionId,
                                                    String ref, int offset, int limit) throws Exception {
        List<Map<String, Object>> messages = workspaceService.loadSessionMessages(sessionId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("category", CATEGORY_MESSAGE);
        // With a ref one whole record is returned; without one, messages are paged like query
        // rows.
        if (ref != null) {
            Map<String, Object> found = null;
            for (Map<String, Object> message : messages) {
                // Ids are tried before indexes, so a message whose id is "3" wins over the message
                // at position 3.
                if (ref.equals(String.valueOf(message.get("id")))) {
                    found = message;
                    break;
                }
            }
            if (found == null) {
                // A ref that is not an integer gives -1 and so fails the range check.
                int index = asInt(ref, -1);
                if (index >= 0 && index < messages.size()) {
                    found = messages.get(index);
                }
            }
            if (found == null) {
                return failure("归档中没有消息: " + ref);
            }
            result.put("ref", ref);
            result.put("record", found);
            return result;
        }
        int from = Math.min(offset, messages.size());
        int to = Math.min(messages.size(), from + limit);
        result.put("messages", new ArrayList<>(messages.subList(from, to)));
        result.put("hasMore", to < messages.size());
        result.put("pageInfo", pageInfo(from, limit, messages.size()));
        return result;
    }

    private static Map<String, Object> readPlanVersion(WorkspaceService workspaceService, String sessionId,
                                                       String ref) throws Exception {
        List<Map<String, Object>> versions = workspaceService.loadSessionPlanVersions(sessionId);
        // An empty archive fails even without a ref, since there is no newest version to return.
        if (versions.isEmpty()) {
            return failure("归档中没有计划版本");
        }
        // Without a ref the newest version is read.
        Map<String, Object> found = ref == null ? versions.get(versions.size() - 1) : null;
        if (found == null) {
            for (Map<String, Object> version : versions) {
                // Versions are compared as strings, so ref "2" matches a stored number 2 but "02"
                // does not.
                if (ref.equals(String.valueOf(version.get("version")))) {
                    found = version;
                    break;
                }
            }
        }
        if (found == null) {
            return failure("归档中没有计划版本: " + ref);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("category", CATEGORY_PLAN_VERSION);
        // ref in the result is the found version number, also when the caller gave none.
        result.put("ref", String.valueOf(found.get("version")));
        result.put("planVersion", found);
        return result;
    }

    // ---- helpers ----

    /**
     * Adds up to `limit` matches overall (one snippet per matching line) and returns how many lines
     * of this text matched.
     */
    private static int collectMatches(Pattern pattern, String category, String ref, String text,
                                      List<Map<String, Object>> matches, int limit) {
        int count = 0;
        // \R splits on any line break, so the stored line numbers are 1-based positions in this
        // split.
        String[] lines = text.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            if (!pattern.matcher(lines[i]).find()) {
                continue;
            }
            count++;
            // Lines past the limit are still counted but not stored; the limit applies to the one
            // list shared across all items, not to each item.
            if (matches.size() < limit) {
                Map<String, Object> match = new LinkedHashMap<>();
                match.put("category", category);
                match.put("ref", ref);
                match.put("line", i + 1);
                // Snippets are trimmed before the preview cut, so the kept characters start at the
                // first non-blank one.
                match.put("snippet", preview(lines[i].trim()));
                matches.add(match);
            }
        }
        return count;
    }

    /**
     * Pretty JSON, so each row or field lands on its own line for grep.
     */
    private static String toText(Object value) {
        // Null becomes an empty string, which still splits into one empty line; a pattern matching
        // empty text, such as ".*", then counts one hit for a missing query result.
        if (value == null) {
            return "";
        }
        try {
            // If serialisation fails, the value's toString is searched instead.
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    private static Object rowCountOf(Map<String, Object> stored) {
        // A numeric rowCount field wins; otherwise the size of a rows list is used, or null when
        // neither exists, which putIfNotNull then drops from the listing.
        if (stored.get("rowCount") instanceof Number n) {
            return n;
        }
        return stored.get("rows") instanceof List<?> rows ? rows.size() : null;
    }

    private static Map<String, Object> pageInfo(int offset, int limit, int total) {
        Map<String, Object> pageInfo = new LinkedHashMap<>();
        pageInfo.put("offset", offset);
        pageInfo.put("limit", limit);
        pageInfo.put("total", total);
        return pageInfo;
    }

    private static String preview(Object content) {
        String text = content != null ? String.valueOf(content) : "";
        // E.g. a 200-character message becomes its first 120 characters plus "...", 123 characters
        // in all.
        return text.length() > PREVIEW_CHARS ? text.substring(0, PREVIEW_CHARS) + "..." : text;
    }

    private static String sessionIdOf(AgentContext ctx) {
        String sessionId = ctx != null ? ctx.getSessionId() : null;
        // Blank ids are treated like absent ones, so every tool fails with the same no-session
        // message.
        return sessionId != null && !sessionId.isBlank() ? sessionId : null;
    }

    /**
     * Used for offsets, limits and message indexes; a missing, blank or non-integer value gives
     * the fallback instead of an error.
     */
    private static int asInt(Object value, int fallback) {
        String text = SkillArgUtils.asString(value, null);
        if (text == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Failure maps hold only success=false and error; the tool lambdas return them in place of
     * their success maps.
     */
    private static Map<String, Object> failure(String error) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", false);
        result.put("error", error);
        return result;
    }
}
