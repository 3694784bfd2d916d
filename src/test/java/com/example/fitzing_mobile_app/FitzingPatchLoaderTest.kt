/*
 * Exercises the patch loader under Robolectric by writing patch folders under the loader's root.
 * Each folder holds a libapp.so and a manifest.json carrying the id, the library's SHA-256 and the
 * app version. Tests drive cold starts through Application.onCreate and call install, the
 * boot-recording and confirming methods, clear and markBad. Outcomes are checked through the files
 * left on disk and the map returned by status. The loader keeps loadedPatchId and bootRecorded in
 * static fields, so freshProcess resets them by reflection before each test and wherever a test
 * stands for a new process.
 */
package com.example.fitzing_mobile_app

import android.app.Application
import android.content.Context
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.loader.FlutterLoader
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FitzingPatchLoaderTest {
  private lateinit var app: Application
  private lateinit var root: File
  /**
   * Getters rather than stored values, because root is only known after freshProcess runs.
   */
  private val current get() = File(root, "current")
  private val attempts get() = File(root, "boot_attempts")

  @Before
  fun freshProcess() {
    // The loader is an object whose fields outlive one test; each test is a new process.
    for ((name, value) in listOf("loadedPatchId" to null, "bootRecorded" to false)) {
      // The target is null because the fields are static; renaming either field in the loader
      // breaks this lookup.
      FitzingPatchLoader::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
    app = RuntimeEnvironment.getApplication()
    root = FitzingPatchLoader.root(app)
  }

  private fun patch(dir: File, id: String, sha: String? = null, appVersion: String = "1.0.0+1"): File {
    dir.mkdirs()
    val lib = File(dir, "libapp.so").apply { writeText("code of $id") }
    // Each byte becomes two lowercase hex digits, giving the 64 characters the manifest expects.
    val hex = MessageDigest.getInstance("SHA-256").digest(lib.readBytes()).joinToString("") { "%02x".format(it) }
    // Passing sha or appVersion forges a manifest that no longer matches; tests expecting a load
    // keep the defaults.
    File(dir, "manifest.json").writeText("""{"id":"$id","sha256":"${sha ?: hex}","appVersion":"$appVersion"}""")
    return dir
  }

  /**
   * Re-running onCreate in the same Robolectric process stands for a cold start of the app.
   */
  private fun coldStart() = app.onCreate()

  private fun status() = FitzingPatchLoader.status(app)

  @Test
  fun coldStartLoadsTheInstalledPatch() {
    // Without the manifest naming FitzingApplication, onCreate would not reach the loader and
    // every check below would be meaningless.
    assertTrue(app is FitzingApplication)
    patch(current, "p1")
    coldStart()
    val lib = File(current, "libapp.so")
    // The stub loader logs its arguments, so the log shows the canonical library path the engine
    // was handed.
    assertTrue(ShadowLog.getLogsForTag("FlutterLoader").any {
      it.msg.endsWith("--aot-shared-library-name=${lib.canonicalPath}")
    })
    assertFalse(PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(lib.toPath()))
    assertEquals(
      mapOf("root" to root.canonicalPath, "loadedPatchId" to "p1", "currentPatchId" to "p1", "badPatchIds" to emptyList<String>()),
      status()
    )
  }

  @Test
  fun coldStartRemovesAPatchThatCannotBeLoaded() {
    coldStart()
    // With nothing installed, a cold start must not create the root folder.
    assertFalse(root.exists())
    val cases = mapOf<String, () -> Unit>(
      "no manifest" to { patch(current, "p1"); File(current, "manifest.json").delete() },
      "no libapp.so" to { patch(current, "p2"); File(current, "libapp.so").delete() },
      "other app version" to { patch(current, "p3", appVersion = "0.9.0+1") },
      "wrong sha256" to { patch(current, "p4", sha = "0".repeat(64)) },
    )
    // Cases share the current folder; each must be deleted by the cold start before the next case
    // writes it again.
    for ((case, setUp) in cases) {
      setUp()
      coldStart()
      assertFalse(case, current.exists())
      assertNull(case, status()["loadedPatchId"])
    }
    // Unusable folders are deleted, not listed as bad.
    assertEquals(emptyList<String>(), status()["badPatchIds"])
  }

  @Test
  fun unconfirmedBootsRollThePatchBack() {
    patch(current, "p1")
    coldStart()
    FitzingPatchLoader.recordForegroundBoot(app)
    FitzingPatchLoader.recordForegroundBoot(app)
    // Only the first record in a process counts, so two calls leave the count at 1.
    assertEquals("1", attempts.readText())
    FitzingPatchLoader.confirmBoot(app)
    assertFalse(attempts.exists())
    // Boots 1 and 2 go unconfirmed, so the third cold start rolls p1 back, deletes the counter and
    // lists p1 as bad.
    repeat(2) {
      freshProcess()
      coldStart()
      FitzingPatchLoader.recordForegroundBoot(app)
    }
    freshProcess()
    coldStart()
    assertFalse(current.exists())
    assertFalse(attempts.exists())
    assertEquals(listOf("p1"), status()["badPatchIds"])
    // With no patch installed, recording a boot writes no counter.
    FitzingPatchLoader.recordForegroundBoot(app)
    assertFalse(attempts.exists())
    // A patch the engine fails to load is rolled back at once.
    patch(current, "p2")
    freshProcess()
    val engine = FlutterInjector::class.java.getDeclaredField("loader").apply { isAccessible = true }
    val bundled = engine.get(FlutterInjector.instance())
    // A loader that throws stands for an engine rejecting the patch; the test passes only if
    // onCreate absorbs the exception.
    engine.set(FlutterInjector.instance(), object : FlutterLoader() {
      override fun ensureInitializationComplete(context: Context, args: Array<String>) { throw IllegalStateException("bad AOT") }
    })
    // The stub loader is put back even on failure, so later tests still see the logging stub.
    try { coldStart() } finally { engine.set(FlutterInjector.instance(), bundled) }
    assertFalse(current.exists())
    assertEquals(listOf("p1", "p2"), status()["badPatchIds"])
  }

  @Test
  fun installReplacesTheCurrentPatch() {
    for (id in listOf("p1", "p2")) {
      // A leftover counter must be cleared by install.
      attempts.apply { parentFile.mkdirs() }.writeText("1")
      assertTrue(FitzingPatchLoader.install(app, patch(File(root, "staging-$id"), id).path))
      assertEquals(id, status()["currentPatchId"])
      assertFalse(attempts.exists())
    }
    // The staging folder is consumed, leaving only current under root.
    assertEquals(listOf("current"), root.list()!!.toList())
    assertEquals("code of p2", File(current, "libapp.so").readText())
  }

  @Test
  fun installRefusesABadStagingFolder() {
    patch(current, "p1")
    // Refused cases are a folder outside root, a name without the staging- prefix, a malformed
    // manifest and a checksum mismatch; each must stay in place.
    val refused = listOf(
      patch(File(app.filesDir, "staging-p2"), "p2"),
      patch(File(root, "incoming-p3"), "p3"),
      patch(File(root, "staging-p4"), "p4").also { File(it, "manifest.json").writeText("{") },
      patch(File(root, "staging-p5"), "p5", sha = "0".repeat(64)),
    )
    for (dir in refused) {
      assertFalse(dir.name, FitzingPatchLoader.install(app, dir.path))
      assertTrue(dir.name, dir.exists())
    }
    assertEquals("p1", status()["currentPatchId"])
  }

  @Test
  fun clearAndMarkBad() {
    patch(current, "p1")
    attempts.writeText("1")
    FitzingPatchLoader.clear(app)
    assertFalse(current.exists())
    assertFalse(attempts.exists())
    assertNull(status()["currentPatchId"])
    // Ids are appended in call order, even for one never installed.
    FitzingPatchLoader.markBad(app, "p1")
    FitzingPatchLoader.markBad(app, "p2")
    assertEquals(listOf("p1", "p2"), status()["badPatchIds"])
  }
}
