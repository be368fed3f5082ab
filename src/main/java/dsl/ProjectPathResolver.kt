package dsl

import ge.devtool.app.e2e.engine.E2eExecutionException

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path

/** Sandboxes file references to the project folder and resolves them to real paths. */
internal class ProjectPathResolver(projectRootDir: File) : PathResolver {

    /**
     * The root is canonicalized so that startsWith checks against toRealPath results compare like
     * with like. If the folder can't be resolved, its absolute normalized path is used instead.
     */
    private val projectRoot =
        realPathOrNull(projectRootDir.toPath()) ?: projectRootDir.toPath().toAbsolutePath().normalize()

    override fun resolve(command: String, given: String, callerPath: String?, id: String?): String {
        if (given.isBlank()) throw E2eExecutionException("$command: the path is empty")

        // Absolute path: use it verbatim, but it MUST stay inside the project folder.
        val asGiven = File(given)
        // A null searchedAssetOf means a not-found error carries no search hint.
        if (asGiven.isAbsolute) return resolveInside(command, given, asGiven.toPath(), searchedAssetOf = null)

        // Relative asset path: first try it under the folder named by the id's first segment.
        val scriptId = PathUtils.firstPathSegment(id)
        // An asset owner exists only when the id has a first segment and the path is an asset
        // path.
        val assetOwner =
            scriptId?.takeIf { PathUtils.isAssetPath(given) }
        val primary = assetOwner?.let { projectRoot.resolve(it).resolve(given) }
        // An existing file here wins. Otherwise the caller's folder is tried, and the not-found
        // message names the owner's assets folder.
        if (primary != null && Files.exists(primary)) {
            return resolveInside(command, given, primary, searchedAssetOf = null)
        }

        // Otherwise resolve against the folder of the file that declared this command,
        // clamped to the project.
        val searchRoot = searchRootFor(callerPath)
        return resolveInside(command, given, searchRoot.resolve(given), searchedAssetOf = assetOwner)
    }

    /**
     * Canonicalizes [path] and checks that it lies inside the real project folder and is a
     * regular file.
     */
    private fun resolveInside(command: String, given: String, path: Path, searchedAssetOf: String?): String {
        // Cheap lexical pre-check for an obvious `../` escape.
        if (!path.toAbsolutePath().normalize().startsWith(projectRoot)) {
            // This lexical check rejects escapes before the filesystem is touched.
            throw outsideProjectError(command, given)
        }

        // Canonicalize (resolving symlinks) so a symlink inside the project pointing
        // OUTSIDE it is rejected, and a missing file surfaces here as a clean user error.
        val real = try {
            path.toRealPath()
        } catch (e: NoSuchFileException) {
            val searched = searchedAssetOf?.let { " (looked in $it/assets/ and the project folder)" } ?: ""
            throw E2eExecutionException("$command: file not found: '$given'$searched")
        } catch (e: IOException) {
            throw E2eExecutionException("$command: can't read '$given'")
        }
        // This is checked again after symlink resolution, because a link inside the project may
        // point outside it.
        if (!real.startsWith(projectRoot)) throw outsideProjectError(command, given)
        // Directories and other non-regular entries are rejected.
        if (!Files.isRegularFile(real)) throw E2eExecutionException("$command: '$given' is not a file")
        return real.toString()
    }

    private fun outsideProjectError(command: String, given: String): E2eExecutionException =
        E2eExecutionException(
            "$command: '$given' is outside the project folder ($projectRoot). " +
                "Put the file inside it and use a relative path."
        )

    /** The real parent folder of the declaring [callerPath], clamped to the project. A null,
     *  blank, unreadable, or out-of-project caller degrades to the project root. */
    private fun searchRootFor(callerPath: String?): Path {
        val callerParent = callerPath
            ?.takeUnless { it.isBlank() }
            ?.let { File(it).absoluteFile.parentFile?.toPath() }
            ?.let { realPathOrNull(it) }
        // Path.startsWith compares whole name elements, so "/proj2" does not count as inside
        // "/proj".
        return if (callerParent != null && callerParent.startsWith(projectRoot)) {
            callerParent
        } else {
            projectRoot
        }
    }

    private companion object {

        /**
         * NoSuchFileException is an IOException, so a missing path also gives null.
         */
        fun realPathOrNull(path: Path): Path? = try { path.toRealPath() } catch (e: IOException) { null }
    }
}
