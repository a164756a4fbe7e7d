/*
 * Checks how AdHandler runs the banner on every screen and how the ad consent shapes its requests.
 * The banner view it holds comes from the screen's layout, loads at start, and follows the screen
 * through pause, resume and destroy. The consent form's answers decide whether requests carry the
 * non-personalised flag, and a banner that fails to load is retried. The helpers read the
 * request's "npa" extra and read the view's paused field by reflection.
 */
package com.elralin.babysoother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Each screen's banner through AdHandler, with the ad and consent stand-ins. */
public class AdTest extends HostTest {

    /**
     * Returns "1" when the request asks for non-personalised ads and null when the extra is
     * absent, as the assertions below use it.
     */
    static String npa(AdHandler ads) {
        return ads.gAdRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa");
    }

    static boolean adPaused(AdHandler ads) {
        return ReflectionHelpers.getField(ads.gAdView, "paused");
    }

    @Test
    public void everyScreenShowsItsBannerAndPausesResumesAndDestroysIt() {
        ListObject item = new ListObject();
        item.sound_file = "white_noise";
        item.icon_line = "icon";
        // Timer 7 is written first so Play has an item to open; each of the other screens gets its
        // id or page as the intent data.
        new FileHandler().SaveTimerToFile(7, item, true);
        ActivityController<?>[] screens = {launch(),
                start(Play.class, viewIntent(Play.class, "7")), start(Record.class, viewIntent(Record.class, "1000")),
                start(Help.class, viewIntent(Help.class, "1")), start(About.class, viewIntent(About.class, "0"))};
        for (ActivityController<?> screen : screens) {
            Activity activity = (Activity) screen.get();
            AdHandler ads = ReflectionHelpers.getField(activity, "gAdHandler");
            assertSame(activity.findViewById(R.id.adView), ads.gAdView);
            assertTrue(ReflectionHelpers.<Boolean>getField(ads.gAdView, "loaded"));
            screen.pause();
            assertTrue(adPaused(ads));
            screen.resume();
            assertFalse(adPaused(ads));
            // After destroy the handler no longer holds the banner view.
            screen.pause().stop().destroy();
            assertNull(ads.gAdView);
        }
    }

    AlertDialog consentForm() {
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your choice of ads", shadowOf(form).getTitle().toString());
        return form;
    }

    @Test
    public void consentFormInEeaOrUnknownAndChoicesSetNonPersonalisedRequests() {
        // HostTest answers the consent before each test, so the status is set back to unknown here
        // for the form to show at opening.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        AdHandler ads = open(About.class, "0").gAdHandler;
        assertFalse(ShadowDialog.getLatestDialog() == null);
        // before the user answers, the banner asks for non-personalised ads
        assertEquals("1", npa(ads));
        consentForm().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertEquals("1", npa(ads));

        // With the dialog log cleared, a null latest dialog shows that About did not open the form
        // again once the user had answered.
        ShadowDialog.reset();
        ads = open(About.class, "0").gAdHandler;
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("1", npa(ads));
        ads.showConsentForm();
        idle();
        // The positive answer drops the npa extra, so later requests are personalised.
        consentForm().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(npa(ads));

        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN);
        // Unknown status outside the EEA shows no form and sends no npa extra.
        ConsentInformation.getInstance(app).setRequestLocationInEeaOrUnknown(false);
        ShadowDialog.reset();
        ads = open(About.class, "0").gAdHandler;
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(npa(ads));
    }

    @Test
    public void failedLoadsAreRetriedQuietlyThreeTimes() {
        About about = open(About.class, "0");
        AdHandler ads = about.gAdHandler;
        // With no active network each load fails. The listener counts the failures and passes them
        // on to the handler so that its retries run.
        shadowOf((ConnectivityManager) about.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int[] failures = {0};
        ads.gAdView.setAdListener(new AdListener() {
            public void onAdFailedToLoad(int errorCode) {
                failures[0]++;
                ads.onAdFailedToLoad(errorCode);
            }
        });
        // the banner loaded at opening fails (no request to retry), so the next display loads anew
        ads.gAdRequest = null;
        ads.onAdFailedToLoad(0);
        ads.DisplayAd();
        idle();
        // One failed load from DisplayAd plus three retries make four failures; the direct call
        // above is not counted, since it does not go through the listener.
        assertEquals(4, failures[0]);
    }
}
