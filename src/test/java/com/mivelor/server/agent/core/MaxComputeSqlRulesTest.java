/*
 * Unit-tests the SQL checks used by the agent without Spring. A rule loader initialised from the
 * classpath feeds a linter, and a rewriter maps other dialects' functions to MaxCompute forms.
 * Tests check that every rule id constant resolves in the loader, which statements the linter
 * flags or passes, what the rewriter changes, how mutating SQL and confirmation policy are
 * detected, join validation with mapjoin hints, column grounding, and the fixer's splitting of
 * glued keywords. Field initialisers run in order, so the loader exists before the linter that
 * reads from it.
 */
package com.mivelor.server.agent.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.agent.semantic.ColumnAliasResolver;
import com.mivelor.server.agent.semantic.SqlGroundingNormalizer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The SQL rules executeQuery applies before a statement is submitted: the dialect rewriter, then
 * the linter with its hardcoded and classpath rules.
 */
class MaxComputeSqlRulesTest {

    /**
     * init runs inside loadRules, so the loader is filled before linterWith hands it to the
     * linter.
     */
    private final MaxComputeRuleLoader loader = loadRules();
    private final MaxComputeSqlLinter linter = linterWith(loader);
    private final MaxComputeSqlRewriter rewriter = new MaxComputeSqlRewriter();

    private static MaxComputeRuleLoader loadRules() {
        MaxComputeRuleLoader loader = new MaxComputeRuleLoader();
        loader.init();
        return loader;
    }

    private static MaxComputeSqlLinter linterWith(MaxComputeRuleLoader loader) {
        MaxComputeSqlLinter linter = new MaxComputeSqlLinter();
        linter.setRuleLoader(loader);
        return linter;
    }

    private List<String> ruleIds(String sql) {
        // Lints with a null second argument and keeps only the rule ids, in order.
        return linter.lint(sql, null).stream().map(MaxComputeSqlLinter.LintWarning::getRuleId).toList();
    }

    @Test
    void everyRuleIdAndErrorCodeIsLoadedFromTheClasspath() throws Exception {
        List<String> ids = new ArrayList<>();
        // Reads every static String field of MaxComputeRuleIds by reflection, so a new constant is
        // checked without editing the test; f.get(null) works because the fields are static.
        for (Field f : MaxComputeRuleIds.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                ids.add((String) f.get(null));
            }
        }
        for (String id : ids) {
            // Ids starting with ODPS- are looked up as error codes, all others as rules.
            boolean found = id.startsWith("ODPS-")
                    ? loader.findErrorCodeRule(id).isPresent()
                    : loader.findRuleById(id).isPresent();
            assertThat(found).as(id).isTrue();
        }
    }

    @Test
    void linterBlocksDialectErrorsAndPassesPlainMaxComputeSql() {
        // hardcoded rule
        List<MaxComputeSqlLinter.LintWarning> ilike = linter.lint("SELECT * FROM t WHERE name ILIKE '%a%'", null);
        // containsExactly shows ILIKE triggers only this one rule, and hasBlockingErrors that it
        // blocks.
        assertThat(ilike).extracting(MaxComputeSqlLinter.LintWarning::getRuleId).containsExactly("mc.dql.ilike");
        assertThat(linter.hasBlockingErrors(ilike)).isTrue();
        // rules read from maxcompute-rules/*.rules.json
        List<MaxComputeSqlLinter.LintWarning> qualify = linter.lint(
                "SELECT uid FROM t QUALIFY ROW_NUMBER() OVER (PARTITION BY uid ORDER BY ts) = 1", null);
        assertThat(qualify).extracting(MaxComputeSqlLinter.LintWarning::getRuleId).containsExactly("mc.dql.qualify");
        assertThat(linter.hasBlockingErrors(qualify)).isTrue();
        assertThat(ruleIds("SELECT * FROM a JOIN LATERAL (SELECT 1) x")).contains("mc.dialect.pg_lateral_join");
        // a keyword inside a comment is not a transaction statement
        assertThat(ruleIds("SELECT 1 -- commit later")).isEmpty();
        // A partition filter with GROUP BY and an aliased LEFT JOIN are plain MaxCompute and must
        // raise nothing.
        assertThat(ruleIds("SELECT ds, COUNT(*) AS cnt FROM dwd_orders WHERE ds = '20240101' GROUP BY ds")).isEmpty();
        assertThat(ruleIds("SELECT o.id FROM orders AS o LEFT JOIN users AS u ON o.uid = u.id")).isEmpty();
    }

    @Test
    void rewriterTurnsOtherDialectsIntoMaxComputeAndLeavesLiteralsAlone() {
        // The NOW() inside the quoted literal stays as text; only the call is rewritten and
        // reported as one change.
        MaxComputeSqlRewriter.RewriteResult now = rewriter.rewrite("SELECT NOW(), 'NOW()' AS txt FROM t");
        assertThat(now.getSql()).isEqualTo("SELECT GETDATE(), 'NOW()' AS txt FROM t");
        assertThat(now.getChanges()).containsExactly("NOW() → GETDATE()");

        assertThat(rewriter.rewrite("SELECT IFNULL(IFNULL(a, b), 0) FROM t").getSql())
                .isEqualTo("SELECT NVL(NVL(a, b), 0) FROM t");
        // The separator moves to the first argument after DISTINCT in WM_CONCAT.
        assertThat(rewriter.rewrite("SELECT GROUP_CONCAT(DISTINCT name SEPARATOR '|') FROM t GROUP BY k").getSql())
                .isEqualTo("SELECT WM_CONCAT(DISTINCT '|', name) FROM t GROUP BY k");
        assertThat(rewriter.rewrite("SELECT DATE_FORMAT(ts, '%Y-%m-%d %H:%i') FROM t").getSql())
                .isEqualTo("SELECT TO_CHAR(ts, 'yyyy-mm-dd hh:mi') FROM t");
        // INT becomes BIGINT unless the script sets the odps2 type system, in which case nothing
        // changes.
        assertThat(rewriter.rewrite("SELECT CAST(x AS INT) FROM t").getSql()).isEqualTo("SELECT CAST(x AS BIGINT) FROM t");
        assertThat(rewriter.rewrite("set odps.sql.type.system.odps2=true; SELECT CAST(x AS INT) FROM t").hasChanges()).isFalse();
        // With the second argument true, an INFORMATION_SCHEMA reference gets the SYSTEM_CATALOG
        // prefix.
        assertThat(rewriter.rewrite("SELECT * FROM INFORMATION_SCHEMA.TABLES", true).getSql())
                .isEqualTo("SELECT * FROM SYSTEM_CATALOG.INFORMATION_SCHEMA.TABLES");

        // no certain equivalent: the call stays and the linter reports it
        String ordered = "SELECT GROUP_CONCAT(name ORDER BY id) FROM t";
        assertThat(rewriter.rewrite(ordered).hasChanges()).isFalse();
        assertThat(ruleIds(ordered)).contains("mc.func.group_concat");

        // what the rewriter produces passes the linter
        String rewritten = rewriter.rewrite("SELECT IFNULL(a, 0), STR_TO_DATE(s, '%Y%m%d') FROM t").getSql();
        assertThat(ruleIds(rewritten)).isEmpty();
    }

    @Test
    void writesOverSeveralLinesOrAfterAReadAreMutating() {
        // A write split across lines and a write after a read separated by a semicolon both count
        // as mutating; both detectors agree on the second.
        assertThat(ReActLoop.isMutatingSql("DELETE FROM orders\nWHERE id = 1")).isTrue();
        assertThat(ReActLoop.isMutatingSql("SELECT * FROM orders; TRUNCATE TABLE orders")).isTrue();
        assertThat(ExplicitSqlExecutionDetector.isMutatingSql("SELECT * FROM orders; TRUNCATE TABLE orders")).isTrue();
        assertThat(ReActLoop.isMutatingSql("SELECT region\nFROM orders")).isFalse();
        // a write is confirmed unless the session's policy is AUTONOMOUS
        assertThat(ConfirmationPolicy.CAUTIOUS.requiresConfirmation("executeQuery", true)).isTrue();
        assertThat(ConfirmationPolicy.AUTONOMOUS.requiresConfirmation("executeQuery", true)).isFalse();
    }

    @Test
    void mapjoinHintExcusesTheNonEquiJoinOfItsOwnSelectAndSubqueryJoinsAreChecked() {
        // The hinted non-equi join sits in a UNION branch, a CTE and a joined subquery and passes
        // each time; unhinted inside a scalar or IN subquery it is reported exactly once.
        JoinCompatibilityValidator joins = new JoinCompatibilityValidator();
        String hinted = "SELECT /*+mapjoin(d)*/ c.id FROM c JOIN d ON c.v > d.v";
        assertThat(joins.validate("SELECT a.id FROM a JOIN b ON a.id = b.id UNION ALL " + hinted)).isEmpty();
        assertThat(joins.validate("WITH s AS (" + hinted + ") SELECT a.id FROM a JOIN s ON a.id = s.id")).isEmpty();
        assertThat(joins.validate("SELECT a.id, (SELECT 1) AS one FROM a JOIN (" + hinted + ") x ON a.id = x.id")).isEmpty();
        String unhinted = "SELECT c.id FROM c JOIN d ON c.v > d.v";
        assertThat(joins.validate("SELECT a.id, (SELECT MAX(x.id) FROM (" + unhinted + ") x) AS m FROM a"))
                .extracting(MaxComputeSqlLinter.LintWarning::getRuleId).containsExactly("mc.dql.join_non_equi_blocked");
        assertThat(joins.validate("SELECT a.id FROM a WHERE a.id IN (" + unhinted + ")"))
                .extracting(MaxComputeSqlLinter.LintWarning::getRuleId).containsExactly("mc.dql.join_non_equi_blocked");
    }

    @Test
    void groundingKeepsARealColumnNamedLikeAnAlias() {
        // ds and clicks are real columns of ad_stats, so even though ad_daily has click_cnt,
        // normalising against ad_stats must return the statement unchanged.
        String sql = "SELECT ds, clicks FROM ad_stats";
        Map<String, Map<String, Object>> schemas = Map.of("ad_stats", Map.of("columns", List.of("ds", "clicks")),
                "ad_daily", Map.of("columns", List.of("ds", "click_cnt")));
        assertThat(new SqlGroundingNormalizer(new ColumnAliasResolver()).normalizeMultiTable(sql, schemas, "ad_stats").getNormalizedSql())
                .isEqualTo(sql);
    }

    @Test
    void fixerKeepsLinesAndLiteralsWhenItSplitsAGluedKeyword() {
        // FROM is glued to its neighbours; the fixer splits it while keeping the comment line, the
        // line breaks and the double space inside the quoted literal.
        assertThat(new SqlFixer(rewriter).preValidateAndFix("-- north only\nSELECT region, a_FROM_ orders\nWHERE region = 'north  east'").getFixedSql())
                .isEqualTo("-- north only\nSELECT region, a FROM orders\nWHERE region = 'north  east'");
    }
}
