package dsl;

import java.util.List;

/** Finds elements that match a {@link Selector}. */
public interface ElementResolver {
    /** Indices of the elements that match the query. */
    List<Integer> findIndices(ScriptNode node, Selector query, String excluding);

    /** A readable description of the element at {@code index}. */
    String describe(ScriptNode node, int index);
}
