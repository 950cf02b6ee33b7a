/*
 * Holds the outcome of checking one operation for an error as a mutable bean. Callers start from
 * noError or sqlError and then fill further fields through setters. sqlError marks the result as a
 * SQL error that needs a SQL fix, and the remaining fields keep Java defaults until set. toString
 * prints a short form when no error is flagged.
 */
package com.mivelor.server.agent.core;

/**
 * 错误检测结果
 * 
 * 封装错误检测的完整结果，包括错误类型、来源、是否需要修复等信息。
 * 
 */
public class ErrorDetectionResult {
    
    /** 是否检测到错误 */
    private boolean hasError;
    
    /** 完整错误码 */
    private String fullErrorCode;
    
    /** 模块代码（如 "01"） */
    private String moduleCode;
    
    /** 错误代码 */
    private String errorCode;
    
    /** 严重程度 */
    private int severity;
    
    /** 原始错误消息 */
    private String rawMessage;
    
    /** 错误来源 */
    private String errorSource;
    
    /** 错误类型 */
    private ErrorType errorType;
    
    /** 是否需要 SQL 修复 */
    private boolean needsSqlFix;
    
    /** 是否需要重试 */
    private boolean needsRetry;
    
    /** 修复建议 */
    private String suggestion;

    /** 额外子类型 */
    private String errorSubtype;
    
    
    /**
     * 创建无错误结果
     */
    public static ErrorDetectionResult noError() {
        // Every other field keeps its default: null strings, severity 0 and both flags false, so
        // errorType is null rather than an ErrorType value.
        ErrorDetectionResult result = new ErrorDetectionResult();
        result.setHasError(false);
        return result;
    }
    
    /**
     * 创建 SQL 错误结果
     */
    public static ErrorDetectionResult sqlError(String errorCode, String message, String suggestion) {
        ErrorDetectionResult result = new ErrorDetectionResult();
        result.setHasError(true);
        // The given code goes into fullErrorCode only. moduleCode and errorCode stay null, so
        // ErrorType.fromModuleCode on getModuleCode() gives UNKNOWN unless a caller sets the
        // module code.
        result.setFullErrorCode(errorCode);
        result.setRawMessage(message);
        result.setErrorType(ErrorType.SQL_ERROR);
        // needsRetry is not set and stays false; severity stays 0 and errorSource stays null.
        result.setNeedsSqlFix(true);
        result.setSuggestion(suggestion);
        return result;
    }
    
    
    // Getters and Setters
    
    public boolean isHasError() {
        // Boolean getters use the is-prefix plus the field name, such as isHasError, so JavaBeans
        // introspection derives the property names hasError, needsSqlFix and needsRetry.
        return hasError;
    }
    
    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }
    
    public String getFullErrorCode() {
        return fullErrorCode;
    }
    
    public void setFullErrorCode(String fullErrorCode) {
        this.fullErrorCode = fullErrorCode;
    }
    
    public String getModuleCode() {
        return moduleCode;
    }
    
    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }
    
    public String getErrorCode() {
        return errorCode;
    }
    
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
    
    public int getSeverity() {
        return severity;
    }
    
    public void setSeverity(int severity) {
        this.severity = severity;
    }
    
    public String getRawMessage() {
        return rawMessage;
    }
    
    public void setRawMessage(String rawMessage) {
        this.rawMessage = rawMessage;
    }
    
    public String getErrorSource() {
        return errorSource;
    }
    
    public void setErrorSource(String errorSource) {
        this.errorSource = errorSource;
    }
    
    public ErrorType getErrorType() {
        return errorType;
    }
    
    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }
    
    public boolean isNeedsSqlFix() {
        return needsSqlFix;
    }
    
    public void setNeedsSqlFix(boolean needsSqlFix) {
        this.needsSqlFix = needsSqlFix;
    }
    
    public boolean isNeedsRetry() {
        return needsRetry;
    }
    
    public void setNeedsRetry(boolean needsRetry) {
        this.needsRetry = needsRetry;
    }
    
    public String getSuggestion() {
        return suggestion;
    }
    
    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public String getErrorSubtype() {
        return errorSubtype;
    }

    public void setErrorSubtype(String errorSubtype) {
        this.errorSubtype = errorSubtype;
    }
    
    @Override
    public String toString() {
        // With no error flagged, the output ignores any other fields a caller may have set.
        if (!hasError) {
            return "ErrorDetectionResult{hasError=false}";
        }
        // rawMessage, moduleCode, errorCode, errorSource and needsRetry are left out, so text
        // built from toString never shows the original message.
        return "ErrorDetectionResult{hasError=true, "
                + "fullErrorCode='" + fullErrorCode + "', "
                + "errorType=" + errorType + ", "
                + "errorSubtype='" + errorSubtype + "', "
                + "severity=" + severity + ", "
                + "needsSqlFix=" + needsSqlFix + ", "
                + "suggestion='" + suggestion + "'}";
    }
}
