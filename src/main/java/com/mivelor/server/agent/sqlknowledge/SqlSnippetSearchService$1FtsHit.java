package com.mivelor.server.agent.sqlknowledge;

/**
 * Pairs a row id with its rank value for one full-text search hit.
 */
record SqlSnippetSearchService$1FtsHit(Long rowid, double rank) {
}
