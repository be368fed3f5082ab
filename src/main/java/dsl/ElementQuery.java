/*
 * Supplies UI elements and tests whether one element matches a query string.
 */
package dsl;

import java.util.List;

public interface ElementQuery {

    List<UiElement> getElements();

    boolean matches(UiElement element, String query);

}
