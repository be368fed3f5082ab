/*
 * Declares the Files commands, which read, test, change or push files of the app under test.
 * readFile, fileExists and changeFile all start from baseOptions and add their own fields. Each of
 * these three hands parsing to its parse function and lowering to a DsLowered node, and fileExists
 * and changeFile both lower through "file". Only readFile and changeFile carry a CommandDoc, and
 * they share optionDocs. pushFile has its own parameter list, a keysOf group and a DsCall node.
 */
package dsl

import dsl.RegistryTables.indexOptions
import dsl.SpecFactory.createSpec
import dsl.SpecFactory.keysOf
import ge.devtool.app.e2e.engine.ds.DsOptionDoc

/** The commands on files of the app under test: read, exists, change and push. */
private val baseOptions: List<ParamDescriptor> = CommandProperties.run {
    // Shared by the three file-access specs. path and regex are both optional here, and regex is
    // described as an alternative that selects the newest match. folder defaults to
    // FileFolder.FILES, and its allowed values come from every FileFolder entry, so a new entry is
    // accepted without editing this list. appId is optional and falls back to the flow's app,
    // unlike resetPermissions, where it is required.
    listOf(
        path.toSpec("The file, relative to the folder"),
        regex.toSpec("Or a regex for its name or path: the newest match"),
        folder.toSpec("Where in the app's storage", default = FileFolder.FILES.value,
            enum = FileFolder.entries.map { it.value }, example = FileFolder.FILES.value),
        appId.toSpec("App id (default: the flow's app)"),
    )
}

/**
 * Documents only the named options folder and appId, because the file name or regex is described
 * by each CommandDoc's argument hint. allowedValues are read from the FileFolder entries, as in
 * baseOptions, so the docs and the parameter enum list the same values.
 */
private val optionDocs: List<DsOptionDoc> = CommandProperties.run { listOf(
    DsOptionDoc(folder.key, "files, cache, data or external",
        "Where in the app's storage: files is Android's files/ and iOS's Documents/",
        default = "files", allowedValues = FileFolder.entries.map { it.value }),
    SpecFactory.optionDoc(appId, "text", "App id (default: the flow's app)"),
) }

/**
 * readFile and fileExists each append a required into parameter that names the variable receiving
 * the text or the true/false result. changeFile instead requires change, limited to the FileAction
 * values, with optional text for write and append. The CommandDoc names read and file are the DSL
 * spellings rather than the spec names. pushFile passes its argument hint positionally and puts
 * content and path in one group through keysOf. Its DsCall uses name as the VALUE selector, with
 * content, path and appId as indexed options.
 */
private val specs: List<CommandSpec> = listOf(
    createSpec("readFile", "Files", "Read a text file of the app under test into a variable", "val content = read(\"log.txt\")",
        params = baseOptions + CommandProperties.into.toSpec("Variable that receives the text", required = true),
        function = ::parseRead,
        call = DsLowered("read"),
        doc = CommandDoc("read", "a file name or regex(\"…\"), inside the app's folder", optionDocs,
            "val content = read(\"log.txt\")\nassertThat(read(\"log.txt\").lastLine() == \"My Screen\")\nassertThat(read(regex(\"log-.*\\\\.txt\")).contains(\"My Screen\"))",
            "Read a text file of the app under test. Chain .lastLine(), .firstLine(), .contains(text) or .equals(text), inside val, assertThat or if; a regex picks the newest match")),
    createSpec("fileExists", "Files", "Check whether a file of the app under test exists", "val there = file(\"log.txt\").exists()",
        params = baseOptions + CommandProperties.into.toSpec("Variable that receives true or false", required = true),
        function = ::parseExists,
        call = DsLowered("file")),
    createSpec("changeFile", "Files", "Create, write, append to, clear or delete a file of the app under test", "file(\"log.txt\").append(\"text\")",
        params = baseOptions + listOf(
            CommandProperties.change.toSpec("What to do to the file", required = true, enum = FileAction.entries.map { it.value }, example = FileAction.WRITE.value),
            CommandProperties.text.toSpec("The text to write or append"),
        ),
        function = ::parseFileChange,
        call = DsLowered("file"),
        doc = CommandDoc("file", "a file name or regex(\"…\"), inside the app's folder", optionDocs,
            "file(\"test.txt\").createIfNotExists()\nfile(\"log.txt\").write(\"first\")\nfile(\"log.txt\").append(\"second\")\nif (file(\"log.txt\").exists()) {\n    file(\"log.txt\").clear()\n}\nfile(\"log.txt\").delete()",
            "Change a file of the app under test: .createIfNotExists(), .write(text) replaces it, .append(text) adds a line, .clear(), .delete(); .exists() inside val, assertThat or if")),
    createSpec("pushFile", "Files", "Put a file where the system file picker finds it",
        "pushFile(\"sample.txt\", content = \"Sample file\")\npushFile(\"avatar.jpg\", path = \"assets/photo.jpg\")",
        "Host file to copy: assets/… in the unit's module, or a path from the project folder",
        params = listOf(
            CommandProperties.name.toSpec("File name on the device (default: the name of path)"),
            CommandProperties.content.toSpec("Text written to the file"),
            CommandProperties.path.toSpec("Host file to copy: assets/… in the unit's module, or a path from the project folder"),
            CommandProperties.appId.toSpec("iOS: app whose Documents folder gets the file (default: the flow's appId)")),
        groups = listOf(keysOf(CommandProperties.content, CommandProperties.path)),
        function = ::parsePushFile,
        call = DsCall("pushFile", SelectorRole.VALUE, CommandProperties.name,
            indexOptions(CommandProperties.content, CommandProperties.path, CommandProperties.appId))),
)

/**
 * Returns the same list instance on every call, built once together with this file's other
 * top-level properties.
 */
fun fileActions(): List<CommandSpec> = specs
