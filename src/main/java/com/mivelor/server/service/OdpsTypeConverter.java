/*
 * Converts text cell values tagged with ODPS SQL type names into Java objects, and maps Java
 * classes back to those type names. convertValue first turns null markers into null, then
 * normalizeType reduces the type string to a bare upper-case name that selects one private
 * converter; for DECIMAL the raw type string is also read for precision and scale. Any exception
 * thrown by a converter is logged and the original string is returned, so callers can get a String
 * where another type was expected. Type names outside the switch go to smartConvert, which guesses
 * a type from the value's text. The only state is static tables filled once at class load.
 */
package com.mivelor.server.service;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * ODPS 数据类型转换服务
 * 实现 ODPS SQL 类型到 Java 类型的转换
 */
@Service
public class OdpsTypeConverter {

    private static final Logger log = LoggerFactory.getLogger(OdpsTypeConverter.class);

    // ODPS 数据类型定义
    public static final String TINYINT = "TINYINT";
    public static final String SMALLINT = "SMALLINT";
    public static final String INT = "INT";
    public static final String INTEGER = "INTEGER";
    public static final String BIGINT = "BIGINT";
    public static final String BINARY = "BINARY";
    public static final String FLOAT = "FLOAT";
    public static final String DOUBLE = "DOUBLE";
    public static final String DECIMAL = "DECIMAL";
    public static final String VARCHAR = "VARCHAR";
    public static final String CHAR = "CHAR";
    public static final String STRING = "STRING";
    public static final String DATE = "DATE";
    public static final String DATETIME = "DATETIME";
    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String TIMESTAMP_NTZ = "TIMESTAMP_NTZ";
    public static final String BOOLEAN = "BOOLEAN";
    public static final String INTERVAL = "INTERVAL";
    public static final String ARRAY = "ARRAY";
    public static final String MAP = "MAP";
    public static final String STRUCT = "STRUCT";
    public static final String JSON = "JSON";

    // 日期/时间格式化器
    private static final List<DateTimeFormatter> DATE_FORMATTERS = Arrays.asList(
        DateTimeFormatter.ofPattern("yyyy-MM-dd"),
        DateTimeFormatter.ofPattern("yyyy/MM/dd"),
        DateTimeFormatter.ofPattern("yyyyMMdd")
    );

    /**
     * Tried in list order and the first full match wins; each fractional pattern needs exactly
     * that many digits, so ".123" matches only the SSS entry, and the quoted 'Z' entry consumes a
     * trailing Z as a literal.
     */
    private static final List<DateTimeFormatter> DATETIME_FORMATTERS = Arrays.asList(
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"),
        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")
    );

    // NULL 值集合
    private static final Set<String> NULL_VALUES = Set.of("NULL", "\\N", "null", "");

    // 数值类型集合
    private static final Set<String> INTEGER_TYPES = Set.of(TINYINT, SMALLINT, INT, INTEGER, BIGINT);
    private static final Set<String> FLOAT_TYPES = Set.of(FLOAT, DOUBLE);
    /**
     * A mutable HashSet, filled only by the static block below, unlike the immutable Set.of tables
     * above.
     */
    private static final Set<String> NUMERIC_TYPES = new HashSet<>();
    static {
        NUMERIC_TYPES.addAll(INTEGER_TYPES);
        NUMERIC_TYPES.addAll(FLOAT_TYPES);
        NUMERIC_TYPES.add(DECIMAL);
    }

    /**
     * 将字符串值转换为 Java 对象
     *
     * @param value 原始字符串值
     * @param odpsType ODPS 类型
     * @return 转换后的 Java 对象
     */
    public Object convertValue(String value, String odpsType) {
        // The markers are matched exactly and case-sensitively, so "Null" is not one, and this
        // runs before type dispatch, so a matching value is null even for STRING columns.
        if (value == null || NULL_VALUES.contains(value)) {
            return null;
        }

        // The normalized name drives the switch, but the raw odpsType is still needed for DECIMAL
        // because normalizing drops the parenthesized part.
        String normalizedType = normalizeType(odpsType);

        try {
            return switch (normalizedType) {
                case TINYINT -> convertToTinyInt(value);
                case SMALLINT -> convertToSmallInt(value);
                case INT, INTEGER -> convertToInt(value);
                case BIGINT -> convertToBigInt(value);
                case BINARY -> convertToBinary(value);
                case FLOAT -> convertToFloat(value);
                case DOUBLE -> convertToDouble(value);
                // For example "decimal(10,2)" normalizes to DECIMAL and the raw string yields {10,
                // 2}, so the value is rounded to two fractional digits.
                case DECIMAL -> convertToDecimal(value, extractPrecisionAndScale(odpsType));
                case VARCHAR, CHAR, STRING -> value;
                case DATE -> convertToDate(value);
                case DATETIME -> convertToDateTime(value);
                case TIMESTAMP -> convertToTimestamp(value);
                case TIMESTAMP_NTZ -> convertToTimestampNtz(value);
                case BOOLEAN -> convertToBoolean(value);
                case INTERVAL -> value; // 保留原始字符串
                case ARRAY, MAP, STRUCT, JSON -> convertToComplexType(value, normalizedType);
                // Any name not listed, after alias mapping, is handled by inferring a type from
                // the value alone.
                default -> smartConvert(value); // 智能推断
            };
        } catch (Exception e) {
            // Converters signal bad input by throwing, both IllegalArgumentException and
            // NumberFormatException from the parsers, and all of them end here.
            log.warn("Failed to convert value '{}' to type '{}': {}", value, odpsType, e.getMessage());
            return value; // 转换失败时返回原始字符串
        }
    }

    /**
     * 将行数据中的值进行类型转换
     *
     * @param values 原始字符串值列表
     * @param types 对应的类型列表
     * @return 转换后的值列表
     */
    public List<Object> convertValues(List<String> values, List<String> types) {
        if (values == null) {
            // A null values list yields an empty list, but types is read whenever values is
            // non-null, so it must not be null then.
            return Collections.emptyList();
        }

        List<Object> result = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) {
            // Positions past the end of types default to STRING; with 3 values and 2 types, the
            // third value passes through unchanged unless it is a null marker.
            String type = i < types.size() ? types.get(i) : STRING;
            result.add(convertValue(values.get(i), type));
        }
        return result;
    }

    /**
     * 标准化类型名称（处理参数化类型如 DECIMAL(10,2)）
     */
    public String normalizeType(String odpsType) {
        if (odpsType == null || odpsType.isEmpty()) {
            // A missing type means values are kept as text.
            return STRING;
        }

        String upper = odpsType.toUpperCase().trim();

        // 处理参数化类型，如 DECIMAL(10,2), VARCHAR(100)
        if (upper.contains("(")) {
            // Only the name before the first parenthesis is kept, so "VARCHAR(100)" becomes
            // "VARCHAR" and "DECIMAL(10,2)" becomes "DECIMAL".
            upper = upper.substring(0, upper.indexOf("("));
        }

        // 处理数组类型 ARRAY<STRING>
        if (upper.startsWith("ARRAY")) {
            return ARRAY;
        }
        if (upper.startsWith("MAP")) {
            return MAP;
        }
        if (upper.startsWith("STRUCT")) {
            return STRUCT;
        }

        // 别名映射
        return switch (upper) {
            case "NUMBER", "NUMERIC" -> DECIMAL;
            case "INTEGER" -> INT;
            case "TEXT" -> STRING;
            default -> upper;
        };
    }

    /**
     * 判断是否为数值类型
     */
    public boolean isNumericType(String odpsType) {
        // Uses the same normalization as convertValue, so aliases such as "NUMBER" and
        // parameterized forms count as numeric.
        return NUMERIC_TYPES.contains(normalizeType(odpsType));
    }

    /**
     * 判断是否为整数类型
     */
    public boolean isIntegerType(String odpsType) {
        return INTEGER_TYPES.contains(normalizeType(odpsType));
    }

    /**
     * 判断是否为浮点类型
     */
    public boolean isFloatType(String odpsType) {
        return FLOAT_TYPES.contains(normalizeType(odpsType));
    }

    /**
     * 判断是否为时间类型
     */
    public boolean isTemporalType(String odpsType) {
        String normalized = normalizeType(odpsType);
        return normalized.equals(DATE)
            || normalized.equals(DATETIME)
            || normalized.equals(TIMESTAMP)
            || normalized.equals(TIMESTAMP_NTZ);
    }

    /**
     * 判断是否为复杂类型
     */
    public boolean isComplexType(String odpsType) {
        String normalized = normalizeType(odpsType);
        return normalized.equals(ARRAY)
            || normalized.equals(MAP)
            || normalized.equals(STRUCT)
            || normalized.equals(JSON);
    }

    // ===== 具体类型转换方法 =====

    private Byte convertToTinyInt(String value) {
        try {
            // 处理可能的 Y 后缀 (如 100Y)
            String v = value;
            // A trailing Y or y is dropped before parsing, so "100Y" and "100" both give 100.
            if (value.endsWith("Y") || value.endsWith("y")) {
                v = value.substring(0, value.length() - 1);
            }
            long longValue = Long.parseLong(v.trim());
            // Out-of-range values are only logged; the cast keeps the low 8 bits, so "200" becomes
            // -56.
            if (longValue < Byte.MIN_VALUE || longValue > Byte.MAX_VALUE) {
                log.warn("TINYINT overflow: {}", value);
            }
            return (byte) longValue;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid TINYINT value: " + value);
        }
    }

    private Short convertToSmallInt(String value) {
        try {
            // 处理可能的 S 后缀 (如 1000S)
            String v = value;
            if (value.endsWith("S") || value.endsWith("s")) {
                v = value.substring(0, value.length() - 1);
            }
            long longValue = Long.parseLong(v.trim());
            // As with TINYINT, overflow is only logged and the cast keeps the low 16 bits: 70000
            // becomes 4464.
            if (longValue < Short.MIN_VALUE || longValue > Short.MAX_VALUE) {
                log.warn("SMALLINT overflow: {}", value);
            }
            return (short) longValue;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid SMALLINT value: " + value);
        }
    }

    private Integer convertToInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // 可能超出 int 范围，按 long 解析后检查
            long longValue = Long.parseLong(value.trim());
            if (longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("INT overflow: " + value);
            }
            return (int) longValue;
        }
    }

    private Long convertToBigInt(String value) {
        try {
            // 处理可能的 L 后缀 (如 100000000L)
            String v = value;
            // Strips an L suffix; the fallback below parses the untrimmed-of-suffix value, so it
            // only runs for plain digits beyond long range.
            if (value.endsWith("L") || value.endsWith("l")) {
                v = value.substring(0, value.length() - 1);
            }
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            // 超出 long 范围时按 BigInteger 解析并截断
            return new BigInteger(value.trim()).longValue();
        }
    }

    private Float convertToFloat(String value) {
        try {
            // 处理可能的 F 后缀
            String v = value;
            if (value.endsWith("F") || value.endsWith("f")) {
                v = value.substring(0, value.length() - 1);
            }
            // Tested on the original text after any F suffix has been removed from v; for "1.5e3"
            // this upper-cases to "1.5E3", which parses to 1500.0.
            if (value.toUpperCase().contains("E")) {
                // 科学计数法
                v = v.toUpperCase().replace("D", "");
            }
            return Float.parseFloat(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid FLOAT value: " + value);
        }
    }

    private Double convertToDouble(String value) {
        try {
            // 处理可能的 D 后缀
            String v = value;
            if (value.endsWith("D") || value.endsWith("d")) {
                v = value.substring(0, value.length() - 1);
            }
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid DOUBLE value: " + value);
        }
    }

    private BigDecimal convertToDecimal(String value, int[] precisionScale) {
        try {
            // 处理可能的 BD 后缀
            String v = value;
            // The suffix test ignores case, so "12.5bd" and "12.5BD" both become "12.5".
            if (value.toUpperCase().endsWith("BD")) {
                v = value.substring(0, value.length() - 2);
            }
            BigDecimal decimal = new BigDecimal(v.trim());

            // 应用精度和标度
            if (precisionScale != null && precisionScale.length == 2) {
                int scale = precisionScale[1];
                // Scale is only ever reduced, with HALF_UP rounding, and precision is not checked:
                // with scale 2, "1.235" becomes 1.24 while "1.2" keeps scale 1.
                if (scale >= 0 && decimal.scale() > scale) {
                    decimal = decimal.setScale(scale, RoundingMode.HALF_UP);
                }
            }
            return decimal;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid DECIMAL value: " + value);
        }
    }

    /**
     * 提取 DECIMAL 类型的精度和标度
     * @return int[0] = precision, int[1] = scale
     */
    private int[] extractPrecisionAndScale(String odpsType) {
        if (odpsType == null || !odpsType.toUpperCase().contains("(")) {
            // Without parentheses the defaults of 38 and 18 apply, so plain DECIMAL values with
            // more than 18 fractional digits are still rounded.
            return new int[]{38, 18}; // 默认精度和标度
        }

        try {
            // A missing closing parenthesis or a non-numeric part throws here and falls through to
            // the defaults; "DECIMAL(10)" gives {10, 0}, and three or more parts also give the
            // defaults.
            String params = odpsType.substring(odpsType.indexOf("(") + 1, odpsType.indexOf(")"));
            String[] parts = params.split(",");
            if (parts.length == 2) {
                return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
            } else if (parts.length == 1) {
                return new int[]{Integer.parseInt(parts[0].trim()), 0};
            }
        } catch (Exception e) {
            log.debug("Failed to parse precision/scale from: {}", odpsType);
        }
        return new int[]{38, 18};
    }

    private byte[] convertToBinary(String value) {
        // 处理 X'...' 和 UNHEX(...) 格式，其余按 UTF-8 字节处理
        try {
            // SQL 格式: X'48454C4C4F'
            if (value.startsWith("X'") && value.endsWith("'")) {
                String hex = value.substring(2, value.length() - 1);
                return hexStringToBytes(hex);
            }
            // UNHEX 格式: UNHEX('48454C4C4F')
            if (value.toLowerCase().startsWith("unhex(")) {
                String hex = value.substring(6, value.length() - 1);
                if (hex.startsWith("'") && hex.endsWith("'")) {
                    hex = hex.substring(1, hex.length() - 1);
                }
                return hexStringToBytes(hex);
            }
            // 普通字符串当作二进制存储
            return value.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // An odd-length hex string makes hexStringToBytes read past its end, and that
            // exception lands here, so the whole input is stored as UTF-8 bytes.
            return value.getBytes(StandardCharsets.UTF_8);
        }
    }

    private byte[] hexStringToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of characters forms one byte, the first digit as the high four bits: "FF"
            // gives 15 << 4 plus 15, which is 255 and is cast to -1.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    private Date convertToDate(String value) {
        // 处理 DATE'2024-01-01' 格式
        String v = value;
        if (value.toUpperCase().startsWith("DATE'") && value.endsWith("'")) {
            // Drops the five-character DATE' prefix and the closing quote, so a typed SQL literal
            // parses like the bare date.
            v = value.substring(5, value.length() - 1);
        }

        // 尝试多种日期格式
        for (DateTimeFormatter formatter : DATE_FORMATTERS) {
            try {
                LocalDate localDate = LocalDate.parse(v, formatter);
                return Date.valueOf(localDate);
            } catch (DateTimeParseException ignored) {
            }
        }

        // 尝试标准 SQL Date 格式
        try {
            // Date.valueOf accepts one-digit months and days, which the fixed-width patterns above
            // reject.
            return Date.valueOf(v);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid DATE value: " + value);
        }
    }

    private Timestamp convertToDateTime(String value) {
        // 处理 DATETIME'...' 格式
        String v = value;
        if (value.toUpperCase().startsWith("DATETIME'") && value.endsWith("'")) {
            // DATETIME' is nine characters; the quoted body is then parsed as local time.
            v = value.substring(9, value.length() - 1);
        }

        // 尝试多种日期时间格式
        for (DateTimeFormatter formatter : DATETIME_FORMATTERS) {
            try {
                LocalDateTime localDateTime = LocalDateTime.parse(v, formatter);
                return Timestamp.valueOf(localDateTime);
            } catch (DateTimeParseException ignored) {
            }
        }

        // 尝试标准 SQL Timestamp 格式
        try {
            // Timestamp.valueOf takes one to nine fractional digits, such as ".5", which the
            // fixed-width patterns reject; the result is read in the JVM default time zone.
            return Timestamp.valueOf(v);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid DATETIME value: " + value);
        }
    }

    private Timestamp convertToTimestamp(String value) {
        // 处理 TIMESTAMP'...' 格式
        String v = value;
        if (value.toUpperCase().startsWith("TIMESTAMP'") && value.endsWith("'")) {
            v = value.substring(10, value.length() - 1);
        }

        // 尝试多种日期时间格式
        for (DateTimeFormatter formatter : DATETIME_FORMATTERS) {
            try {
                LocalDateTime localDateTime = LocalDateTime.parse(v, formatter);
                // Only the quoted 'Z' pattern can parse text ending in Z, so such values are read
                // as UTC, while all other matches use the JVM default zone.
                if (v.endsWith("Z")) {
                    return Timestamp.from(localDateTime.toInstant(ZoneOffset.UTC));
                }
                return Timestamp.valueOf(localDateTime);
            } catch (DateTimeParseException ignored) {
            }
        }

        // 尝试 ISO Instant 格式
        try {
            // Instant.parse handles ISO instants with fractional seconds and a Z suffix, which the
            // patterns above reject.
            Instant instant = Instant.parse(v);
            return Timestamp.from(instant);
        } catch (DateTimeParseException e) {
            // 尝试标准 SQL Timestamp 格式
            try {
                return Timestamp.valueOf(v);
            } catch (IllegalArgumentException e1) {
                throw new IllegalArgumentException("Invalid TIMESTAMP value: " + value);
            }
        }
    }

    private LocalDateTime convertToTimestampNtz(String value) {
        // TIMESTAMP_NTZ 转为 LocalDateTime（无时区）
        String v = value;
        if (value.toUpperCase().startsWith("TIMESTAMP_NTZ'") && value.endsWith("'")) {
            // TIMESTAMP_NTZ' is fourteen characters; the result keeps no zone, unlike the
            // Timestamp returned for TIMESTAMP.
            v = value.substring(14, value.length() - 1);
        }

        for (DateTimeFormatter formatter : DATETIME_FORMATTERS) {
            try {
                return LocalDateTime.parse(v, formatter);
            } catch (DateTimeParseException ignored) {
            }
        }

        try {
            // The no-argument parse uses the ISO form with a T separator and any fractional
            // precision.
            return LocalDateTime.parse(v);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid TIMESTAMP_NTZ value: " + value);
        }
    }

    private Boolean convertToBoolean(String value) {
        // Matching is case-insensitive and ignores surrounding spaces; any other token, such as
        // "2", throws, so convertValue returns the original text.
        String v = value.toLowerCase().trim();
        if (v.equals("true") || v.equals("t") || v.equals("1") || v.equals("yes") || v.equals("y")) {
            return true;
        }
        if (v.equals("false") || v.equals("f") || v.equals("0") || v.equals("no") || v.equals("n")) {
            return false;
        }
        throw new IllegalArgumentException("Invalid BOOLEAN value: " + value);
    }

    private Object convertToComplexType(String value, String type) {
        // ARRAY 简单拆分为列表，其余复杂类型保留为字符串表示
        return switch (type) {
            // Only ARRAY is split into a list; MAP, STRUCT and JSON values come back as the
            // original string.
            case ARRAY -> parseArrayValue(value);
            case MAP -> parseMapValue(value);
            case STRUCT -> parseStructValue(value);
            case JSON -> value; // JSON 保留为字符串
            default -> value;
        };
    }

    private Object parseArrayValue(String value) {
        // 简单实现：尝试解析 [1, 2, 3] 或 ['a', 'b', 'c'] 格式
        if (value.startsWith("[") && value.endsWith("]")) {
            // 简单的 JSON 数组解析
            String content = value.substring(1, value.length() - 1);
            if (content.isEmpty()) {
                return Collections.emptyList();
            }
            // 元素保留原始字符串表示
            return Arrays.asList(content.split(","));
        }
        // ARRAY(1, 2, 3) 格式
        if (value.toLowerCase().startsWith("array(") && value.endsWith(")")) {
            // "array(" is six characters; the last character is the closing parenthesis checked
            // above.
            String content = value.substring(6, value.length() - 1);
            if (content.isEmpty()) {
                return Collections.emptyList();
            }
            return Arrays.asList(content.split(","));
        }
        // Text in neither array form is returned unchanged.
        return value;
    }

    private Object parseMapValue(String value) {
        // 简单实现：保留原始字符串
        return value;
    }

    private Object parseStructValue(String value) {
        // 简单实现：保留原始字符串
        return value;
    }

    /**
     * 智能类型推断（当类型信息不可用时）
     */
    public Object smartConvert(String value) {
        // Public and also used directly; checks run in a fixed order, boolean, suffixed integers,
        // plain integers, suffixed and decimal floats, date, date-time, and the first that applies
        // wins.
        if (value == null || NULL_VALUES.contains(value)) {
            return null;
        }

        // 布尔值
        String lower = value.toLowerCase();
        // Only the exact words true and false, in any case, count here; convertToBoolean's wider
        // set such as "yes" or "1" is not used.
        if (lower.equals("true") || lower.equals("false")) {
            return Boolean.valueOf(lower);
        }

        // 整数
        try {
            // All suffix parses share one try, so a non-numeric word ending in L, Y or S, such as
            // "ALL", throws, skips the remaining integer checks and continues with the float
            // checks.
            if (value.endsWith("L") || value.endsWith("l")) {
                return Long.parseLong(value.substring(0, value.length() - 1));
            }
            if (value.endsWith("Y") || value.endsWith("y")) {
                return Byte.parseByte(value.substring(0, value.length() - 1));
            }
            if (value.endsWith("S") || value.endsWith("s")) {
                return Short.parseShort(value.substring(0, value.length() - 1));
            }
            // Only optional minus and digits match, so "+5" does not; "123" gives Integer 123 and
            // "3000000000" gives Long, while digit strings too long for long throw and end up as
            // strings.
            if (value.matches("-?\\d+")) {
                long longVal = Long.parseLong(value);
                // 优先使用 Integer（如果范围合适）
                if (longVal >= Integer.MIN_VALUE && longVal <= Integer.MAX_VALUE) {
                    return (int) longVal;
                }
                return longVal;
            }
        } catch (NumberFormatException ignored) {
        }

        // 浮点数
        try {
            // Words ending in f or d that are not numbers throw here and fall through to the date
            // checks.
            if (value.endsWith("F") || value.endsWith("f")) {
                return Float.parseFloat(value.substring(0, value.length() - 1));
            }
            if (value.endsWith("D") || value.endsWith("d")) {
                return Double.parseDouble(value.substring(0, value.length() - 1));
            }
            if (value.toUpperCase().endsWith("BD")) {
                return new BigDecimal(value.substring(0, value.length() - 2));
            }
            // Needs digits on both sides of a point or an exponent, so "1.5", "-2.0e3" and "1e5"
            // give Double while ".5" does not match.
            if (value.matches("-?\\d+\\.\\d+([eE][+-]?\\d+)?") ||
                value.matches("-?\\d+[eE][+-]?\\d+")) {
                return Double.parseDouble(value);
            }
        } catch (NumberFormatException ignored) {
        }

        // 日期时间
        if (value.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return Date.valueOf(value);
            } catch (IllegalArgumentException ignored) {
            }
        }

        // Date and time must be separated by a space or T, and anything may follow the seconds.
        if (value.matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}.*")) {
            try {
                if (value.endsWith("Z")) {
                    // Every T and Z is removed so Timestamp.valueOf can read the text as local
                    // time, which is then treated as UTC because of the Z.
                    return Timestamp.from(Timestamp.valueOf(value.replace("T", " ").replace("Z", ""))
                            .toLocalDateTime().toInstant(ZoneOffset.UTC));
                }
                // Without Z the text is read in the JVM default time zone.
                return Timestamp.valueOf(value.replace("T", " ").replace("Z", ""));
            } catch (IllegalArgumentException ignored) {
            }
        }

        // 默认返回字符串
        return value;
    }

    /**
     * 从 SQL 语句推断 SELECT 列的类型
     * 简化实现：所有列均返回默认 STRING 类型
     */
    public List<String> inferTypesFromSQL(String sql, List<String> columnNames) {
        // The SQL text is not read; the result has one STRING per column name, so convertValues on
        // it returns values as text except null markers.
        List<String> types = new ArrayList<>();
        for (int i = 0; i < columnNames.size(); i++) {
            types.add(STRING); // 默认类型
        }
        return types;
    }

    /**
     * 将 Java 类型映射回 ODPS 类型（用于结果序列化）
     */
    public String javaTypeToOdps(Class<?> javaType) {
        // Both primitive and boxed classes map to the same name.
        if (javaType == Byte.class || javaType == byte.class) {
            return TINYINT;
        }
        if (javaType == Short.class || javaType == short.class) {
            return SMALLINT;
        }
        if (javaType == Integer.class || javaType == int.class) {
            return INT;
        }
        if (javaType == Long.class || javaType == long.class) {
            return BIGINT;
        }
        if (javaType == Float.class || javaType == float.class) {
            return FLOAT;
        }
        if (javaType == Double.class || javaType == double.class) {
            return DOUBLE;
        }
        if (javaType == BigDecimal.class) {
            return DECIMAL;
        }
        if (javaType == Boolean.class || javaType == boolean.class) {
            return BOOLEAN;
        }
        // This is java.sql.Date, so java.util.Date does not match and ends as STRING.
        if (javaType == Date.class) {
            return DATE;
        }
        if (javaType == Timestamp.class) {
            return TIMESTAMP;
        }
        if (javaType == LocalDateTime.class) {
            return TIMESTAMP_NTZ;
        }
        if (javaType == byte[].class) {
            return BINARY;
        }
        if (javaType == String.class) {
            return STRING;
        }
        // Any class not listed above, and a null argument, map to STRING.
        return STRING;
    }
}
