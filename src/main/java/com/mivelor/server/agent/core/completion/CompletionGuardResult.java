/*
 * Immutable result of a completion check that holds a pass flag, an optional reason and the items
 * still incomplete, built through pass() or fail().
 */
package com.mivelor.server.agent.core.completion;

import java.util.Collections;
import java.util.List;

public final class CompletionGuardResult {
    public final boolean passed;
    public final String reason;
    public final List<String> incompleteItems;

    public CompletionGuardResult(boolean passed, String reason,
                                  List<String> incompleteItems) {
        this.passed = passed;
        this.reason = reason;
        // Null or empty input becomes an empty list. Otherwise List.copyOf takes an unmodifiable
        // copy, so later changes to the caller's list do not show here.
        this.incompleteItems = (incompleteItems == null || incompleteItems.isEmpty())
            ? Collections.emptyList() : List.copyOf(incompleteItems);
    }

    public static CompletionGuardResult pass() {
        return new CompletionGuardResult(true, null, null);
    }

    public static CompletionGuardResult fail(String reason,
                                              List<String> incompleteItems) {
        return new CompletionGuardResult(false, reason, incompleteItems);
    }
}
