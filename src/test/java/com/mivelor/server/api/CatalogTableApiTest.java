/*
 * Checks the catalog tree, table paging, column, schema, metadata, DDL, preview, ACL and
 * table-name endpoints against one project that is built on the first test and then shared. That
 * project holds a partitioned table with two rows and a lifecycle, a second table in the default
 * schema, and a table in schema s2. The tests read their expected counts and pages from exactly
 * this setup. One test also creates a second project without a schema, so the two tree shapes can
 * be compared.
 */
package com.mivelor.server.api;

import static org.assertj.core.api.Assertions.assertThat;


import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Catalog tree and table metadata of a stand-in project with two schemas. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CatalogTableApiTest extends StandInApi {

    /**
     * Static because JUnit makes a new instance for each test method. It stays null until the
     * first setup, and every later test reuses the same connection and tables.
     */
    private static String cid;


    @BeforeEach
    void project() {
        // @BeforeEach runs before every test, so this guard keeps the CREATE TABLE and INSERT
        // statements from being repeated against the same project.
        if (cid == null) {
            cid = connect("catalog", "cat_p");
            // The partition column dt and LIFECYCLE 7 are what the schema and metadata tests check
            // later. Because dt is declared after the two data columns, it is the third schema
            // entry (index 2).
            run(cid, "CREATE TABLE people (id BIGINT COMMENT 'the id', name STRING) PARTITIONED BY (dt STRING) LIFECYCLE 7;", null);
            // Two inserted rows are why the metadata test expects recordNum 2, and why the preview
            // with limit=1 returns only the first row.
            run(cid, "INSERT INTO people PARTITION (dt='2024-01-01') VALUES (1, 'Ann'), (2, 'Bob');", null);
            // A second table in the default schema gives that schema two tables, so a page size of
            // 1 produces exactly two pages.
            run(cid, "CREATE TABLE pets (name STRING);", null);
            // Creating schema s2 is what makes cat_p report schemaModelEnabled true, in contrast
            // with plain_p.
            run(cid, "CREATE SCHEMA s2;", null);
            run(cid, "CREATE TABLE s2.t2 (x BIGINT);", null);
        }
    }

    @Test
    void catalogTreeOfAProjectWithoutSchemasHasTwoLevels() {
        // plain_p never gets a CREATE SCHEMA, so its tree has tables directly under the root and
        // no schema nodes.
        String plain = connect("catalog-plain", "plain_p");
        run(plain, "CREATE TABLE solo (x BIGINT);", null);
        Map<?, ?> root = data(get("/api/v1/catalog?project=plain_p", plain));
        assertThat(root.get("metadata")).isEqualTo(Map.of("schemaModelEnabled", false));
        assertThat(root.get("children").toString()).contains("name=solo").doesNotContain("type=schema");
    }

    @Test
    void catalogTreeHasSchemasTablesAndPages() {
        Map<?, ?> root = data(get("/api/v1/catalog?project=cat_p", cid));
        assertThat(root.get("metadata")).isEqualTo(Map.of("schemaModelEnabled", true));
        // Node ids combine project, schema, node type and name separated by colons, for example
        // cat_p:s2:table:t2.
        assertThat(root.get("children").toString()).contains("id=cat_p:schema:default", "id=cat_p:default:table:people", "id=cat_p:s2:table:t2");

        // Offset 0 with pageSize 1 returns one of the two default tables. hasMore is true and
        // nextOffset is offset plus page size, 0 + 1 = 1.
        Map<?, ?> page = data(get("/api/v1/catalog/tables?project=cat_p&schema=default&offset=0&pageSize=1", cid));
        assertThat(page.get("hasMore")).isEqualTo(true);
        assertThat(page.get("nextOffset")).isEqualTo(1);
        // Offset 1 returns the last table. 1 + 1 equals the two tables in the schema, so hasMore
        // turns false.
        Map<?, ?> next = data(get("/api/v1/catalog/tables?project=cat_p&schema=default&offset=1&pageSize=1", cid));
        assertThat(next.get("tables").toString()).contains("name=pets");
        assertThat(next.get("hasMore")).isEqualTo(false);

        // Unlike the get helper calls, these two endpoints take the connection id as a query
        // parameter.
        assertThat(data(rest.getForObject("/api/v1/catalog/check-schema-model?connectionId=" + cid + "&project=cat_p", Map.class)).get("enabled")).isEqualTo(true);
        assertThat(list(rest.getForObject("/api/v1/catalog/schemas?connectionId=" + cid + "&project=cat_p", Map.class))).isEqualTo(List.of("default", "s2"));
    }

    @Test
    void columnsSchemaAndMetadata() {
        // The columns endpoint returns tree nodes, and the partition column dt sits under a node
        // of type partition-group.
        List<?> nodes = list(get("/api/v1/tables/people/columns?project=cat_p", cid));
        assertThat(nodes.toString()).contains("name=id", "dataType=BIGINT", "type=partition-group", "name=dt");
        // The flat schema lists columns in declaration order with the partition column last. The
        // comment is an empty string when none was given.
        assertThat(list(get("/api/v1/tables/people/schema?project=cat_p", cid)).get(2))
                .isEqualTo(Map.of("name", "dt", "type", "STRING", "comment", "", "isPartition", true));

        Map<?, ?> meta = data(get("/api/v1/tables/people/metadata?project=cat_p", cid));
        assertThat(meta.get("recordNum")).isEqualTo(2);
        assertThat(meta.get("lifecycle")).isEqualTo(7);
        assertThat(meta.get("tableType")).isEqualTo("table");
    }

    @Test
    void ddlPreviewAndAcl() {
        // SHOW CREATE TABLE gives no result set through the SDK executor, so the DDL is built by hand
        assertThat(data(get("/api/v1/tables/t2/ddl?project=cat_p&schema=s2", cid)).get("ddl")).isEqualTo("CREATE TABLE t2 (\n  x BIGINT\n);");

        Map<?, ?> preview = data(get("/api/v1/tables/people/preview?project=cat_p&limit=1", cid));
        // The partition value comes back as an ordinary dt field beside the data columns of the
        // first row.
        assertThat(preview.get("rows")).isEqualTo(List.of(Map.of("id", 1, "name", "Ann", "dt", "2024-01-01")));

        // Two grants to different users. The ACL view gathers the privileges per principal, so the
        // first user gets both Describe and Select in one entry.
        run(cid, "GRANT Describe, Select ON TABLE people TO USER ALIYUN$ann@example.com;", null);
        run(cid, "GRANT Select ON TABLE people TO USER RAM$main:bob;", null);
        assertThat(data(get("/api/v1/tables/people/acl?project=cat_p", cid)).get("entries").toString())
                .contains("principal=ALIYUN$ann@example.com, type=user, privileges=[Describe, Select]", "principal=RAM$main:bob, type=user, privileges=[Select]");
    }

    @Test
    void tableExistenceIsCheckedAfterTheNameFormat() {
        // tableName is left last so each check can append a different name.
        String url = "/api/v1/import/check-table-exists?projectName=cat_p&connectionId=" + cid + "&tableName=";
        // An upper-case name finds the lower-case table, so the existence check ignores case.
        assertThat(rest.getForObject(url + "PEOPLE", Map.class).get("data")).isEqualTo(true);
        assertThat(rest.getForObject(url + "nobody", Map.class).get("data")).isEqualTo(false);
        // A name that starts with a digit and contains a hyphen is rejected by the format check,
        // and the reply carries a message instead of a boolean data value.
        assertThat(rest.getForObject(url + "1bad-name", Map.class).get("message").toString()).contains("Invalid table name format");
        // A reserved word also fails validation before any lookup takes place.
        assertThat(rest.getForObject(url + "select", Map.class).get("message").toString()).contains("reserved");
    }
}
