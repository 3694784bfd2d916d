/*
 * Checks the platform builder helpers reached through the Outline alias under Robolectric. The
 * assertions require distinct objects on repeated calls, the listed builder classes, builders that
 * carry the passed values into what they build, and a colour space written into a bitmap options
 * object.
 */
package androidx.preference

import android.adservices.adselection.AdSelectionConfig
import android.adservices.adselection.AdSelectionFromOutcomesConfig
import android.adservices.adselection.GetAdSelectionDataRequest
import android.adservices.adselection.PersistAdSelectionResultRequest
import android.adservices.adselection.ReportEventRequest
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.media.metrics.EditingEndedEvent
import android.media.metrics.MediaItemInfo
import androidx.preference.`PreferenceCategory$$ExternalSyntheticApiModelOutline0` as Outline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceCategoryApiModelOutlineTest {
  @Test
  fun eachCallGivesAFreshPlatformBuilder() {
    // Two calls must yield two objects, so a shared cached builder would fail here.
    assertNotSame(Outline.m(), Outline.m())
    // The expected classes are compared in call order, so each helper is tied to one builder type.
    assertEquals(
      listOf(
        AdSelectionConfig.Builder::class.java, AdSelectionFromOutcomesConfig.Builder::class.java,
        GetAdSelectionDataRequest.Builder::class.java, PersistAdSelectionResultRequest.Builder::class.java,
        MediaItemInfo.Builder::class.java
      ),
      listOf(Outline.m(), Outline.m_2(), Outline.m_3(), Outline.m_4(), Outline.m_5()).map { it.javaClass }
    )
    // The two trailing arguments are passed but only the id and key are read back from the built
    // request.
    val report = Outline.m(7L, "click", "{}", ReportEventRequest.FLAG_REPORTING_DESTINATION_SELLER).build()
    assertEquals(listOf<Any>(7L, "click"), listOf(report.adSelectionId, report.key))
    val ended = EditingEndedEvent.FINAL_STATE_SUCCEEDED
    // The final state must survive the build unchanged.
    assertEquals(ended, Outline.m(ended).build().finalState)

    val options = BitmapFactory.Options()
    val p3 = ColorSpace.get(ColorSpace.Named.DISPLAY_P3)
    // The return value is ignored; only the side effect on options is checked.
    Outline.m(options, p3)
    assertSame(p3, options.inPreferredColorSpace)
  }
}
