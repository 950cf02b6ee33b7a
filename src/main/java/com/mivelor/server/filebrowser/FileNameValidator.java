package com.mivelor.server.filebrowser;

import java.util.regex.Pattern;

/**
 * 文件名校验器，防止 SQL 注入和路径遍历攻击。
 * <p>
 * 规则：
 * <ul>
 *   <li>文件名中不允许包含路径分隔符 '/'</li>
 *   <li>不允许 '.' 和 '..' 等特殊目录名</li>
 *   <li>不允许控制字符（ASCII 0-31, DEL 127）</li>
 *   <li>storeName 只允许 [a-z][a-z0-9_]*（存储名约束）</li>
 *   <li>文件名字符串在 SQL 构建前必须经转义处理</li>
 * </ul>
 */
public final class FileNameValidator {

    /** 不允许出现在文件名中的字符：'/'、控制字符 */
    private static final Pattern VALID_NAME_PATTERN = Pattern.compile("^[^\\x00-\\x1F\\x7F/]+$");

    /** 合法 storeName：小写字母开头，后跟小写字母/数字/下划线（最长 64 位） */
    private static final Pattern STORE_NAME_PATTERN = Pattern.compile("^[a-z][a-z0-9_]{0,63}$");

    /** 合法 rootId：必须以 fs_ 开头，后跟合法 storeName 格式 */
    private static final Pattern ROOT_ID_PATTERN = Pattern.compile("^fs_[a-z][a-z0-9_]{0,63}$");

    private FileNameValidator() {}

    /**
     * 验证文件名（不包含路径分隔符）是否合法。
     * <p>
     * 规则：
     * <ul>
     *   <li>不能为空或空白</li>
     *   <li>不能为 '.' 或 '..'</li>
     *   <li>不含 '/' 和控制字符</li>
     * </ul>
     *
     * @param name 文件名（不含路径）
     * @return 清洗后的文件名
     * @throws IllegalArgumentException 如果文件名不合法
     */
    public static String validateEntryName(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("文件名不能为空");
        }
        String trimmed = name.trim();
        // trim also strips control characters at or below U+0020, which isBlank does not treat as
        // blank. A name made only of such characters therefore fails here rather than above.
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("文件名不能为空");
        }
        // 拒绝特殊目录名
        if (".".equals(trimmed) || "..".equals(trimmed)) {
            throw new IllegalArgumentException("文件名不能为 '.' 或 '..'");
        }
        // 拒绝包含路径分隔符或控制字符
        if (!VALID_NAME_PATTERN.matcher(trimmed).matches()) {
            throw new IllegalArgumentException("文件名包含非法字符（禁止 / 和控制字符）: " + trimmed);
        }
        // The trimmed name is returned, so " a.txt " becomes "a.txt". Callers must use the return
        // value.
        return trimmed;
    }

    /**
     * 验证 storeName（用于表名约束）。
     *
     * @param storeName 存储名
     * @throws IllegalArgumentException 如果 storeName 不合法
     */
    public static void validateStoreName(String storeName) {
        if (storeName == null || storeName.isBlank()) {
            throw new IllegalArgumentException("storeName 不能为空");
        }
        // The total length is 1 to 64: one leading letter plus up to 63 more.
        if (!STORE_NAME_PATTERN.matcher(storeName).matches()) {
            throw new IllegalArgumentException(
                    "storeName 只允许小写字母开头，后跟小写字母/数字/下划线（最长64位）: " + storeName);
        }
    }

    /**
     * 验证 rootId 是否合法（必须以 fs_ 开头）。
     *
     * @param rootId 文件根 ID
     * @throws IllegalArgumentException 如果 rootId 不合法
     */
    public static void validateRootId(String rootId) {
        if (rootId == null || rootId.isBlank()) {
            throw new IllegalArgumentException("rootId 不能为空");
        }
        // Up to 67 characters: fs_ plus a storeName of 1 to 64.
        if (!ROOT_ID_PATTERN.matcher(rootId).matches()) {
            throw new IllegalArgumentException("非法 rootId: " + rootId);
        }
    }

    /**
     * 转义 SQL 字符串值（将单引号双写，用于构建字符串字面量）。
     *
     * @param value 原始字符串值
     * @return 转义后的字符串（可嵌入 SQL 字符串字面量）
     */
    public static String escapeSqlValue(String value) {
        // null becomes an empty string literal, not SQL NULL. Example: O'Brien becomes O''Brien.
        if (value == null) {
            return "";
        }
        return value.replace("'", "''");
    }

    /**
     * 转义 SQL LIKE 模式中的通配符。
     *
     * @param value 原始值
     * @return 转义后的 LIKE 模式
     */
    public static String escapeLikePattern(String value) {
        if (value == null) {
            return "";
        }
        // Quotes are doubled first, then % and _ get a backslash prefix: 50%_a'b becomes
        // 50\%\_a''b. The LIKE clause using this must treat backslash as its escape character.
        String escaped = value.replace("'", "''");
        // LIKE 通配符也需要转义
        return escaped.replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * 构建逻辑路径（parent_path 不为空时加 /）。
     *
     * @param parentPath 父路径
     * @param name       文件名
     * @return 完整路径
     */
    public static String buildPath(String parentPath, String name) {
        // No validation happens here. ("", "a") gives "a", and ("x", "a") gives "x/a".
        if (parentPath == null || parentPath.isEmpty()) {
            return name;
        }
        return parentPath + "/" + name;
    }

    /**
     * 从完整路径中提取父路径。
     *
     * @param path 完整路径
     * @return 父路径（根目录直接条目返回空串）
     */
    public static String extractParentPath(String path) {
        // This is the inverse of buildPath: a/b/c gives a/b, and c gives "".
        if (path == null || !path.contains("/")) {
            return "";
        }
        return path.substring(0, path.lastIndexOf('/'));
    }

    /**
     * 从完整路径中提取文件名。
     *
     * @param path 完整路径
     * @return 文件名
     */
    public static String extractName(String path) {
        if (path == null) {
            return "";
        }
        // A trailing slash yields an empty name: a/ gives "".
        int idx = path.lastIndexOf('/');
        return idx < 0 ? path : path.substring(idx + 1);
    }

    /**
     * 验证相对路径是否合法（用于文件夹结构上传的 manifest relativePath）。
     * <p>
     * 规则：
     * <ul>
     *   <li>不能为空或空白</li>
     *   <li>不能以 '/' 开头或结尾</li>
     *   <li>不能包含 '//'</li>
     *   <li>每个路径分段都必须通过 {@link #validateEntryName(String)} 验证
     *       （不含 '.'、'..'、控制字符等非法内容）</li>
     * </ul>
     *
     * @param relativePath 相对路径（如 "sub/file.txt"）
     * @return 清洗后的相对路径（trim 处理后）
     * @throws IllegalArgumentException 如果路径不合法
     */
    public static String validateRelativePath(String relativePath) {
        if (relativePath == null || relativePath.isBlank()) {
            throw new IllegalArgumentException("relativePath 不能为空");
        }
        String trimmed = relativePath.trim();
        // The endsWith check matters because split drops trailing empty strings, so "a/" would
        // otherwise pass as "a".
        if (trimmed.startsWith("/") || trimmed.endsWith("/") || trimmed.contains("//")) {
            throw new IllegalArgumentException("relativePath 不合法: " + relativePath);
        }
        // 逐段验证每个文件名分段
        String[] segments = trimmed.split("/");
        StringBuilder normalized = new StringBuilder();
        for (String segment : segments) {
            // Each segment is trimmed on its own, so "a / b" normalizes to "a/b". A blank, "." or
            // ".." segment throws.
            String validSegment = validateEntryName(segment);
            if (normalized.length() > 0) {
                normalized.append("/");
            }
            normalized.append(validSegment);
        }
        return normalized.toString();
    }
}
