/*
 * Holds one verified query as Jackson reads it, keeping the interpretation template as an untyped
 * map so any shape in the JSON survives loading. getInterpretationTemplateObject converts that map
 * on each call, and @JsonIgnore keeps the derived view out of serialized output, so only the raw
 * map is written back.
 */
package com.mivelor.server.knowledge.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * 已验证查询：一个语义域 verified-queries.json 中 queries[] 的一项。
 * interpretationTemplate 以 Map 形式保存，按需转成 {@link InterpretationTemplate}。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VerifiedQuery {

    private String id;
    private String name;
    private String description;
    private String sql;
    private List<String> tags;
    /**
     * Raw JSON object of the template; null when the JSON has no interpretationTemplate.
     */
    private Map<String, Object> interpretationTemplate;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getSql() { return sql; }
    public void setSql(String sql) { this.sql = sql; }
    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }
    public Map<String, Object> getInterpretationTemplate() { return interpretationTemplate; }
    public void setInterpretationTemplate(Map<String, Object> interpretationTemplate) {
        this.interpretationTemplate = interpretationTemplate;
    }

    /** Null when the query has no interpretation template. */
    @JsonIgnore
    public InterpretationTemplate getInterpretationTemplateObject() {
        // The conversion runs on every call and nothing is cached here, so callers that need the
        // object often should keep the result.
        return InterpretationTemplate.fromMap(interpretationTemplate);
    }
}
