/*
 * Checks how OdpsErrorDetector turns engine error text into an ErrorDetectionResult. detectError
 * reads the text from a one-cell result. detectFromMessage also takes the failing SQL and the
 * known table schemas, so it can tell a misread identifier from a table that really is missing.
 * Each case asserts the category, the fix and retry flags, and a hint in the suggestion.
 */
package com.mivelor.server.agent.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.dto.QueryResultDTO;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Classification of the error texts the engine returns in place of a result. */
class OdpsErrorDetectorTest {

    /**
     * The detector is built directly with no collaborators, so every case runs without a Spring
     * context.
     */
    private final OdpsErrorDetector detector = new OdpsErrorDetector();

    /**
     * Wraps the text as one row of a single STRING column named result, with a row count of 1,
     * which is the shape of an engine error returned in place of data.
     */
    private static QueryResultDTO resultWithCell(String text) {
        return new QueryResultDTO(List.of(new QueryResultDTO.ColumnInfo("result", "STRING")),
                List.of(Map.of("result", text)), 1);
    }

    @Test
    void engineMessagesAreSortedIntoSqlFixRetryAndPermission() {
        ErrorDetectionResult semantic = detector.detectError(resultWithCell(
                "FAILED: ODPS-0130071:[1,8] Semantic analysis exception - function or view 'ifnull' cannot be resolved"));
        // The expected code holds only the ODPS token, without the FAILED: prefix or the [1,8]
        // position that surround it in the message.
        assertThat(semantic.getFullErrorCode()).isEqualTo("ODPS-0130071");
        assertThat(semantic.getErrorType()).isEqualTo(ErrorType.SQL_ERROR);
        assertThat(semantic.isNeedsSqlFix()).isTrue();
        // An unresolved ifnull is expected to point the model at NVL as the replacement function.
        assertThat(semantic.getSuggestion()).contains("NVL");

        // A system internal error has no fault in the SQL, so it is classed as transient and
        // marked for retry.
        ErrorDetectionResult system = detector.detectError(resultWithCell("ODPS-0010000: System internal error"));
        assertThat(system.getErrorType()).isEqualTo(ErrorType.TRANSIENT_ERROR);
        assertThat(system.isNeedsRetry()).isTrue();

        ErrorDetectionResult denied = detector.detectError(resultWithCell(
                "ODPS-0130013: Authorization exception - Authorization Failed [4019], You have NO privilege"));
        assertThat(denied.getErrorType()).isEqualTo(ErrorType.PERMISSION_ERROR);
        // A permission denial cannot be cured by rewriting the query, so needsSqlFix stays false.
        assertThat(denied.isNeedsSqlFix()).isFalse();

        // A bare value with no ODPS code must not be read as an error.
        assertThat(detector.detectError(resultWithCell("20240101")).isHasError()).isFalse();
    }

    @Test
    void tableNotFoundOnAColumnOrFunctionIsAStructuralError() {
        // LinkedHashMap keeps the columns in the order they are put.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("order_id", "bigint");
        columns.put("amount", "double");
        Map<String, AgentContext.TableSchema> schemas =
                Map.of("dwd_orders", new AgentContext.TableSchema("dwd_orders", columns, List.of("ds")));

        // The name after FROM is really a column of dwd_orders, so the not-found table is classed
        // as IDENTIFIER_MISCLASSIFICATION. Retry is refused, and the suggestion names the table
        // that owns the column.
        ErrorDetectionResult column = detector.detectFromMessage(
                "ODPS-0130131: Table not found - table 'order_id' cannot be resolved; Table not found: 'order_id'",
                "SELECT amount FROM order_id", schemas);
        assertThat(column.getErrorSubtype()).isEqualTo("IDENTIFIER_MISCLASSIFICATION");
        assertThat(column.isNeedsRetry()).isFalse();
        assertThat(column.getSuggestion()).contains("dwd_orders");

        // dwd_refunds matches no known column, so no subtype is set and the model is told to list
        // tables instead.
        ErrorDetectionResult realTable = detector.detectFromMessage(
                "ODPS-0130131: Table not found: 'dwd_refunds'", "SELECT * FROM dwd_refunds", schemas);
        assertThat(realTable.getErrorSubtype()).isNull();
        assertThat(realTable.getSuggestion()).contains("listTables");
    }
}
