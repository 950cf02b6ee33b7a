/*
 * A plain stand-in for MaxCompute (ODPS), for tests and local runs; not the real service.
 * This file: the tables and the SQL. Tables live in an in-memory H2 database, one H2 schema per
 * MaxCompute project/schema (named "project.schema"); MaxCompute SQL is turned into H2 SQL by the
 * small translations it needs (backquotes, literals, qualified names, partition columns as plain
 * columns). The MaxCompute column types, comments, recorded partitions and grants are kept beside H2.
 */
package maxcompute;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import com.aliyun.odps.Column;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.type.TypeInfoParser;

/**
 * Scripts enter through execute, which tokenizes them and splits them on ';', then passes each
 * statement to executeOne. executeOne handles the DDL, partition, grant and SHOW forms itself
 * against the TableMeta map, which is keyed by lower-cased project.schema.table. Any other
 * statement goes through translate and runs on a fresh H2 connection whose schema is set first.
 * table() rebuilds map entries lazily and drops them once H2 no longer has the table. Query
 * results take their MaxCompute column types from that map wherever a column comes from a known
 * table.
 */
final class SqlEngine implements AutoCloseable {

    static final String DEFAULT_SCHEMA = "default";
    private static final AtomicInteger DATABASES = new AtomicInteger();

    /** A column as MaxCompute knows it: name, type name (e.g. BIGINT, DECIMAL(10,2)), comment. */
    record Col(String name, String type, String comment) {
        Column toColumn() {
            return new Column(name, TypeInfoParser.getTypeInfoFromTypeString(type), comment);
        }
    }

    /** What MaxCompute keeps about a table beyond what H2 holds. */
    static final class TableMeta {
        final String project, schema, name;
        final List<Col> columns = new ArrayList<>();
        final List<Col> partitionColumns = new ArrayList<>();
        final Set<String> partitions = new TreeSet<>();
        /**
         * Grants are only recorded and listed by SHOW GRANTS, and no statement here checks them,
         * whereas MaxCompute refuses an operation to a user who lacks the privilege.
         */
        final Map<String, String> grants = new LinkedHashMap<>(); // grantee -> privileges
        final long createTime = System.currentTimeMillis();
        volatile long lastModified = createTime;
        String comment = "";
        /**
         * A lifecycle is only stored and echoed by SHOW CREATE TABLE; nothing here reclaims the
         * table or its partitions when it runs out, as MaxCompute does with data left unmodified
         * for that many days.
         */
        long lifecycle = -1;
        String viewText;
        final String id = Long.toHexString(System.nanoTime());

        TableMeta(String project, String schema, String name) {
            this.project = project;
            this.schema = schema;
            this.name = name;
        }

        List<Col> allColumns() {
            List<Col> all = new ArrayList<>(columns);
            all.addAll(partitionColumns);
            return all;
        }

        TableSchema toSchema() {
            TableSchema s = new TableSchema();
            columns.forEach(c -> s.addColumn(c.toColumn()));
            partitionColumns.forEach(c -> s.addPartitionColumn(c.toColumn()));
            return s;
        }
    }

    /** Outcome of a statement: a row set (columns typed the MaxCompute way) or a message. */
    record Result(List<Col> columns, List<Object[]> rows, String message) {
        boolean isQuery() {
            return columns != null;
        }
    }

    private final String url;
    private final Connection keepAlive;
    private final Map<String, TableMeta> tables = new ConcurrentHashMap<>();

    SqlEngine() {
        url = "jdbc:h2:mem:maxcompute" + DATABASES.incrementAndGet()
                + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=LOW"
                + ";NON_KEYWORDS=KEY,VALUE,USER,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,TOP,ROW,ROWNUM";
        try {
            keepAlive = DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        try (Statement st = keepAlive.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException ignored) {
        }
    }

    // ---------------------------------------------------------------- catalog

    static String h2Schema(String project, String schema) {
        return (project + "." + (schema == null || schema.isEmpty() ? DEFAULT_SCHEMA : schema)).toLowerCase(Locale.ROOT);
    }

    private static String key(String project, String schema, String table) {
        return h2Schema(project, schema) + "." + table.toLowerCase(Locale.ROOT);
    }

    private static String q(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /** Every project exists: it is made, with its default schema, the first time it is named. */
    void ensureProject(String project) {
        ensureSchema(project, DEFAULT_SCHEMA);
    }

    void ensureSchema(String project, String schema) {
        try (Statement st = keepAlive.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS " + q(h2Schema(project, schema)));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    List<String> schemas(String project) {
        ensureProject(project);
        String prefix = project.toLowerCase(Locale.ROOT) + ".";
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = keepAlive.prepareStatement(
                "SELECT schema_name FROM information_schema.schemata WHERE schema_name LIKE ? ORDER BY schema_name")) {
            ps.setString(1, prefix.replace("_", "\\_") + "%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(rs.getString(1).substring(prefix.length()));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private boolean schemaExists(String project, String schema) {
        try (PreparedStatement ps = keepAlive.prepareStatement(
                "SELECT 1 FROM information_schema.schemata WHERE schema_name = ?")) {
            ps.setString(1, h2Schema(project, schema));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    List<TableMeta> tables(String project, String schema) {
        List<TableMeta> out = new ArrayList<>();
        try (PreparedStatement ps = keepAlive.prepareStatement(
                "SELECT table_name FROM information_schema.tables WHERE table_schema = ? ORDER BY table_name")) {
            ps.setString(1, h2Schema(project, schema));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(table(project, schema, rs.getString(1)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The table's metadata, or null when H2 has no such table. */
    TableMeta table(String project, String schema, String name) {
        String k = key(project, schema, name);
        try (Connection c = DriverManager.getConnection(url)) {
            ResultSet rs = c.getMetaData().getColumns(null, h2Schema(project, schema), name.toLowerCase(Locale.ROOT), null);
            List<Col> h2Cols = new ArrayList<>();
            while (rs.next()) {
                h2Cols.add(new Col(rs.getString("COLUMN_NAME"),
                        odpsType(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS")), ""));
            }
            if (h2Cols.isEmpty()) {
                tables.remove(k);
                return null;
            }
            // A table made by H2 alone (CREATE TABLE AS, a view) gets its MaxCompute types from H2.
            return tables.computeIfAbsent(k, x -> {
                // Tables made this way get their types through odpsType, so a VARCHAR(10) or
                // TIMESTAMP result column is listed as STRING or DATETIME and its comment is
                // empty, whereas MaxCompute's CREATE TABLE AS keeps the types the query yields.
                TableMeta m = new TableMeta(project.toLowerCase(Locale.ROOT), schemaOrDefault(schema), name.toLowerCase(Locale.ROOT));
                m.columns.addAll(h2Cols);
                return m;
            });
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    long recordCount(TableMeta t) {
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + qualified(t))) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            return 0;
        }
    }

    /** Recorded partitions plus those the rows hold, as "k=v/k2=v2". */
    List<String> partitions(TableMeta t) {
        Set<String> out = new TreeSet<>(t.partitions);
        if (t.partitionColumns.isEmpty()) {
            return new ArrayList<>(out);
        }
        StringBuilder cols = new StringBuilder();
        for (Col c : t.partitionColumns) {
            cols.append(cols.length() > 0 ? ", " : "").append(q(c.name()));
        }
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT DISTINCT " + cols + " FROM " + qualified(t))) {
            while (rs.next()) {
                StringBuilder spec = new StringBuilder();
                for (int i = 0; i < t.partitionColumns.size(); i++) {
                    spec.append(i > 0 ? "/" : "").append(t.partitionColumns.get(i).name()).append('=').append(rs.getString(i + 1));
                }
                out.add(spec.toString());
            }
        } catch (SQLException ignored) {
        }
        return new ArrayList<>(out);
    }

    private static String schemaOrDefault(String schema) {
        return schema == null || schema.isEmpty() ? DEFAULT_SCHEMA : schema.toLowerCase(Locale.ROOT);
    }

    private static String qualified(TableMeta t) {
        return q(h2Schema(t.project, t.schema)) + "." + q(t.name);
    }

    /** Appends rows (values in table column order, partition columns last) to a table in one transaction. */
    void insertRows(TableMeta t, List<Object[]> rows) throws SQLException {
        List<Col> all = t.allColumns();
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(qualified(t)).append(" VALUES (");
        for (int i = 0; i < all.size(); i++) {
            sql.append(i > 0 ? ", ?" : "?");
        }
        sql.append(')');
        try (Connection c = DriverManager.getConnection(url)) {
            c.setAutoCommit(false);
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                for (Object[] row : rows) {
                    for (int i = 0; i < all.size(); i++) {
                        ps.setObject(i + 1, i < row.length ? row[i] : null);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            c.commit();
        }
        t.lastModified = System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- running SQL

    /**
     * Runs a script (statements separated by ';') in the given project and default schema. The
     * result is that of the last statement. The consumer gets each JDBC statement while it runs, so
     * that the instance can be stopped.
     */
    Result execute(String project, String schema, String script, Consumer<Statement> running) throws SQLException {
        ensureProject(project);
        String currentSchema = schemaOrDefault(schema);
        Result last = new Result(null, null, "OK");
        for (List<Tok> stmt : Sql.split(Sql.tokenize(script))) {
            last = executeOne(project, currentSchema, stmt, running);
        }
        return last;
    }

    private Result executeOne(String project, String schema, List<Tok> toks, Consumer<Statement> running) throws SQLException {
        Sql.Cursor cur = new Sql.Cursor(toks);
        // SET is accepted and ignored, so session flags that change how MaxCompute compiles or
        // runs later statements have no effect here.
        if (cur.peekWord("set")) {
            return new Result(null, null, "OK");
        }
        if (cur.acceptWords("create", "table") || cur.acceptWords("create", "external", "table")) {
            return createTable(project, schema, cur, running);
        }
        if (cur.acceptWords("create", "schema")) {
            boolean ifNotExists = cur.acceptWords("if", "not", "exists");
            String name = cur.ident();
            if (schemaExists(project, name) && !ifNotExists) {
                throw new SQLException("ODPS-0110061: Failed to run ddltask - Schema " + name + " already exists");
            }
            ensureSchema(project, name);
            return new Result(null, null, "OK");
        }
        if (cur.acceptWords("drop", "table") || cur.acceptWords("drop", "view")) {
            boolean ifExists = cur.acceptWords("if", "exists");
            Name n = name(project, schema, cur);
            TableMeta t = table(n.project, n.schema, n.table);
            if (t == null) {
                if (ifExists) {
                    return new Result(null, null, "OK");
                }
                throw noSuchTable(n);
            }
            run(project, schema, (t.viewText != null ? "DROP VIEW " : "DROP TABLE ") + qualified(t), running);
            tables.remove(key(n.project, n.schema, n.table));
            return new Result(null, null, "OK");
        }
        if (cur.acceptWords("create", "view") || cur.acceptWords("create", "or", "replace", "view")) {
            boolean ifNotExists = cur.acceptWords("if", "not", "exists");
            Name n = name(project, schema, cur);
            String comment = cur.acceptWord("comment") ? cur.string() : "";
            cur.expectWord("as");
            String select = cur.restText();
            run(project, schema, "CREATE " + (ifNotExists ? "VIEW IF NOT EXISTS " : "OR REPLACE VIEW ") + n.h2()
                    + " AS " + translate(project, schema, cur.rest()), running);
            tables.remove(key(n.project, n.schema, n.table));
            TableMeta t = table(n.project, n.schema, n.table);
            t.viewText = select;
            t.comment = comment;
            return new Result(null, null, "OK");
        }
        if (cur.acceptWords("insert", "into") || cur.acceptWords("insert", "overwrite")) {
            boolean overwrite = cur.previousWord("overwrite");
            cur.acceptWord("table");
            return insert(project, schema, name(project, schema, cur), overwrite, cur, running);
        }
        if (cur.acceptWords("alter", "table")) {
            Name n = name(project, schema, cur);
            TableMeta t = table(n.project, n.schema, n.table);
            if (t == null) {
                throw noSuchTable(n);
            }
            if (cur.acceptWord("add")) {
                // IF NOT EXISTS is skipped here, and re-adding a recorded partition is never an
                // error, whereas MaxCompute fails on an existing partition unless IF NOT EXISTS is
                // given.
                cur.acceptWords("if", "not", "exists");
                while (cur.acceptWord("partition")) {
                    t.partitions.add(specText(t, partitionSpec(cur)));
                }
                return new Result(null, null, "OK");
            }
            if (cur.peekWord("drop") && cur.peekWordAt(1, "if") || cur.peekWord("drop") && cur.peekWordAt(1, "partition")) {
                cur.acceptWord("drop");
                // Dropping a partition that was never recorded and holds no rows succeeds here
                // even without IF EXISTS, unlike MaxCompute, which reports the partition as
                // missing.
                cur.acceptWords("if", "exists");
                while (cur.acceptWord("partition")) {
                    Map<String, String> spec = partitionSpec(cur);
                    t.partitions.remove(specText(t, spec));
                    run(project, schema, "DELETE FROM " + qualified(t) + where(spec), running);
                    cur.accept(",");
                }
                return new Result(null, null, "OK");
            }
            return runTranslated(project, schema, toks, running);
        }
        if (cur.acceptWords("show", "create", "table")) {
            Name n = name(project, schema, cur);
            TableMeta t = table(n.project, n.schema, n.table);
            if (t == null) {
                throw noSuchTable(n);
            }
            // A view also comes out as CREATE TABLE text without its query, unlike MaxCompute,
            // whose SHOW CREATE TABLE on a view gives its CREATE VIEW statement.
            return new Result(null, null, ddl(t));
        }
        if (cur.acceptWords("show", "tables")) {
            StringBuilder out = new StringBuilder();
            for (TableMeta t : tables(project, schema)) {
                out.append("ALIYUN$stub:").append(t.name).append('\n');
            }
            return new Result(null, null, out.toString());
        }
        if (cur.acceptWords("show", "partitions")) {
            Name n = name(project, schema, cur);
            TableMeta t = table(n.project, n.schema, n.table);
            if (t == null) {
                throw noSuchTable(n);
            }
            return new Result(null, null, String.join("\n", partitions(t)) + "\n");
        }
        if (cur.acceptWord("grant") || cur.acceptWords("show", "grants", "on", "table")) {
            boolean grant = cur.previousWord("grant");
            StringBuilder privileges = new StringBuilder();
            while (grant && !cur.acceptWord("on")) {
                privileges.append(cur.next().text);
            }
            cur.acceptWord("table");
            Name n = name(project, schema, cur);
            TableMeta t = table(n.project, n.schema, n.table);
            if (t == null) {
                throw noSuchTable(n);
            }
            if (grant) {
                cur.expectWord("to");
                cur.expectWord("user");
                t.grants.merge(cur.restText(), privileges.toString(), (a, b) -> a + "," + b);
                return new Result(null, null, "OK");
            }
            return new Result(List.of(new Col("user", "STRING", ""), new Col("privileges", "STRING", "")),
                    t.grants.entrySet().stream().map(e -> new Object[] {e.getKey(), e.getValue()}).toList(), null);
        }
        // Every other SHOW form fails here with a parse error, though MaxCompute answers more of
        // them, such as SHOW SCHEMAS.
        if (cur.peekWord("show")) {
            throw new SQLException("ODPS-0130161: Parse exception - " + cur.restText().trim() + " is not supported by this stand-in");
        }
        return runTranslated(project, schema, toks, running);
    }

    private Result runTranslated(String project, String schema, List<Tok> toks, Consumer<Statement> running) throws SQLException {
        Sql.Cursor cur = new Sql.Cursor(toks);
        boolean query = cur.peekWord("select") || cur.peekWord("with") || cur.peekWord("values") || cur.peek("(");
        String h2 = translate(project, schema, toks);
        try (Connection c = connect(project, schema); Statement st = c.createStatement()) {
            running.accept(st);
            if (!query) {
                // UPDATE and DELETE run here on any table, whereas MaxCompute accepts them only on
                // transactional tables.
                st.execute(h2);
                touchWrittenTable(project, schema, toks);
                return new Result(null, null, "OK");
            }
            try (ResultSet rs = st.executeQuery(h2)) {
                return readResult(rs);
            }
        } finally {
            running.accept(null);
        }
    }

    private void touchWrittenTable(String project, String schema, List<Tok> toks) throws SQLException {
        Sql.Cursor cur = new Sql.Cursor(toks);
        if (cur.acceptWords("update") || cur.acceptWords("delete", "from") || cur.acceptWords("truncate", "table")) {
            Name n = name(project, schema, cur);
            TableMeta t = table(n.project, n.schema, n.table);
            if (t != null) {
                t.lastModified = System.currentTimeMillis();
            }
        }
    }

    private void run(String project, String schema, String h2, Consumer<Statement> running) throws SQLException {
        try (Connection c = connect(project, schema); Statement st = c.createStatement()) {
            running.accept(st);
            st.execute(h2);
        } finally {
            running.accept(null);
        }
    }

    private Connection connect(String project, String schema) throws SQLException {
        Connection c = DriverManager.getConnection(url);
        try (Statement st = c.createStatement()) {
            st.execute("SET SCHEMA " + q(h2Schema(project, schema)));
        }
        return c;
    }

    private Result readResult(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<Col> cols = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String type = null;
            String h2Schema = md.getSchemaName(i);
            String colName = md.getColumnName(i);
            if (h2Schema != null && h2Schema.contains(".") && md.getTableName(i) != null && !md.getTableName(i).isEmpty()) {
                TableMeta t = tables.get(h2Schema + "." + md.getTableName(i));
                if (t != null) {
                    type = t.allColumns().stream().filter(c -> c.name().equals(colName))
                            .map(Col::type).findFirst().orElse(null);
                }
            }
            if (type == null) {
                // H2 sums and averages floating-point values as DECFLOAT, MaxCompute as DOUBLE
                type = "DECFLOAT".equals(md.getColumnTypeName(i)) ? "DOUBLE"
                        : odpsType(md.getColumnType(i), md.getPrecision(i), md.getScale(i));
            }
            String label = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
            // MaxCompute names unnamed expressions _c0, _c1, ...
            if (label.contains("(") || label.contains(" ") || !names.add(label)) {
                label = "_c" + (i - 1);
            }
            cols.add(new Col(label, type, ""));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[cols.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return new Result(cols, rows, null);
    }

    // ---------------------------------------------------------------- CREATE TABLE / INSERT

    private Result createTable(String project, String schema, Sql.Cursor cur, Consumer<Statement> running) throws SQLException {
        boolean ifNotExists = cur.acceptWords("if", "not", "exists");
        Name n = name(project, schema, cur);
        if (!schemaExists(n.project, n.schema)) {
            throw new SQLException("ODPS-0130131: Table not found - schema " + n.project + "." + n.schema + " does not exist");
        }
        if (table(n.project, n.schema, n.table) != null) {
            if (ifNotExists) {
                return new Result(null, null, "OK");
            }
            throw new SQLException("ODPS-0110061: Failed to run ddltask - Table or view already exists - "
                    + n.project + "." + n.schema + "." + n.table);
        }
        TableMeta t = new TableMeta(n.project, n.schema, n.table);
        if (cur.acceptWord("like")) {
            Name src = name(project, schema, cur);
            TableMeta s = table(src.project, src.schema, src.table);
            if (s == null) {
                throw noSuchTable(src);
            }
            t.columns.addAll(s.columns);
            t.partitionColumns.addAll(s.partitionColumns);
            t.comment = s.comment;
        } else if (cur.peek("(")) {
            t.columns.addAll(columnList(cur));
        }
        String asSelect = null;
        while (!cur.atEnd()) {
            if (cur.acceptWord("comment")) {
                t.comment = cur.string();
            } else if (cur.acceptWords("partitioned", "by")) {
                t.partitionColumns.addAll(columnList(cur));
            } else if (cur.acceptWord("lifecycle")) {
                t.lifecycle = Long.parseLong(cur.next().text);
            } else if (cur.acceptWord("as")) {
                asSelect = translate(project, schema, cur.rest());
                break;
            } else if (cur.peek("(")) {
                cur.skipParens();
            } else {
                cur.next(); // STORED AS, TBLPROPERTIES (...), CLUSTERED BY ..., and the like: not modelled
            }
        }
        String h2Name = q(h2Schema(n.project, n.schema)) + "." + q(n.table);
        if (asSelect != null) {
            run(project, schema, "CREATE TABLE " + h2Name + " AS " + asSelect, running);
            table(n.project, n.schema, n.table).comment = t.comment;
            return new Result(null, null, "OK");
        }
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(h2Name).append(" (");
        List<Col> all = t.allColumns();
        if (all.isEmpty()) {
            throw new SQLException("ODPS-0130161: Parse exception - table " + n.table + " has no columns");
        }
        for (int i = 0; i < all.size(); i++) {
            ddl.append(i > 0 ? ", " : "").append(q(all.get(i).name())).append(' ').append(h2Type(all.get(i).type()));
        }
        ddl.append(')');
        run(project, schema, ddl.toString(), running);
        tables.put(key(n.project, n.schema, n.table), t);
        return new Result(null, null, "OK");
    }

    private List<Col> columnList(Sql.Cursor cur) throws SQLException {
        List<Col> cols = new ArrayList<>();
        cur.expect("(");
        while (!cur.accept(")")) {
            String name = cur.ident().toLowerCase(Locale.ROOT);
            StringBuilder type = new StringBuilder();
            int depth = 0;
            while (!cur.atEnd()) {
                Tok tok = cur.peekTok();
                if (depth == 0 && (tok.is(",") || tok.is(")") || tok.isWord("comment") || tok.isWord("not")
                        || tok.isWord("default") || tok.isWord("primary"))) {
                    break;
                }
                if (tok.is("(") || tok.is("<")) {
                    depth++;
                } else if (tok.is(")") || tok.is(">")) {
                    depth--;
                }
                type.append(cur.next().text);
            }
            String comment = "";
            while (!cur.peek(",") && !cur.peek(")")) {
                if (cur.acceptWord("comment")) {
                    comment = cur.string();
                } else {
                    cur.next(); // NOT NULL, DEFAULT x: not modelled
                }
            }
            cur.accept(",");
            String typeName;
            try {
                typeName = TypeInfoParser.getTypeInfoFromTypeString(type.toString().toLowerCase(Locale.ROOT)).getTypeName();
            } catch (RuntimeException e) {
                throw new SQLException("ODPS-0130161: Parse exception - invalid type '" + type + "' for column " + name);
            }
            cols.add(new Col(name, typeName, comment));
        }
        return cols;
    }

    private Result insert(String project, String schema, Name n, boolean overwrite, Sql.Cursor cur,
                          Consumer<Statement> running) throws SQLException {
        TableMeta t = table(n.project, n.schema, n.table);
        if (t == null) {
            throw noSuchTable(n);
        }
        Map<String, String> spec = cur.acceptWord("partition") ? partitionSpec(cur) : Map.of();
        List<String> cols = new ArrayList<>();
        if (cur.peek("(")) {
            cur.expect("(");
            while (!cur.accept(")")) {
                cols.add(cur.ident().toLowerCase(Locale.ROOT));
                cur.accept(",");
            }
        }
        String query = translate(project, schema, cur.rest());
        // an overwrite reads its source before the target's rows are deleted, as MaxCompute does
        String source = overwrite ? "SELECT * FROM __overwrite_src" : query;
        List<String> fixed = new ArrayList<>();
        List<String> dynamic = new ArrayList<>();
        spec.forEach((k, v) -> (v == null ? dynamic : fixed).add(k));
        if (cols.isEmpty()) {
            t.columns.forEach(c -> cols.add(c.name()));
            cols.addAll(dynamic);
        }
        StringBuilder target = new StringBuilder();
        for (String c : cols) {
            target.append(target.length() > 0 ? ", " : "").append(q(c));
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(qualified(t));
        if (fixed.isEmpty()) {
            sql.append(" (").append(target).append(") ").append(source);
        } else {
            StringBuilder values = new StringBuilder();
            for (String k : fixed) {
                target.append(", ").append(q(k));
                values.append(", ").append(literal(spec.get(k)));
            }
            sql.append(" (").append(target).append(") SELECT __src.*").append(values).append(" FROM (").append(source).append(") __src");
        }
        try (Connection c = connect(project, schema); Statement st = c.createStatement()) {
            running.accept(st);
            c.setAutoCommit(false);
            if (overwrite) {
                st.execute("CREATE LOCAL TEMPORARY TABLE __overwrite_src AS " + query);
                Map<String, String> fixedSpec = new LinkedHashMap<>();
                fixed.forEach(k -> fixedSpec.put(k, spec.get(k)));
                // When some partition columns are dynamic, this DELETE matches only the fixed
                // values. Every partition under those values, or the whole table when no value is
                // fixed, is emptied before the insert. MaxCompute's dynamic-partition overwrite
                // replaces only the partitions the query writes.
                st.execute("DELETE FROM " + qualified(t) + where(fixedSpec));
            }
            int count = st.executeUpdate(sql.toString());
            if (overwrite) {
                st.execute("DROP TABLE __overwrite_src");
            }
            c.commit();
            if (!fixed.isEmpty() && dynamic.isEmpty()) {
                t.partitions.add(specText(t, spec));
            }
            t.lastModified = System.currentTimeMillis();
            return new Result(null, null, "OK: " + count + " records inserted");
        } finally {
            running.accept(null);
        }
    }

    private Map<String, String> partitionSpec(Sql.Cursor cur) throws SQLException {
        Map<String, String> spec = new LinkedHashMap<>();
        cur.expect("(");
        while (!cur.accept(")")) {
            String k = cur.ident().toLowerCase(Locale.ROOT);
            String v = null;
            if (cur.accept("=")) {
                Tok tok = cur.next();
                v = tok.kind == Tok.Kind.STRING ? tok.value : tok.text;
            }
            spec.put(k, v);
            cur.accept(",");
        }
        return spec;
    }

    private static String specText(TableMeta t, Map<String, String> spec) throws SQLException {
        StringBuilder s = new StringBuilder();
        for (Col c : t.partitionColumns) {
            String v = spec.get(c.name());
            if (v == null) {
                throw new SQLException("ODPS-0130071: Semantic analysis exception - partition spec must name column " + c.name());
            }
            s.append(s.length() > 0 ? "/" : "").append(c.name()).append('=').append(v);
        }
        if (s.length() == 0) {
            throw new SQLException("ODPS-0130071: Semantic analysis exception - table " + t.name + " is not partitioned");
        }
        return s.toString();
    }

    private static String where(Map<String, String> spec) {
        StringBuilder w = new StringBuilder();
        spec.forEach((k, v) -> w.append(w.length() == 0 ? " WHERE " : " AND ").append(q(k)).append(" = ").append(literal(v)));
        return w.toString();
    }

    private static String literal(String v) {
        return "'" + v.replace("'", "''") + "'";
    }

    static String ddl(TableMeta t) {
        StringBuilder s = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(t.project).append('.').append(t.schema).append('.').append(t.name).append("(\n");
        appendColumns(s, t.columns);
        s.append(")");
        if (!t.comment.isEmpty()) {
            s.append("\nCOMMENT '").append(t.comment.replace("'", "\\'")).append("'");
        }
        if (!t.partitionColumns.isEmpty()) {
            s.append("\nPARTITIONED BY (\n");
            appendColumns(s, t.partitionColumns);
            s.append(")");
        }
        if (t.lifecycle > 0) {
            s.append("\nLIFECYCLE ").append(t.lifecycle);
        }
        return s.append(";\n").toString();
    }

    private static void appendColumns(StringBuilder s, List<Col> cols) {
        for (int i = 0; i < cols.size(); i++) {
            Col c = cols.get(i);
            s.append("    `").append(c.name()).append("` ").append(c.type());
            if (!c.comment().isEmpty()) {
                s.append(" COMMENT '").append(c.comment().replace("'", "\\'")).append("'");
            }
            s.append(i < cols.size() - 1 ? ",\n" : "\n");
        }
    }

    // ---------------------------------------------------------------- names and types

    /** A table name resolved to project, schema and table. */
    record Name(String project, String schema, String table) {
        String h2() {
            return q(h2Schema(project, schema)) + "." + q(table);
        }
    }

    private Name name(String project, String schema, Sql.Cursor cur) throws SQLException {
        List<String> parts = new ArrayList<>();
        parts.add(cur.ident());
        while (cur.accept(".")) {
            parts.add(cur.ident());
        }
        List<String> p = parts.stream().map(s -> s.toLowerCase(Locale.ROOT)).toList();
        return switch (p.size()) {
            case 1 -> new Name(project, schema, p.get(0));
            case 2 -> schemaExists(project, p.get(0)) ? new Name(project, p.get(0), p.get(1))
                    : new Name(p.get(0), DEFAULT_SCHEMA, p.get(1));
            case 3 -> new Name(p.get(0), p.get(1), p.get(2));
            default -> throw new SQLException("ODPS-0130161: Parse exception - invalid table name " + String.join(".", parts));
        };
    }

    private static SQLException noSuchTable(Name n) {
        return new SQLException("ODPS-0130131: Table not found - table " + n.project + "." + n.schema + "." + n.table
                + " cannot be resolved");
    }

    /**
     * MaxCompute SQL to H2 SQL: `x` becomes "x", "s" and 's' become H2 string literals, STRING and
     * DATETIME in casts become VARCHAR and TIMESTAMP, and qualified table names point at the H2
     * schema "project.schema".
     */
    private String translate(String project, String schema, List<Tok> toks) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < toks.size(); i++) {
            Tok t = toks.get(i);
            if (t.isIdent() && i + 2 < toks.size() && toks.get(i + 1).is(".") && toks.get(i + 2).isIdent()) {
                String a = t.identName(), b = toks.get(i + 2).identName();
                boolean three = i + 4 < toks.size() && toks.get(i + 3).is(".") && toks.get(i + 4).isIdent();
                if (three && !schemaExists(project, a) && schemaExists(a, b)) {
                    // project.schema.table
                    out.append(q(h2Schema(a, b))).append('.').append(q(toks.get(i + 4).identName()));
                    i += 4;
                    continue;
                }
                if (schemaExists(project, a)) {
                    // schema.table
                    out.append(q(h2Schema(project, a))).append('.').append(q(b));
                    i += 2;
                    continue;
                }
                if (!schemaExists(project, a) && schemaExists(a, DEFAULT_SCHEMA) && table(a, DEFAULT_SCHEMA, b) != null) {
                    // project.table
                    out.append(q(h2Schema(a, DEFAULT_SCHEMA))).append('.').append(q(b));
                    i += 2;
                    continue;
                }
            }
            switch (t.kind) {
                case QUOTED -> out.append(q(t.identName()));
                case STRING -> out.append(literal(t.value));
                case WORD -> {
                    String w = t.text.toLowerCase(Locale.ROOT);
                    boolean afterAs = i > 0 && prevWord(toks, i, "as");
                    boolean beforeString = i + 2 < toks.size() && toks.get(i + 1).kind == Tok.Kind.SPACE
                            && toks.get(i + 2).kind == Tok.Kind.STRING || i + 1 < toks.size() && toks.get(i + 1).kind == Tok.Kind.STRING;
                    if (beforeString && w.equals("datetime")) {
                        out.append("TIMESTAMP"); // DATETIME '2024-01-01 00:00:00'
                    } else if (afterAs && w.equals("string")) {
                        out.append("VARCHAR");
                    } else if (afterAs && w.equals("datetime")) {
                        out.append("TIMESTAMP");
                    } else {
                        out.append(t.text);
                    }
                }
                default -> out.append(t.text);
            }
        }
        return out.toString();
    }

    private static boolean prevWord(List<Tok> toks, int i, String word) {
        for (int j = i - 1; j >= 0; j--) {
            if (toks.get(j).kind != Tok.Kind.SPACE) {
                return toks.get(j).isWord(word);
            }
        }
        return false;
    }

    static String h2Type(String odpsType) {
        String t = odpsType.toUpperCase(Locale.ROOT);
        String base = t.replaceAll("[(<].*", "");
        return switch (base) {
            case "BIGINT" -> "BIGINT";
            case "INT" -> "INTEGER";
            case "SMALLINT" -> "SMALLINT";
            case "TINYINT" -> "TINYINT";
            case "DOUBLE" -> "DOUBLE PRECISION";
            case "FLOAT" -> "REAL";
            case "BOOLEAN" -> "BOOLEAN";
            case "DECIMAL" -> t.equals("DECIMAL") ? "DECIMAL(38,18)" : t;
            case "VARCHAR", "CHAR" -> t;
            case "DATETIME" -> "TIMESTAMP(3)";
            case "TIMESTAMP", "TIMESTAMP_NTZ" -> "TIMESTAMP(9)";
            case "DATE" -> "DATE";
            case "BINARY" -> "VARBINARY";
            default -> "CHARACTER VARYING"; // STRING, JSON, BLOB (its reference), ARRAY/MAP/STRUCT (as text)
        };
    }

    static String odpsType(int jdbcType, int precision, int scale) {
        return switch (jdbcType) {
            case Types.BIGINT -> "BIGINT";
            case Types.INTEGER -> "INT";
            case Types.SMALLINT -> "SMALLINT";
            case Types.TINYINT -> "TINYINT";
            case Types.DOUBLE, Types.FLOAT -> "DOUBLE";
            case Types.REAL -> "FLOAT";
            case Types.BOOLEAN, Types.BIT -> "BOOLEAN";
            case Types.DECIMAL, Types.NUMERIC -> "DECIMAL(" + Math.min(Math.max(precision, 1), 38) + "," + Math.min(Math.max(scale, 0), 18) + ")";
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "DATETIME";
            case Types.DATE -> "DATE";
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> "BINARY";
            default -> "STRING";
        };
    }

    /** Turns a value as H2 gives it into the Java type the ODPS SDK's records take for the column type. */
    static Object toOdpsValue(Object v, String odpsType) {
        if (v == null) {
            return null;
        }
        String base = odpsType.toUpperCase(Locale.ROOT).replaceAll("[(<].*", "");
        return switch (base) {
            case "BIGINT" -> ((Number) v).longValue();
            case "INT" -> ((Number) v).intValue();
            case "SMALLINT" -> ((Number) v).shortValue();
            case "TINYINT" -> ((Number) v).byteValue();
            case "DOUBLE" -> ((Number) v).doubleValue();
            case "FLOAT" -> ((Number) v).floatValue();
            case "DECIMAL" -> v instanceof BigDecimal b ? b : new BigDecimal(v.toString());
            case "BOOLEAN" -> v;
            case "DATETIME" -> v instanceof java.sql.Timestamp ts ? new java.util.Date(ts.getTime()) : v;
            case "TIMESTAMP" -> v;
            case "TIMESTAMP_NTZ" -> v instanceof java.sql.Timestamp ts ? ts.toLocalDateTime() : v;
            case "DATE" -> v instanceof java.sql.Date d ? d.toLocalDate() : v;
            case "BINARY" -> new com.aliyun.odps.data.Binary((byte[]) v);
            case "CHAR" -> new com.aliyun.odps.data.Char(v.toString());
            case "VARCHAR" -> new com.aliyun.odps.data.Varchar(v.toString());
            case "BLOB" -> com.aliyun.odps.data.Blob.fromReference(v.toString());
            // ARRAY, MAP and STRUCT values come back as their text here, whereas the ODPS SDK's
            // records hold a List, Map or Struct for such columns.
            default -> v.toString();
        };
    }

    /** A SQL token. */
    static final class Tok {
        enum Kind { WORD, QUOTED, STRING, NUMBER, SYMBOL, SPACE }

        final Kind kind;
        final String text;
        final String value; // literal content for STRING, identifier for QUOTED

        Tok(Kind kind, String text, String value) {
            this.kind = kind;
            this.text = text;
            this.value = value;
        }

        boolean is(String symbol) {
            return kind == Kind.SYMBOL && text.equals(symbol);
        }

        boolean isWord(String w) {
            return kind == Kind.WORD && text.equalsIgnoreCase(w);
        }

        boolean isIdent() {
            return kind == Kind.WORD || kind == Kind.QUOTED;
        }

        String identName() {
            return (kind == Kind.QUOTED ? value : text).toLowerCase(Locale.ROOT);
        }
    }

    /** Tokenizer and cursor for the bits of MaxCompute SQL the engine looks at. */
    static final class Sql {
        static List<Tok> tokenize(String sql) {
            List<Tok> out = new ArrayList<>();
            int i = 0, n = sql.length();
            while (i < n) {
                char c = sql.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    while (i < n && Character.isWhitespace(sql.charAt(i))) i++;
                    out.add(new Tok(Tok.Kind.SPACE, " ", null));
                } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                    while (i < n && sql.charAt(i) != '\n') i++;
                    out.add(new Tok(Tok.Kind.SPACE, " ", null));
                } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                    int end = sql.indexOf("*/", i + 2);
                    i = end < 0 ? n : end + 2;
                    out.add(new Tok(Tok.Kind.SPACE, " ", null));
                } else if (c == '\'' || c == '"') {
                    StringBuilder v = new StringBuilder();
                    i++;
                    while (i < n && sql.charAt(i) != c) {
                        char ch = sql.charAt(i);
                        if (ch == '\\' && i + 1 < n) {
                            char e = sql.charAt(++i);
                            if (e == '_' || e == '%') {
                                v.append('\\'); // LIKE escapes keep their backslash (H2's escape character too)
                            }
                            v.append(switch (e) {
                                case 'n' -> '\n';
                                case 't' -> '\t';
                                case 'r' -> '\r';
                                case '0' -> '\0';
                                default -> e;
                            });
                        } else {
                            v.append(ch);
                        }
                        i++;
                    }
                    i++;
                    out.add(new Tok(Tok.Kind.STRING, sql.substring(start, Math.min(i, n)), v.toString()));
                } else if (c == '`') {
                    StringBuilder v = new StringBuilder();
                    i++;
                    while (i < n) {
                        if (sql.charAt(i) == '`') {
                            if (i + 1 < n && sql.charAt(i + 1) == '`') {
                                v.append('`');
                                i += 2;
                                continue;
                            }
                            break;
                        }
                        v.append(sql.charAt(i++));
                    }
                    i++;
                    out.add(new Tok(Tok.Kind.QUOTED, sql.substring(start, Math.min(i, n)), v.toString()));
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '$')) i++;
                    out.add(new Tok(Tok.Kind.WORD, sql.substring(start, i), null));
                } else if (Character.isDigit(c)) {
                    while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.')) i++;
                    out.add(new Tok(Tok.Kind.NUMBER, sql.substring(start, i), null));
                } else {
                    String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                    if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||")) {
                        i += 2;
                    } else {
                        i++;
                    }
                    out.add(new Tok(Tok.Kind.SYMBOL, sql.substring(start, i), null));
                }
            }
            return out;
        }

        /** Splits on ';' and drops empty statements. */
        static List<List<Tok>> split(List<Tok> toks) {
            List<List<Tok>> out = new ArrayList<>();
            List<Tok> cur = new ArrayList<>();
            for (Tok t : toks) {
                if (t.is(";")) {
                    addIfNotBlank(out, cur);
                    cur = new ArrayList<>();
                } else {
                    cur.add(t);
                }
            }
            addIfNotBlank(out, cur);
            return out;
        }

        private static void addIfNotBlank(List<List<Tok>> out, List<Tok> stmt) {
            if (stmt.stream().anyMatch(t -> t.kind != Tok.Kind.SPACE)) {
                out.add(stmt);
            }
        }

        static final class Cursor {
            private final List<Tok> toks;
            private int pos;
            private String lastWord;

            Cursor(List<Tok> toks) {
                this.toks = toks;
            }

            private void skipSpace() {
                while (pos < toks.size() && toks.get(pos).kind == Tok.Kind.SPACE) pos++;
            }

            boolean atEnd() {
                skipSpace();
                return pos >= toks.size();
            }

            Tok peekTok() {
                skipSpace();
                return pos < toks.size() ? toks.get(pos) : new Tok(Tok.Kind.SPACE, "", null);
            }

            Tok next() throws SQLException {
                if (atEnd()) {
                    throw new SQLException("ODPS-0130161: Parse exception - unexpected end of statement");
                }
                return toks.get(pos++);
            }

            boolean peek(String symbol) {
                return peekTok().is(symbol);
            }

            boolean peekWord(String w) {
                return peekTok().isWord(w);
            }

            boolean peekWordAt(int ahead, String w) {
                int save = pos;
                try {
                    for (int i = 0; i < ahead; i++) {
                        if (atEnd()) return false;
                        pos++;
                    }
                    return peekWord(w);
                } finally {
                    pos = save;
                }
            }

            boolean accept(String symbol) {
                if (peek(symbol)) {
                    pos++;
                    return true;
                }
                return false;
            }

            boolean acceptWord(String w) {
                if (peekWord(w)) {
                    pos++;
                    lastWord = w;
                    return true;
                }
                return false;
            }

            boolean acceptWords(String... words) {
                int save = pos;
                for (String w : words) {
                    if (!acceptWord(w)) {
                        pos = save;
                        return false;
                    }
                }
                return true;
            }

            boolean previousWord(String w) {
                return w.equalsIgnoreCase(lastWord);
            }

            void expect(String symbol) throws SQLException {
                if (!accept(symbol)) {
                    throw new SQLException("ODPS-0130161: Parse exception - expected '" + symbol + "' near '" + peekTok().text + "'");
                }
            }

            void expectWord(String w) throws SQLException {
                if (!acceptWord(w)) {
                    throw new SQLException("ODPS-0130161: Parse exception - expected " + w.toUpperCase(Locale.ROOT) + " near '" + peekTok().text + "'");
                }
            }

            String ident() throws SQLException {
                Tok t = next();
                if (!t.isIdent()) {
                    throw new SQLException("ODPS-0130161: Parse exception - invalid identifier '" + t.text + "'");
                }
                return t.kind == Tok.Kind.QUOTED ? t.value : t.text;
            }

            String string() throws SQLException {
                Tok t = next();
                if (t.kind != Tok.Kind.STRING) {
                    throw new SQLException("ODPS-0130161: Parse exception - expected a string near '" + t.text + "'");
                }
                return t.value;
            }

            void skipParens() throws SQLException {
                expect("(");
                int depth = 1;
                while (depth > 0) {
                    Tok t = next();
                    if (t.is("(")) depth++;
                    if (t.is(")")) depth--;
                }
            }

            List<Tok> rest() {
                List<Tok> r = toks.subList(pos, toks.size());
                pos = toks.size();
                return r;
            }

            String restText() {
                StringBuilder s = new StringBuilder();
                for (int i = pos; i < toks.size(); i++) s.append(toks.get(i).text);
                return s.toString().trim();
            }
        }
    }
}
