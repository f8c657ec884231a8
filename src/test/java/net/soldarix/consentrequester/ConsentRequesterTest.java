/*
 * Drives ConsentRequester's static API inside Robolectric and checks its effects through shadows:
 * the dialogs shown and their buttons, the activities started, the lines logged under the Unity
 * tag, and the answers given for set telephony, time zone and locale values. Each test clears the
 * static fields and puts a fresh activity in UnityPlayer.currentActivity. The show helper returns
 * the latest dialog, and click idles the main looper so that posted work runs before the
 * assertions.
 */
package net.soldarix.consentrequester;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ConsentRequesterTest {
    private Activity activity;

    @Before
    public void startGame() {
        // ConsentRequester's static state outlives a test, as it would outlive a game's activity.
        restartGame();
        // Cleared so that show never hands back a dialog recorded by an earlier test.
        ReflectionHelpers.setStaticField(ConsentRequester.class, "_currentDialog", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private static void restartGame() {
        // Only the cached object is dropped; the preferences it wrote stay, so the next call reads
        // them back as a fresh process would.
        ReflectionHelpers.setStaticField(ConsentRequester.class, "_consentStorage", null);
    }

    private static AlertDialog show(String gameObject, String method) {
        ConsentRequester.showConsentDialog("Title", "Message", "Terms", "Accept", gameObject, method);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogShowsOnceAndAcceptStoresConsentThenCallsUnity() throws InterruptedException {
        // Unity's own thread calls twice before the UI thread runs either post.
        Thread unity = new Thread(() -> {
            show("ConsentManager", "OnConsent");
            show("ConsentManager", "OnConsent");
        });
        unity.start();
        // join makes both calls finish before the looper is idled, so both posts are waiting when
        // it runs.
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        AlertDialog dialog = show("ConsentManager", "OnConsent");
        // While a dialog is open, another call returns that same dialog, even with different
        // callback names.
        assertSame(dialog, show("Other", "Other"));
        assertTrue(ConsentRequester.isShowingConsentDialog());
        // The dialog is not cancelable, so the back button cannot dismiss it without an answer.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        // The terms label is on the positive button and the accept label is on the negative one.
        assertEquals("Terms", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Accept", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        click(dialog, AlertDialog.BUTTON_NEGATIVE);

        assertFalse(ConsentRequester.isShowingConsentDialog());
        assertTrue(ConsentRequester.hasConsent());
        // Consent reaches the first pair of callback names as the string true.
        assertEquals("UnitySendMessage(ConsentManager, OnConsent, true)", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void emptyCallbackNameSkipsUnity() {
        click(show("ConsentManager", ""), AlertDialog.BUTTON_NEGATIVE);
        // An empty game object or an empty method name skips the message, but consent is still
        // stored.
        click(show("", "OnConsent"), AlertDialog.BUTTON_NEGATIVE);

        assertTrue(ConsentRequester.hasConsent());
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }

    @Test
    public void termsButtonOpensTermsWhenAnAppCanAndShowsTheDialogAgain() {
        AlertDialog first = show("ConsentManager", "OnConsent");
        click(first, AlertDialog.BUTTON_POSITIVE);
        // With no app able to open the terms link, nothing starts, yet a new dialog replaces the
        // first one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);

        Uri terms = Uri.parse("https://www.studio.example/terms-of-service/");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering a resolver for the view intent lets the second click start an activity for
        // the link.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, terms), browser);
        click(second, AlertDialog.BUTTON_POSITIVE);

        assertEquals(terms, shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(ConsentRequester.isShowingConsentDialog());
        // Viewing the terms leaves consent unrequested and a dialog still showing.
        assertFalse(ConsentRequester.hasRequestedConsent());
    }

    @Test
    public void consentStateOutlivesARestartUntilReset() {
        // Taken before the click, to bound the stored stamp from below.
        long before = System.currentTimeMillis();
        click(show("ConsentManager", "OnConsent"), AlertDialog.BUTTON_NEGATIVE);
        restartGame();

        assertTrue(ConsentRequester.hasConsent());
        assertTrue(ConsentRequester.hasRequestedConsent());
        assertTrue(ConsentRequester.getConsentTimeStamp() >= before);

        ConsentRequester.resetConsent();
        restartGame();

        assertFalse(ConsentRequester.hasConsent());
        assertFalse(ConsentRequester.hasRequestedConsent());
        assertEquals(0, ConsentRequester.getConsentTimeStamp());
    }

    @Test
    public void euEstimateTriesNetworkUnlessCdmaThenSimTimeZoneAndLocale() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        // The default zone is saved here and restored at the end.
        TimeZone timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(Locale.US);
        telephony.setSimCountryIso("us");
        telephony.setNetworkCountryIso("de");
        // The SIM says us and the network says de; on a phone that is not CDMA, the network
        // decides.
        assertTrue(ConsentRequester.isLocatedInEU());

        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // On CDMA the network country is skipped, so the us SIM gives false.
        assertFalse(ConsentRequester.isLocatedInEU());

        telephony.setSimCountryIso("fr");
        assertTrue(ConsentRequester.isLocatedInEU());

        telephony.setSimCountryIso("us");
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // An EU time zone alone makes the answer true.
        assertTrue(ConsentRequester.isLocatedInEU());

        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Locale.setDefault(Locale.GERMANY);
        // A German locale alone, with a US SIM and a US time zone, gives true.
        assertTrue(ConsentRequester.isLocatedInEU());
        TimeZone.setDefault(timeZone);
    }
}
