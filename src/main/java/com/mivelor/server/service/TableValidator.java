package com.mivelor.server.service;

import com.aliyun.odps.Odps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Table validation service that checks table existence and validates table names.
 */
@Component
public class TableValidator {

    private final ConnectionService connectionService;

    public TableValidator(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    private static final Logger log = LoggerFactory.getLogger(TableValidator.class);

    /**
     * Validate table name format according to MaxCompute naming rules.
     * 
     * @param tableName the table name to validate
     * @throws IllegalArgumentException if the table name is invalid
     */
    public void validateTableNameFormat(String tableName) {
        if (tableName == null || tableName.trim().isEmpty()) {
            throw new IllegalArgumentException("Table name cannot be empty");
        }
        
        // Table name rules: must start with letter or underscore,
        // can contain letters, digits, underscores, max 128 characters
        if (!tableName.matches("^[a-zA-Z_][a-zA-Z0-9_]{0,127}$")) {
            throw new IllegalArgumentException(
                "Invalid table name format. Table name must start with a letter or underscore, " +
                "and can only contain letters, digits, and underscores. Maximum length is 128 characters."
            );
        }
        
        // Prevent reserved keywords
        String[] reservedKeywords = {
            "SELECT", "FROM", "WHERE", "INSERT", "UPDATE", "DELETE", "CREATE", "DROP", "ALTER"
        };
        // The match is case-insensitive and on the whole name only, so "select" is rejected but
        // "selected" passes.
        String upperTableName = tableName.toUpperCase();
        for (String keyword : reservedKeywords) {
            if (upperTableName.equals(keyword)) {
                throw new IllegalArgumentException(
                    "Table name '" + tableName + "' is a reserved SQL keyword"
                );
            }
        }
    }

    /**
     * Check if a table exists in the specified project.
     * 
     * @param projectName the MaxCompute project name
     * @param tableName the table name to check
     * @param connectionId the MaxCompute connection ID
     * @return true if the table exists, false otherwise
     * @throws IllegalArgumentException if connection ID is missing or no client is available for it
     */
    public boolean checkTableExists(String projectName, String tableName, String connectionId) {
        log.debug("Checking table existence: project={}, table={}, connectionId={}", 
            projectName, tableName, connectionId);
        
        // A missing connection ID is a caller error, so it throws instead of reporting the table
        // as absent.
        if (connectionId == null || connectionId.isEmpty()) {
            log.warn("ConnectionId is null or empty");
            throw new IllegalArgumentException("Connection ID is required to check table existence");
        }
        
        try {
            Odps odps = connectionService.getClient(connectionId);
            log.debug("Got ODPS client: {}", odps != null);
            
            if (odps == null) {
                throw new IllegalArgumentException("Failed to get ODPS client for connection: " + connectionId);
            }
            
            // Normalize table name to trimmed lowercase before lookup
            String normalizedTableName = tableName.toLowerCase().trim();
            boolean exists = odps.tables().exists(projectName, normalizedTableName);
            
            log.info("Table {}.{} exists={} on connection {}", projectName, normalizedTableName, exists, connectionId);
            return exists;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            // Log the error but return false - table doesn't exist or we can't access it
            log.error("Error checking table existence: {}.{} - {}", projectName, tableName, e.getMessage(), e);
            // An access or network failure returns the same false as a table that does not exist.
            return false;
        }
    }

    /**
     * Validate DDL syntax basics (not full SQL parsing, but basic structure check).
     * This is a lightweight check to catch obviously malformed DDL.
     * 
     * @param ddl the DDL statement to validate
     * @param expectedTableName the expected table name in the DDL
     * @throws IllegalArgumentException if the DDL appears malformed
     */
    public void validateDDLSyntax(String ddl, String expectedTableName) {
        if (ddl == null || ddl.trim().isEmpty()) {
            throw new IllegalArgumentException("DDL statement cannot be empty");
        }
        
        // The uppercase copy makes the prefix and name checks case-insensitive. The original
        // string is still used for the parenthesis count.
        String trimmedDDL = ddl.trim().toUpperCase();
        
        // Must start with CREATE TABLE
        if (!trimmedDDL.startsWith("CREATE TABLE")) {
            throw new IllegalArgumentException("DDL must start with 'CREATE TABLE' statement");
        }
        
        // Should contain the expected table name
        if (!trimmedDDL.contains(expectedTableName.toUpperCase())) {
            throw new IllegalArgumentException(
                "DDL table name does not match the specified target table name"
            );
        }
        
        // Basic structure check - should have column definitions in parentheses
        if (!trimmedDDL.contains("(")) {
            throw new IllegalArgumentException("DDL must contain column definitions in parentheses");
        }
        
        // Check for balanced parentheses
        long openParenCount = ddl.chars().filter(ch -> ch == '(').count();
        long closeParenCount = ddl.chars().filter(ch -> ch == ')').count();
        if (openParenCount != closeParenCount) {
            throw new IllegalArgumentException("Unbalanced parentheses in DDL statement");
        }

    }
}
