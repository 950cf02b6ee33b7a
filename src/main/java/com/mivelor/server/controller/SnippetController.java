/*
 * Serves read-only HTTP endpoints over the SQL snippet store: a paged listing, a ranked search and
 * a single-snippet detail view, all delegated to SqlSnippetSearchService. Each handler turns the
 * service's objects into insertion-ordered maps, so the JSON field order is fixed, and wraps them
 * in ApiResponse. Search results carry a shortened one-line SQL preview, while only the detail
 * endpoint returns the full SQL text and the extra fields.
 */
package com.mivelor.server.controller;

import com.mivelor.server.agent.sqlknowledge.SqlSnippetModel;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetSearchService;
import com.mivelor.server.dto.ApiResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * SQL 片段管理 API。
 */
@RestController
@RequestMapping("/api/v1/snippets")
public class SnippetController {

    /**
     * Injected through the constructor and the only data source for all three endpoints.
     */
    private final SqlSnippetSearchService snippetSearchService;

    public SnippetController(SqlSnippetSearchService snippetSearchService) {
        this.snippetSearchService = snippetSearchService;
    }

    /** 查询所有片段（分页） */
    @GetMapping
    public ApiResponse<Map<String, Object>> listSnippets(
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "50") int limit
    ) {
        // Offset and limit are passed through unchecked, so any paging bounds are whatever the
        // service enforces.
        SqlSnippetSearchService.SnippetListResult result = snippetSearchService.listSnippets(offset, limit);
        // LinkedHashMap keeps the keys in the order snippets, total, hasMore in the serialized
        // JSON.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("snippets", result.getSnippets());
        data.put("total", result.getTotal());
        data.put("hasMore", result.isHasMore());
        return ApiResponse.ok(data);
    }

    /** 搜索片段 */
    @GetMapping("/search")
    public ApiResponse<List<Map<String, Object>>> searchSnippets(
            @RequestParam String q,
            @RequestParam(defaultValue = "10") int topK
    ) {
        List<SqlSnippetSearchService.SearchResult> results = snippetSearchService.search(q, topK);
        // Each hit is flattened into a map that mixes snippet fields with the search-specific
        // score and match reason.
        List<Map<String, Object>> items = results.stream().map(r -> {
            Map<String, Object> item = new LinkedHashMap<>();
            SqlSnippetModel s = r.getSnippet();
            item.put("id", s.getId());
            item.put("snippetName", s.getSnippetName());
            item.put("description", s.getDescription());
            item.put("filePath", s.getFilePath());
            // The preview keeps search payloads small; a client fetches /{id} for the full SQL.
            item.put("sqlPreview", buildSqlPreview(s.getSqlText()));
            item.put("tables", s.getTables());
            item.put("hasDateLiteral", s.isHasDateLiteral());
            // Rounds the score to two decimals: 0.8567 * 100 = 85.67, Math.round gives 86, and 86
            // / 100.0 = 0.86.
            item.put("score", Math.round(r.getScore() * 100.0) / 100.0);
            item.put("matchReason", r.getMatchReason());
            return item;
        }).toList();
        return ApiResponse.ok(items);
    }

    /** 获取片段详情 */
    @GetMapping("/{id}")
    public ApiResponse<Map<String, Object>> getSnippetDetail(@PathVariable String id) {
        SqlSnippetModel snippet = snippetSearchService.getById(id);
        // An unknown id yields an error response rather than an exception.
        if (snippet == null) {
            return ApiResponse.error("片段未找到: " + id);
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("id", snippet.getId());
        detail.put("snippetName", snippet.getSnippetName());
        detail.put("description", snippet.getDescription());
        detail.put("filePath", snippet.getFilePath());
        detail.put("sqlText", snippet.getSqlText());
        detail.put("tables", snippet.getTables());
        detail.put("keywords", snippet.getKeywords());
        detail.put("partitionFields", snippet.getPartitionFields());
        detail.put("hasDateLiteral", snippet.isHasDateLiteral());
        detail.put("rewritePolicy", snippet.getRewritePolicy());
        detail.put("snippetOrder", snippet.getSnippetOrder());
        detail.put("updatedAt", snippet.getUpdatedAt());
        return ApiResponse.ok(detail);
    }

    /**
     * 构建 SQL 预览（去除多余空白，限制长度）。
     */
    private String buildSqlPreview(String sql) {
        // Null or whitespace-only SQL gives an empty preview instead of failing later on length
        // checks.
        if (sql == null || sql.isBlank()) return "";
        // Collapses every run of whitespace, newlines included, into one space, so multi-line SQL
        // becomes a single line.
        String normalized = sql.replaceAll("\\s+", " ").trim();
        // Text up to 120 characters is returned whole; longer text keeps 117 characters plus
        // "...", so a 200-character query becomes exactly 117 + 3 = 120 characters.
        if (normalized.length() <= 120) return normalized;
        return normalized.substring(0, 117) + "...";
    }
}
