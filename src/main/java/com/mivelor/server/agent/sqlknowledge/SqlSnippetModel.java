/*
 * Holds one sql_snippet row as a mutable bean: file identity (path, mtime, size), the snippet's
 * name, description and SQL, parsed list fields and the rewrite flags. Every field is set through
 * setters, except id, which getId derives from path, order, name and SQL text when it was never
 * set. Because the derived id depends only on those four values, re-indexing unchanged content
 * yields the same id.
 */
package com.mivelor.server.agent.sqlknowledge;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/**
 * SQL 片段模型 — 对应 sql_snippet 表的一行。
 * <p>
 * id 未显式设置时由 文件路径 + 顺序 + 名称 + SQL 文本 派生（SHA-256 前 16 位十六进制），
 * 同一文件内容重建索引时 id 保持不变。
 */
public class SqlSnippetModel {

    private String id;
    private String filePath;
    private long fileMtime;
    private long fileSize;
    private String snippetName;
    private String description;
    private String sqlText;
    private List<String> tables;
    private List<String> keywords;
    private List<String> partitionFields;
    private boolean hasDateLiteral;
    private String rewritePolicy;
    private int snippetOrder;
    /**
     * Defaults to the time the object is built; rows loaded from the table overwrite it with the
     * stored value.
     */
    private long updatedAt = System.currentTimeMillis();

    public String getId() {
        // The derived id is cached on first call, so changing filePath, snippetOrder, snippetName
        // or sqlText afterwards does not change it; setting id back to null makes the next call
        // derive it again.
        if (id == null) {
            id = deriveId();
        }
        return id;
    }

    public void setId(String id) { this.id = id; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public long getFileMtime() { return fileMtime; }
    public void setFileMtime(long fileMtime) { this.fileMtime = fileMtime; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public String getSnippetName() { return snippetName; }
    public void setSnippetName(String snippetName) { this.snippetName = snippetName; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getSqlText() { return sqlText; }
    public void setSqlText(String sqlText) { this.sqlText = sqlText; }

    public List<String> getTables() { return tables; }
    public void setTables(List<String> tables) { this.tables = tables; }

    public List<String> getKeywords() { return keywords; }
    public void setKeywords(List<String> keywords) { this.keywords = keywords; }

    public List<String> getPartitionFields() { return partitionFields; }
    public void setPartitionFields(List<String> partitionFields) { this.partitionFields = partitionFields; }

    public boolean isHasDateLiteral() { return hasDateLiteral; }
    public void setHasDateLiteral(boolean hasDateLiteral) { this.hasDateLiteral = hasDateLiteral; }

    public String getRewritePolicy() { return rewritePolicy; }
    public void setRewritePolicy(String rewritePolicy) { this.rewritePolicy = rewritePolicy; }

    public int getSnippetOrder() { return snippetOrder; }
    public void setSnippetOrder(int snippetOrder) { this.snippetOrder = snippetOrder; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

    private String deriveId() {
        // Newlines keep the fields apart, so "ab" + "c" and "a" + "bc" give different keys; a null
        // field becomes the text "null" through concatenation, so a missing name still yields an
        // id.
        String key = filePath + "\n" + snippetOrder + "\n" + snippetName + "\n" + sqlText;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            // Only the first 8 of the 32 digest bytes are formatted, giving the 16 lowercase hex
            // characters of the id.
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run; it
            // only turns the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
