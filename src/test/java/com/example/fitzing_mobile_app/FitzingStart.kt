package com.example.fitzing_mobile_app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The start: Robolectric creates the application from the manifest. With -Dpatch=DIR the patch
 * folder is staged under the patch root, installed, and the app is cold-started once more.
 */
@RunWith(RobolectricTestRunner::class)
class FitzingStart {
  @Test
  fun start() {
    ShadowLog.stream = System.out
    val app = RuntimeEnvironment.getApplication()
    System.getProperty("patch")?.let { patch ->
      val staging = File(FitzingPatchLoader.root(app), "staging-${System.currentTimeMillis()}")
      File(patch).copyRecursively(staging)
      println("install: ${FitzingPatchLoader.install(app, staging.path)}")
      app.onCreate()
    }
    println("status: ${FitzingPatchLoader.status(app)}")
  }
}
