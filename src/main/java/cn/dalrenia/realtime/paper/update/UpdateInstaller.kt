package cn.dalrenia.realtime.paper.update

import cn.dalrenia.realtime.core.update.Digest
import cn.dalrenia.realtime.core.update.UpdateManifest
import java.io.IOException
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.logging.Logger

/**
 * Streams a release asset into the server's update folder and verifies it before it is
 * allowed to stay there.
 *
 * This class only ever places a file; applying it takes a server restart, which is the
 * operator's decision.
 *
 * **Verification happens before the file counts as installed.** The jar is streamed to a `.part`
 * file, digested as it is written, and only promoted to its final name once the digest matches.
 * A half-downloaded or tampered jar therefore never sits in the update folder under its final name.
 *
 * The install is **fail-closed**: if the release published no digest at all, nothing is written.
 * There is deliberately no "trust on first use" path here — a byte we cannot name is a byte we do
 * not install.
 */
class UpdateInstaller(private val http: UpdateHttp, private val logger: Logger) : UpdateDownloader {

  override fun install(manifest: UpdateManifest, updateFolder: Path, maxBytes: Long): InstalledUpdate {
    val expected = manifest.digest ?: throw UpdateInstallException(
      "no checksum was published for ${manifest.version.normalized()}, refusing to install",
    )

    val fileName = "RealTime-${manifest.version.normalized()}.jar"
    val folder = updateFolder.normalize()
    // If the version holds a path separator, for example "../x", the target's parent becomes a
    // folder named "RealTime-.." rather than folder, so the check below rejects it.
    val target = folder.resolve(fileName).normalize()
    // A jar must never be written anywhere but directly inside the update folder.
    if (target.parent != folder) {
      throw UpdateInstallException("refusing to write outside the update folder: $target")
    }

    try {
      Files.createDirectories(folder)
    } catch (ex: IOException) {
      throw UpdateInstallException("cannot create $folder: ${ex.message}", ex)
    }

    val partial = folder.resolve("$fileName.part")
    // This clears a .part left behind by an earlier crashed run before the new download starts.
    Files.deleteIfExists(partial)

    // The hash uses the algorithm the release published, so both digests are computed the same
    // way.
    val digest = MessageDigest.getInstance(expected.algorithm.jdkName)
    val bytes = try {
      http.stream(manifest.downloadUrl, maxBytes) { input ->
        copyThrough(input, digest, partial, maxBytes)
      }
    } catch (ex: UpdateHttpException) {
      // The partial file is removed on each failure path, so a failed download leaves no .part
      // behind.
      Files.deleteIfExists(partial)
      throw UpdateInstallException("download failed: ${ex.message}", ex)
    } catch (ex: IOException) {
      Files.deleteIfExists(partial)
      throw UpdateInstallException("cannot write $partial: ${ex.message}", ex)
    }

    val actual = Digest.of(expected.algorithm, digest.digest().toHex())
    // A digest that Digest.of cannot parse counts as a mismatch. This check and the size check
    // both run before the file is promoted.
    if (actual == null || !expected.matches(actual)) {
      Files.deleteIfExists(partial)
      throw UpdateInstallException(
        "checksum mismatch for ${manifest.version.normalized()}: " +
          "expected $expected, got ${actual ?: "unparsable"}",
      )
    }

    // A release may publish a size, and a size that does not match is a different class of bug
    // than a bad digest (truncated transfer vs tampered bytes) — name it as such.
    manifest.sizeBytes?.let { expectedSize ->
      if (bytes != expectedSize) {
        Files.deleteIfExists(partial)
        throw UpdateInstallException(
          "size mismatch for ${manifest.version.normalized()}: expected $expectedSize bytes, got $bytes",
        )
      }
    }

    try {
      // The .part is kept because it holds the verified download that has not been moved yet. The
      // same-version jar is kept so the move below replaces it.
      removeStaleVersions(folder, keep = setOf(fileName, "$fileName.part"))
      moveIntoPlace(partial, target)
    } catch (ex: IOException) {
      Files.deleteIfExists(partial)
      throw UpdateInstallException("cannot move the download into place: ${ex.message}", ex)
    }

    logger.info(
      "RealTime ${manifest.version.normalized()} saved as ${folder.fileName}/${target.fileName} " +
        "($bytes bytes, ${expected.algorithm.name.lowercase()} verified). Restart the server to apply it.",
    )
    return InstalledUpdate(
      target,
      manifest.version.normalized(),
      bytes,
      actual,
    )
  }

  /**
   * Delete pending jars (and leftover `.part` files) in the update folder other than those in [keep].
   *
   * Only names in our own `RealTime-<version>.jar` convention are touched; nothing else in the
   * folder is involved. Failures to delete are logged and do not abort the install.
   */
  private fun removeStaleVersions(folder: Path, keep: Set<String>) {
    // The matching files are collected into a list before any are deleted, so the directory is not
    // changed while its stream is open.
    val stale = Files.newDirectoryStream(folder).use { entries ->
      entries.filter { Files.isRegularFile(it) && PENDING_PATTERN.matches(it.fileName.toString()) }
    }
    stale
      .filter { it.fileName.toString() !in keep }
      .forEach { file ->
        runCatching {
          Files.deleteIfExists(file)
          logger.info("RealTime removed the superseded pending update ${file.fileName}.")
        }.onFailure { ex ->
          // Non-fatal: an extra jar in the folder is a nuisance, not a broken install.
          logger.warning("RealTime could not remove the stale pending update ${file.fileName}: ${ex.message}")
        }
      }
  }

  /** Tries an atomic move first and falls back to replacing, for filesystems that refuse it. */
  private fun moveIntoPlace(partial: Path, target: Path) {
    try {
      // With an atomic move, readers of target see either the old file or the complete new one.
      Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE)
    } catch (_: AtomicMoveNotSupportedException) {
      Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING)
    } catch (_: FileAlreadyExistsException) {
      // Between the delete and the move, target briefly does not exist.
      Files.deleteIfExists(target)
      Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING)
    }
  }

  /** Copies [input] to [target], digesting as it goes. Returns the byte count; aborts over [maxBytes]. */
  private fun copyThrough(input: InputStream, digest: MessageDigest, target: Path, maxBytes: Long): Long {
    var total = 0L
    Files.newOutputStream(target).use { output ->
      val buffer = ByteArray(16 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // The count is checked before writing, so a chunk that crosses the cap is never written or
        // digested; exactly maxBytes is accepted.
        total += read
        if (total > maxBytes) {
          // The HTTP layer enforces the cap too; repeating it here keeps this method safe to use
          // with any stream.
          throw UpdateHttpException("download exceeds the $maxBytes byte limit")
        }
        digest.update(buffer, 0, read)
        output.write(buffer, 0, read)
      }
      output.flush()
    }
    return total
  }

  private fun ByteArray.toHex(): String {
    val digits = "0123456789abcdef"
    val out = StringBuilder(size * 2)
    for (b in this) {
      // Byte is signed, so it is masked to 0..255 first; for example -1 becomes 255, which is
      // written as "ff".
      val value = b.toInt() and 0xFF
      out.append(digits[value ushr 4]).append(digits[value and 0x0F])
    }
    return out.toString()
  }

  private companion object {
    /** Matches both a finished jar and the `.part` left behind by a crashed download. */
    val PENDING_PATTERN = Regex("""RealTime-[0-9A-Za-z.\-+]+\.jar(\.part)?""")
  }
}
