/*
 * Static helpers that each construct one Android platform builder for ad selection requests or
 * media metrics events, or set a bitmap decode option, so callers reach these APIs through single
 * static calls. Each method only constructs or assigns, none keeps state, and no call order is
 * needed between them.
 */
package androidx.preference;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.AdSelectionFromOutcomesConfig;
import android.adservices.adselection.GetAdSelectionDataRequest;
import android.adservices.adselection.PersistAdSelectionResultRequest;
import android.adservices.adselection.ReportEventRequest;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.metrics.EditingEndedEvent;
import android.media.metrics.MediaItemInfo;

public final class PreferenceCategory$$ExternalSyntheticApiModelOutline0 {
    public static AdSelectionConfig.Builder m() {
        return new AdSelectionConfig.Builder();
    }

    public static AdSelectionFromOutcomesConfig.Builder m_2() {
        return new AdSelectionFromOutcomesConfig.Builder();
    }

    public static GetAdSelectionDataRequest.Builder m_3() {
        return new GetAdSelectionDataRequest.Builder();
    }

    public static PersistAdSelectionResultRequest.Builder m_4() {
        return new PersistAdSelectionResultRequest.Builder();
    }

    /**
     * All four arguments go to the builder constructor unchanged and in the same order.
     */
    public static ReportEventRequest.Builder m(
            long adSelectionId, String eventKey, String eventData, int reportingDestinations) {
        return new ReportEventRequest.Builder(
                adSelectionId, eventKey, eventData, reportingDestinations);
    }

    /**
     * The builder starts from finalState; nothing else is set here.
     */
    public static EditingEndedEvent.Builder m(int finalState) {
        return new EditingEndedEvent.Builder(finalState);
    }

    public static MediaItemInfo.Builder m_5() {
        return new MediaItemInfo.Builder();
    }

    /**
     * Changes the given options in place rather than returning a copy; a null options throws
     * NullPointerException.
     */
    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }
}
