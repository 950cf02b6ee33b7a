/*
 * A mutable holder for one rendered block of output, made of a type tag string, a title, a payload
 * map and an optional list of actions. The static factories each fix the type to one lowercase tag
 * and pass title and payload through unchanged. Actions can be set only through the setter.
 * AgentToolResponse and AgentToolResponseV2 read these four fields when they flatten a response in
 * toMap.
 */
package com.mivelor.server.agent.dto;

import java.util.List;
import java.util.Map;

public class AgentDisplay {
    /**
     * Type is a free string and nothing here checks it, so any value set through the setter or the
     * constructor passes unchanged into the "type" key of toMap.
     */
    private String type;
    private String title;
    private Map<String, Object> payload;
    /**
     * Actions stays null unless setActions is called, because neither constructor nor any factory
     * sets it; toMap leaves out the "actions" key while it is null.
     */
    private List<Map<String, Object>> actions;

    /**
     * Leaves all four fields null.
     */
    public AgentDisplay() {
    }

    public AgentDisplay(String type, String title, Map<String, Object> payload) {
        this.type = type;
        this.title = title;
        this.payload = payload;
    }

    // ---- 便捷工厂方法 ----

    public static AgentDisplay table(String title, Map<String, Object> payload) {
        return new AgentDisplay("table", title, payload);
    }

    public static AgentDisplay chart(String title, Map<String, Object> payload) {
        return new AgentDisplay("chart", title, payload);
    }

    public static AgentDisplay schema(String title, Map<String, Object> payload) {
        return new AgentDisplay("schema", title, payload);
    }

    public static AgentDisplay partitions(String title, Map<String, Object> payload) {
        return new AgentDisplay("partitions", title, payload);
    }

    public static AgentDisplay link(String title, Map<String, Object> payload) {
        return new AgentDisplay("link", title, payload);
    }

    public static AgentDisplay markdown(String title, Map<String, Object> payload) {
        return new AgentDisplay("markdown", title, payload);
    }

    public static AgentDisplay error(String title, Map<String, Object> payload) {
        return new AgentDisplay("error", title, payload);
    }

    public static AgentDisplay metricCards(String title, Map<String, Object> payload) {
        // The tag is snake case ("metric_cards") while the method name is camel case, and readers
        // match on the tag string.
        return new AgentDisplay("metric_cards", title, payload);
    }

    public static AgentDisplay snippetSearch(String title, Map<String, Object> payload) {
        return new AgentDisplay("snippet_search", title, payload);
    }

    // ---- Getters / Setters ----

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }

    public List<Map<String, Object>> getActions() {
        return actions;
    }

    public void setActions(List<Map<String, Object>> actions) {
        this.actions = actions;
    }
}
