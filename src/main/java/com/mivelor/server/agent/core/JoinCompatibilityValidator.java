/*
 * Lints a SQL text for JOIN forms the target engine rejects and returns them as error-level
 * warnings. validate cleans the text, scans it once for the mapjoin hint that follows each SELECT
 * keyword, then parses it with JSqlParser and walks the select tree in the same order those
 * keywords appear. A shared iterator hands each plain select the next hint set. Each join of a
 * plain select goes through a fixed chain of checks: CROSS JOIN, missing ON, constant ON, then a
 * non-equality ON unless the joined table is named in that select's hint. Blank input, a
 * non-select statement or a parse failure yields an empty list.
 */
package com.mivelor.server.agent.core;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Detects MaxCompute JOIN compatibility issues around CROSS JOIN, ON presence,
 * simple equality ON conditions, and MAPJOIN SELECT hints.
 */
@Component
public class JoinCompatibilityValidator {

    private static final Logger log = LoggerFactory.getLogger(JoinCompatibilityValidator.class);
    private static final Pattern MAPJOIN_HINT_PATTERN =
            Pattern.compile("/\\*\\+\\s*mapjoin\\s*\\(([^)]*)\\)\\s*\\*/", Pattern.CASE_INSENSITIVE);

    /**
     * Never returns null; an empty list means either no issue or nothing that could be checked.
     */
    public List<MaxComputeSqlLinter.LintWarning> validate(String rawSql) {
        List<MaxComputeSqlLinter.LintWarning> warnings = new ArrayList<>();
        if (rawSql == null || rawSql.isBlank()) {
            return warnings;
        }

        // Hint sets are read from the text, not from the parse tree, so the scan and the later
        // tree walk must meet SELECT keywords in the same order.
        String mainSql = extractMainSql(rawSql);
        List<Set<String>> selectHintTargets = extractSelectHintTargets(mainSql);

        Statement stmt;
        try {
            // A parse failure is only logged at debug level and the method returns without
            // warnings, so unparseable SQL passes this validator silently.
            stmt = CCJSqlParserUtil.parse(mainSql);
        } catch (JSQLParserException e) {
            log.debug("[JoinCompatibilityValidator] Failed to parse SQL: {}", e.getMessage());
            return warnings;
        }

        if (stmt instanceof Select select) {
            // The iterator is shared by the whole traversal, so each plain select visited takes
            // the next hint set in turn.
            validateSelect(select, selectHintTargets.iterator(), warnings, new HashSet<>());
        }

        return warnings;
    }

    /**
     * Recursive walker; every nested select is reached through here so that each one consumes hint
     * sets from the same iterator and records its warnings in the same list.
     */
    private void validateSelect(Select select, Iterator<Set<String>> selectHintTargets,
                                List<MaxComputeSqlLinter.LintWarning> warnings, Set<Select> visited) {
        // Parenthesised wrappers are peeled first, so a select nested in parentheses and its bare
        // body count as one entry in the visited set and one hint consumer.
        Select effectiveSelect = unwrapSelect(select);
        // The visited set stops a select reached twice from being linted twice or from taking a
        // second hint set.
        if (effectiveSelect == null || visited.contains(effectiveSelect)) {
            return;
        }
        visited.add(effectiveSelect);

        // The CTE bodies come first in the text, so they claim their hint sets first.
        List<WithItem> withItems = effectiveSelect.getWithItemsList();
        if (withItems != null) {
            for (WithItem item : withItems) {
                validateSelect(item, selectHintTargets, warnings, visited);
            }
        }

        if (effectiveSelect instanceof PlainSelect plainSelect) {
            // Only a plain select has a SELECT keyword of its own. It claims a set before its
            // nested selects, which follow it in the text: select-list subqueries, then FROM and
            // JOIN subqueries, then WHERE subqueries. With no sets left it gets an empty set and
            // no hint applies.
            Set<String> currentHintTargets = selectHintTargets.hasNext() ? selectHintTargets.next() : Set.of();
            validatePlainSelect(plainSelect, currentHintTargets, warnings);
            if (plainSelect.getSelectItems() != null) {
                for (SelectItem<?> item : plainSelect.getSelectItems()) {
                    validateExpressionSubqueries(item.getExpression(), selectHintTargets, warnings, visited);
                }
            }
            validateFromSubqueries(plainSelect, selectHintTargets, warnings, visited);
            validateExpressionSubqueries(plainSelect.getWhere(), selectHintTargets, warnings, visited);
        } else if (effectiveSelect instanceof SetOperationList setOp) {
            // Each branch of a UNION or similar operation is walked left to right, and each branch
            // that is a plain select takes the next hint set.
            for (Select child : setOp.getSelects()) {
                validateSelect(child, selectHintTargets, warnings, visited);
            }
        }
    }

    /**
     * Only subqueries used directly as the FROM item or as a join item are visited; tables and
     * other from items need no recursion.
     */
    private void validateFromSubqueries(PlainSelect select, Iterator<Set<String>> selectHintTargets,
                                        List<MaxComputeSqlLinter.LintWarning> warnings, Set<Select> visited) {
        FromItem fromItem = select.getFromItem();
        if (fromItem instanceof ParenthesedSelect parenSelect) {
            validateSelect(parenSelect, selectHintTargets, warnings, visited);
        }
        if (select.getJoins() != null) {
            for (Join join : select.getJoins()) {
                FromItem joinItem = join.getFromItem();
                if (joinItem instanceof ParenthesedSelect parenSelect) {
                    validateSelect(parenSelect, selectHintTargets, warnings, visited);
                }
            }
        }
    }

    /**
     * Scalar, IN and EXISTS-style subqueries inside an expression are found by the adapter, which
     * walks the expression tree and calls back here for each Select it reaches.
     */
    private void validateExpressionSubqueries(Expression expression, Iterator<Set<String>> selectHintTargets,
                                              List<MaxComputeSqlLinter.LintWarning> warnings, Set<Select> visited) {
        if (expression == null) {
            return;
        }
        expression.accept(new ExpressionVisitorAdapter() {
            @Override
            public void visit(Select subSelect) {
                validateSelect(subSelect, selectHintTargets, warnings, visited);
            }
        });
    }

    /**
     * Returns the innermost non-parenthesised select, or the last layer that could not be opened
     * further; a null argument gives null.
     */
    private Select unwrapSelect(Select select) {
        if (select == null) {
            return null;
        }
        Select current = select;
        Set<Select> seen = new HashSet<>();
        // The seen set ends the loop if a wrapper chain leads back to a select already passed.
        while (current instanceof ParenthesedSelect parenSelect && seen.add(current)) {
            Select inner = parenSelect.getSelectBody();
            // When the getter yields nothing usable, the wrapped select is read directly from the
            // object's field instead.
            if (inner == null || inner == current) {
                inner = extractWrappedSelect(parenSelect);
            }
            if (inner == null || inner == current) {
                break;
            }
            current = inner;
        }
        return current;
    }

    /**
     * Reads the private field named "select" by reflection. Any failure, such as a missing field
     * or denied access, is logged at debug level and gives null, which makes unwrapSelect stop at
     * the current layer.
     */
    private Select extractWrappedSelect(ParenthesedSelect parenSelect) {
        try {
            Field selectField = ParenthesedSelect.class.getDeclaredField("select");
            selectField.setAccessible(true);
            Object underlyingSelect = selectField.get(parenSelect);
            if (!(underlyingSelect instanceof Select select)) {
                return null;
            }
            return select;
        } catch (Exception e) {
            log.debug("[JoinCompatibilityValidator] Failed to extract wrapped select: {}", e.getMessage());
            return null;
        }
    }

    /**
     * All joins of one plain select are checked against the same hint set, each on its own, so one
     * statement can produce several warnings.
     */
    private void validatePlainSelect(PlainSelect select, Set<String> currentHintTargets,
                                     List<MaxComputeSqlLinter.LintWarning> warnings) {
        List<Join> joins = select.getJoins();
        if (joins == null || joins.isEmpty()) {
            return;
        }

        for (Join join : joins) {
            validateJoin(join, currentHintTargets, warnings);
        }
    }

    private void validateJoin(Join join, Set<String> currentHintTargets,
                              List<MaxComputeSqlLinter.LintWarning> warnings) {
        // Checks run from the most severe to the least and each stops at its first warning, so a
        // join yields at most one warning. A CROSS JOIN is reported even when a mapjoin hint names
        // its table.
        if (join.isCross()) {
            warnings.add(new MaxComputeSqlLinter.LintWarning(
                    "mc.dql.cross_join_blocked",
                    "error",
                    "检测到 CROSS JOIN，当前代理策略不允许 CROSS JOIN 语法（ODPS-0130252）",
                    "请改用窗口函数（如 AVG(col) OVER()、SUM(col) OVER()）或标量子查询替代笛卡尔积。不要再尝试通过 MAPJOIN hint 规避，CROSS JOIN 在此策略下始终被禁止。"));
            return;
        }

        // Any join without an ON expression is reported, whatever kind of join it is.
        Expression onExpression = extractOnExpression(join);
        if (onExpression == null) {
            warnings.add(new MaxComputeSqlLinter.LintWarning(
                    "mc.dql.join_without_on_blocked",
                    "error",
                    "检测到 JOIN 缺少 ON 条件，可能导致笛卡尔积（ODPS-0130252）",
                    "请添加 ON 等值关联条件，如 JOIN b ON a.id = b.id"));
            return;
        }

        // A constant condition is rejected before the hint is considered, so a mapjoin hint never
        // excuses ON TRUE or ON 1=1.
        if (isConstantCondition(onExpression)) {
            warnings.add(new MaxComputeSqlLinter.LintWarning(
                    "mc.dql.join_on_constant_blocked",
                    "error",
                    "检测到 JOIN ON 常量条件（如 ON TRUE、ON 1=1），MaxCompute 要求等值列关联（ODPS-0130071）",
                    "请使用列等值关联 ON a.key = b.key，或添加 MAPJOIN hint: /*+mapjoin(小表)*/"));
            return;
        }

        boolean joinHasMapjoinHint = hasApplicableMapjoinHint(join, currentHintTargets);
        if (!joinHasMapjoinHint && !isValidEquiJoinCondition(onExpression)) {
            warnings.add(new MaxComputeSqlLinter.LintWarning(
                    "mc.dql.join_non_equi_blocked",
                    "error",
                    "检测到 JOIN ON 非等值条件或 OR 条件，MaxCompute 要求等值列关联（ODPS-0130071）",
                    "请使用等值关联 ON a.key = b.key，或添加 MAPJOIN hint: /*+mapjoin(小表)*/ 以支持非等值关联"));
        }
    }

    /**
     * An exception from the getter is treated like a missing ON, which leads to the
     * join-without-ON warning.
     */
    private Expression extractOnExpression(Join join) {
        try {
            return join.getOnExpression();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The alias is tried first, then the bare table name; a joined subquery can match only through
     * its alias.
     */
    private boolean hasApplicableMapjoinHint(Join join, Set<String> currentHintTargets) {
        if (join == null || currentHintTargets == null || currentHintTargets.isEmpty()) {
            return false;
        }
        FromItem fromItem = join.getFromItem();
        if (fromItem == null) {
            return false;
        }
        if (fromItem.getAlias() != null && fromItem.getAlias().getName() != null
                && matchesHintTarget(currentHintTargets, fromItem.getAlias().getName())) {
            return true;
        }
        if (fromItem instanceof Table table) {
            return matchesHintTarget(currentHintTargets, table.getName());
        }
        return false;
    }

    /**
     * Example: identifier "db.orders" normalises to "DB.ORDERS"; if the set holds only "ORDERS",
     * the suffix after the last dot still matches. A trailing dot, as in "DB.", never matches on
     * its suffix.
     */
    private boolean matchesHintTarget(Set<String> currentHintTargets, String identifier) {
        String normalized = normalizeHintIdentifier(identifier);
        if (normalized.isEmpty()) {
            return false;
        }
        if (currentHintTargets.contains(normalized)) {
            return true;
        }
        int lastDot = normalized.lastIndexOf('.');
        return lastDot >= 0 && lastDot < normalized.length() - 1
                && currentHintTargets.contains(normalized.substring(lastDot + 1));
    }

    /**
     * Flags ON conditions that cannot relate the two tables: a boolean literal, an unqualified
     * identifier spelled TRUE or FALSE in any case, or an equality between two literals of the
     * same kind.
     */
    private boolean isConstantCondition(Expression expr) {
        String className = expr.getClass().getSimpleName();
        if ("BooleanValue".equals(className)) {
            return true;
        }
        // An unqualified identifier spelled TRUE or FALSE is counted as a boolean constant; a
        // qualified one such as t.true is not.
        if (expr instanceof Column col) {
            if (col.getTable() == null) {
                String name = col.getColumnName().toUpperCase();
                if ("TRUE".equals(name) || "FALSE".equals(name)) {
                    return true;
                }
            }
        }
        if (expr instanceof EqualsTo equals) {
            Expression left = equals.getLeftExpression();
            Expression right = equals.getRightExpression();
            // Two integer literals count as constant only when their texts are equal: ON 1=1 is
            // flagged here, while ON 1=2 is not and fails the equality check later.
            if (left instanceof LongValue && right instanceof LongValue) {
                return left.toString().equals(right.toString());
            }
            if (isBooleanLiteral(left) && isBooleanLiteral(right)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isConstantCondition, any identifier named TRUE or FALSE counts here, even when
     * qualified by a table.
     */
    private boolean isBooleanLiteral(Expression expr) {
        String className = expr.getClass().getSimpleName();
        if ("BooleanValue".equals(className)) {
            return true;
        }
        if (expr instanceof Column col) {
            String name = col.getColumnName().toUpperCase();
            return "TRUE".equals(name) || "FALSE".equals(name);
        }
        return false;
    }

    /**
     * Accepts an AND chain of equalities in which at least one equality has a column-like
     * expression on both sides, and every other equality has one on at least one side. For example
     * "a.id = b.id AND b.type = 'x'" passes, "b.type = 'x'" alone fails, and "a.id = b.id OR a.k =
     * b.k" fails because the whole OR is one atom.
     */
    private boolean isValidEquiJoinCondition(Expression expr) {
        if (expr == null) {
            return false;
        }

        List<Expression> atoms = new ArrayList<>();
        // Only AND is split; any OR, including one nested inside parentheses, stays a single atom
        // and is rejected below.
        flattenAndAtoms(expr, atoms);
        if (atoms.isEmpty()) {
            return false;
        }

        boolean hasColumnEquiJoin = false;
        for (Expression atom : atoms) {
            // A single constant or boolean atom rejects the whole condition, so "a.id = b.id AND
            // 1=1" fails.
            if (atom instanceof OrExpression) {
                return false;
            }

            if (isConstantCondition(atom) || isBooleanLiteral(atom)) {
                return false;
            }

            if (atom instanceof EqualsTo equals) {
                Expression left = equals.getLeftExpression();
                Expression right = equals.getRightExpression();
                boolean leftCol = isColumnReference(left);
                boolean rightCol = isColumnReference(right);
                if (leftCol && rightCol) {
                    hasColumnEquiJoin = true;
                    continue;
                }
                // Exactly one column-like side, as in b.type = 'x', is allowed as a filter but
                // does not by itself satisfy the join requirement.
                if (leftCol ^ rightCol) {
                    continue;
                }
                return false;
            }

            // Every atom other than an equality is rejected, whether it is a comparison such as
            // a.x > b.y or any other expression.
            if (atom instanceof ComparisonOperator) {
                return false;
            }

            return false;
        }

        // False when every atom was a one-sided filter, since nothing then joins the two tables.
        return hasColumnEquiJoin;
    }

    /**
     * Example: "(a.id = b.id) AND (a.k = b.k)" yields two atoms, because a parenthesised list with
     * one expression is unwrapped before the AND is split further.
     */
    private void flattenAndAtoms(Expression expr, List<Expression> atoms) {
        if (expr == null) {
            return;
        }
        if (expr instanceof AndExpression andExpr) {
            flattenAndAtoms(andExpr.getLeftExpression(), atoms);
            flattenAndAtoms(andExpr.getRightExpression(), atoms);
            return;
        }
        if (expr instanceof ParenthesedExpressionList<?> parenthesized && parenthesized.size() == 1) {
            Object inner = parenthesized.get(0);
            if (inner instanceof Expression innerExpr) {
                flattenAndAtoms(innerExpr, atoms);
                return;
            }
        }
        atoms.add(expr);
    }

    /**
     * Any expression other than a numeric, string or boolean literal counts as column-like, so a
     * function call such as lower(a.name) is accepted as a join side.
     */
    private boolean isColumnReference(Expression expr) {
        if (expr instanceof Column) {
            return true;
        }
        if (expr instanceof LongValue || expr instanceof StringValue || expr instanceof DoubleValue) {
            return false;
        }
        String className = expr.getClass().getSimpleName();
        if ("BooleanValue".equals(className)) {
            return false;
        }
        return true;
    }

    /**
     * Returns one set per SELECT keyword, in text order, holding the uppercased mapjoin targets
     * found in the comments right after that keyword; a SELECT with no hint still gets an empty
     * set so the positions stay aligned with the tree walk.
     */
    private List<Set<String>> extractSelectHintTargets(String sql) {
        List<Set<String>> targetsPerSelect = new ArrayList<>();
        if (sql == null || sql.isBlank()) {
            return targetsPerSelect;
        }
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            // Quoted strings and identifiers are skipped whole, so a SELECT or a hint inside them
            // is ignored.
            if (c == '\'' || c == '"' || c == '`') {
                i = findStringEnd(sql, i + 1, c);
                continue;
            }
            // Comments elsewhere are skipped, so a SELECT word inside a comment does not create a
            // hint set.
            if (c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
                i = findBlockCommentEnd(sql, i + 2);
                continue;
            }
            if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                i = findLineCommentEnd(sql, i + 2);
                continue;
            }
            // Only whitespace and comments may stand between SELECT and its hint; the scan stops
            // at the first other character, so a hint placed after a column name is not recorded.
            if (matchesKeyword(sql, i, "SELECT")) {
                int cursor = i + "SELECT".length();
                Set<String> currentTargets = new HashSet<>();
                while (cursor < sql.length()) {
                    char next = sql.charAt(cursor);
                    if (Character.isWhitespace(next)) {
                        cursor++;
                        continue;
                    }
                    // Several block comments in a row are all searched, and their targets merge
                    // into one set.
                    if (next == '/' && cursor + 1 < sql.length() && sql.charAt(cursor + 1) == '*') {
                        int commentEnd = findBlockCommentEnd(sql, cursor + 2);
                        extractMapjoinTargetsFromComment(sql.substring(cursor, commentEnd), currentTargets);
                        cursor = commentEnd;
                        continue;
                    }
                    if (next == '-' && cursor + 1 < sql.length() && sql.charAt(cursor + 1) == '-') {
                        cursor = findLineCommentEnd(sql, cursor + 2);
                        continue;
                    }
                    break;
                }
                // The cursor is left at the first token after the hint area, so the next pass
                // continues scanning from there.
                targetsPerSelect.add(currentTargets);
                i = cursor;
                continue;
            }
            i++;
        }
        return targetsPerSelect;
    }

    /**
     * Each target is stored both in full and by its last dotted segment, so "db.t" adds DB.T and T
     * and later matches either a qualified or a bare name.
     */
    private void extractMapjoinTargetsFromComment(String comment, Set<String> targets) {
        if (comment == null || comment.isBlank()) {
            return;
        }
        Matcher matcher = MAPJOIN_HINT_PATTERN.matcher(comment);
        while (matcher.find()) {
            String rawTargets = matcher.group(1);
            // Empty pieces, such as from "mapjoin(a,,b)" or "mapjoin()", normalise to "" and are
            // dropped.
            for (String part : rawTargets.split(",")) {
                String normalized = normalizeHintIdentifier(part);
                if (!normalized.isEmpty()) {
                    targets.add(normalized);
                    int lastDot = normalized.lastIndexOf('.');
                    if (lastDot >= 0 && lastDot < normalized.length() - 1) {
                        targets.add(normalized.substring(lastDot + 1));
                    }
                }
            }
        }
    }

    /**
     * Trims, strips one enclosing pair of backquotes or double quotes, trims again and uppercases,
     * so " `b` " becomes "B"; null gives "".
     */
    private String normalizeHintIdentifier(String identifier) {
        if (identifier == null) {
            return "";
        }
        String normalized = identifier.trim();
        if ((normalized.startsWith("`") && normalized.endsWith("`"))
                || (normalized.startsWith("\"") && normalized.endsWith("\""))) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        return normalized.trim().toUpperCase();
    }

    /**
     * Case-insensitive whole-word match, for example "select" inside "x select y" matches but
     * "SELECTED" or "_select" does not, because the characters on both sides must not be letters,
     * digits or underscores.
     */
    private boolean matchesKeyword(String sql, int index, String keyword) {
        int end = index + keyword.length();
        if (end > sql.length() || !sql.regionMatches(true, index, keyword, 0, keyword.length())) {
            return false;
        }
        char prev = index > 0 ? sql.charAt(index - 1) : ' ';
        char next = end < sql.length() ? sql.charAt(end) : ' ';
        return !isIdentifierPart(prev) && !isIdentifierPart(next);
    }

    private boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private int findBlockCommentEnd(String sql, int start) {
        for (int i = start; i < sql.length() - 1; i++) {
            if (sql.charAt(i) == '*' && sql.charAt(i + 1) == '/') {
                return i + 2;
            }
        }
        return sql.length();
    }

    /**
     * Returns the index of the line break itself, which the outer scan then steps over as an
     * ordinary character.
     */
    private int findLineCommentEnd(String sql, int start) {
        for (int i = start; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\n' || c == '\r') {
                return i;
            }
        }
        return sql.length();
    }

    /**
     * A doubled quote character counts as an escaped quote inside the literal, so 'it''s' is
     * skipped as one string; an unclosed literal consumes the rest of the text.
     */
    private int findStringEnd(String sql, int start, char quoteChar) {
        for (int i = start; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == quoteChar) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quoteChar) {
                    i++;
                    continue;
                }
                return i + 1;
            }
        }
        return sql.length();
    }

    /**
     * Reduces a script to the statement that is linted: a single trailing semicolon is removed,
     * then leading SET statements are dropped. For example "SET x=1; SELECT ..." becomes "SELECT
     * ...".
     */
    private String extractMainSql(String sql) {
        String cleaned = sql.trim();
        if (cleaned.endsWith(";")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }
        // The prefix test needs a space after SET, so a SET followed by a tab or line break is not
        // stripped.
        while (cleaned.toUpperCase().startsWith("SET ")) {
            int semicolonIdx = cleaned.indexOf(';');
            // When the last SET has nothing after its semicolon, or has none, the loop stops and
            // the SET text itself is passed on to the parser.
            if (semicolonIdx < 0 || semicolonIdx >= cleaned.length() - 1) {
                break;
            }
            cleaned = cleaned.substring(semicolonIdx + 1).trim();
        }
        return cleaned;
    }
}
