/*
 * Defines what a plugin implements to offer a login method that produces an Odps client, along
 * with plain data classes that describe its login form. A provider reports an id, name and
 * availability, supplies an AuthFormSchema of FormField entries, and builds a client from
 * submitted values keyed by field name. getPersistentData chooses what to keep from the same form,
 * and restoreOdpsClient later rebuilds a client from that saved map, so the two must agree on
 * keys. A field's DataSource can name an action for invokeAction to answer; by default no actions
 * are listed and every call returns an empty map.
 */
package com.mivelor.server.plugin;

import com.aliyun.odps.Odps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 认证提供者扩展接口
 * 插件实现此接口以提供自定义认证方式
 */
public interface AuthProviderExtension {

    /**
     * 获取认证方式 ID
     */
    String getId();

    /**
     * 获取显示名称
     */
    String getDisplayName();

    /**
     * 获取描述
     */
    default String getDescription() {
        // Empty text rather than null when a provider gives no description.
        return "";
    }

    /**
     * 获取图标（可选）
     */
    default String getIcon() {
        // Icon name used by every provider that does not override it.
        return "Key";
    }

    /**
     * 获取排序优先级（默认 0）
     */
    default int getPriority() {
        // Providers that do not override all share priority 0.
        return 0;
    }

    /**
     * 是否可用（环境检查）
     */
    boolean isAvailable();

    /**
     * 获取登录表单字段定义
     */
    AuthFormSchema getFormSchema();

    /**
     * 创建 ODPS 客户端
     *
     * @param formData 表单数据（key = FormField.name, value = 用户输入）
     * @return ODPS 客户端实例
     * @throws AuthenticationException 认证失败时抛出
     */
    Odps createOdpsClient(Map<String, Object> formData) throws AuthenticationException;

    /**
     * 获取持久化数据
     *
     * @param formData 表单数据
     * @return 需要持久化的数据 Map
     */
    Map<String, String> getPersistentData(Map<String, Object> formData);

    /**
     * 从持久化数据恢复客户端
     *
     * @param persistentData 持久化数据
     * @return ODPS 客户端实例
     * @throws AuthenticationException 恢复失败时抛出
     */
    Odps restoreOdpsClient(Map<String, String> persistentData) throws AuthenticationException;

    /**
     * 获取支持的插件 action 列表
     */
    default java.util.List<String> getSupportedActions() {
        // Empty by default; names returned here are meant to be handled by the provider's own
        // invokeAction override.
        return java.util.Collections.emptyList();
    }

    /**
     * 执行插件 action
     *
     * @param action 动作名称
     * @param params 请求参数
     * @return 返回结果对象
     */
    default Object invokeAction(String action, Map<String, Object> params) {
        // Any action name, known or not, gets an immutable empty map by default rather than null
        // or an exception.
        return Collections.emptyMap();
    }

    /**
     * 认证异常
     */
    class AuthenticationException extends Exception {
        /**
         * A checked exception, so every caller of createOdpsClient or restoreOdpsClient must catch
         * or declare it.
         */
        public AuthenticationException(String message) {
            super(message);
        }

        /**
         * Keeps the underlying cause so it shows in the stack trace alongside the message.
         */
        public AuthenticationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * 表单字段定义
     */
    class FormField {
        // 基本字段
        private String name;           // 字段名，如 "uid", "accessKeyId"
        private String label;          // 显示名称，如 "UID", "Access Key ID"
        /**
         * The static factories below set one of the listed strings; the setter accepts any string
         * and nothing checks it.
         */
        private String type;           // 字段类型: text, password, select, custom, groupedSelect
        private boolean required;      // 是否必填
        private String placeholder;    // 提示文字
        private String defaultValue;   // 默认值
        /**
         * Filled through options(...) and stored by reference, so later changes to the passed list
         * show in the field.
         */
        private List<SelectOption> options;  // 普通 select 选项列表
        
        // 自定义组件字段
        private String customComponent; // 自定义组件名称
        private Map<String, Object> componentProps; // 传递给自定义组件的属性
        
        // groupedSelect 专用字段（可选）
        private DataSource dataSource;           // 数据源配置
        private String groupBy;                  // 分组字段
        private List<GroupConfig> groups;        // 分组配置
        private String itemLabelField;           // item 显示字段
        private List<String> itemValueFields;    // item 值字段
        private String itemDescriptionField;     // item 描述字段
        private Map<String, String> itemDescriptionMapping; // item 描述映射
        
        /**
         * The no-arg constructor together with the setters lets frameworks that build objects
         * reflectively, such as JSON mappers, create and fill a field.
         */
        public FormField() {}
        
        /**
         * Sets only the four basic fields; everything else stays null until a chained method or
         * setter fills it.
         */
        public FormField(String name, String label, String type, boolean required) {
            this.name = name;
            this.label = label;
            this.type = type;
            this.required = required;
        }
        
        // 基本字段构造器
        public static FormField text(String name, String label) {
            // Every factory starts the field as optional; chain required() to change that, e.g.
            // FormField.text("uid", "UID").required().placeholder("...").
            return new FormField(name, label, "text", false);
        }
        
        public static FormField password(String name, String label) {
            return new FormField(name, label, "password", false);
        }
        
        /**
         * Creates a plain select with no choices; they come only from options(...), so without
         * that call the list stays null.
         */
        public static FormField select(String name, String label) {
            return new FormField(name, label, "select", false);
        }
        
        // 自定义组件字段构造器
        public static FormField custom(String name, String label, String component) {
            // The only factory that sets an extra field, the component name, which reads back
            // through getCustomComponent.
            FormField field = new FormField(name, label, "custom", false);
            field.customComponent = component;
            return field;
        }
        
        // groupedSelect 构造器
        public static FormField groupedSelect(String name, String label) {
            // Creates a bare field; dataSource, groupBy, groups and the item settings must be
            // chained on separately, and nothing here checks that they are.
            return new FormField(name, label, "groupedSelect", false);
        }
        
        // 通用链式方法
        public FormField required() {
            // A one-way switch in the chain; only setRequired(false) makes the field optional
            // again.
            this.required = true;
            return this;
        }
        
        public FormField placeholder(String placeholder) {
            this.placeholder = placeholder;
            return this;
        }
        
        public FormField defaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }
        
        public FormField options(List<SelectOption> options) {
            this.options = options;
            return this;
        }
        
        public FormField componentProps(Map<String, Object> props) {
            this.componentProps = props;
            return this;
        }
        
        // groupedSelect 专用链式方法
        public FormField dataSource(DataSource dataSource) {
            // These chained setters return this so a whole grouped select can be described in one
            // expression; each changes this instance rather than making a copy.
            this.dataSource = dataSource;
            return this;
        }
        
        public FormField groupBy(String groupBy) {
            this.groupBy = groupBy;
            return this;
        }
        
        public FormField groups(List<GroupConfig> groups) {
            this.groups = groups;
            return this;
        }
        
        public FormField itemLabelField(String itemLabelField) {
            this.itemLabelField = itemLabelField;
            return this;
        }
        
        public FormField itemValueFields(List<String> itemValueFields) {
            this.itemValueFields = itemValueFields;
            return this;
        }
        
        public FormField itemDescriptionField(String itemDescriptionField) {
            this.itemDescriptionField = itemDescriptionField;
            return this;
        }
        
        public FormField itemDescriptionMapping(Map<String, String> mapping) {
            this.itemDescriptionMapping = mapping;
            return this;
        }
        
        // Getters
        public String getName() { return name; }
        /**
         * Names follow JavaBean rules, with isRequired for the boolean, so bean-based tools see
         * properties such as name, required and itemValueFields.
         */
        public String getLabel() { return label; }
        public String getType() { return type; }
        public boolean isRequired() { return required; }
        public String getPlaceholder() { return placeholder; }
        public String getDefaultValue() { return defaultValue; }
        public List<SelectOption> getOptions() { return options; }
        public String getCustomComponent() { return customComponent; }
        public Map<String, Object> getComponentProps() { return componentProps; }
        public DataSource getDataSource() { return dataSource; }
        public String getGroupBy() { return groupBy; }
        public List<GroupConfig> getGroups() { return groups; }
        public String getItemLabelField() { return itemLabelField; }
        public List<String> getItemValueFields() { return itemValueFields; }
        public String getItemDescriptionField() { return itemDescriptionField; }
        public Map<String, String> getItemDescriptionMapping() { return itemDescriptionMapping; }
        
        // Setters
        public void setName(String name) { this.name = name; }
        public void setLabel(String label) { this.label = label; }
        public void setType(String type) { this.type = type; }
        public void setRequired(boolean required) { this.required = required; }
        public void setPlaceholder(String placeholder) { this.placeholder = placeholder; }
        public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
        public void setOptions(List<SelectOption> options) { this.options = options; }
        public void setCustomComponent(String customComponent) { this.customComponent = customComponent; }
        public void setComponentProps(Map<String, Object> componentProps) { this.componentProps = componentProps; }
        public void setDataSource(DataSource dataSource) { this.dataSource = dataSource; }
        public void setGroupBy(String groupBy) { this.groupBy = groupBy; }
        public void setGroups(List<GroupConfig> groups) { this.groups = groups; }
        public void setItemLabelField(String itemLabelField) { this.itemLabelField = itemLabelField; }
        public void setItemValueFields(List<String> itemValueFields) { this.itemValueFields = itemValueFields; }
        public void setItemDescriptionField(String itemDescriptionField) { this.itemDescriptionField = itemDescriptionField; }
        public void setItemDescriptionMapping(Map<String, String> itemDescriptionMapping) { this.itemDescriptionMapping = itemDescriptionMapping; }
    }

    /**
     * 数据源配置
     */
    class DataSource {
        private String action;    // 数据获取 action
        
        public DataSource() {}
        
        public DataSource(String action) {
            this.action = action;
        }
        
        /**
         * Same as the constructor, but reads naturally in a chain such as
         * .dataSource(DataSource.fromAction(name)).
         */
        public static DataSource fromAction(String action) {
            return new DataSource(action);
        }
        
        public String getAction() { return action; }
        public void setAction(String action) { this.action = action; }
    }

    /**
     * 分组配置
     */
    class GroupConfig {
        private String value;
        private String label;
        private String description;
        
        public GroupConfig() {}
        
        /**
         * Sets all three values at once; the no-arg constructor leaves them null.
         */
        public GroupConfig(String value, String label, String description) {
            this.value = value;
            this.label = label;
            this.description = description;
        }
        
        public String getValue() { return value; }
        public String getLabel() { return label; }
        public String getDescription() { return description; }
        
        public void setValue(String value) { this.value = value; }
        public void setLabel(String label) { this.label = label; }
        public void setDescription(String description) { this.description = description; }
    }

    /**
     * 选择框选项
     */
    class SelectOption {
        private String label;
        private String value;

        public SelectOption() {}

        /**
         * Argument order is label first, then value; swapping them would display the submitted
         * value and submit the displayed label.
         */
        public SelectOption(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() { return label; }
        public String getValue() { return value; }

        public void setLabel(String label) { this.label = label; }
        public void setValue(String value) { this.value = value; }
    }

    /**
     * 表单 Schema 定义
     */
    class AuthFormSchema {
        /**
         * Fields in the order given, stored by reference.
         */
        private List<FormField> fields;
        /**
         * Set to true by the one-argument constructor but left false by the no-arg one, so the two
         * constructors default differently.
         */
        private boolean supportsTest;   // 是否支持测试连接
        
        public AuthFormSchema() {}
        
        /**
         * Shorthand for the two-argument form with supportsTest true.
         */
        public AuthFormSchema(List<FormField> fields) {
            this.fields = fields;
            this.supportsTest = true;
        }
        
        public AuthFormSchema(List<FormField> fields, boolean supportsTest) {
            this.fields = fields;
            this.supportsTest = supportsTest;
        }
        
        public List<FormField> getFields() { return fields; }
        public boolean isSupportsTest() { return supportsTest; }
        
        /**
         * Replaces only the list reference; supportsTest keeps whatever value it had.
         */
        public void setFields(List<FormField> fields) { this.fields = fields; }
        public void setSupportsTest(boolean supportsTest) { this.supportsTest = supportsTest; }
    }
}
