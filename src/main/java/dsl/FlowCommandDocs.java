/*
 * Holds documentation entries for two flow-level commands, onComplete and meta, as one list built
 * at class initialisation and returned by getCommands.
 */
package dsl;

import ge.devtool.app.e2e.engine.ds.DsCommandDoc;
import ge.devtool.app.e2e.engine.ds.DsOptionDoc;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class FlowCommandDocs {

    /**
     * Both entries use the Flow Control category. The onComplete entry's example also shows an
     * onError block. Meta documents five options (externalKey, tags, owner, requirement and
     * severity), typed text, list or word.
     */
    public static final List<DsCommandDoc> commands = CollectionsKt.listOf(new DsCommandDoc("onComplete", "Flow Control", "Steps to run after the flow (onComplete) or after a failure (onError); at the top level of a flow", null, CollectionsKt.emptyList(), "onComplete {\n    screenshot(\"end\")\n}\nonError {\n    screenshot(\"failure\")\n}", CollectionsKt.emptyList(), CollectionsKt.emptyList(), false, false, null, null), new DsCommandDoc("meta", "Flow Control", "The flow's metadata, first line of the flow; runs nothing", null, CollectionsKt.listOf(new DsOptionDoc[]{new DsOptionDoc("externalKey", "text", "Test case key", false, null, CollectionsKt.emptyList()), new DsOptionDoc("tags", "list", "Tags", false, null, CollectionsKt.emptyList()), new DsOptionDoc("owner", "text", "Owner", false, null, CollectionsKt.emptyList()), new DsOptionDoc("requirement", "text", "Requirement it covers", false, null, CollectionsKt.emptyList()), new DsOptionDoc("severity", "word", "How bad a failure is", false, null, CollectionsKt.emptyList())}), "meta(externalKey = \"TC-1234\", tags = [smoke, login])", CollectionsKt.emptyList(), CollectionsKt.emptyList(), false, false, null, null));

    public static final List getCommands() {
        return commands;
    }
}
