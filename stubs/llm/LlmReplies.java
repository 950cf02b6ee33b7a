/*
 * Picks a reply by fixed rules. reply first checks whether tools are offered, then which marker
 * phrase the system or user prompt contains, and the first match decides the branch. Tool-calling
 * branches parse the prompt into a Work, let decide choose the next tool and let args fill its
 * arguments. The other branches build text or JSON from regexes over the prompt.
 */
package llm;

/*
 * Part of the plain LLM stand-in (see LlmStub): the fixed rules that compute a reply from the
 * request text. Not a language model. Each kind of request the server sends is told apart by the
 * text its prompt builder writes, and answered in the shape its caller parses:
 *
 *  - tools offered: the next tool for the goal, from the steps already done and their results
 *    (or the plan's next pending step, or a data request the user sent during the run), with its
 *    required arguments taken from the prompt; a plan call while only the plan tool is offered;
 *    once the work is done, the finishing tool (or plain text) built from the results;
 *  - ReAct thought (no tools): "思考: ... / 下一步: 调用工具 X / 参数: {...}" that the tool
 *    dispatcher request then reads back;
 *  - when the prompt asks for the hypothesis-driven tags: [假设H1] [假设H2] built from the goal and
 *    schema before the queries, [证据E→H] for each query result in the evidence phase and a
 *    [结论C1] line in the finish summary built from the last query result;
 *  - plan, plan-decision and clarification prompts: {"steps":[...]} / {"ready":..} JSON;
 *  - SQL verification: {"pass","issues","category","severity"} from checks on the SQL;
 *  - DDL generation: a CREATE TABLE statement with types inferred from the sample rows;
 *  - MixCompute AI operators: one SQL expression over the prompt's input expression;
 *  - semantic-layer enhancement: the sparse JSON items as a bare array (or a fenced validation
 *    object) for the scope;
 *  - final-answer synthesis, context compaction and plain chat: text built from the prompt.
 */

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LlmReplies {

    private static final ObjectMapper JSON = new ObjectMapper();

    record Tool(String name, List<String> required, Map<String, String> properties) {}

    record Chat(String model, String system, String user, List<Tool> tools, String toolChoice,
                boolean json, boolean stream) {}

    record Call(String name, Map<String, Object> args) {}

    record Reply(String content, List<Call> calls) {
        static Reply text(String content) {
            return new Reply(content, List.of());
        }
    }

    private LlmReplies() {
    }

    /**
     * Unlike a real model, whose output can vary between calls, the same Chat always gets the same
     * Reply here, and the model and stream fields of the Chat are never read.
     */
    static Reply reply(Chat chat) {
        String user = chat.user() == null ? "" : chat.user();
        String system = chat.system() == null ? "" : chat.system();
        if (!chat.tools().isEmpty() && !"none".equals(chat.toolChoice())) {
            return toolReply(chat, user);
        }
        if (user.contains("校验以下 SQL")) return Reply.text(verifySql(user));
        if (user.contains("请为以下目标生成执行计划")) return Reply.text(planJson(user, system));
        if (user.contains("请先判断以下目标是否需要继续澄清")) return Reply.text(planDecisionJson(user, system));
        if (user.contains("请评估以下用户输入是否有足够信息")) return Reply.text(clarificationJson(user));
        if (user.contains("CREATE TABLE statement")) return Reply.text(ddl(user));
        if (system.contains("exactly one SQL expression")) return Reply.text(sqlExpression(user));
        String enhancement = enhancement(system, user);
        if (enhancement != null) return Reply.text(enhancement);
        if (user.contains("当前目标:")) {
            Work work = Work.parse(user).readReasoning(system);
            return Reply.text(thoughtText(work, decide(work, null), null));
        }
        if (user.contains("Task goal:") && user.contains("Executed queries and results:")) {
            return Reply.text(synthesis(user));
        }
        if (system.contains("上下文压缩专家")) return Reply.text(compact(user));
        if (chat.json()) return Reply.text(genericJson(user));
        return Reply.text(chatAnswer(user));
    }

    // =================================================================== tool calls

    private static Reply toolReply(Chat chat, String user) {
        Map<String, Tool> offered = new LinkedHashMap<>();
        for (Tool t : chat.tools()) offered.put(t.name(), t);

        Work work;
        Decision decision;
        String content;
        if (user.startsWith("Select the appropriate tool")) {
            // Two-stage dispatch: the thought written by the previous request names tool and args.
            String thought = between(user, "Thought: ", "\n\nPick the most suitable tool");
            work = Work.fromThought(thought);
            decision = fromThought(thought, offered);
            content = "";
        } else {
            work = Work.parse(user).readReasoning(chat.system() == null ? "" : chat.system());
            decision = decide(work, offered);
            content = null;
        }

        String choice = chat.toolChoice();
        if (choice.startsWith("named:")) {
            String name = choice.substring(6);
            if (decision.tool == null || !decision.tool.equals(name)) {
                decision = Decision.call(name, args(name, work), "按要求调用 " + name);
            }
        }
        if (decision.tool != null && !offered.containsKey(decision.tool)) {
            // Only the plan tool is offered while the loop wants a plan before any other tool.
            decision = offered.containsKey("plan") && !work.succeeded("plan")
                    ? Decision.call("plan", args("plan", work), "先规划再执行")
                    : offered.containsKey("finish")
                    ? Decision.call("finish", args("finish", work), decision.reason)
                    : Decision.text(summary(work), decision.reason);
        }
        if (decision.tool == null && "required".equals(choice)) {
            String name = offered.containsKey("finish") ? "finish" : offered.keySet().iterator().next();
            decision = Decision.call(name, args(name, work), decision.reason);
        }
        if (decision.tool == null) {
            return Reply.text(decision.text);
        }
        Map<String, Object> args = new LinkedHashMap<>(decision.args);
        Tool tool = offered.get(decision.tool);
        for (String req : tool.required()) {
            Object v = args.get(req);
            if (v == null || (v instanceof String s && s.isBlank())) {
                args.put(req, requiredFallback(req, work));
            }
        }
        if (content == null) {
            content = thoughtText(work, decision, null);
        }
        return new Reply(content, List.of(new Call(decision.tool, args)));
    }

    /** Reads "下一步: 调用工具 X" and "参数: {...}" back from a thought this stand-in wrote. */
    private static Decision fromThought(String thought, Map<String, Tool> offered) {
        Matcher m = Pattern.compile("下一步[:：]\\s*调用工具\\s*([A-Za-z_][\\w]*)").matcher(thought);
        if (m.find()) {
            String tool = m.group(1);
            Map<String, Object> args = new LinkedHashMap<>();
            Matcher a = Pattern.compile("参数[:：]\\s*(\\{.*})").matcher(thought);
            if (a.find()) {
                try {
                    JSON.readValue(a.group(1), Map.class).forEach((k, v) -> args.put(String.valueOf(k), v));
                } catch (Exception ignored) {
                    // arguments are filled from the thought text below
                }
            }
            return Decision.call(tool, args, "按思考结果调用 " + tool);
        }
        String done = after(thought, "总结:");
        if (thought.contains("任务完成")) {
            Map<String, Object> args = new LinkedHashMap<>();
            args.put("summary", done != null && !done.isBlank() ? done.trim() : thought.trim());
            return Decision.call("finish", args, "任务完成");
        }
        for (String name : offered.keySet()) {
            if (thought.contains(name)) return Decision.call(name, new LinkedHashMap<>(), "思考中提到 " + name);
        }
        return Decision.text(thought.trim(), "无可调用工具");
    }

    // =================================================================== the work so far

    /** What a ReAct prompt says: the goal, steps taken, known schemas and the plan. */
    static final class Work {
        String goal = "";
        final List<Step> steps = new ArrayList<>();
        final Map<String, TableInfo> schemas = new LinkedHashMap<>();
        final List<PlanStep> plan = new ArrayList<>();
        boolean hasPlan;
        final Set<String> planTables = new LinkedHashSet<>();
        String recoveryTool;
        boolean allNonPartitioned;
        /** The prompt asks for the [假设H1] [假设H2] / [结论C1] tags. */
        boolean reasoning;
        /** "## 当前推理阶段: X" of the prompt, or null. */
        String phase;
        /** Hypothesis ids the prompt lists as already proposed. */
        final Set<String> hypotheses = new LinkedHashSet<>();
        /** Description of the plan step the next call runs. */
        String stepDescription = "";
        /**
         * What the user sent while the run was going ("用户要求：" / "用户反馈：..."), or null. The
         * loop's own hints in that place start with "系统" and are not the user's.
         */
        String userInstruction;

        private String rawText = "";

        static Work parse(String text) {
            Work w = new Work();
            w.rawText = text;
            String goal = between(text, "当前目标: ", "\n\n");
            w.goal = goal != null ? goal.trim() : firstLine(text);

            String stepsBlock = blockAfter(text, List.of("已完成的步骤:\n", "最近的步骤:\n"));
            if (stepsBlock != null) {
                Matcher m = Pattern.compile("(?m)^\\d+\\. 行动: (\\S+)\\n   结果: (.*(?:\\n(?!\\d+\\. 行动: )(?!\\n).*)*)")
                        .matcher(stepsBlock);
                while (m.find()) {
                    String result = m.group(2);
                    boolean ok = !(result.startsWith("失败") || result.startsWith("BLOCK") || result.startsWith("无"));
                    w.steps.add(new Step(m.group(1), ok, result));
                }
            }

            String schemaBlock = blockAfter(text, List.of("## 已知表结构"));
            if (schemaBlock != null) {
                TableInfo current = null;
                for (String line : schemaBlock.split("\n")) {
                    if (line.startsWith("-- ")) {
                        current = new TableInfo(line.substring(3).trim());
                        w.schemas.put(current.name, current);
                    } else if (current != null && line.startsWith("  PARTITIONED BY: ")) {
                        for (String p : line.substring("  PARTITIONED BY: ".length()).split(",")) {
                            if (!p.isBlank()) current.partitions.add(p.trim());
                        }
                    } else if (current != null && line.startsWith("  ")) {
                        String[] parts = line.trim().split("\\s+");
                        if (parts.length >= 2) current.columns.put(parts[0], parts[1].toUpperCase(Locale.ROOT));
                    }
                }
            }
            // Schema results not yet in the known-schema block: "表 t 有 2 列: a(STRING), b(BIGINT)".
            for (Step s : w.steps) {
                Matcher m = Pattern.compile("表 (\\S+) 有 \\d+ 列: (.*)").matcher(s.result);
                if (s.ok && m.find() && !w.schemas.containsKey(m.group(1))) {
                    TableInfo t = new TableInfo(m.group(1));
                    Matcher c = Pattern.compile("([\\w]+)\\(([\\w<>,]+)\\)").matcher(m.group(2));
                    while (c.find()) t.columns.put(c.group(1), c.group(2).toUpperCase(Locale.ROOT));
                    w.schemas.put(t.name, t);
                }
            }
            w.allNonPartitioned = text.contains("均非分区表");
            Matcher u = Pattern.compile("用户(?:要求|反馈)：(?!系统)(.+)").matcher(text);
            if (u.find()) w.userInstruction = u.group(1);

            String planBlock = blockAfter(text, List.of("## 执行计划"));
            if (planBlock != null) {
                w.hasPlan = true;
                Matcher m = Pattern.compile("(?m)^(\\S+) \\d+\\. ([A-Za-z_]\\w*)(?:: (.*))?$").matcher(planBlock);
                while (m.find()) {
                    String icon = m.group(1);
                    boolean done = icon.startsWith("✅") || icon.startsWith("⏭");
                    w.plan.add(new PlanStep(m.group(2), done, m.group(3) != null ? m.group(3) : ""));
                }
                Matcher t = Pattern.compile("\\[tables: ([^\\]]+)]").matcher(planBlock);
                while (t.find()) {
                    for (String name : t.group(1).split(",")) addTable(w.planTables, name.trim());
                }
            }
            Matcher r = Pattern.compile("立即调用 `([A-Za-z_]\\w*)`").matcher(text);
            if (r.find()) {
                w.recoveryTool = r.group(1);
            } else if (text.contains("## ⚡ 系统恢复指令")) {
                Matcher d = Pattern.compile("必须直接调用 ([A-Za-z_]\\w*) 工具").matcher(text);
                if (d.find()) w.recoveryTool = d.group(1);
            }
            return w;
        }

        /** Reads what the system and user prompts say about the hypothesis-driven reasoning. */
        Work readReasoning(String system) {
            String text = system + "\n" + rawText;
            reasoning = text.contains("[假设H1] [假设H2]") || rawText.contains("[结论C1]");
            Matcher p = Pattern.compile("## 当前推理阶段: (\\w+)").matcher(rawText);
            if (p.find()) {
                phase = p.group(1);
                String block = blockAfter(rawText, List.of(p.group(0)));
                Matcher h = Pattern.compile("(?m)^(?:- |### )\\[(H\\d+)]").matcher(block != null ? block : "");
                while (h.find()) hypotheses.add(h.group(1));
            }
            return this;
        }

        /** Only the goal is known in a thought this stand-in wrote. */
        static Work fromThought(String thought) {
            Work w = new Work();
            String goal = between(thought, "目标「", "」");
            w.goal = goal != null ? goal : thought;
            return w;
        }

        boolean succeeded(String tool) {
            return steps.stream().anyMatch(s -> s.tool.equals(tool) && s.ok);
        }

        long failures(String tool) {
            return steps.stream().filter(s -> s.tool.equals(tool) && !s.ok).count();
        }

        Step lastSuccess(String tool) {
            for (int i = steps.size() - 1; i >= 0; i--) {
                if (steps.get(i).tool.equals(tool) && steps.get(i).ok) return steps.get(i);
            }
            return null;
        }
    }

    record Step(String tool, boolean ok, String result) {}

    record PlanStep(String tool, boolean done, String description) {}

    static final class TableInfo {
        final String name;
        final Map<String, String> columns = new LinkedHashMap<>();
        final List<String> partitions = new ArrayList<>();

        TableInfo(String name) {
            this.name = name;
        }
    }

    static final class Decision {
        String tool;
        Map<String, Object> args = new LinkedHashMap<>();
        String text;
        String reason;

        static Decision call(String tool, Map<String, Object> args, String reason) {
            Decision d = new Decision();
            d.tool = tool;
            d.args = args != null ? args : new LinkedHashMap<>();
            d.reason = reason;
            return d;
        }

        static Decision text(String text, String reason) {
            Decision d = new Decision();
            d.text = text;
            d.reason = reason;
            return d;
        }
    }

    // =================================================================== deciding the next step

    /**
     * The next step for the work: a recovery instruction first, then the plan's next open step,
     * otherwise the first unmet need of the goal. offered == null means any tool may be named.
     */
    static Decision decide(Work w, Map<String, Tool> offered) {
        if (w.recoveryTool != null && canUse(offered, w.recoveryTool) && w.failures(w.recoveryTool) < 3) {
            return Decision.call(w.recoveryTool, args(w.recoveryTool, w), "系统要求先完成计划步骤 " + w.recoveryTool);
        }
        // A data request the user sent during the run comes before the plan.
        if (w.userInstruction != null && dataIntent(w.userInstruction) && !w.succeeded("executeQuery")
                && canUse(offered, "executeQuery")) {
            return Decision.call("executeQuery", args("executeQuery", w), "按用户要求先查询数据");
        }
        if (w.hasPlan) {
            // A tool that succeeded more often than the plan shows done steps for it has done the
            // next open step already (the plan view may lag one turn behind).
            Map<String, Long> unclaimed = new LinkedHashMap<>();
            for (Step s : w.steps) if (s.ok) unclaimed.merge(s.tool, 1L, Long::sum);
            for (PlanStep p : w.plan) if (p.done) unclaimed.merge(p.tool, -1L, Long::sum);
            for (PlanStep p : w.plan) {
                if (p.done) continue;
                if (unclaimed.getOrDefault(p.tool, 0L) > 0) {
                    unclaimed.merge(p.tool, -1L, Long::sum);
                    continue;
                }
                if ("getTablePartitions".equals(p.tool) && !hasPartitionedTable(w)) continue;
                if ("finish".equals(p.tool)) break;
                if (w.failures(p.tool) >= 3 || !canUse(offered, p.tool)) break;
                w.stepDescription = p.description;
                return Decision.call(p.tool, args(p.tool, w), "执行计划的下一步: " + p.tool
                        + (p.description.isBlank() ? "" : "（" + p.description + "）"));
            }
            return finish(w, offered);
        }
        for (String need : needs(w, offered)) {
            boolean met = w.succeeded(need);
            if (!met && w.failures(need) < 2) {
                return Decision.call(need, args(need, w), reasonFor(need, w));
            }
        }
        return finish(w, offered);
    }

    private static Decision finish(Work w, Map<String, Tool> offered) {
        if (canUse(offered, "finish")) {
            return Decision.call("finish", args("finish", w), "所需步骤均已完成");
        }
        return Decision.text(summary(w), "所需步骤均已完成");
    }

    private static boolean canUse(Map<String, Tool> offered, String tool) {
        return offered == null || offered.containsKey(tool);
    }

    /** The tools the goal calls for, in order. */
    static List<String> needs(Work w, Map<String, Tool> offered) {
        String goal = w.goal;
        List<String> needs = new ArrayList<>();
        String sql = sqlIn(goal);
        Set<String> tables = tablesIn(goal);
        if (sql != null) {
            needs.add("executeQuery");
        } else {
            if (listIntent(goal) || (tables.isEmpty() && w.schemas.isEmpty() && dataIntent(goal))) {
                needs.add("listTables");
            }
            if (!tables.isEmpty() || (!listIntent(goal) && !listedTables(w).isEmpty() && dataIntent(goal))) {
                needs.add(tables.size() > 1 && canUse(offered, "getMultiTableSchema") ? "getMultiTableSchema" : "getTableSchema");
            }
            if (hasPartitionedTable(w) && canUse(offered, "getTablePartitions")) {
                needs.add("getTablePartitions");
            }
            if ((dataIntent(goal) || chartIntent(goal) || reportIntent(goal)) && (!tables.isEmpty() || !w.schemas.isEmpty())) {
                needs.add("executeQuery");
            }
        }
        if (chartIntent(goal)) needs.add("generateChart");
        if (reportIntent(goal)) needs.add("saveReport");
        // A schema step counts as done when either schema tool succeeded.
        if (w.succeeded("getMultiTableSchema") || w.succeeded("getTableSchema")) {
            needs.remove("getTableSchema");
            needs.remove("getMultiTableSchema");
        }
        needs.removeIf(n -> !canUse(offered, n));
        return needs;
    }

    private static String reasonFor(String tool, Work w) {
        return switch (tool) {
            case "listTables" -> "需要先查看有哪些表";
            case "getTableSchema", "getMultiTableSchema" -> "需要先获取表结构，才能写出正确的字段名";
            case "getTablePartitions" -> "表是分区表，需要先确认分区";
            case "executeQuery" -> sqlIn(w.goal) != null ? "执行目标中给出的 SQL" : "表结构已知，执行查询取数";
            case "generateChart" -> "查询结果已有，生成图表";
            case "saveReport" -> "结果已齐，保存报告";
            default -> "调用 " + tool;
        };
    }

    // =================================================================== arguments

    static Map<String, Object> args(String tool, Work w) {
        Map<String, Object> a = new LinkedHashMap<>();
        switch (tool) {
            case "executeQuery" -> a.put("sql", buildSql(w));
            case "getTableSchema", "getTablePartitions", "getTableStatistics" -> {
                String t = tool.equals("getTablePartitions") ? partitionedTable(w) : firstTable(w);
                if (t != null) a.put("table", t);
            }
            case "getMultiTableSchema" -> {
                List<String> tables = new ArrayList<>(tablesIn(w.goal));
                if (tables.isEmpty()) tables.addAll(w.planTables);
                if (tables.isEmpty()) tables.addAll(listedTables(w).stream().limit(1).toList());
                a.put("tables", tables);
            }
            case "generateChart" -> chartArgs(w, a);
            case "saveReport" -> {
                a.put("title", title(w.goal));
                a.put("content", reportContent(w));
            }
            case "finish" -> a.put("summary", summary(w));
            case "searchSqlKnowledge" -> a.put("query", w.goal);
            case "executeSqlSnippet" -> {
                Matcher m = Pattern.compile("(?i)(?<!\\w)\"?id\"?\\s*[:=]\\s*\"?([\\w-]+)").matcher(searchResultText(w));
                if (m.find()) a.put("snippetId", m.group(1));
            }
            case "plan" -> a.put("goal", w.goal);
            case "addPartition" -> {
                String t = firstTable(w);
                if (t != null) a.put("table", t);
                Matcher m = Pattern.compile("([A-Za-z_]\\w*\\s*=\\s*'?[\\w-]+'?(?:\\s*,\\s*[A-Za-z_]\\w*\\s*=\\s*'?[\\w-]+'?)*)").matcher(w.goal);
                if (m.find()) a.put("partitionSpec", m.group(1).replace(" ", ""));
            }
            case "getTableRelations" -> {
                String t = firstTable(w);
                if (t != null) a.put("table", t);
            }
            case "listTables", "listProjects" -> { }
            default -> { }
        }
        return a;
    }

    /** The prompt text from the last searchSqlKnowledge step on (its hits span several paragraphs). */
    private static String searchResultText(Work w) {
        int at = w.rawText.lastIndexOf("行动: searchSqlKnowledge");
        return at >= 0 ? w.rawText.substring(at) : allResults(w);
    }

    /** A value for a required argument no rule above filled. */
    private static Object requiredFallback(String name, Work w) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.equals("tables")) return new ArrayList<>(tablesIn(w.goal));
        if (n.contains("table")) {
            String t = firstTable(w);
            return t != null ? t : w.goal;
        }
        if (n.equals("sql")) return buildSql(w);
        if (n.equals("summary") || n.equals("content")) return summary(w);
        if (n.equals("title")) return title(w.goal);
        if (n.equals("charttype")) return chartType(w.goal);
        return w.goal;
    }

    static String buildSql(Work w) {
        String explicit = sqlIn(w.goal);
        if (explicit != null) return explicit;
        String tableName = firstTable(w);
        if (tableName == null) return "SELECT 1";
        TableInfo t = schemaOf(w, tableName);
        String goal = w.goal.toLowerCase(Locale.ROOT);
        StringBuilder sql = new StringBuilder("SELECT ");
        String where = partitionFilter(w, t);
        Matcher limitM = Pattern.compile("(?:前|top\\s*|limit\\s*)(\\d+)").matcher(goal);
        String limit = limitM.find() ? limitM.group(1) : "10";

        if (t == null || t.columns.isEmpty()) {
            sql.append(countIntent(goal) ? "COUNT(*) AS cnt" : "*").append(" FROM ").append(tableName).append(where);
            if (!countIntent(goal)) sql.append(" LIMIT ").append(limit);
            return sql.toString();
        }
        List<String> dims = new ArrayList<>();
        List<String> measures = new ArrayList<>();
        for (Map.Entry<String, String> c : t.columns.entrySet()) {
            if (!goal.contains(c.getKey().toLowerCase(Locale.ROOT))) continue;
            (numeric(c.getValue()) ? measures : dims).add(c.getKey());
        }
        if (measures.isEmpty() && Pattern.compile("金额|销售额|营收|收入").matcher(goal).find()) {
            // An amount the goal names in words is the first numeric column that is not an id.
            t.columns.entrySet().stream().filter(c -> numeric(c.getValue()) && !idLike(c.getKey()))
                    .findFirst().ifPresent(c -> measures.add(c.getKey()));
        }
        boolean aggregate = chartIntent(goal) || Pattern.compile("按|每个|各|分组|group by|per |汇总|总和|合计|排名|分布").matcher(goal).find();
        if (aggregate && dims.isEmpty()) {
            t.columns.entrySet().stream().filter(c -> !numeric(c.getValue()) && !t.partitions.contains(c.getKey()))
                    .findFirst().ifPresent(c -> dims.add(c.getKey()));
        }
        if ((aggregate || baseline(w)) && measures.isEmpty()) {
            // An id column is a key, not a measure: any other numeric column comes first.
            t.columns.entrySet().stream().filter(c -> numeric(c.getValue()))
                    .min((a, b) -> Boolean.compare(idLike(a.getKey()), idLike(b.getKey())))
                    .ifPresent(c -> measures.add(c.getKey()));
        }
        if (baseline(w)) {
            // The plan step asks for the baseline: record count, measure total and dimension coverage.
            String dim = dims.isEmpty() ? t.columns.entrySet().stream()
                    .filter(c -> !numeric(c.getValue()) && !t.partitions.contains(c.getKey()))
                    .map(Map.Entry::getKey).findFirst().orElse(null) : dims.get(0);
            return "SELECT COUNT(*) AS record_cnt"
                    + (measures.isEmpty() ? "" : ", SUM(" + measures.get(0) + ") AS total_" + measures.get(0))
                    + (dim == null ? "" : ", COUNT(DISTINCT " + dim + ") AS " + dim + "_cnt")
                    + " FROM " + tableName + where;
        }
        if (countIntent(goal) && dims.isEmpty()) {
            return "SELECT COUNT(*) AS cnt FROM " + tableName + where;
        }
        if (aggregate && !dims.isEmpty()) {
            String dim = dims.get(0);
            String agg = measures.isEmpty() ? "COUNT(*)" : (goal.contains("平均") || goal.contains("avg") ? "AVG(" : "SUM(") + measures.get(0) + ")";
            String alias = measures.isEmpty() ? "cnt" : (agg.startsWith("AVG") ? "avg_" : "total_") + measures.get(0);
            return "SELECT " + dim + ", " + agg + " AS " + alias + " FROM " + tableName + where
                    + " GROUP BY " + dim + " ORDER BY " + alias + " DESC LIMIT 100";
        }
        if (!measures.isEmpty() && dims.isEmpty() && Pattern.compile("总|合计|统计|sum|平均|avg").matcher(goal).find()) {
            String m = measures.get(0);
            boolean avg = goal.contains("平均") || goal.contains("avg");
            return "SELECT " + (avg ? "AVG(" : "SUM(") + m + ") AS " + (avg ? "avg_" : "total_") + m + " FROM " + tableName + where;
        }
        sql.append(String.join(", ", t.columns.keySet())).append(" FROM ").append(tableName).append(where)
                .append(" LIMIT ").append(limit);
        return sql.toString();
    }

    /** The plan step being run asks for a baseline query (record count and totals). */
    private static boolean baseline(Work w) {
        return w.stepDescription.contains("基线");
    }

    private static boolean idLike(String column) {
        String c = column.toLowerCase(Locale.ROOT);
        return c.equals("id") || c.endsWith("_id");
    }

    /** A filter on the partition column: the newest partition seen, or any partition. */
    private static String partitionFilter(Work w, TableInfo t) {
        if (t == null || t.partitions.isEmpty()) return "";
        String col = t.partitions.get(0);
        String latest = null;
        Matcher m = Pattern.compile(Pattern.quote(col) + "\\s*=\\s*'?([\\w-]+)'?").matcher(allResults(w));
        while (m.find()) {
            if (latest == null || m.group(1).compareTo(latest) > 0) latest = m.group(1);
        }
        return latest != null ? " WHERE " + col + " = '" + latest + "'" : " WHERE " + col + " IS NOT NULL";
    }

    private static void chartArgs(Work w, Map<String, Object> a) {
        a.put("chartType", chartType(w.goal));
        a.put("title", title(w.goal));
        Step query = w.lastSuccess("executeQuery");
        if (query == null) return;
        Matcher cols = Pattern.compile("列: (.*)").matcher(query.result);
        if (!cols.find()) return;
        List<String> names = new ArrayList<>();
        for (String c : cols.group(1).split(", ")) {
            if (!c.equals("...")) names.add(c.trim());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        Matcher r = Pattern.compile("(?m)^  \\[(.*)]$").matcher(query.result);
        while (r.find()) {
            String[] values = r.group(1).split(", ", -1);
            if (values.length != names.size()) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < values.length; i++) row.put(names.get(i), number(values[i]));
            rows.add(row);
        }
        if (rows.isEmpty()) return;
        try {
            a.put("data", JSON.writeValueAsString(rows));
        } catch (Exception ignored) {
            return;
        }
        Map<String, Object> first = rows.get(0);
        String x = null;
        List<String> ys = new ArrayList<>();
        for (Map.Entry<String, Object> e : first.entrySet()) {
            if (e.getValue() instanceof Number) ys.add(e.getKey());
            else if (x == null) x = e.getKey();
        }
        if (x == null && !names.isEmpty()) x = names.get(0);
        ys.remove(x);
        if (x != null) a.put("xAxis", x);
        if (!ys.isEmpty()) a.put("yAxis", String.join(",", ys));
    }

    private static Object number(String s) {
        String t = s.trim();
        try {
            if (t.matches("-?\\d+")) return Long.parseLong(t);
            if (t.matches("-?\\d+\\.\\d+(E-?\\d+)?")) return Double.parseDouble(t);
        } catch (NumberFormatException ignored) {
            // kept as text
        }
        return t;
    }

    // =================================================================== reading the goal

    private static final Pattern SQL = Pattern.compile(
            "(?is)\\b((?:SELECT\\s.+?|WITH\\s+\\w+\\s+AS\\s*\\(.+?|SHOW\\s+\\w+.*?|DESC(?:RIBE)?\\s+[\\w.]+.*?|"
                    + "INSERT\\s+(?:INTO|OVERWRITE)\\s.+?|CREATE\\s+TABLE\\s.+?|ALTER\\s+TABLE\\s.+?|DROP\\s+TABLE\\s.+?))"
                    + "\\s*(?:;|```|$|\\n\\n|[。！？])");

    static String sqlIn(String text) {
        if (text == null) return null;
        Matcher fence = Pattern.compile("(?s)```(?:sql)?\\s*(.+?)```").matcher(text);
        if (fence.find()) return fence.group(1).trim().replaceAll(";\\s*$", "");
        Matcher m = SQL.matcher(text);
        if (m.find()) {
            String sql = m.group(1).trim();
            if (sql.toUpperCase(Locale.ROOT).startsWith("SELECT") && !sql.toUpperCase(Locale.ROOT).contains(" FROM ")
                    && !sql.matches("(?is)SELECT\\s+[\\d'(].*")) {
                return null;
            }
            sql = sql.replaceAll("[\"“”」]+$", "");
            // Words after the statement ("... LIMIT 5 的结果") are not part of it.
            String trimmed = sql.replaceAll("[\\s\\p{IsHan}，、：；（）]+$", "");
            return trimmed.chars().filter(ch -> ch == '\'').count() % 2 == 0 ? trimmed : sql;
        }
        return null;
    }

    private static final Set<String> NOT_TABLES = Set.of("select", "from", "where", "table", "tables", "the", "and",
            "or", "sql", "limit", "count", "sum", "avg", "top", "group", "order", "by", "schema", "list", "show",
            "desc", "join", "on", "as", "in", "is", "not", "null", "with", "of", "to", "a", "an", "all", "data",
            "chart", "report", "bar", "line", "pie", "query", "maxcompute", "odps", "id");

    /** Table names in the text: x.y names, "xxx表", "表 xxx", "table xxx" and FROM/JOIN targets. */
    static Set<String> tablesIn(String text) {
        Set<String> out = new LinkedHashSet<>();
        if (text == null) return out;
        String sql = sqlIn(text);
        if (sql != null) {
            Matcher m = Pattern.compile("(?i)\\b(?:FROM|JOIN|TABLE|DESC|DESCRIBE)\\s+`?([A-Za-z_][\\w.]*)`?").matcher(sql);
            while (m.find()) addTable(out, m.group(1));
            return out;
        }
        Matcher dotted = Pattern.compile("(?<![\\w.])([A-Za-z_]\\w*\\.[A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)?)(?![\\w.])").matcher(text);
        while (dotted.find()) addTable(out, dotted.group(1));
        Matcher before = Pattern.compile("[`'\"“]?([A-Za-z_]\\w*)[`'\"”]?\\s*(?:这张|这个)?(?:表|数据表)").matcher(text);
        while (before.find()) addTable(out, before.group(1));
        Matcher after = Pattern.compile("(?:表\\s*|(?<![A-Za-z])(?i:table)\\s+)[`'\"“]?([A-Za-z_]\\w*)").matcher(text);
        while (after.find()) addTable(out, after.group(1));
        return out;
    }

    private static void addTable(Set<String> out, String name) {
        if (name == null) return;
        String last = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : name;
        if (NOT_TABLES.contains(last.toLowerCase(Locale.ROOT)) || last.length() < 2) return;
        out.add(name);
    }

    /** Tables named by a listTables result: "找到 N 张表: a, b, c". */
    private static List<String> listedTables(Work w) {
        List<String> out = new ArrayList<>();
        Step list = w.lastSuccess("listTables");
        if (list == null) return out;
        Matcher m = Pattern.compile("张表: (.*)").matcher(list.result);
        if (m.find()) {
            for (String t : m.group(1).split(",")) {
                String name = t.trim().replace("...", "");
                if (!name.isEmpty()) out.add(name);
            }
        }
        // Prefer a listed table whose name the goal mentions.
        String goal = w.goal.toLowerCase(Locale.ROOT);
        out.sort((a, b) -> Boolean.compare(!goal.contains(a.toLowerCase(Locale.ROOT)), !goal.contains(b.toLowerCase(Locale.ROOT))));
        return out;
    }

    private static String firstTable(Work w) {
        Set<String> named = tablesIn(w.goal);
        for (String n : named) {
            if (schemaOf(w, n) != null) return n;
        }
        if (!named.isEmpty()) return named.iterator().next();
        if (!w.schemas.isEmpty()) return w.schemas.keySet().iterator().next();
        if (!w.planTables.isEmpty()) return w.planTables.iterator().next();
        List<String> listed = listedTables(w);
        return listed.isEmpty() ? null : listed.get(0);
    }

    private static TableInfo schemaOf(Work w, String table) {
        if (table == null) return null;
        String shortName = table.contains(".") ? table.substring(table.lastIndexOf('.') + 1) : table;
        for (TableInfo t : w.schemas.values()) {
            String tn = t.name.contains(".") ? t.name.substring(t.name.lastIndexOf('.') + 1) : t.name;
            if (t.name.equalsIgnoreCase(table) || tn.equalsIgnoreCase(shortName)) return t;
        }
        return null;
    }

    private static boolean hasPartitionedTable(Work w) {
        return !w.allNonPartitioned && partitionedTable(w) != null;
    }

    private static String partitionedTable(Work w) {
        for (TableInfo t : w.schemas.values()) {
            if (!t.partitions.isEmpty()) return t.name;
        }
        return null;
    }

    private static boolean numeric(String type) {
        String t = type.toUpperCase(Locale.ROOT);
        return t.startsWith("BIGINT") || t.startsWith("INT") || t.startsWith("DOUBLE") || t.startsWith("DECIMAL")
                || t.startsWith("FLOAT") || t.startsWith("SMALLINT") || t.startsWith("TINYINT") || t.startsWith("NUMERIC");
    }

    static boolean listIntent(String goal) {
        return Pattern.compile("(?i)有哪些表|哪些表|列出.*表|所有表|表列表|表清单|list\\s+tables|show\\s+tables").matcher(goal).find();
    }

    static boolean dataIntent(String goal) {
        return Pattern.compile("(?i)查询|统计|多少|数量|总数|几条|行数|count|top|前\\s*\\d+|数据|明细|记录|平均|求和|总和|合计|最大|最小|"
                + "趋势|分布|排名|汇总|sum|avg|看看|查看|分析|select|query|rows").matcher(goal).find()
                && !schemaOnly(goal);
    }

    private static boolean schemaOnly(String goal) {
        return Pattern.compile("(?i)结构|字段|schema|columns|有哪些列").matcher(goal).find()
                && !Pattern.compile("(?i)查询|统计|多少|数量|count|top|前\\s*\\d+|明细|平均|求和|汇总|趋势|分布|排名").matcher(goal).find();
    }

    private static boolean countIntent(String goal) {
        return Pattern.compile("(?i)多少|数量|总数|几条|行数|count").matcher(goal).find();
    }

    static boolean chartIntent(String goal) {
        return Pattern.compile("(?i)图表|柱状图|折线图|饼图|画图|可视化|chart|plot|visuali").matcher(goal).find();
    }

    static boolean reportIntent(String goal) {
        return Pattern.compile("(?i)报告|report").matcher(goal).find();
    }

    private static String chartType(String goal) {
        if (Pattern.compile("(?i)折线|趋势|line|trend").matcher(goal).find()) return "line";
        if (Pattern.compile("(?i)饼|占比|pie|share").matcher(goal).find()) return "pie";
        return "bar";
    }

    private static String title(String goal) {
        String t = firstLine(goal).replaceAll("[，。！？,.!?].*$", "").trim();
        if (t.length() > 30) t = t.substring(0, 30);
        return t.isEmpty() ? "数据分析" : t;
    }

    // =================================================================== texts built from results

    private static String allResults(Work w) {
        StringBuilder sb = new StringBuilder();
        for (Step s : w.steps) sb.append(s.result).append('\n');
        return sb.toString();
    }

    static String summary(Work w) {
        StringBuilder sb = new StringBuilder();
        sb.append("针对「").append(w.goal).append("」的结论：\n");
        int shown = 0;
        for (Step s : w.steps) {
            if (!s.ok || s.tool.equals("finish") || s.tool.equals("plan")) continue;
            sb.append("- ").append(s.tool).append("：").append(excerpt(s.result, 400)).append('\n');
            shown++;
        }
        if (shown == 0) {
            sb.append("- 尚未得到可用的工具结果");
            long failed = w.steps.stream().filter(s -> !s.ok).count();
            if (failed > 0) sb.append("（").append(failed).append(" 个步骤失败：").append(excerpt(w.steps.get(w.steps.size() - 1).result, 200)).append("）");
            sb.append('\n');
        }
        if (w.reasoning) {
            // The conclusion the prompt asks for, supported by the evidence of every query.
            List<String> evidence = new ArrayList<>();
            for (int i = 1; i <= okQueries(w).size(); i++) evidence.add("E" + i);
            sb.append("\n[结论C1] 置信度：").append(evidence.isEmpty() ? "低" : evidence.size() > 1 ? "高" : "中")
                    .append(" | 支持证据：").append(evidence.isEmpty() ? "无" : String.join(",", evidence))
                    .append(" | 要点：").append(keyFinding(w.lastSuccess("executeQuery"))).append('\n');
        }
        return sb.toString().trim();
    }

    private static String reportContent(Work w) {
        StringBuilder sb = new StringBuilder("## 目标\n\n").append(w.goal).append("\n\n## 结果\n\n");
        for (Step s : w.steps) {
            if (s.ok) sb.append("### ").append(s.tool).append("\n\n").append(excerpt(s.result, 1500)).append("\n\n");
        }
        return sb.toString().trim();
    }

    private static String excerpt(String text, int max) {
        String t = text == null ? "" : text.trim();
        return t.length() > max ? t.substring(0, max) + "…" : t;
    }

    /** The thought for a decision, in the reply format the ReAct prompt asks for. */
    static String thoughtText(Work w, Decision d, String extra) {
        StringBuilder sb = new StringBuilder();
        List<String> done = new ArrayList<>();
        for (Step s : w.steps) if (s.ok) done.add(s.tool);
        sb.append("思考: 目标「").append(w.goal.replace("\n", " ")).append("」。已完成: ")
                .append(done.isEmpty() ? "无" : String.join(", ", done)).append("。")
                .append(d.reason != null ? d.reason : "").append("\n");
        if (d.tool != null && !d.tool.equals("finish")) {
            sb.append("下一步: 调用工具 ").append(d.tool).append("\n");
            try {
                sb.append("参数: ").append(JSON.writeValueAsString(d.args)).append("\n");
            } catch (Exception ignored) {
                // no arguments line
            }
        } else {
            String summary = d.tool != null ? String.valueOf(d.args.getOrDefault("summary", summary(w))) : d.text;
            sb.append("下一步: 任务完成\n总结: ").append(summary).append("\n");
        }
        sb.append(reasoningTags(w, d));
        if (extra != null) sb.append(extra);
        return sb.toString();
    }

    // =================================================================== reasoning tags

    /**
     * The tags a tool-calling thought adds when the prompt asks for them: which hypothesis the next
     * query verifies, [证据E→H] for each query result once evidence is collected, and the
     * hypotheses while none are proposed yet. Hypotheses come last: their text runs to the next tag.
     */
    private static String reasoningTags(Work w, Decision d) {
        if (!w.reasoning || d.tool == null || d.tool.equals("finish")) return "";
        StringBuilder sb = new StringBuilder();
        List<Step> queries = okQueries(w);
        List<String> ids = w.hypotheses.isEmpty() ? List.of("H1", "H2") : new ArrayList<>(w.hypotheses);
        if ("executeQuery".equals(d.tool)) {
            sb.append("本次查询验证").append(ids.get(Math.min(queries.size(), ids.size() - 1))).append('\n');
        }
        if ("EVIDENCE".equals(w.phase) || "SYNTHESIZE".equals(w.phase)) {
            for (int i = 0; i < queries.size(); i++) {
                boolean rows = !rowsOf(queries.get(i)).isEmpty();
                sb.append("[证据E").append(i + 1).append("→").append(ids.get(Math.min(i, ids.size() - 1))).append("] ")
                        .append(rows ? "支持" : "不确定").append("：").append(keyFinding(queries.get(i))).append('\n');
            }
        } else if (w.phase == null || "HYPOTHESIZE".equals(w.phase)) {
            sb.append(hypotheses(w));
        }
        return sb.toString();
    }

    /** Two hypotheses over the goal's table: its overall size, and the spread over a dimension. */
    private static String hypotheses(Work w) {
        String table = firstTable(w);
        TableInfo t = schemaOf(w, table);
        String goal = w.goal.toLowerCase(Locale.ROOT);
        String measure = null;
        String dim = null;
        if (t != null) {
            List<String> numeric = new ArrayList<>();
            List<String> text = new ArrayList<>();
            for (Map.Entry<String, String> c : t.columns.entrySet()) {
                if (t.partitions.contains(c.getKey())) continue;
                if (numeric(c.getValue())) {
                    if (!idLike(c.getKey())) numeric.add(c.getKey());
                } else {
                    text.add(c.getKey());
                }
            }
            measure = numeric.stream().filter(c -> goal.contains(c.toLowerCase(Locale.ROOT))).findFirst()
                    .orElse(numeric.isEmpty() ? null : numeric.get(0));
            dim = text.stream().filter(c -> goal.contains(c.toLowerCase(Locale.ROOT))).findFirst()
                    .orElse(text.isEmpty() ? null : text.get(0));
        }
        String subject = table != null ? table : "目标表";
        String m = measure != null ? measure : "关键指标";
        String d = dim != null ? dim : "主要维度";
        return "[假设H1] " + subject + " 的整体规模（记录数与 " + m + " 合计）足以回答「" + w.goal.replace("\n", " ")
                + "」；预期证据：总量基线查询返回非零的记录数与合计；验证SQL思路：SELECT COUNT(*), SUM(" + m + ") FROM " + subject + "\n"
                + "[假设H2] " + m + " 在不同 " + d + " 之间分布不均，少数 " + d + " 占主要部分；预期证据：按 " + d
                + " 分组后各组合计差异明显；验证SQL思路：SELECT " + d + ", SUM(" + m + ") FROM " + subject + " GROUP BY " + d + "\n";
    }

    private static List<Step> okQueries(Work w) {
        return w.steps.stream().filter(s -> s.ok && s.tool.equals("executeQuery")).toList();
    }

    /** Column names and rows of a query result as the prompt shows it ("列: a, b" and "  [x, 1]" lines). */
    private static List<List<String>> rowsOf(Step query) {
        List<List<String>> rows = new ArrayList<>();
        if (query == null) return rows;
        Matcher cols = Pattern.compile("列: (.*)").matcher(query.result);
        if (!cols.find()) return rows;
        rows.add(List.of(cols.group(1).split(", ")));
        Matcher r = Pattern.compile("(?m)^  \\[(.*)]$").matcher(query.result);
        while (r.find()) rows.add(List.of(r.group(1).split(", ", -1)));
        return rows.size() > 1 ? rows : new ArrayList<>();
    }

    /** One sentence about a query result: its only row, or the row with the largest value. */
    private static String keyFinding(Step query) {
        if (query == null) return "没有成功的查询结果";
        List<List<String>> table = rowsOf(query);
        if (table.isEmpty()) return "查询未返回数据";
        List<String> names = table.get(0);
        List<List<String>> rows = table.subList(1, table.size());
        if (rows.size() == 1) {
            List<String> pairs = new ArrayList<>();
            for (int i = 0; i < Math.min(names.size(), rows.get(0).size()); i++) pairs.add(names.get(i) + "=" + rows.get(0).get(i));
            return String.join("，", pairs);
        }
        for (int c = 1; c < names.size(); c++) {
            final int col = c;
            if (!rows.stream().allMatch(r -> r.size() > col && number(r.get(col)) instanceof Number)) continue;
            List<String> top = rows.stream().max((a, b) -> Double.compare(((Number) number(a.get(col))).doubleValue(),
                    ((Number) number(b.get(col))).doubleValue())).orElseThrow();
            return names.get(0) + "=" + top.get(0) + " 的 " + names.get(col) + " 最高（" + top.get(col) + "），共 " + rows.size() + " 行";
        }
        return "共 " + rows.size() + " 行，首行 " + String.join(", ", rows.get(0));
    }

    private static String synthesis(String user) {
        String goal = between(user, "Task goal: ", "\n\n");
        String evidence = between(user, "Executed queries and results:\n", "\n\n");
        StringBuilder sb = new StringBuilder("## 核心结论\n\n");
        sb.append("针对「").append(goal != null ? goal.trim() : "任务").append("」：\n\n");
        List<String> lines = new ArrayList<>();
        if (evidence != null) {
            for (String line : evidence.split("\n")) {
                if (line.startsWith("- ") && !line.contains("no successfully executed queries")) lines.add(line.substring(2));
            }
        }
        // Conclusions lead with what was found (verified hypotheses first), the query behind it after.
        List<String> conclusions = new ArrayList<>();
        String verified = between(user, "Verified conclusions:\n", "\n\n");
        if (verified != null) {
            for (String line : verified.split("\n")) if (line.startsWith("- ")) conclusions.add(line.substring(2));
        }
        for (String line : lines) {
            Matcher q = Pattern.compile("^SQL: (.*) → (.*)$").matcher(line);
            conclusions.add(q.find() ? q.group(2) + "（依据查询：" + q.group(1) + "）" : line);
        }
        if (conclusions.isEmpty()) {
            sb.append("1. 本次没有成功执行的查询，暂无可依据的数据结论。\n");
        } else {
            for (int i = 0; i < conclusions.size(); i++) sb.append(i + 1).append(". ").append(conclusions.get(i)).append('\n');
        }
        sb.append("\n## 关键指标\n\n| 序号 | 查询与结果 |\n| --- | --- |\n");
        for (int i = 0; i < lines.size(); i++) sb.append("| ").append(i + 1).append(" | ").append(lines.get(i).replace("|", "/")).append(" |\n");
        String artifacts = between(user, "Delivered artifacts:\n", "\n\n");
        if (artifacts != null) sb.append("\n## 交付物\n\n").append(artifacts.trim()).append('\n');
        sb.append("\n## 建议\n\n以上结论仅依据已执行查询的结果；如需更细的判断，请补充时间范围或维度后再查询。");
        return sb.toString();
    }

    private static String compact(String user) {
        StringBuilder sb = new StringBuilder("- 摘要：\n");
        String existing = between(user, "已有摘要:\n", "\n\n");
        if (existing != null) sb.append("  ").append(excerpt(existing, 600).replace("\n", "\n  ")).append('\n');
        String recent = after(user, "最近的操作步骤:\n");
        int ok = 0;
        int failed = 0;
        Set<String> tools = new LinkedHashSet<>();
        if (recent != null) {
            for (String line : recent.split("\n")) {
                Matcher m = Pattern.compile("^\\d+\\. (\\S+)(?: → (成功|失败.*))?").matcher(line);
                if (!m.find()) continue;
                tools.add(m.group(1));
                if (m.group(2) != null && m.group(2).startsWith("成功")) ok++;
                else if (m.group(2) != null) {
                    failed++;
                    sb.append("- 错误：").append(m.group(1)).append(" ").append(m.group(2)).append('\n');
                }
            }
        }
        sb.append("- 已调用工具：").append(tools.isEmpty() ? "无" : String.join(", ", tools))
                .append("（成功 ").append(ok).append("，失败 ").append(failed).append("）");
        return sb.toString();
    }

    private static String chatAnswer(String user) {
        String q = user.trim();
        String sql = sqlIn(q);
        Set<String> tables = tablesIn(q);
        StringBuilder sb = new StringBuilder("关于「").append(excerpt(firstLine(q), 80)).append("」：");
        if (sql != null) {
            sb.append("这条 SQL 涉及表 ").append(tables.isEmpty() ? "（未识别）" : String.join(", ", tables))
                    .append("，可以直接在查询窗口执行。");
        } else if (!tables.isEmpty()) {
            sb.append("可以先查看表 ").append(String.join(", ", tables)).append(" 的结构，再按需要的字段写查询。");
        } else {
            sb.append("请告诉我要分析的表名或具体问题，我可以帮你写 SQL 并解释结果。");
        }
        return sb.toString();
    }

    // =================================================================== JSON answers

    private static String verifySql(String user) {
        String sql = between(user, "```sql\n", "\n```");
        if (sql == null) sql = user;
        String upper = sql.toUpperCase(Locale.ROOT);
        List<String> issues = new ArrayList<>();
        String category = "none";
        double severity = 0.0;
        if (Pattern.compile("SELECT\\s+\\*").matcher(upper).find()) {
            issues.add("使用了 SELECT *，建议明确列出需要的列");
            category = "completeness";
            severity = 0.3;
        }
        if (Pattern.compile("\\bJOIN\\b").matcher(upper).find() && !Pattern.compile("\\bON\\b|\\bUSING\\b").matcher(upper).find()) {
            issues.add("JOIN 缺少关联条件，可能产生笛卡尔积");
            category = "correctness";
            severity = 0.8;
        }
        if (Pattern.compile("\\bDELETE\\s+FROM\\b|\\bUPDATE\\b").matcher(upper).find() && !upper.contains("WHERE")) {
            issues.add("修改语句没有 WHERE 条件，会影响整张表");
            category = "correctness";
            severity = 0.9;
        }
        ObjectNode root = JSON.createObjectNode();
        root.put("pass", issues.isEmpty());
        ArrayNode arr = root.putArray("issues");
        issues.forEach(arr::add);
        root.put("category", category);
        root.put("severity", severity);
        return root.toString();
    }

    /** knowledgeFirst: the prompt asks the plan to start with searchSqlKnowledge → executeSqlSnippet. */
    private static List<Map<String, Object>> planSteps(String goal, Set<String> allowed, boolean knowledgeFirst) {
        Work w = new Work();
        w.goal = goal;
        List<Map<String, Object>> steps = new ArrayList<>();
        Set<String> tables = tablesIn(goal);
        String sql = sqlIn(goal);
        if (knowledgeFirst && sql == null) {
            // Like the steps of the requested format, the search step has no arguments: its query comes with the call.
            steps.add(step("在 SQL 知识库中搜索与目标相关的片段", "searchSqlKnowledge", Map.of(), "命中的 SQL 片段", "搜索完成"));
            steps.add(step("执行命中的 SQL 片段", "executeSqlSnippet", Map.of(), "片段查询结果", "查询成功返回结果集"));
        }
        if (sql != null) {
            steps.add(step("执行用户给出的 SQL", "executeQuery", Map.of("sql", sql), "查询结果集", "查询成功返回结果集"));
        } else {
            if (!knowledgeFirst && (listIntent(goal) || tables.isEmpty())) {
                steps.add(step("列出当前项目下的表", "listTables", Map.of(), "表清单", "返回表列表"));
            }
            if (!tables.isEmpty()) {
                steps.add(step("获取表结构: " + String.join(", ", tables), "getMultiTableSchema",
                        Map.of("tables", new ArrayList<>(tables)), "字段名与类型", "返回每张表的字段"));
            }
            if ((dataIntent(goal) || chartIntent(goal) || reportIntent(goal)) && !tables.isEmpty()) {
                steps.add(step("按目标查询数据", "executeQuery", Map.of(), "查询结果集", "查询成功返回结果集"));
            }
        }
        if (chartIntent(goal)) {
            steps.add(step("根据查询结果生成" + chartType(goal) + "图表", "generateChart", Map.of(), "图表配置", "图表生成成功"));
        }
        if (reportIntent(goal)) {
            steps.add(step("保存分析报告", "saveReport", Map.of(), "报告文件", "报告已保存"));
        }
        steps.add(step("汇总结论并结束任务", "finish", Map.of(), "最终回答", "回答覆盖目标"));
        if (allowed != null && !allowed.isEmpty()) {
            steps.removeIf(s -> !"finish".equals(s.get("tool")) && !allowed.contains((String) s.get("tool")));
        }
        return steps;
    }

    private static Map<String, Object> step(String description, String tool, Map<String, Object> args,
                                            String expected, String criterion) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("description", description);
        s.put("tool", tool);
        if (!args.isEmpty()) s.put("args", args);
        s.put("expectedOutput", expected);
        s.put("acceptanceCriteria", List.of(criterion));
        return s;
    }

    /** Tools listed under "### 可用工具" in the plan system prompt, if any. */
    private static Set<String> plannableTools(String system) {
        Set<String> out = new LinkedHashSet<>();
        String block = blockAfter(system, List.of("### 可用工具"));
        if (block == null) return out;
        Matcher m = Pattern.compile("(?m)^- ([A-Za-z_]\\w*): ").matcher(block);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    private static String planJson(String user, String system) {
        String goal = between(user, "目标: ", "\n\n");
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("steps", planSteps(goal != null ? goal.trim() : firstLine(user), plannableTools(system), knowledgeFirst(user)));
        return toJson(root);
    }

    private static boolean knowledgeFirst(String user) {
        return user.contains("searchSqlKnowledge → executeSqlSnippet");
    }

    private static String planDecisionJson(String user, String system) {
        String goal = between(user, "目标: ", "\n\n");
        goal = goal != null ? goal.trim() : firstLine(user);
        boolean activeTable = user.contains("- 当前表: ") && !user.contains("- 当前表: 未设置");
        Map<String, Object> root = new LinkedHashMap<>();
        if (ready(goal, activeTable)) {
            root.put("ready", true);
            root.put("reason", "目标明确，可以直接规划");
            root.put("clarification", null);
            root.put("steps", planSteps(goal, plannableTools(system), knowledgeFirst(user)));
        } else {
            root.put("ready", false);
            root.put("reason", "未指定要分析的表或数据范围");
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("question", "请说明要分析哪张表（或哪个数据范围），以及希望得到什么结果？");
            c.put("reason", "目标「" + goal + "」没有指明表或范围，无法生成有意义的计划");
            c.put("options", List.of("指定表名", "指定时间范围", "说明期望的输出（表格/图表/报告）"));
            root.put("clarification", c);
            root.put("steps", List.of());
        }
        return toJson(root);
    }

    private static String clarificationJson(String user) {
        String goal = between(user, "用户输入: \"", "\"\n");
        goal = goal != null ? goal : firstLine(user);
        boolean activeTable = user.contains("当前活动表: ");
        Map<String, Object> root = new LinkedHashMap<>();
        if (ready(goal, activeTable)) {
            root.put("ready", true);
        } else {
            root.put("ready", false);
            root.put("question", "请说明要分析哪张表（或哪个数据范围）？");
            root.put("reason", "目标没有指明表或范围");
            root.put("options", List.of("指定表名", "指定时间范围", "说明期望的输出"));
        }
        return toJson(root);
    }

    /** Ready unless a vague request names no table, SQL or listing and has no active table. */
    private static boolean ready(String goal, boolean activeTable) {
        if (activeTable || sqlIn(goal) != null || !tablesIn(goal).isEmpty() || listIntent(goal)) return true;
        boolean vague = Pattern.compile("帮我分析|分析一下|看看|看一下|帮我查").matcher(goal).find() || goal.trim().length() < 6;
        return !vague;
    }

    /**
     * One SQL expression over the "Input expression:" line: given "Labels:", a CASE WHEN on the
     * value containing a label (the last label otherwise); an extraction, a REGEXP_EXTRACT of an
     * e-mail address, a number or the first word; else the function the wording names (upper or
     * lower case, trim), or the input unchanged.
     */
    private static String sqlExpression(String user) {
        String input = between(user, "Input expression: ", "\n");
        input = input == null || input.isBlank() ? "value" : input.trim();
        String request = user.replace("Input expression: " + input, "").toLowerCase(Locale.ROOT);
        String labelLine = between(user, "Labels: ", "\n");
        List<String> labels = labelLine == null ? List.of()
                : java.util.Arrays.stream(labelLine.split("[,，]")).map(String::trim).filter(l -> !l.isEmpty()).toList();
        if (!labels.isEmpty()) {
            StringBuilder sb = new StringBuilder("CASE");
            for (String label : labels.subList(0, labels.size() - 1)) {
                sb.append(" WHEN LOWER(").append(input).append(") LIKE '%").append(label.toLowerCase(Locale.ROOT).replace("'", "''"))
                        .append("%' THEN '").append(label.replace("'", "''")).append("'");
            }
            return sb.append(" ELSE '").append(labels.get(labels.size() - 1).replace("'", "''")).append("' END").toString();
        }
        if (request.contains("extract") || request.contains("抽取")) {
            String pattern = request.contains("mail") || request.contains("邮箱") ? "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+"
                    : request.matches("(?s).*(number|digit|amount|数字|金额).*") ? "[0-9]+" : "[^ ]+";
            return "REGEXP_EXTRACT(" + input + ", '(" + pattern + ")', 1)";
        }
        if (request.contains("upper") || request.contains("大写")) return "UPPER(" + input + ")";
        if (request.contains("lower") || request.contains("小写")) return "LOWER(" + input + ")";
        if (request.contains("trim") || request.contains("空格")) return "TRIM(" + input + ")";
        return input;
    }

    private static String ddl(String user) {
        String target = between(user, "Target table: ", "\n");
        target = target != null ? target.trim() : "imported_table";
        String file = between(user, "Source file: ", "\n");
        List<List<String>> rows = new ArrayList<>();
        Matcher m = Pattern.compile("(?m)^Row \\d+: \\[(.*)]$").matcher(user);
        while (m.find()) {
            List<String> row = new ArrayList<>();
            Matcher v = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|NULL").matcher(m.group(1));
            while (v.find()) row.add(v.group(1) != null ? v.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null);
            rows.add(row);
        }
        int width = rows.stream().mapToInt(List::size).max().orElse(0);
        // A first row of names over typed data is a header row.
        boolean header = rows.size() > 1 && rows.get(0).stream().allMatch(v -> v != null && v.matches("[A-Za-z_\\p{IsHan}][\\w\\p{IsHan} ]*"))
                && rows.subList(1, rows.size()).stream().anyMatch(r -> r.stream().anyMatch(v -> v != null && !type(v).equals("STRING")));
        List<List<String>> data = header ? rows.subList(1, rows.size()) : rows;
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(target).append(" (\n");
        Set<String> used = new LinkedHashSet<>();
        for (int c = 0; c < Math.max(width, 1); c++) {
            String name = header && c < rows.get(0).size() ? identifier(rows.get(0).get(c)) : "column_" + (c + 1);
            if (name.isEmpty() || !used.add(name)) name = "column_" + (c + 1);
            used.add(name);
            String type = null;
            String sample = null;
            for (List<String> r : data) {
                String v = c < r.size() ? r.get(c) : null;
                if (v == null || v.isEmpty()) continue;
                if (sample == null) sample = v;
                String t = type(v);
                type = type == null ? t : widen(type, t);
            }
            sb.append("  ").append(name).append(' ').append(type != null ? type : "STRING")
                    .append(" COMMENT '").append(header ? rows.get(0).get(c).replace("'", "") : name)
                    .append(sample != null ? "，例如 " + excerpt(sample, 30).replace("'", "") : "").append("'")
                    .append(c < Math.max(width, 1) - 1 ? ",\n" : "\n");
        }
        sb.append(")\nCOMMENT '").append(file != null ? "导入自 " + file.trim().replace("'", "") : "导入数据").append("';");
        return sb.toString();
    }

    private static String identifier(String header) {
        String id = header.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_").replaceAll("^_+|_+$", "");
        if (id.isEmpty()) return "";
        return Character.isDigit(id.charAt(0)) ? "c_" + id : id;
    }

    private static String type(String v) {
        String t = v.trim();
        if (t.matches("-?\\d{1,18}")) return "BIGINT";
        if (t.matches("-?\\d+\\.\\d+([eE]-?\\d+)?")) return "DOUBLE";
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) return "BOOLEAN";
        if (t.matches("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}(:\\d{2})?)?")) return "DATETIME";
        return "STRING";
    }

    private static String widen(String a, String b) {
        if (a.equals(b)) return a;
        if ((a.equals("BIGINT") && b.equals("DOUBLE")) || (a.equals("DOUBLE") && b.equals("BIGINT"))) return "DOUBLE";
        return "STRING";
    }

    // ----------------------------------------------------------------- enhancement

    private static String enhancement(String system, String user) {
        boolean semantic = system.contains("语义层增强专家") || user.contains("JSON to enhance:")
                || user.contains("You are a semantic layer expert");
        if (user.contains("\"recommendedMetrics\"") && user.contains("## 当前 Metrics")) {
            return metricsValidation(user);
        }
        if (user.contains("\"validatedPlaybooks\"")) {
            return validation(user, "## 当前 Playbooks", "validatedPlaybooks", "recommendedPlaybooks");
        }
        if (user.contains("\"validatedTemplates\"")) {
            return validation(user, "## 当前 CausalTemplates", "validatedTemplates", "recommendedTemplates");
        }
        if (user.contains("为 metrics 添加语义信息")) return sparse(jsonAfter(user, "## 当前 Metrics"), "metrics");
        if (user.contains("为已验证的场景添加语义信息")) return sparse(jsonAfter(user, "## 当前 Playbooks"), "playbooks");
        if (user.contains("为已验证的因果模板添加语义信息")) {
            return sparse(jsonAfter(user, "## 当前 CausalTemplates"), "causalTemplates");
        }
        if (!semantic) return null;
        if (user.contains("JSON to enhance:")) {
            String scope = after(user, "\n\nScope: ");
            scope = scope != null ? scope.trim() : "terms";
            JsonNode doc = jsonAfter(user, "JSON to enhance:");
            if ("pack".equals(scope)) return packEnhancement(doc);
            JsonNode list = doc != null ? doc.path(listKey(scope)) : null;
            return sparse(list, scope);
        }
        Matcher m = Pattern.compile("Current (\\w+) JSON:").matcher(user);
        if (m.find()) {
            String scope = m.group(1);
            JsonNode doc = jsonAfter(user, m.group(0));
            return domainEnhancement(doc, scope);
        }
        return null;
    }

    private static String listKey(String scope) {
        return switch (scope) {
            case "verifiedQueries" -> "queries";
            case "playbooks" -> "scenarios";
            case "causalTemplates" -> "templates";
            default -> scope;
        };
    }

    /** id plus the enhancement fields of the scope, for each item that has an id. */
    private static String sparse(JsonNode items, String scope) {
        ArrayNode out = JSON.createArrayNode();
        if (items != null && items.isArray()) {
            for (JsonNode item : items) {
                if (!item.hasNonNull("id")) continue;
                out.add(enhanceItem(item, scope));
            }
        }
        return out.toPrettyString();
    }

    private static ObjectNode enhanceItem(JsonNode item, String scope) {
        ObjectNode o = JSON.createObjectNode();
        o.set("id", item.get("id"));
        String name = firstText(item, "name", "term", "title", "table", "id");
        String table = firstText(item, "table", "sourceTable", "source");
        switch (scope) {
            case "terms" -> {
                o.set("synonymsZh", JSON.valueToTree(List.of(name, name + "字段", name + "信息")));
                o.set("synonymsEn", JSON.valueToTree(List.of(snake(firstText(item, "column", "field", "name", "term")), snake(name) + "_value")));
                o.put("description", "业务术语「" + name + "」" + (table != null ? "，来自表 " + table : "") + "。");
                o.put("type", item.hasNonNull("type") ? item.get("type").asText() : "concept");
            }
            case "entities" -> {
                List<String> fields = fieldNames(item);
                o.put("tableRole", name.toLowerCase(Locale.ROOT).startsWith("dim") || name.toLowerCase(Locale.ROOT).contains("_dim") ? "dimension" : "fact");
                o.put("description", "实体「" + name + "」" + (table != null ? "对应表 " + table : "") + "，共 " + fields.size() + " 个字段。");
                fields.stream().filter(f -> f.equalsIgnoreCase("id") || f.toLowerCase(Locale.ROOT).endsWith("_id")).findFirst()
                        .ifPresent(f -> o.put("primaryKey", f));
                fields.stream().filter(f -> f.matches("(?i)dt|ds|pt|date|.*_date|.*_time|.*time")).findFirst()
                        .ifPresent(f -> o.put("timeField", f));
            }
            case "metrics" -> {
                o.set("synonymsZh", JSON.valueToTree(List.of(name, name + "指标")));
                o.set("synonymsEn", JSON.valueToTree(List.of(snake(name))));
                String expr = firstText(item, "expression", "expr");
                o.put("description", "指标「" + name + "」" + (expr != null ? "，口径: " + expr : "") + (table != null ? "，来自表 " + table : "") + "。");
                o.set("relatedDimensions", JSON.valueToTree(item.has("dimensions") ? textList(item.get("dimensions")) : List.of()));
                o.put("unit", expr != null && expr.toLowerCase(Locale.ROOT).contains("count") ? "个" : "");
            }
            case "joins" -> {
                String cond = firstText(item, "condition", "on");
                o.put("relationshipType", "many_to_one");
                if (cond != null) {
                    Matcher m = Pattern.compile("\\.?(\\w+)\\s*=\\s*[\\w]+\\.(\\w+)").matcher(cond);
                    if (m.find()) {
                        o.put("sourceKey", m.group(1));
                        o.put("targetKey", m.group(2));
                    }
                }
                o.put("description", "关联 " + firstText(item, "source", "left", "name") + " 与 " + firstText(item, "target", "right", "id")
                        + (cond != null ? "（" + cond + "）" : ""));
                o.put("confidence", cond != null ? 0.9 : 0.6);
            }
            case "verifiedQueries" -> {
                String sql = firstText(item, "sql", "query");
                String lower = sql != null ? sql.toLowerCase(Locale.ROOT) : "";
                List<String> tags = new ArrayList<>();
                if (lower.contains("order by") && lower.contains("limit")) tags.add("ranking");
                if (lower.contains("group by")) tags.add("comparison");
                if (lower.matches("(?s).*\\b(dt|date|day|month)\\b.*")) tags.add("trend");
                if (tags.isEmpty()) tags.add("validation");
                o.put("name", name);
                o.put("description", "验证查询「" + name + "」" + (sql != null ? "：" + excerpt(sql, 80) : ""));
                o.set("tags", JSON.valueToTree(tags));
            }
            case "playbooks" -> {
                o.put("name", name);
                o.put("description", "分析场景「" + name + "」");
                o.set("intentSignals", JSON.valueToTree(List.of(name, "分析" + name, snake(name))));
                o.set("suggestedPrompts", JSON.valueToTree(List.of(
                        Map.of("text", "分析" + name + "的趋势", "category", "trend", "tags", List.of()),
                        Map.of("text", "对比不同维度下的" + name, "category", "comparison", "tags", List.of()),
                        Map.of("text", name + "排名前十", "category", "ranking", "tags", List.of()))));
            }
            case "causalTemplates" -> {
                o.put("description", "因果模板「" + name + "」：" + firstText(item, "hypothesis", "name", "id"));
                o.set("statisticalMethods", JSON.valueToTree(List.of("相关性分析", "分组对比")));
                o.put("interpretationGuidelines", "先确认因变量的变化幅度，再比较各自变量分组下的差异");
            }
            default -> o.put("description", scope + "「" + name + "」");
        }
        return o;
    }

    private static String packEnhancement(JsonNode doc) {
        ObjectNode o = JSON.createObjectNode();
        String name = doc != null ? firstText(doc, "name", "domain", "id") : null;
        o.put("name", name != null ? name : "语义包");
        o.put("description", "语义包「" + (name != null ? name : "未命名") + "」，覆盖所选表的术语、实体与指标。");
        return toJsonFenced(o);
    }

    /** The same document with descriptions filled where missing. */
    private static String domainEnhancement(JsonNode doc, String scope) {
        if (doc == null || !doc.isObject()) return "{}";
        ObjectNode copy = doc.deepCopy();
        JsonNode items = copy.path(listKey(scope));
        if (items.isArray()) {
            for (JsonNode item : items) {
                if (item instanceof ObjectNode obj && (!obj.hasNonNull("description") || obj.get("description").asText().isBlank())) {
                    obj.put("description", scope + "「" + firstText(obj, "name", "term", "id") + "」");
                }
            }
        }
        return copy.toPrettyString();
    }

    private static String metricsValidation(String user) {
        JsonNode metrics = jsonAfter(user, "## 当前 Metrics（紧凑格式）");
        ObjectNode root = JSON.createObjectNode();
        ObjectNode fixes = root.putObject("fixes");
        ArrayNode duplicates = JSON.createArrayNode();
        Map<String, String> seen = new LinkedHashMap<>();
        if (metrics != null && metrics.isArray()) {
            for (JsonNode m : metrics) {
                String id = m.path("id").asText();
                String agg = m.path("agg").asText("");
                if (agg.isBlank() || "null".equals(agg)) {
                    fixes.putObject(id).put("aggregation", "sum").put("reason", "缺少聚合函数");
                }
                String key = m.path("table").asText() + "|" + m.path("expr").asText() + "|" + agg;
                if (seen.containsKey(key)) {
                    ObjectNode d = duplicates.addObject();
                    d.set("ids", JSON.valueToTree(List.of(seen.get(key), id)));
                    d.put("action", "merge");
                    d.put("keep", seen.get(key));
                } else {
                    seen.put(key, id);
                }
            }
        }
        root.putArray("recommendedMetrics");
        root.set("duplicates", duplicates);
        return toJsonFenced(root);
    }

    private static String validation(String user, String marker, String validatedKey, String recommendedKey) {
        JsonNode items = jsonAfter(user, marker);
        ObjectNode root = JSON.createObjectNode();
        ArrayNode validated = root.putArray(validatedKey);
        if (items != null && items.isArray()) {
            for (JsonNode item : items) {
                if (!item.hasNonNull("id")) continue;
                ObjectNode v = validated.addObject();
                v.set("id", item.get("id"));
                List<String> issues = new ArrayList<>();
                if (!item.hasNonNull("description") || item.get("description").asText().isBlank()) issues.add("缺少描述");
                v.put("valid", issues.isEmpty());
                v.set("issues", JSON.valueToTree(issues));
                ObjectNode fixes = v.putObject("fixes");
                if (!issues.isEmpty()) fixes.put("description", "场景「" + firstText(item, "name", "id") + "」");
            }
        }
        root.putArray(recommendedKey);
        return toJsonFenced(root);
    }

    private static String genericJson(String user) {
        ObjectNode o = JSON.createObjectNode();
        o.put("answer", chatAnswer(user));
        return o.toString();
    }

    // =================================================================== text helpers

    private static String toJson(Object o) {
        try {
            return JSON.writerWithDefaultPrettyPrinter().writeValueAsString(o);
        } catch (Exception e) {
            return "{}";
        }
    }

    private static String toJsonFenced(JsonNode node) {
        return "```json\n" + node.toPrettyString() + "\n```";
    }

    /** The first JSON value after the marker, or null. */
    static JsonNode jsonAfter(String text, String marker) {
        int at = text.indexOf(marker);
        if (at < 0) return null;
        int obj = text.indexOf('{', at + marker.length());
        int arr = text.indexOf('[', at + marker.length());
        int start = obj < 0 ? arr : arr < 0 ? obj : Math.min(obj, arr);
        if (start < 0) return null;
        try (JsonParser p = JSON.getFactory().createParser(text.substring(start))) {
            return JSON.readTree(p);
        } catch (Exception e) {
            // A compact list with a trailing comma ("},\n]") is read after removing that comma.
            try {
                return JSON.readTree(text.substring(start).replaceAll(",\\s*]", "]"));
            } catch (Exception e2) {
                return null;
            }
        }
    }

    private static String firstText(JsonNode node, String... keys) {
        for (String k : keys) {
            JsonNode v = node.get(k);
            if (v != null && !v.isNull() && !v.asText().isBlank()) return v.asText();
        }
        return null;
    }

    private static List<String> fieldNames(JsonNode entity) {
        List<String> out = new ArrayList<>();
        for (String key : List.of("fields", "columns")) {
            JsonNode f = entity.get(key);
            if (f == null || !f.isArray()) continue;
            for (JsonNode x : f) out.add(x.isTextual() ? x.asText() : firstText(x, "name", "column", "field"));
        }
        out.removeIf(s -> s == null || s.isBlank());
        return out;
    }

    private static List<String> textList(JsonNode node) {
        List<String> out = new ArrayList<>();
        if (node != null && node.isArray()) node.forEach(n -> out.add(n.isTextual() ? n.asText() : firstText(n, "name", "id")));
        return out;
    }

    private static String snake(String s) {
        if (s == null) return "item";
        String t = s.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return t.isEmpty() ? "item" : t;
    }

    static String between(String text, String start, String end) {
        if (text == null) return null;
        int s = text.indexOf(start);
        if (s < 0) return null;
        s += start.length();
        int e = text.indexOf(end, s);
        return e < 0 ? text.substring(s) : text.substring(s, e);
    }

    static String after(String text, String start) {
        if (text == null) return null;
        int s = text.indexOf(start);
        return s < 0 ? null : text.substring(s + start.length());
    }

    /** The text after the first marker found, up to the next "## " heading or blank-line block end. */
    private static String blockAfter(String text, List<String> markers) {
        for (String marker : markers) {
            int s = text.indexOf(marker);
            if (s < 0) continue;
            s += marker.length();
            int e = text.indexOf("\n## ", s);
            return e < 0 ? text.substring(s) : text.substring(s, e);
        }
        return null;
    }

    private static String firstLine(String text) {
        if (text == null) return "";
        String t = text.trim();
        int nl = t.indexOf('\n');
        return nl < 0 ? t : t.substring(0, nl);
    }
}
