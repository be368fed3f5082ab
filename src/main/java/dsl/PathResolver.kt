package dsl

/** Resolves a file a step names on the host (media, pushFile, cameraPose images) to a real path. */
interface PathResolver {
    /**
     * The real path of [given] for [command]; relative paths are looked up from [callerPath]'s
     * folder, and assets under the folder [id] starts with. Throws when the file can't be used.
     */
    fun resolve(command: String, given: String, callerPath: String?, id: String?): String
}
