/*
 * Chooses an installed code push patch at startup, verifies it, and points the Flutter loader at
 * its AOT library; it also installs staged patches and tracks whether a patch boots. Everything
 * lives under filesDir/fitzing_patch: a "current" directory with libapp.so and manifest.json, a
 * boot_attempts counter and a bad_patches list. loadIfPresent runs from Application.onCreate.
 * recordForegroundBoot then raises the counter once per process, and confirmBoot deletes it, so a
 * patch that keeps starting without confirmation is rolled back on a later cold start.
 * loadedPatchId and bootRecorded are process-wide state shared by these calls.
 */
package com.example.fitzing_mobile_app

import android.content.Context
import android.os.Build
import android.util.Log
import io.flutter.FlutterInjector
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

object FitzingPatchLoader {
  private const val TAG = "FitzingPatch"
  /**
   * With 2, after two counted but unconfirmed starts, the next cold start reads 2 >= 2 and
   * discards the patch.
   */
  private const val MAX_UNCONFIRMED_BOOTS = 2

  /**
   * Set only once selectPatch passes every check; while null, the bundled code runs and
   * recordForegroundBoot does nothing.
   */
  private var loadedPatchId: String? = null
  private var bootRecorded = false

  fun root(context: Context): File = File(context.filesDir, "fitzing_patch")
  private fun current(context: Context) = File(root(context), "current")
  private fun attemptsFile(context: Context) = File(root(context), "boot_attempts")
  private fun badFile(context: Context) = File(root(context), "bad_patches")

  fun loadIfPresent(context: Context) {
    try {
      val libapp = selectPatch(context) ?: return
      val injector = FlutterInjector.instance()
      val loader = injector.flutterLoader()
      // Initialize Flutter right away so the patched AOT library replaces the bundled one.
      loader.startInitialization(context)
      // The verified library's resolved absolute path goes to the engine as an argument, replacing
      // the bundled AOT library for this process.
      loader.ensureInitializationComplete(
        context,
        arrayOf("--aot-shared-library-name=${libapp.canonicalPath}")
      )
      Log.i(TAG, "loading patch $loadedPatchId")
    } catch (error: Throwable) {
      // Any malformed or corrupt patch must never prevent the bundled app from starting;
      // one the engine fails to load is marked bad and removed so the failure does not repeat.
      loadedPatchId?.let { id -> runCatching { markBad(context, id); removeCurrent(context) } }
      loadedPatchId = null
      Log.e(TAG, "patch load failed; using bundled code", error)
    }
  }

  private fun selectPatch(context: Context): File? {
    val dir = current(context)
    if (!dir.isDirectory) return null
    val libapp = File(dir, "libapp.so")
    val manifest = readManifest(dir)
    if (manifest == null || !libapp.isFile) {
      Log.w(TAG, "incomplete patch removed")
      removeCurrent(context)
      return null
    }
    // The version string combines versionName and versionCode, such as "1.4.0+12". Any mismatch
    // after an app update drops the patch instead of loading code built for another binary.
    if (manifest.appVersion != appVersion(context)) {
      Log.i(TAG, "patch ${manifest.id} is for ${manifest.appVersion}; removed after app update")
      removeCurrent(context)
      return null
    }
    // This counter is only reset by confirmBoot, install or removal. Reaching the limit means
    // earlier starts never confirmed, so the id is blacklisted.
    if (readAttempts(context) >= MAX_UNCONFIRMED_BOOTS) {
      Log.e(TAG, "patch ${manifest.id} failed to boot; rolling back")
      badFile(context).appendText("${manifest.id}\n")
      removeCurrent(context)
      return null
    }
    // The hash is checked again on every cold start, not only at install, so a library changed
    // after installation is rejected.
    if (sha256(libapp) != manifest.sha256) {
      Log.e(TAG, "patch ${manifest.id} failed integrity check; removed")
      removeCurrent(context)
      return null
    }
    libapp.setReadOnly()
    loadedPatchId = manifest.id
    return libapp
  }

  /** Counts one foreground start of the loaded patch per process. */
  fun recordForegroundBoot(context: Context) {
    if (loadedPatchId == null || bootRecorded) return
    bootRecorded = true
    // This is a read-modify-write of the counter file. A write failure is swallowed, leaving the
    // previous count.
    runCatching { attemptsFile(context).writeText((readAttempts(context) + 1).toString()) }
  }

  fun confirmBoot(context: Context) {
    // Deleting the file resets the count, because readAttempts treats a missing file as 0.
    runCatching { attemptsFile(context).delete() }
  }

  fun status(context: Context): Map<String, Any?> {
    val dir = root(context)
    dir.mkdirs()
    return mapOf(
      "root" to dir.canonicalPath,
      "loadedPatchId" to loadedPatchId,
      "currentPatchId" to readManifest(current(context))?.id,
      "badPatchIds" to badIds(context)
    )
  }

  fun install(context: Context, stagingPath: String): Boolean {
    val rootDir = root(context).canonicalFile
    val staging = File(stagingPath).canonicalFile
    // Both paths are resolved to canonical form first, so only a "staging-" directory directly
    // inside the root is accepted.
    if (staging.parentFile != rootDir || !staging.name.startsWith("staging-")) return false
    val manifest = readManifest(staging) ?: return false
    if (sha256(File(staging, "libapp.so")) != manifest.sha256) return false

    val active = File(rootDir, "current")
    val retired = File(rootDir, "retired-${System.currentTimeMillis()}")
    // The old patch is moved aside before the staged one takes its name. The counter is cleared so
    // the new patch starts from zero attempts, and it becomes active at the next cold start.
    if (active.exists() && !active.renameTo(retired)) return false
    attemptsFile(context).delete()
    if (!staging.renameTo(active)) return false
    retired.deleteRecursively()
    Log.i(TAG, "installed patch ${manifest.id} for next cold start")
    return true
  }

  fun clear(context: Context) {
    Log.i(TAG, "patch cleared by server")
    removeCurrent(context)
  }

  fun markBad(context: Context, id: String) {
    root(context).mkdirs()
    badFile(context).appendText("$id\n")
  }

  private fun removeCurrent(context: Context) {
    current(context).deleteRecursively()
    attemptsFile(context).delete()
  }

  private fun readManifest(dir: File): Manifest? {
    return try {
      val json = JSONObject(File(dir, "manifest.json").readText())
      Manifest(
        id = json.getString("id"),
        sha256 = json.getString("sha256"),
        appVersion = json.getString("appVersion")
      )
    } catch (error: Throwable) {
      null
    }
  }

  /**
   * A missing, empty or non-numeric file counts as 0 attempts.
   */
  private fun readAttempts(context: Context): Int =
    runCatching { attemptsFile(context).readText().trim().toInt() }.getOrDefault(0)

  private fun badIds(context: Context): List<String> =
    runCatching { badFile(context).readLines().filter { it.isNotBlank() } }.getOrDefault(emptyList())

  private fun appVersion(context: Context): String {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else {
      @Suppress("DEPRECATION") info.versionCode.toLong()
    }
    return "${info.versionName}+${code}"
  }

  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // This gives 64 lowercase hex characters, which are compared exactly with the manifest's
    // sha256 string.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  private data class Manifest(val id: String, val sha256: String, val appVersion: String)
}
