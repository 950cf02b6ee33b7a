/*
 * Classifies errors into a fixed set of kinds, each carrying a code equal to its constant name and
 * a readable description; fromModuleCode maps a module code string to one of them.
 */
package com.mivelor.server.agent.core;

/**
 * 错误类型枚举
 * 
 * 用于分类错误类型，决定后续的处理策略。
 * 
 */
public enum ErrorType {
    
    /** SQL 错误：需要修复 SQL 语句 */
    SQL_ERROR("SQL_ERROR", "SQL 错误，需要修复 SQL"),
    
    /** 临时性错误：可以重试 */
    TRANSIENT_ERROR("TRANSIENT_ERROR", "临时性错误，可重试"),
    
    /** 系统错误 */
    SYSTEM_ERROR("SYSTEM_ERROR", "系统错误"),
    
    /** 权限错误 */
    PERMISSION_ERROR("PERMISSION_ERROR", "权限不足"),
    
    /** 资源错误 */
    RESOURCE_ERROR("RESOURCE_ERROR", "资源超限"),
    
    /** 未知错误：无法分类 */
    UNKNOWN("UNKNOWN", "未知错误");
    
    private final String code;
    private final String description;
    
    ErrorType(String code, String description) {
        this.code = code;
        this.description = description;
    }
    
    public String getCode() {
        return code;
    }
    
    public String getDescription() {
        return description;
    }
    
    /**
     * 根据模块代码获取错误类型
     * 
     * @param moduleCode 模块代码（如 "01"）
     * @return 错误类型
     */
    public static ErrorType fromModuleCode(String moduleCode) {
        // The null check must come first because a switch on a null String throws
        // NullPointerException.
        if (moduleCode == null) {
            return UNKNOWN;
        }
        
        // Only four codes map to a kind: "01" and "08" give SQL_ERROR, "00" gives TRANSIENT_ERROR
        // and "04" gives SYSTEM_ERROR. Any other code, even "1" without its leading zero, gives
        // UNKNOWN, so PERMISSION_ERROR and RESOURCE_ERROR never come from here.
        switch (moduleCode) {
            case "01":
            case "08":
                return SQL_ERROR;
                
            case "00":
                return TRANSIENT_ERROR;
                
            case "04":
                return SYSTEM_ERROR;
                
            default:
                return UNKNOWN;
        }
    }
}
