/*
 * Static SQL checks that return a message describing a problem, or null when the SQL passes.
 * checkTopNAggregation first pulls each CTE body out with a parenthesis-depth scan and rejects any
 * CTE that ends in ORDER BY column DESC LIMIT N with N at most 20, then checks the whole statement
 * for a TopN taken straight from a DWS_ or ODS_ table without GROUP BY or ranking, but only when
 * the plan step text asks for a top list of entities. checkRatioBaseline separately flags AVG over
 * ratio columns unless a whole-set SUM window is present.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopNAggregationGuard {

    /**
     * Only descending sorts on a single token followed directly by LIMIT count; the group captures
     * N, as in ORDER BY cost DESC LIMIT 10 giving 10.
     */
    private static final Pattern ORDER_LIMIT_PATTERN = Pattern.compile(
            "ORDER\\s+BY\\s+\\S+\\s+DESC\\s+LIMIT\\s+(\\d+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern GROUP_BY_PATTERN = Pattern.compile(
            "GROUP\\s+BY", Pattern.CASE_INSENSITIVE);

    /**
     * A ranking window function means the TopN is already done per row number, so the outer-query
     * check accepts the SQL.
     */
    private static final Pattern WINDOW_RANK_PATTERN = Pattern.compile(
            "(ROW_NUMBER|RANK|DENSE_RANK)\\s*\\(\\s*\\)\\s*OVER", Pattern.CASE_INSENSITIVE);

    /**
     * Matches SUM(x) OVER () with an empty window, which checkRatioBaseline takes as a weighted
     * whole-set baseline.
     */
    private static final Pattern WINDOW_AGG_PATTERN = Pattern.compile(
            "SUM\\s*\\([^)]+\\)\\s*OVER\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);

    private static final List<String> ENTITY_COLUMNS = List.of(
            "campaign_id", "advertiser_id", "media_id", "channel_id", "ad_id", "account_id"
    );

    /**
     * Matched with plain contains against the lowercased plan text.
     */
    private static final List<String> ENTITY_KEYWORDS = List.of(
            "\u6d3b\u52a8", "\u5e7f\u544a\u4e3b", "\u5a92\u4f53", "\u6e20\u9053", "\u5e7f\u544a",
            "campaign", "advertiser", "media", "channel"
    );

    /**
     * Each entry is used as a regular expression inside (?s).*…*, so entries such as "cost.*" plus
     * a following term match across any gap.
     */
    private static final List<String> TOPN_KEYWORDS = List.of(
            "top", "\u524d", "\u6392\u540d\u524d", "\u6d88\u8017\u6392\u540d", "cost.*\u6392\u540d", "\u524d.*\u540d"
    );

    /**
     * CTE bodies are checked before the whole statement, so a CTE violation is reported even when
     * the outer query is also affected; null or blank SQL returns null.
     */
    public static String checkTopNAggregation(String sql, String planStepDescription) {
        if (sql == null || sql.isBlank()) {
            return null;
        }

        for (String cteBody : extractCteBodies(sql)) {
            String cteErr = checkTopNInFragment(cteBody, planStepDescription, true);
            if (cteErr != null) {
                return cteErr;
            }
        }

        // The whole statement, CTE text included, goes through the outer-query rules; find() uses
        // the first ORDER BY … DESC LIMIT it meets.
        return checkTopNInFragment(sql, planStepDescription, false);
    }

    /**
     * Rules run in order and the first one that decides returns: no match or N above 20 passes, a
     * CTE fails at once, then ranking functions, GROUP BY, no fact table or no entity TopN wording
     * each pass.
     */
    private static String checkTopNInFragment(String sql, String planStepDescription, boolean isCte) {
        String sqlUpper = sql.toUpperCase();

        Matcher limitMatcher = ORDER_LIMIT_PATTERN.matcher(sql);
        if (!limitMatcher.find()) {
            return null;
        }

        int limitN = Integer.parseInt(limitMatcher.group(1));
        // Only small limits count as a TopN: LIMIT 20 is checked, LIMIT 21 passes.
        if (limitN > 20) {
            return null;
        }

        // Inside a CTE the limit alone fails the check, before the ranking, GROUP BY and plan-text
        // rules are looked at.
        if (isCte) {
            return String.format(
                    "TopN \u805a\u5408\u5b88\u536b\uff08CTE\uff09\uff1a" +
                    "CTE / \u5b50\u67e5\u8be2\u5185\u540c\u65f6\u4f7f\u7528 ORDER BY ... LIMIT %d \u8fdd\u53cd MaxCompute \u786c\u7ea6\u675f\u3002" +
                    "MaxCompute \u4e0d\u652f\u6301\u5728 CTE / \u5b50\u67e5\u8be2\u5185\u76f4\u63a5 ORDER BY ... LIMIT N\uff0c" +
                    "\u5fc5\u987b\u6539\u5199\u4e3a ROW_NUMBER() OVER(ORDER BY ...) AS rn \u540e\u5916\u5c42 WHERE rn <= N\uff0c" +
                    "\u6216\u5728\u5916\u5c42\u4e3b\u67e5\u8be2\u4e2d ORDER BY ... LIMIT \u53d6 TopN\u3002",
                    limitN);
        }

        if (WINDOW_RANK_PATTERN.matcher(sql).find()) {
            return null;
        }

        if (GROUP_BY_PATTERN.matcher(sql).find()) {
            return null;
        }

        // Fact tables are recognised only by the DWS_ or ODS_ text anywhere in the upper-cased
        // SQL.
        boolean hasFactTable = sqlUpper.contains("DWS_") || sqlUpper.contains("ODS_");
        if (!hasFactTable) {
            return null;
        }

        // Both a TopN keyword and an entity keyword must appear: "top 5 campaign by cost"
        // qualifies through "top" and "campaign", while a blank or null description never does.
        boolean isEntityTopN = false;
        if (planStepDescription != null && !planStepDescription.isBlank()) {
            String desc = planStepDescription.toLowerCase();
            boolean hasTopN = TOPN_KEYWORDS.stream().anyMatch(kw -> desc.matches("(?s).*" + kw + ".*"));
            boolean hasEntity = ENTITY_KEYWORDS.stream().anyMatch(kw -> desc.contains(kw));
            isEntityTopN = hasTopN && hasEntity;
        }

        if (!isEntityTopN) {
            return null;
        }

        return String.format(
                "TopN 聚合守卫：SQL 对事实表直接 ORDER BY ... LIMIT %d 取 TopN，但没有 GROUP BY 实体粒度列。" +
                "当用户要求\"TopN 活动/广告主/媒体\"时，必须先按实体（如 campaign_id）聚合，再排序。" +
                "正确做法：先用 CTE 按实体 GROUP BY 聚合指标，再用 ROW_NUMBER() OVER(ORDER BY ...) " +
                "或 ORDER BY ... LIMIT 取 TopN。",
                limitN);
    }

    /**
     * Package-private so the body extraction can be used apart from the checks. For "WITH a AS
     * (SELECT f(1)) SELECT * FROM a" it returns "SELECT f(1)", the text between the opening
     * parenthesis and its matching close.
     */
    static List<String> extractCteBodies(String sql) {
        List<String> result = new ArrayList<>();
        if (sql == null || sql.isBlank()) {
            return result;
        }

        // Matches a name followed by AS ( after WITH or after a comma, so later CTEs in a
        // comma-separated WITH list are found too.
        Pattern cteHead = Pattern.compile(
                "(?si)(?:\\bWITH\\s+|,\\s*)([A-Za-z_][A-Za-z0-9_]*)\\s+AS\\s*\\(");
        Matcher m = cteHead.matcher(sql);
        int searchFrom = 0;
        int len = sql.length();

        while (m.find(searchFrom)) {
            // m.end() - 1 is the index of the opening parenthesis, so depth becomes 1 there and
            // reaches 0 only at its matching close.
            int open = m.end() - 1;
            int depth = 0;
            int i = open;
            for (; i < len; i++) {
                char ch = sql.charAt(i);
                if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth--;
                    if (depth == 0) {
                        result.add(sql.substring(open + 1, i));
                        break;
                    }
                }
            }
            // The next search starts after the closing parenthesis, so patterns inside the body
            // just read are not matched again; with no matching close, i reaches the end and the
            // loop stops.
            searchFrom = i + 1;
            if (searchFrom >= len) {
                break;
            }
        }
        return result;
    }

    /**
     * Gives advice rather than a block: it returns a message only when AVG is applied directly to
     * one of the ratio columns and no whole-set SUM window is present.
     */
    public static String checkRatioBaseline(String sql) {
        sql.toUpperCase();

        // The column must be the sole argument of AVG, so AVG(ctr) matches in any case but
        // AVG(t.ctr) or AVG(ctr * 100) does not.
        String[] ratioColumns = {"CTR", "CVR", "CPC", "ROI"};
        boolean hasAvgRatio = false;
        for (String col : ratioColumns) {
            Pattern p = Pattern.compile(
                    "AVG\\s*\\(\\s*" + col + "\\s*\\)", Pattern.CASE_INSENSITIVE);
            if (p.matcher(sql).find()) {
                hasAvgRatio = true;
                break;
            }
        }

        if (!hasAvgRatio) {
            return null;
        }

        // A SUM(...) OVER () anywhere in the SQL is taken as a weighted baseline and suppresses
        // the message.
        if (WINDOW_AGG_PATTERN.matcher(sql).find()) {
            return null;
        }

        return "基线口径建议：检测到使用 AVG(ctr/cvr/cpc/roi) 作为基线。" +
               "对于比率指标，推荐使用加权口径：SUM(click_cnt)/SUM(impression_cnt) 算 CTR，" +
               "SUM(conversion_cnt)/SUM(click_cnt) 算 CVR，" +
               "SUM(cost_amount)/SUM(click_cnt) 算 CPC，" +
               "SUM(revenue_amount)/SUM(cost_amount) 算 ROI。" +
               "当前 AVG 结果为行均值，可能被极端行影响。" +
               "注意：此为建议而非阻断，如业务确实需要算术平均可忽略。";
    }
}
