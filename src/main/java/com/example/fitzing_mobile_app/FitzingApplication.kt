package com.example.fitzing_mobile_app

import android.app.Application

/**
 * Loads an installed code push patch before Flutter initializes.
 */
class FitzingApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    FitzingPatchLoader.loadIfPresent(this)
  }
}
