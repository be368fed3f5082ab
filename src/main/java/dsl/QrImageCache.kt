package dsl

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserPrincipal
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cache directory for QR images under the system temp dir.
 */
internal object QrImageCache {
    /** Set once the cache dir has been pruned in this process. */
    private val cleanedUp = AtomicBoolean(false)

    val cacheDir: File
        get() = File(System.getProperty("java.io.tmpdir"), "devscenario-qr")

    /**
     * True when [path] resolves to a file directly under the cache dir; false if either
     * path can't be resolved.
     */
    fun isInCacheDir(path: String): Boolean = runCatching {
        // Only direct children match. Canonical paths resolve links and "..", so a nested or
        // linked path doesn't pass.
        File(path).canonicalFile.parentFile == cacheDir.canonicalFile
    }.getOrDefault(false)

    /**
     * Creates the directory owner-only and prunes expired images, or throws if it belongs to
     * someone else or is a symlink.
     */
    fun ensureDirectory(dir: File): File {
        val path = dir.toPath()
        // This is checked first because a link here would let the later steps act on another
        // directory.
        if (Files.isSymbolicLink(path)) {
            throw E2eExecutionException("qrImageFrom won't use ${dir.path}: it is a link")
        }
        try {
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                // Create owner-only where the file system supports POSIX permissions.
                if (isPosixSupported(path.parent)) {
                    Files.createDirectories(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
                } else {
                    Files.createDirectories(path)
                }
            }
            if (isPosixSupported(path)) {
                val owner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS)
                // Compares the directory's owner with the owner a new file gets here, which is
                // this process's user.
                if (owner != ownerOf(path)) {
                    throw E2eExecutionException("qrImageFrom won't use ${dir.path}: it belongs to ${owner.name}")
                }
                // Also tightens an existing directory, which may have been created with wider
                // rights.
                Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwx------"))
            }
        } catch (e: IOException) {
            throw E2eExecutionException("qrImageFrom couldn't make ${dir.path}: ${e.message}")
        }
        // Pruning runs once per process, on the first call that gets this far.
        if (cleanedUp.compareAndSet(false, true)) pruneOldFiles(dir)
        return dir
    }

    /**
     * Writes to a temp file and renames it over [target], so readers never see a partly
     * written file.
     */
    fun writeAtomically(target: File, write: (OutputStream) -> Unit) {
        val tmp = try {
            // The temp file goes in the target's directory, so the move stays on one file system
            // and can be atomic.
            Files.createTempFile(target.toPath().parent, "qr-", ".part")
        } catch (e: IOException) {
            throw E2eExecutionException("qrImageFrom couldn't write in ${target.parent}: ${e.message}")
        }
        try {
            Files.newOutputStream(tmp).use(write)
            try {
                Files.move(tmp, target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                // Fall back to a plain replace where atomic moves aren't supported.
                Files.move(tmp, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: IOException) {
            throw E2eExecutionException("qrImageFrom couldn't write ${target.path}: ${e.message}")
        } finally {
            // After a successful move the temp file is gone, so this only clears what a failed
            // write left behind.
            Files.deleteIfExists(tmp)
        }
    }

    /** Owner that new files in [path] get, read from a short-lived probe file. */
    private fun ownerOf(path: Path): UserPrincipal {
        // The .part suffix lets pruning remove a probe left behind by a crash.
        val probe = Files.createTempFile(path, "owner-", ".part")
        return try {
            Files.getOwner(probe)
        } finally {
            Files.deleteIfExists(probe)
        }
    }

    /** Marks a served file as just used; pruning goes by last-modified time. */
    fun touch(file: File) {
        file.setLastModified(System.currentTimeMillis())
    }

    /** Deletes .png and .part files not modified in the last seven days. */
    private fun pruneOldFiles(dir: File) {
        // Seven days is 604,800,000 ms before now.
        val expiresBefore = FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7))
        // Files whose time can't be read are kept.
        val expired = (dir.listFiles { file -> file.isFile && (file.name.endsWith(".png") || file.name.endsWith(".part")) } ?: emptyArray())
            .filter { file -> runCatching { Files.getLastModifiedTime(file.toPath()) < expiresBefore }.getOrDefault(false) }
        expired.forEach { it.delete() }
    }

    /** True when [path]'s file system supports POSIX attributes; false if that can't be read. */
    private fun isPosixSupported(path: Path?): Boolean = path != null && runCatching {
        path.fileSystem.supportedFileAttributeViews().contains("posix")
    }.getOrDefault(false)
}
