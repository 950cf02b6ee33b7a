/*
 * Three-valued classification of SQL execution need, including an AMBIGUOUS case.
 */
package com.mivelor.server.agent.core.profile;

public enum ExecutionNeed {
    SCHEMA_ONLY_SQL,
    EXECUTE_SQL_REQUIRED,
    AMBIGUOUS
}
