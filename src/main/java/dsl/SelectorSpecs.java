/*
 * Builds one fixed, ordered list of selector specifications when the class loads and exposes it
 * through getSpecs. Each entry gives a name, an example argument and a description, and its final
 * boolean tells plain selectors (false) from modifiers (true). newSpec and newModifierSpec differ
 * only in the flag they pass.
 */
package dsl;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class SelectorSpecs {
    public static final List<ApiMember> specs;

    private static final ApiMember newSpec(String name, String example, String description) {
        return new ApiMember(name, example, description, false);
    }

    private static final ApiMember newModifierSpec(String name, String example, String description) {
        return new ApiMember(name, example, description, true);
    }

    public static final List<ApiMember> getSpecs() {
        return specs;
    }

    static {
        // Plain selectors come first, then modifiers; an empty example string marks entries listed
        // without an argument, such as any, enabled or visible. The regex example's four source
        // backslashes become two characters in the Java string.
        ApiMember[] all = new ApiMember[]{newSpec("text", "\"Login\"", "Element with exactly this text (a plain string means the same)"), newSpec("contains", "\"Log\"", "Element whose text contains this"), newSpec("regex", "\"^Order #\\\\d+$\"", "Element whose text matches the regular expression"), newSpec("id", "\"login_btn\"", "Resource id (Android) or accessibility identifier (iOS)"), newSpec("testTag", "\"login\"", "Compose test tag"), newSpec("label", "\"Email\"", "Accessibility label, or a text field's label, placeholder or hint"), newSpec("className", "\"android.widget.Button\"", "Class name"), newSpec("any", "", "Any element: only the modifiers after it narrow it"), newSpec("point", "540, 1200", "A screen point, in pixels or percent (taps and gestures only)"), newModifierSpec("index", "0", "0-based, when several match"), newModifierSpec("below", "element", "Nearest element below this one"), newModifierSpec("above", "element", "Nearest element above this one"), newModifierSpec("leftOf", "element", "Nearest element left of this one"), newModifierSpec("rightOf", "element", "Nearest element right of this one"), newModifierSpec("childOf", "element", "Inside this element"), newModifierSpec("containsChild", "element", "Has this element inside it"), newModifierSpec("siblingOf", "element", "Shares a parent with this element"), newModifierSpec("enabled", "", "Only enabled elements (enabled(false): only disabled ones)"), newModifierSpec("clickable", "", "Only clickable elements"), newModifierSpec("visible", "", "Only elements on screen"), newModifierSpec("excluding", "\"ClassA\"", "Ignore elements under subtrees of these classes")};
        // listOf keeps the array's order, so getSpecs returns entries in the order written above.
        specs = (List)CollectionsKt.listOf(all);
    }
}
