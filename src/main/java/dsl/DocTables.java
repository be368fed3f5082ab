/*
 * Holds four lookup tables of documentation text: functions keyed by name, flow events, element
 * values and file values. All four are built once at class initialisation. The function table is
 * derived from a list, so each key always equals its spec's name.
 */
package dsl;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

/**
 * Doc tables: functions by name, flow events, element values and file values.
 */
public final class DocTables {

    public static final Map<String, CommandSpec2> functionDocs;

    static {
        Iterable functions = (Iterable) CollectionsKt.listOf(new CommandSpec2("date", "format", "The date now, e.g. date(\"dd/MM/yyyy\")"), new CommandSpec2("day", "", "Today's day of the month"), new CommandSpec2("month", "", "This month's number"), new CommandSpec2("year", "", "This year"));
        // Capacity is mapCapacity of the list size, but at least 16, so four entries fit without a
        // rehash. The LinkedHashMap keeps the order date, day, month, year, and a later duplicate
        // name would replace an earlier one.
        Map byName = (Map) (new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(functions, 10)), 16)));
        for (Object element : functions) {
            CommandSpec2 spec = (CommandSpec2) element;
            byName.put(spec.getName(), element);
        }
        functionDocs = byName;
    }

    /**
     * Built with mapOf, so iteration follows the pairs' written order.
     */
    public static final Map<String, String> flowEventDocs = MapsKt.mapOf(TuplesKt.to("onComplete", "Steps that run after the flow passes"), TuplesKt.to("onError", "Steps that run when the flow fails"));
    public static final Map<String, String> elementDocs = MapsKt.mapOf(TuplesKt.to("textOf", "The element's text"), TuplesKt.to("numberOf", "The number in the element's text"));
    public static final Map<String, String> fileDocs = MapsKt.mapOf(TuplesKt.to("lastLine", "The file's last line"), TuplesKt.to("firstLine", "The file's first line"), TuplesKt.to("contains", "Whether it holds the text"), TuplesKt.to("equals", "Whether it is exactly the text"));

    public static final Map getElementDocs() {
        return elementDocs;
    }

    public static final Map getFunctionDocs() {
        return functionDocs;
    }

    public static final Map getFileDocs() {
        return fileDocs;
    }

    public static final Map getFlowEventDocs() {
        return flowEventDocs;
    }
}
