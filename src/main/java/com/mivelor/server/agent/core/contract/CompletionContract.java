/*
 * Holds the terms a task must meet to finish: required, optional and forbidden deliverable types,
 * an evidence requirement, a preferred workflow, allowed tools and capabilities, finish
 * preconditions, stop conditions, three completion flags and a free attribute map. The constructor
 * and every setter leave the collection fields non-null, and setters store copies of what they are
 * given, never the caller's collection. toMap writes a plain map with enum values as their names
 * and omits empty collections; fromMap reads such a map back, skipping unknown names and wrongly
 * typed values so those fields keep their defaults. copy makes a contract with new collections but
 * shares the attribute values.
 */
package com.mivelor.server.agent.core.contract;

import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.EvidenceRequirement;
import com.mivelor.server.agent.core.profile.WorkflowType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes what a completed task must, may and must not deliver, and the conditions for finishing it.
 */
public class CompletionContract {

    /**
     * Always EnumSets, since the constructor uses noneOf and copy and the setters go through
     * safeEnumSetCopy; iteration is therefore in enum declaration order.
     */
    private Set<DeliverableType> requiredDeliverables;
    private Set<DeliverableType> optionalDeliverables;
    private Set<DeliverableType> forbiddenDeliverables;

    /**
     * Never null: it starts as NONE, the setter maps null to NONE, and fromMap only assigns a
     * parsed constant.
     */
    private EvidenceRequirement requiredEvidence;
    private WorkflowType preferredWorkflow;

    private Set<String> allowedTools;
    private Set<String> allowedCapabilities;

    private List<String> finishPreconditions;
    private List<String> stopConditions;

    /**
     * Defaults are strict: checklist must be done, no confirmations may be pending, and partial
     * completion is not allowed.
     */
    private boolean requireAllChecklistDone;
    private boolean requireNoPendingConfirmations;
    private boolean allowPartialCompletion;
    /**
     * Final and only changed in place; getAttributes hands out this live map.
     */
    private final Map<String, Object> attributes;

    public CompletionContract() {
        this.requiredDeliverables = EnumSet.noneOf(DeliverableType.class);
        this.optionalDeliverables = EnumSet.noneOf(DeliverableType.class);
        this.forbiddenDeliverables = EnumSet.noneOf(DeliverableType.class);
        this.requiredEvidence = EvidenceRequirement.NONE;
        this.preferredWorkflow = null;
        this.allowedTools = new LinkedHashSet<>();
        this.allowedCapabilities = new LinkedHashSet<>();
        this.finishPreconditions = new ArrayList<>();
        this.stopConditions = new ArrayList<>();
        this.requireAllChecklistDone = true;
        this.requireNoPendingConfirmations = true;
        this.allowPartialCompletion = false;
        this.attributes = new LinkedHashMap<>();
    }

    /**
     * Null or empty input gives an empty set of the given type. An EnumSet source is copied with
     * copyOf; any other set is added element by element, which throws NullPointerException if it
     * holds a null, because EnumSet rejects null elements.
     */
    private static <E extends Enum<E>> EnumSet<E> safeEnumSetCopy(Set<E> source, Class<E> type) {
        if (source == null || source.isEmpty()) {
            return EnumSet.noneOf(type);
        }
        if (source instanceof EnumSet<E> enumSet) {
            return EnumSet.copyOf(enumSet);
        }
        EnumSet<E> result = EnumSet.noneOf(type);
        result.addAll(source);
        return result;
    }

    /**
     * Collections are copied into new containers, so changing the copy's sets or lists leaves this
     * contract unchanged. Enums are immutable, but attribute values are copied by reference, so a
     * mutable value is shared by both contracts.
     */
    public CompletionContract copy() {
        CompletionContract copy = new CompletionContract();
        copy.requiredDeliverables = safeEnumSetCopy(this.requiredDeliverables, DeliverableType.class);
        copy.optionalDeliverables = safeEnumSetCopy(this.optionalDeliverables, DeliverableType.class);
        copy.forbiddenDeliverables = safeEnumSetCopy(this.forbiddenDeliverables, DeliverableType.class);
        copy.requiredEvidence = this.requiredEvidence;
        copy.preferredWorkflow = this.preferredWorkflow;
        copy.allowedTools = this.allowedTools != null ? new LinkedHashSet<>(this.allowedTools) : new LinkedHashSet<>();
        copy.allowedCapabilities = this.allowedCapabilities != null
                ? new LinkedHashSet<>(this.allowedCapabilities)
                : new LinkedHashSet<>();
        copy.finishPreconditions = this.finishPreconditions != null
                ? new ArrayList<>(this.finishPreconditions)
                : new ArrayList<>();
        copy.stopConditions = this.stopConditions != null
                ? new ArrayList<>(this.stopConditions)
                : new ArrayList<>();
        copy.requireAllChecklistDone = this.requireAllChecklistDone;
        copy.requireNoPendingConfirmations = this.requireNoPendingConfirmations;
        copy.allowPartialCompletion = this.allowPartialCompletion;
        copy.attributes.putAll(this.attributes);
        return copy;
    }

    /**
     * A null type gives false rather than an exception.
     */
    public boolean requiresDeliverable(DeliverableType type) {
        return type != null && requiredDeliverables.contains(type);
    }

    public boolean forbidsDeliverable(DeliverableType type) {
        return type != null && forbiddenDeliverables.contains(type);
    }

    /**
     * Enum sets become lists of names in declaration order, string collections become lists in
     * insertion order, and empty collections and a null workflow are left out. requiredEvidence is
     * never null, so it and the three flags are always written. Attributes are copied into a new
     * map but their values are shared.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (!requiredDeliverables.isEmpty()) {
            map.put("requiredDeliverables", requiredDeliverables.stream().map(Enum::name).toList());
        }
        if (!optionalDeliverables.isEmpty()) {
            map.put("optionalDeliverables", optionalDeliverables.stream().map(Enum::name).toList());
        }
        if (!forbiddenDeliverables.isEmpty()) {
            map.put("forbiddenDeliverables", forbiddenDeliverables.stream().map(Enum::name).toList());
        }
        if (requiredEvidence != null) {
            map.put("requiredEvidence", requiredEvidence.name());
        }
        if (preferredWorkflow != null) {
            map.put("preferredWorkflow", preferredWorkflow.name());
        }
        if (allowedTools != null && !allowedTools.isEmpty()) {
            map.put("allowedTools", new ArrayList<>(allowedTools));
        }
        if (allowedCapabilities != null && !allowedCapabilities.isEmpty()) {
            map.put("allowedCapabilities", new ArrayList<>(allowedCapabilities));
        }
        if (finishPreconditions != null && !finishPreconditions.isEmpty()) {
            map.put("finishPreconditions", new ArrayList<>(finishPreconditions));
        }
        if (stopConditions != null && !stopConditions.isEmpty()) {
            map.put("stopConditions", new ArrayList<>(stopConditions));
        }
        map.put("requireAllChecklistDone", requireAllChecklistDone);
        map.put("requireNoPendingConfirmations", requireNoPendingConfirmations);
        map.put("allowPartialCompletion", allowPartialCompletion);
        if (!attributes.isEmpty()) {
            map.put("attributes", new LinkedHashMap<>(attributes));
        }
        return map;
    }

    /**
     * A null or empty map returns a contract with all defaults. Each key is read only if its value
     * has the expected Java type; for example "requireAllChecklistDone" given as the String
     * "false" is not a Boolean, so the flag stays true.
     */
    public static CompletionContract fromMap(Map<String, Object> map) {
        CompletionContract contract = new CompletionContract();
        if (map == null || map.isEmpty()) {
            return contract;
        }

        // readEnumSet adds straight into the contract's own EnumSets created by the constructor,
        // so no setter copy is involved.
        readEnumSet(map.get("requiredDeliverables"), DeliverableType.class, contract.requiredDeliverables);
        readEnumSet(map.get("optionalDeliverables"), DeliverableType.class, contract.optionalDeliverables);
        readEnumSet(map.get("forbiddenDeliverables"), DeliverableType.class, contract.forbiddenDeliverables);

        // valueOf needs the exact constant name; a misspelled or differently cased name leaves
        // NONE.
        if (map.get("requiredEvidence") instanceof String evidenceName) {
            try {
                contract.requiredEvidence = EvidenceRequirement.valueOf(evidenceName);
            } catch (IllegalArgumentException ignored) {
                // Ignore invalid evidence names.
            }
        }
        if (map.get("preferredWorkflow") instanceof String workflowName) {
            try {
                contract.preferredWorkflow = WorkflowType.valueOf(workflowName);
            } catch (IllegalArgumentException ignored) {
                // Ignore invalid workflow names.
            }
        }
        // Only List values are read, and non-String entries are dropped; duplicate names collapse
        // in the LinkedHashSet, keeping the first position.
        if (map.get("allowedTools") instanceof List<?> tools) {
            for (Object tool : tools) {
                if (tool instanceof String toolName) {
                    contract.allowedTools.add(toolName);
                }
            }
        }
        if (map.get("allowedCapabilities") instanceof List<?> capabilities) {
            for (Object capability : capabilities) {
                if (capability instanceof String capabilityName) {
                    contract.allowedCapabilities.add(capabilityName);
                }
            }
        }
        // The condition lists keep duplicates and order exactly as given, after dropping
        // non-String entries.
        if (map.get("finishPreconditions") instanceof List<?> preconditions) {
            for (Object item : preconditions) {
                if (item instanceof String s) {
                    contract.finishPreconditions.add(s);
                }
            }
        }
        if (map.get("stopConditions") instanceof List<?> conditions) {
            for (Object item : conditions) {
                if (item instanceof String s) {
                    contract.stopConditions.add(s);
                }
            }
        }
        if (map.get("requireAllChecklistDone") instanceof Boolean requireChecklist) {
            contract.requireAllChecklistDone = requireChecklist;
        }
        if (map.get("requireNoPendingConfirmations") instanceof Boolean requireConfirmations) {
            contract.requireNoPendingConfirmations = requireConfirmations;
        }
        if (map.get("allowPartialCompletion") instanceof Boolean allowPartial) {
            contract.allowPartialCompletion = allowPartial;
        }
        // Entries with non-String keys are dropped; values are stored as given, including null.
        if (map.get("attributes") instanceof Map<?, ?> attrs) {
            attrs.forEach((k, v) -> {
                if (k instanceof String key) {
                    contract.attributes.put(key, v);
                }
            });
        }
        return contract;
    }

    /**
     * Ignores anything that is not a List, so a Set or array value for a deliverable key leaves
     * the target unchanged. Each String item is parsed on its own: an unknown name is skipped
     * while the valid ones around it are kept.
     */
    private static <E extends Enum<E>> void readEnumSet(Object value, Class<E> type, Set<E> target) {
        if (!(value instanceof List<?> list)) {
            return;
        }
        for (Object item : list) {
            if (item instanceof String s) {
                try {
                    target.add(Enum.valueOf(type, s));
                } catch (IllegalArgumentException ignored) {
                    // Ignore invalid enum names.
                }
            }
        }
    }

    /**
     * The getters return the live collections, so a caller that changes them changes this
     * contract; the setters instead store copies.
     */
    public Set<DeliverableType> getRequiredDeliverables() { return requiredDeliverables; }
    public void setRequiredDeliverables(Set<DeliverableType> requiredDeliverables) {
        this.requiredDeliverables = safeEnumSetCopy(requiredDeliverables, DeliverableType.class);
    }

    public Set<DeliverableType> getOptionalDeliverables() { return optionalDeliverables; }
    public void setOptionalDeliverables(Set<DeliverableType> optionalDeliverables) {
        this.optionalDeliverables = safeEnumSetCopy(optionalDeliverables, DeliverableType.class);
    }

    public Set<DeliverableType> getForbiddenDeliverables() { return forbiddenDeliverables; }
    public void setForbiddenDeliverables(Set<DeliverableType> forbiddenDeliverables) {
        this.forbiddenDeliverables = safeEnumSetCopy(forbiddenDeliverables, DeliverableType.class);
    }

    public EvidenceRequirement getRequiredEvidence() { return requiredEvidence; }
    public void setRequiredEvidence(EvidenceRequirement requiredEvidence) {
        // Null is stored as NONE, keeping the field non-null.
        this.requiredEvidence = requiredEvidence != null ? requiredEvidence : EvidenceRequirement.NONE;
    }

    public WorkflowType getPreferredWorkflow() { return preferredWorkflow; }
    public void setPreferredWorkflow(WorkflowType preferredWorkflow) {
        // Null is allowed and means no preferred workflow; toMap then omits the key.
        this.preferredWorkflow = preferredWorkflow;
    }

    public Set<String> getAllowedTools() { return allowedTools; }
    public void setAllowedTools(Set<String> allowedTools) {
        this.allowedTools = allowedTools != null ? new LinkedHashSet<>(allowedTools) : new LinkedHashSet<>();
    }

    public Set<String> getAllowedCapabilities() { return allowedCapabilities; }
    public void setAllowedCapabilities(Set<String> allowedCapabilities) {
        this.allowedCapabilities = allowedCapabilities != null
                ? new LinkedHashSet<>(allowedCapabilities)
                : new LinkedHashSet<>();
    }

    public List<String> getFinishPreconditions() { return finishPreconditions; }
    public void setFinishPreconditions(List<String> finishPreconditions) {
        this.finishPreconditions = finishPreconditions != null
                ? new ArrayList<>(finishPreconditions)
                : new ArrayList<>();
    }

    public List<String> getStopConditions() { return stopConditions; }
    public void setStopConditions(List<String> stopConditions) {
        this.stopConditions = stopConditions != null
                ? new ArrayList<>(stopConditions)
                : new ArrayList<>();
    }

    public boolean isRequireAllChecklistDone() { return requireAllChecklistDone; }
    public void setRequireAllChecklistDone(boolean requireAllChecklistDone) {
        this.requireAllChecklistDone = requireAllChecklistDone;
    }

    public boolean isRequireNoPendingConfirmations() { return requireNoPendingConfirmations; }
    public void setRequireNoPendingConfirmations(boolean requireNoPendingConfirmations) {
        this.requireNoPendingConfirmations = requireNoPendingConfirmations;
    }

    public boolean isAllowPartialCompletion() { return allowPartialCompletion; }
    public void setAllowPartialCompletion(boolean allowPartialCompletion) {
        this.allowPartialCompletion = allowPartialCompletion;
    }

    public Map<String, Object> getAttributes() { return attributes; }
    /**
     * A null key is ignored; a null value is stored under its key.
     */
    public void setAttribute(String key, Object value) {
        if (key != null) {
            attributes.put(key, value);
        }
    }

    /**
     * Reads "requiredChartCount" and never returns less than 1. Examples: Integer 3 gives 3, 0 or
     * -2 gives 1, Double 2.9 gives 2 through intValue, the String "4" gives 4, the String "four"
     * or " 4" gives 1 because parseInt does not trim, and an absent key gives 1.
     */
    public int getRequiredChartCount() {
        Object value = attributes.get("requiredChartCount");
        if (value instanceof Number number) {
            return Math.max(1, number.intValue());
        }
        if (value instanceof String text) {
            try {
                return Math.max(1, Integer.parseInt(text));
            } catch (NumberFormatException ignored) {
                return 1;
            }
        }
        return 1;
    }

    /**
     * Null, zero or a negative count removes the key, so the getter falls back to 1; a positive
     * count is stored as an Integer.
     */
    public void setRequiredChartCount(Integer count) {
        if (count == null || count.intValue() <= 0) {
            attributes.remove("requiredChartCount");
            return;
        }
        attributes.put("requiredChartCount", count);
    }
}
