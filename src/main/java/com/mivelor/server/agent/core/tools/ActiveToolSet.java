package com.mivelor.server.agent.core.tools;

import java.util.Collections;
import java.util.List;

/**
 * Result of an {@link ToolActivationService#activate} call.
 * Carries the ordered list of tool names plus the matching {@link ToolSchemaLevel}.
 *
 * <p>Intentionally a plain data carrier — no behaviour.</p>
 */
public final class ActiveToolSet {

    private final List<String> toolNames;
    private final boolean finishAllowed;
    private final String reason;
    private final ToolSchemaLevel schemaLevel;

    /**
     * @param toolNames   ordered list of tool names (no duplicates, Core first)
     * @param finishAllowed convenience flag — true if {@code finish} appears in {@code toolNames}
     * @param reason      short tag explaining why these tools were selected (for logging / observability)
     * @param schemaLevel detail level for system prompt / LLM {@code tools:} field
     */
    public ActiveToolSet(List<String> toolNames,
                         boolean finishAllowed,
                         String reason,
                         ToolSchemaLevel schemaLevel) {
        // Wraps the caller's list in a read-only view rather than copying it, so later changes to
        // that list show through. Null becomes an empty list.
        this.toolNames = toolNames == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(toolNames);
        // finishAllowed is stored as given and is not checked against toolNames.
        this.finishAllowed = finishAllowed;
        this.reason = reason;
        // A null level defaults to L1_COMPACT, so schemaLevel() never returns null.
        this.schemaLevel = schemaLevel == null ? ToolSchemaLevel.L1_COMPACT : schemaLevel;
    }

    public List<String> toolNames() {
        return toolNames;
    }

    public boolean finishAllowed() {
        return finishAllowed;
    }

    public String reason() {
        return reason;
    }

    public ToolSchemaLevel schemaLevel() {
        return schemaLevel;
    }

    public int size() {
        return toolNames.size();
    }

    public boolean isEmpty() {
        return toolNames.isEmpty();
    }

    @Override
    public String toString() {
        return "ActiveToolSet{size=" + toolNames.size()
                + ", level=" + schemaLevel
                + ", finish=" + finishAllowed
                + ", reason='" + reason + "'}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ActiveToolSet that)) {
            return false;
        }
        // reason is left out of equality, so sets that differ only in their reason tag are equal;
        // hashCode matches this.
        return finishAllowed == that.finishAllowed
                && toolNames.equals(that.toolNames)
                && schemaLevel == that.schemaLevel;
    }

    @Override
    public int hashCode() {
        int result = toolNames.hashCode();
        result = 31 * result + (finishAllowed ? 1 : 0);
        result = 31 * result + schemaLevel.hashCode();
        return result;
    }
}
