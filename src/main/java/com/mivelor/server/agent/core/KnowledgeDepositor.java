/*
 * Records what an agent learns about data tables as JSON files in the workspace, and reads it
 * back. Each project and table pair has its own file under knowledge/tables holding schema and
 * usage counters. A shared relations.json counts pairs of tables seen in the same SQL,
 * sql-patterns.json counts parameterized queries by hash, and each insight gets its own file in a
 * year/month folder. Every update reads the stored record (or starts an empty one), changes it in
 * memory and writes the whole record back. Deposit methods log failures instead of throwing them,
 * so a caller's main work is not stopped by a bad write.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only collaborator is WorkspaceService, which it uses for every file read,
 * write and tree listing.
 */
@Service
public class KnowledgeDepositor {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeDepositor.class);

    private final WorkspaceService workspaceService;
    /**
     * Built with default settings, so reading JSON that has a property with no matching setter
     * fails; this is why SQLPatternItem marks its derived successRate as ignored on read.
     */
    private final ObjectMapper objectMapper;

    /**
     * Matches single-quoted text without crossing a quote, so two quoted values on one line become
     * two separate literals.
     */
    private static final Pattern STRING_LITERAL = Pattern.compile("'[^']*'");
    /**
     * Word boundaries keep digits inside identifiers: in "t1" there is no boundary between t and
     * 1, so it stays as is, while "LIMIT 100" becomes "LIMIT ?" and "3.14" becomes "?".
     */
    private static final Pattern NUMBER_LITERAL = Pattern.compile("\\b\\d+\\.?\\d*\\b");
    private static final Pattern DATE_LITERAL = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    /**
     * Captures the dotted name after FROM or JOIN in any case, e.g. "select * from db.orders o
     * join users u" gives db.orders and users; a subquery such as "FROM (" is not captured because
     * "(" is outside the character class.
     */
    private static final Pattern TABLE_PATTERN = Pattern.compile("(?:FROM|JOIN)\\s+([\\w.]+)", Pattern.CASE_INSENSITIVE);

    public KnowledgeDepositor(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Records one query's use of a table: the query count goes up by one, each listed column's
     * count goes up by one per listing (columns [id, id, name] add 2 to id and 1 to name), and the
     * purpose is kept if it is new.
     */
    public void depositTableKnowledge(String sessionId, String project, String tableName,
                                      List<String> usedColumns, String queryPurpose) {
        // The same path is built by the schema deposit and by getTableKnowledge, so usage and
        // schema for one project and table build up in a single file.
        String path = "knowledge/tables/" + project + "." + tableName + ".json";

        try {
            // A missing or unreadable file gives a fresh record, so the project and table name are
            // set on every call to fill it in.
            TableKnowledge knowledge = loadTableKnowledge(path);
            knowledge.setProject(project);
            knowledge.setTableName(tableName);
            knowledge.incrementQueryCount();
            knowledge.setLastQueried(System.currentTimeMillis());

            if (usedColumns != null) {
                for (String col : usedColumns) {
                    knowledge.incrementColumnUsage(col);
                }
            }

            if (queryPurpose != null) {
                knowledge.addQueryPurpose(queryPurpose);
            }

            // The whole record is written back, so the counts read at the start of this call are
            // the base for the new ones.
            workspaceService.writeFile(path, objectMapper.writeValueAsString(knowledge));
            log.info("[KnowledgeDepositor] Deposited table knowledge: {}.{}", project, tableName);
        } catch (Exception e) {
            log.error("[KnowledgeDepositor] Failed to deposit table knowledge: {}.{}", project, tableName, e);
        }
    }

    /**
     * Takes a schema lookup result map that needs success set to Boolean TRUE plus string project
     * and table entries; columns and partitionColumns are lists of maps with name, type and
     * comment. Usage counters already stored are kept.
     */
    public void depositTableSchemaKnowledge(String sessionId, Map<String, Object> schemaResult) {
        // A "true" string or a missing flag is not Boolean.TRUE, so such results are skipped
        // silently.
        if (schemaResult == null || !Boolean.TRUE.equals(schemaResult.get("success"))) {
            return;
        }

        // These casts are outside the try block, so a non-string project or table throws a
        // ClassCastException to the caller instead of being logged.
        String project = (String) schemaResult.get("project");
        String table = (String) schemaResult.get("table");

        if (project == null || table == null) return;

        String path = "knowledge/tables/" + project + "." + table + ".json";

        try {
            TableKnowledge knowledge = loadTableKnowledge(path);
            knowledge.setProject(project);
            knowledge.setTableName(table);
            // The comment is overwritten on every call, becoming null when the result has none.
            knowledge.setComment((String) schemaResult.get("comment"));

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> columns = (List<Map<String, Object>>) schemaResult.get("columns");
            // A present column list replaces the stored one as a whole; when the key is absent the
            // stored columns stay.
            if (columns != null) {
                List<ColumnInfo> columnInfos = new ArrayList<>();
                for (Map<String, Object> col : columns) {
                    ColumnInfo ci = new ColumnInfo();
                    ci.setName((String) col.get("name"));
                    ci.setType((String) col.get("type"));
                    ci.setComment((String) col.get("comment"));
                    columnInfos.add(ci);
                }
                knowledge.setColumns(columnInfos);
            }

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> partitionColumns = (List<Map<String, Object>>) schemaResult.get("partitionColumns");
            // An empty or absent partition list leaves the stored partition columns and the
            // partitioned flag as they were; nothing here sets the flag back to false.
            if (partitionColumns != null && !partitionColumns.isEmpty()) {
                List<ColumnInfo> partitionInfos = new ArrayList<>();
                for (Map<String, Object> col : partitionColumns) {
                    ColumnInfo ci = new ColumnInfo();
                    ci.setName((String) col.get("name"));
                    ci.setType((String) col.get("type"));
                    ci.setComment((String) col.get("comment"));
                    ci.setPartition(true);
                    partitionInfos.add(ci);
                }
                knowledge.setPartitionColumns(partitionInfos);
                knowledge.setPartitioned(true);
            }

            // lastUpdated marks schema refreshes, while lastQueried, set by depositTableKnowledge,
            // marks usage.
            knowledge.setLastUpdated(System.currentTimeMillis());

            workspaceService.writeFile(path, objectMapper.writeValueAsString(knowledge));
            log.info("[KnowledgeDepositor] Deposited table schema knowledge: {}.{}", project, table);
        } catch (Exception e) {
            log.error("[KnowledgeDepositor] Failed to deposit table schema knowledge: {}.{}", project, table, e);
        }
    }

    // Missing or unreadable files yield an empty record
    private TableKnowledge loadTableKnowledge(String path) {
        try {
            String json = workspaceService.readFile(path);
            return objectMapper.readValue(json, TableKnowledge.class);
        } catch (Exception e) {
            return new TableKnowledge();
        }
    }

    /**
     * Never returns null: a missing or unreadable file gives an empty record with null names and
     * zero counts.
     */
    public TableKnowledge getTableKnowledge(String project, String tableName) {
        String path = "knowledge/tables/" + project + "." + tableName + ".json";
        return loadTableKnowledge(path);
    }

    /**
     * Adds one use of a table pair. On first sight the entry stores table1 and table2 in the order
     * of that call; later calls with the pair swapped only add to the same entry. A null join
     * condition is ignored, but the use is still counted.
     */
    public void updateTableRelations(String sessionId, String table1, String table2, String joinCondition) {
        String path = "knowledge/tables/relations.json";

        try {
            TableRelations relations = loadTableRelations(path);
            // Order-independent key so A<->B and B<->A share one entry
            String key = table1.compareTo(table2) < 0 ? table1 + "<->" + table2 : table2 + "<->" + table1;

            // Mutates the loaded map in place, so writing relations afterwards stores the new or
            // updated entry.
            TableRelation relation = relations.getRelations().computeIfAbsent(key, k -> {
                TableRelation r = new TableRelation();
                r.setTable1(table1);
                r.setTable2(table2);
                return r;
            });

            relation.addJoinCondition(joinCondition);
            relation.incrementUsageCount();
            relation.setLastUsed(System.currentTimeMillis());

            workspaceService.writeFile(path, objectMapper.writeValueAsString(relations));
            log.info("[KnowledgeDepositor] Updated table relation: {} <-> {}", table1, table2);
        } catch (Exception e) {
            log.error("[KnowledgeDepositor] Failed to update table relations", e);
        }
    }

    /**
     * Pairs every table named after FROM or JOIN: tables a, b and c give the pairs a-b, a-c and
     * b-c, each a separate read and write of relations.json. A table named twice forms a pair with
     * itself, and the condition recorded is the fixed word "JOIN", not the query's ON clause.
     */
    public void extractTableRelationsFromSql(String sessionId, String sql) {
        if (sql == null || sql.isEmpty()) return;

        List<String> tables = new ArrayList<>();
        Matcher tableMatcher = TABLE_PATTERN.matcher(sql);
        while (tableMatcher.find()) {
            tables.add(tableMatcher.group(1));
        }

        // With fewer than two tables there is no pair, and relations.json is not touched.
        if (tables.size() >= 2) {
            for (int i = 0; i < tables.size() - 1; i++) {
                for (int j = i + 1; j < tables.size(); j++) {
                    updateTableRelations(sessionId, tables.get(i), tables.get(j), "JOIN");
                }
            }
        }
    }

    /**
     * Any read or parse failure gives an empty relation map.
     */
    private TableRelations loadTableRelations(String path) {
        try {
            String json = workspaceService.readFile(path);
            return objectMapper.readValue(json, TableRelations.class);
        } catch (Exception e) {
            return new TableRelations();
        }
    }

    /**
     * Keys of the returned map are "x<->y" strings with the smaller name first.
     */
    public TableRelations getTableRelations() {
        return loadTableRelations("knowledge/tables/relations.json");
    }

    /**
     * Counts uses and successes per query shape. The SQL is parameterized and the hex of its
     * String.hashCode is the key, so "... WHERE id = 5" and "... WHERE id = 7" both become "...
     * WHERE id = ?" and add to one item.
     */
    public void depositSQLPattern(String sessionId, String sql, boolean success) {
        if (sql == null || sql.isEmpty()) return;

        String path = "knowledge/patterns/sql-patterns.json";

        try {
            String pattern = parameterizeSQL(sql);
            String patternHash = Integer.toHexString(pattern.hashCode());

            SQLPatternKnowledge knowledge = loadSQLPatterns(path);
            SQLPatternItem item = knowledge.getPatterns().computeIfAbsent(patternHash, k -> {
                SQLPatternItem i = new SQLPatternItem();
                i.setPattern(pattern);
                i.setPatternHash(patternHash);
                return i;
            });

            item.incrementUsage();
            if (success) item.incrementSuccess();
            item.setLastUsed(System.currentTimeMillis());

            // Tables come from the raw SQL and replace the item's list on each call; duplicates
            // and order of appearance are kept.
            List<String> tables = extractTablesFromSQL(sql);
            item.setTables(tables);

            workspaceService.writeFile(path, objectMapper.writeValueAsString(knowledge));
            log.info("[KnowledgeDepositor] Deposited SQL pattern: {}", patternHash);
        } catch (Exception e) {
            log.error("[KnowledgeDepositor] Failed to deposit SQL pattern", e);
        }
    }

    // Replaces literals with '?' and collapses whitespace to get a reusable pattern
    private String parameterizeSQL(String sql) {
        String result = sql;
        // Quoted strings are replaced first, so digits inside them, as in 'a 12', disappear with
        // the quote as one "?" instead of leaving a partly replaced string.
        result = STRING_LITERAL.matcher(result).replaceAll("?");
        result = NUMBER_LITERAL.matcher(result).replaceAll("?");
        result = DATE_LITERAL.matcher(result).replaceAll("?");
        // Collapsing whitespace stops line breaks and indentation from splitting one query shape
        // into separate patterns.
        result = result.replaceAll("\\s+", " ").trim();
        return result;
    }

    /**
     * Same scan as in extractTableRelationsFromSql, returning names in order of appearance with
     * duplicates.
     */
    private List<String> extractTablesFromSQL(String sql) {
        List<String> tables = new ArrayList<>();
        Matcher matcher = TABLE_PATTERN.matcher(sql);
        while (matcher.find()) {
            tables.add(matcher.group(1));
        }
        return tables;
    }

    // A missing file starts an empty store. A file that fails to parse throws, so the caller
    // logs it and does not overwrite the stored patterns.
    private SQLPatternKnowledge loadSQLPatterns(String path) throws IOException {
        String json = workspaceService.readFile(path);
        return json == null ? new SQLPatternKnowledge() : objectMapper.readValue(json, SQLPatternKnowledge.class);
    }

    /**
     * Writes one new file per insight, never reading or merging earlier ones. The date pattern
     * contains a slash, so files sit in a year folder and then a month folder. Related tables may
     * be null and are stored as null.
     */
    public void depositInsight(String sessionId, String insight, List<String> relatedTables, double confidence) {
        // LocalDate.now() uses the system default time zone, and the folder date and createdAt
        // come from separate clock reads.
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM"));
        // The id is the current time in milliseconds plus a random suffix, so insights deposited
        // within one millisecond get their own files. It also serves as the file name.
        String insightId = "insight-" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
        String path = "knowledge/insights/" + date + "/" + insightId + ".json";

        try {
            InsightKnowledge insightKnowledge = new InsightKnowledge();
            insightKnowledge.setId(insightId);
            insightKnowledge.setContent(insight);
            insightKnowledge.setRelatedTables(relatedTables);
            insightKnowledge.setConfidence(confidence);
            insightKnowledge.setSessionId(sessionId);
            insightKnowledge.setCreatedAt(System.currentTimeMillis());

            workspaceService.writeFile(path, objectMapper.writeValueAsString(insightKnowledge));
            log.info("[KnowledgeDepositor] Deposited insight: {}", insightId);
        } catch (Exception e) {
            log.error("[KnowledgeDepositor] Failed to deposit insight", e);
        }
    }

    /**
     * Needs success set to Boolean TRUE. Each insight string becomes its own file at confidence
     * 0.8, and each recommendation gets a fixed prefix at confidence 0.7; none carry related
     * tables.
     */
    public void extractAndDepositInsights(String sessionId, Map<String, Object> analysisResult) {
        if (analysisResult == null || !Boolean.TRUE.equals(analysisResult.get("success"))) {
            return;
        }

        @SuppressWarnings("unchecked")
        List<String> insights = (List<String>) analysisResult.get("insights");
        if (insights != null) {
            for (String insight : insights) {
                depositInsight(sessionId, insight, null, 0.8);
            }
        }

        @SuppressWarnings("unchecked")
        List<String> recommendations = (List<String>) analysisResult.get("recommendations");
        if (recommendations != null) {
            for (String rec : recommendations) {
                depositInsight(sessionId, "建议: " + rec, null, 0.7);
            }
        }
    }

    /**
     * Loads every table record found under knowledge/tables; the list is empty if listing the tree
     * fails, and holds whatever was collected before a later failure.
     */
    public List<TableKnowledge> getRelatedTableKnowledge(String goal) {
        List<TableKnowledge> results = new ArrayList<>();

        try {
            // The tree is read as nested maps with type, name, path and children entries, as
            // collectTableKnowledge expects.
            Map<String, Object> tree = workspaceService.getTree("knowledge/tables");
            collectTableKnowledge(tree, results);
        } catch (Exception e) {
            log.error("[KnowledgeDepositor] Failed to get related table knowledge", e);
        }

        return results;
    }

    // Walks the workspace tree recursively, loading every table knowledge file
    @SuppressWarnings("unchecked")
    private void collectTableKnowledge(Map<String, Object> node, List<TableKnowledge> results) {
        // Only file nodes are loaded; directories contribute through their children.
        // loadTableKnowledge does not throw, so an unreadable file still adds an empty record to
        // the results.
        String type = (String) node.get("type");
        if ("file".equals(type)) {
            String name = (String) node.get("name");
            if (name.endsWith(".json") && !name.equals("relations.json")) {
                try {
                    String path = (String) node.get("path");
                    TableKnowledge knowledge = loadTableKnowledge(path);
                    results.add(knowledge);
                } catch (Exception e) {
                }
            }
        }

        List<Map<String, Object>> children = (List<Map<String, Object>>) node.get("children");
        if (children != null) {
            for (Map<String, Object> child : children) {
                collectTableKnowledge(child, results);
            }
        }
    }

    /**
     * JSON bean stored once per table. Collections start empty, so a fresh record can be counted
     * into without null checks.
     */
    public static class TableKnowledge {
        private String project;
        private String tableName;
        private String comment;
        private List<ColumnInfo> columns = new ArrayList<>();
        private List<ColumnInfo> partitionColumns = new ArrayList<>();
        private boolean partitioned;
        private int queryCount;
        private long lastQueried;
        private long lastUpdated;
        /**
         * Column name to the number of times it was listed across all usage deposits.
         */
        private Map<String, Integer> columnUsage = new HashMap<>();
        private List<String> queryPurposes = new ArrayList<>();

        public String getProject() { return project; }
        public void setProject(String project) { this.project = project; }
        public String getTableName() { return tableName; }
        public void setTableName(String tableName) { this.tableName = tableName; }
        public String getComment() { return comment; }
        public void setComment(String comment) { this.comment = comment; }
        public List<ColumnInfo> getColumns() { return columns; }
        public void setColumns(List<ColumnInfo> columns) { this.columns = columns; }
        public List<ColumnInfo> getPartitionColumns() { return partitionColumns; }
        public void setPartitionColumns(List<ColumnInfo> partitionColumns) { this.partitionColumns = partitionColumns; }
        public boolean isPartitioned() { return partitioned; }
        public void setPartitioned(boolean partitioned) { this.partitioned = partitioned; }
        public int getQueryCount() { return queryCount; }
        public void setQueryCount(int queryCount) { this.queryCount = queryCount; }
        public long getLastQueried() { return lastQueried; }
        public void setLastQueried(long lastQueried) { this.lastQueried = lastQueried; }
        public long getLastUpdated() { return lastUpdated; }
        public void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }
        public Map<String, Integer> getColumnUsage() { return columnUsage; }
        public void setColumnUsage(Map<String, Integer> columnUsage) { this.columnUsage = columnUsage; }
        public List<String> getQueryPurposes() { return queryPurposes; }
        public void setQueryPurposes(List<String> queryPurposes) { this.queryPurposes = queryPurposes; }

        public void incrementQueryCount() { this.queryCount++; }
        public void incrementColumnUsage(String column) {
            this.columnUsage.merge(column, 1, Integer::sum);
        }
        /**
         * Duplicates are checked by exact string equality, so each distinct purpose appears once,
         * in first-seen order.
         */
        public void addQueryPurpose(String purpose) {
            if (purpose != null && !queryPurposes.contains(purpose)) {
                queryPurposes.add(purpose);
            }
        }
        /**
         * Sorts counts in descending order and keeps the first limit names: {a:3, b:5, c:1} with
         * limit 2 gives [b, a]. Ties keep HashMap iteration order, and Stream.limit throws on a
         * negative limit. It takes an argument, so Jackson does not treat it as a property.
         */
        public List<String> getMostUsedColumns(int limit) {
            return columnUsage.entrySet().stream()
                    .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
                    .limit(limit)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }
    }

    /**
     * partition is only set to true for entries from a schema result's partitionColumns list.
     */
    public static class ColumnInfo {
        private String name;
        private String type;
        private String comment;
        private boolean partition;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getComment() { return comment; }
        public void setComment(String comment) { this.comment = comment; }
        public boolean isPartition() { return partition; }
        public void setPartition(boolean partition) { this.partition = partition; }
    }

    /**
     * Wrapper so relations.json holds a single "relations" object keyed by pair.
     */
    public static class TableRelations {
        private Map<String, TableRelation> relations = new HashMap<>();

        public Map<String, TableRelation> getRelations() { return relations; }
        public void setRelations(Map<String, TableRelation> relations) { this.relations = relations; }
    }

    public static class TableRelation {
        private String table1;
        private String table2;
        /**
         * A set, so a repeated join condition is stored once while usageCount still rises on every
         * call.
         */
        private Set<String> joinConditions = new HashSet<>();
        private int usageCount;
        private long lastUsed;

        public String getTable1() { return table1; }
        public void setTable1(String table1) { this.table1 = table1; }
        public String getTable2() { return table2; }
        public void setTable2(String table2) { this.table2 = table2; }
        public Set<String> getJoinConditions() { return joinConditions; }
        public void setJoinConditions(Set<String> joinConditions) { this.joinConditions = joinConditions; }
        public int getUsageCount() { return usageCount; }
        public void setUsageCount(int usageCount) { this.usageCount = usageCount; }
        public long getLastUsed() { return lastUsed; }
        public void setLastUsed(long lastUsed) { this.lastUsed = lastUsed; }

        public void addJoinCondition(String condition) {
            if (condition != null) {
                this.joinConditions.add(condition);
            }
        }
        public void incrementUsageCount() { this.usageCount++; }
    }

    /**
     * Items keyed by the hex hash of the parameterized SQL.
     */
    public static class SQLPatternKnowledge {
        private Map<String, SQLPatternItem> patterns = new HashMap<>();

        public Map<String, SQLPatternItem> getPatterns() { return patterns; }
        public void setPatterns(Map<String, SQLPatternItem> patterns) { this.patterns = patterns; }
    }

    /** successRate is derived from the counts: it is written out, and ignored when read back. */
    @JsonIgnoreProperties(value = "successRate", allowGetters = true)
    public static class SQLPatternItem {
        private String patternHash;
        private String pattern;
        private List<String> tables = new ArrayList<>();
        private int usageCount;
        private int successCount;
        private long lastUsed;

        public String getPatternHash() { return patternHash; }
        public void setPatternHash(String patternHash) { this.patternHash = patternHash; }
        public String getPattern() { return pattern; }
        public void setPattern(String pattern) { this.pattern = pattern; }
        public List<String> getTables() { return tables; }
        public void setTables(List<String> tables) { this.tables = tables; }
        public int getUsageCount() { return usageCount; }
        public void setUsageCount(int usageCount) { this.usageCount = usageCount; }
        public int getSuccessCount() { return successCount; }
        public void setSuccessCount(int successCount) { this.successCount = successCount; }
        public long getLastUsed() { return lastUsed; }
        public void setLastUsed(long lastUsed) { this.lastUsed = lastUsed; }

        public void incrementUsage() { this.usageCount++; }
        public void incrementSuccess() { this.successCount++; }
        /**
         * Successes divided by uses: 3 of 4 gives 0.75, and zero uses gives 0.0 instead of
         * dividing by zero.
         */
        public double getSuccessRate() {
            return usageCount > 0 ? (double) successCount / usageCount : 0.0;
        }
    }

    /**
     * Written once per insight by depositInsight; this class never reads it back.
     */
    public static class InsightKnowledge {
        private String id;
        private String content;
        private List<String> relatedTables;
        private double confidence;
        private String sessionId;
        private long createdAt;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public List<String> getRelatedTables() { return relatedTables; }
        public void setRelatedTables(List<String> relatedTables) { this.relatedTables = relatedTables; }
        public double getConfidence() { return confidence; }
        public void setConfidence(double confidence) { this.confidence = confidence; }
        public String getSessionId() { return sessionId; }
        public void setSessionId(String sessionId) { this.sessionId = sessionId; }
        public long getCreatedAt() { return createdAt; }
        public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    }
}
