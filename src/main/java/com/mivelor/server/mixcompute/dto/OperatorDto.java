/*
 * Describes an operator read from a library JSON file. MixComputeService.parseLibrary requires an
 * id, a name and at least one of sqlTemplate or prompt, and refuses duplicate ids within one
 * library. A non-blank prompt takes precedence over sqlTemplate, and the compiled expression is
 * then the model's reply wrapped in parentheses.
 */
package com.mivelor.server.mixcompute.dto;

import java.util.List;

/**
 * One operator of a library. category is "builtin", "ai" or "custom". An operator turns its input
 * column into a SQL expression, either through sqlTemplate, or, where it has a prompt, through
 * the LLM, which is asked for the expression. Both may use ${input} (the input column's
 * expression) and ${paramName}.
 */
public class OperatorDto {

    private String id;
    private String name;
    private String description;
    /**
     * Operators from the custom library with a blank category are given custom when loaded;
     * getBuiltinOperators and getAiOperators filter bundled operators by this value.
     */
    private String category;
    private List<OperatorParamDto> params;
    /**
     * Used only when prompt is blank; its placeholders are replaced with values rendered as SQL.
     */
    private String sqlTemplate;
    /**
     * Placeholders here are filled with plain text, and the input expression is appended after the
     * filled prompt.
     */
    private String prompt;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public List<OperatorParamDto> getParams() { return params; }
    public void setParams(List<OperatorParamDto> params) { this.params = params; }

    public String getSqlTemplate() { return sqlTemplate; }
    public void setSqlTemplate(String sqlTemplate) { this.sqlTemplate = sqlTemplate; }

    public String getPrompt() { return prompt; }
    public void setPrompt(String prompt) { this.prompt = prompt; }

    /**
     * A parameter of an operator. type decides how a value enters a SQL template: "string" as a
     * quoted literal, "number" as a number, "column" as a quoted column name; in a prompt every
     * value is plain text.
     */
    public static class OperatorParamDto {
        /**
         * Matched against ${name} placeholders; a placeholder with no parameter of that name fails
         * compilation.
         */
        private String name;
        private String label;
        /**
         * Null is treated as string.
         */
        private String type;
        /**
         * When true, a value that is still blank after falling back to the default fails
         * compilation.
         */
        private boolean required;
        /**
         * Used when the pipeline step gives no value for this parameter; with neither, the value
         * is empty text.
         */
        private String defaultValue;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }

        public boolean isRequired() { return required; }
        public void setRequired(boolean required) { this.required = required; }

        public String getDefaultValue() { return defaultValue; }
        public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
    }
}
