/*
 * Shows a consent dialog over the Unity activity, stores acceptance through a lazily created
 * ConsentStorage and reports it to a named game object. isLocatedInEU checks carrier countries,
 * then time zone and locale, against fixed lists. The dialog is built and shown on the UI thread,
 * and the open instance is kept in a static field that is read and written under one lock, so
 * repeated calls from other threads never stack dialogs. The terms button opens a web page and
 * brings the dialog back. Only the accept button stores consent.
 */
package net.soldarix.consentrequester;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class ConsentRequester {
    /**
     * Passed to the single ConsentStorage this class creates, so every read and write here goes to
     * one store.
     */
    private static final String CONSENT_FILE_NAME = "ConsentFile";
    /**
     * Payload of the callback message, which only the accept path sends.
     */
    private static final String CONSENT_RETURN_TRUE = "true";
    private static final String CONSENT_TOS_URL = "https://www.studio.example/terms-of-service/";

    /**
     * Uppercase two-letter codes. Inputs are uppercased with the English locale before lookup, so
     * a platform value such as "de" still matches.
     */
    private static final List<String> EU_ISO_COUNTRY_CODES = Arrays.asList(
            "BE", "BG", "CZ", "DK", "DE", "EE", "IE", "GR", "ES", "FR", "HR", "IT", "CY", "LV", "LT", "LU", "HU", "MT", "NL", "AT", "PL", "PT", "RO", "SI", "SK", "FI", "SE",
            "GB"
    );

    /**
     * Compared with the device zone ID after uppercasing, so "Europe/Berlin" matches
     * "EUROPE/BERLIN".
     */
    private static final List<String> EU_TIMEZONES = Arrays.asList(
            "EUROPE/BRUSSELS", "EUROPE/SOFIA", "EUROPE/PRAGUE", "EUROPE/COPENHAGEN", "EUROPE/BERLIN", "EUROPE/BUSINGEN", "EUROPE/TALLINN", "EUROPE/DUBLIN", "EUROPE/ATHENS", "EUROPE/MADRID",
            "AFRICA/CEUTA", "ATLANTIC/CANARY", "EUROPE/PARIS", "EUROPE/ZAGREB", "EUROPE/ROME", "ASIA/NICOSIA", "ASIA/FAMAGUSTA", "EUROPE/RIGA", "EUROPE/VILNIUS", "EUROPE/LUXEMBOURG",
            "EUROPE/BUDAPEST", "EUROPE/MALTA", "EUROPE/AMSTERDAM", "EUROPE/VIENNA", "EUROPE/WARSAW", "EUROPE/LISBON", "ATLANTIC/MADEIRA", "ATLANTIC/AZORES", "EUROPE/BUCHAREST", "EUROPE/LJUBLJANA",
            "EUROPE/BRATISLAVA", "EUROPE/HELSINKI", "EUROPE/STOCKHOLM",
            "EUROPE/LONDON"
    );

    private static ConsentStorage _consentStorage = null;

    /**
     * Holds the dialog created on the UI thread, or null after either button clears it. It is
     * guarded by _dialogLock.
     */
    private static AlertDialog _currentDialog = null;
    private static final Object _dialogLock = new Object();

    private static Context getApplicationContext() {
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    private static ConsentStorage getConsentStorage() {
        if(_consentStorage == null) {
            _consentStorage = new ConsentStorage(getApplicationContext(), CONSENT_FILE_NAME);
            Utils.DebugLog("Creating ConsentStorage instance");
        }
        return _consentStorage;
    }

    public static long getConsentTimeStamp() {
        return getConsentStorage().getConsentTimeStamp();
    }

    public static boolean hasConsent() {
        return getConsentStorage().getConsent();
    }

    public static boolean hasRequestedConsent() {
        return getConsentStorage().getConsentRequested();
    }

    /**
     * Returns true on the first EU match, checked in this order: network country (skipped on CDMA
     * phones), SIM country, then device time zone or locale country. For example, a SIM reporting
     * "fr" becomes "FR" and matches even when the network reports "us". With no TelephonyManager,
     * only the time zone and locale are checked.
     */
    public static boolean isLocatedInEU() {
        TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            Utils.DebugLog(String.format(Locale.ENGLISH,"Network ISO: %s", tm.getNetworkCountryIso().toUpperCase(Locale.ENGLISH)));
            Utils.DebugLog(String.format(Locale.ENGLISH,"Sim ISO: %s", tm.getSimCountryIso().toUpperCase(Locale.ENGLISH)));
            Utils.DebugLog(String.format(Locale.ENGLISH,"Timezone ID: %s", TimeZone.getDefault().getID().toUpperCase(Locale.ENGLISH)));
            Utils.DebugLog(String.format(Locale.ENGLISH,"Locale Country: %s", Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH)));

            // use the network ISO unless the phone is CDMA
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && EU_ISO_COUNTRY_CODES.contains(tm.getNetworkCountryIso().toUpperCase(Locale.ENGLISH)))
                return true;

            // otherwise try the SIM ISO
            if (EU_ISO_COUNTRY_CODES.contains(tm.getSimCountryIso().toUpperCase(Locale.ENGLISH)))
                return true;
        } else {
            Utils.DebugLog(String.format(Locale.ENGLISH,"Timezone ID: %s", TimeZone.getDefault().getID().toUpperCase(Locale.ENGLISH)));
            Utils.DebugLog(String.format(Locale.ENGLISH,"Locale Country: %s", Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH)));
        }

        // fall back to the device time zone and locale country
        return EU_TIMEZONES.contains(TimeZone.getDefault().getID().toUpperCase(Locale.ENGLISH)) || EU_ISO_COUNTRY_CODES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH));
    }

    /**
     * Taking the lock means this sees the field as the UI thread last wrote it. A dialog that was
     * created but later dismissed reads as not showing.
     */
    public static boolean isShowingConsentDialog() {
        synchronized (_dialogLock) {
            return (_currentDialog != null && _currentDialog.isShowing());
        }
    }

    /**
     * Starts the view intent only if some activity can handle it; otherwise nothing happens.
     * Exceptions are logged and swallowed, so a button click does not propagate them.
     */
    private static void openWebPage(String url, Context context) {
        try {
            Uri webPage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                Utils.DebugLog(String.format(Locale.ENGLISH,"Opening Web Page: %s", url));
            }
        } catch(Exception e) {
            Utils.ExceptionLog(String.format(Locale.ENGLISH,"Failed to open Web Page: %s", url), e);
        }
    }

    public static void resetConsent() {
        getConsentStorage().resetConsent(getApplicationContext());
    }

    /**
     * Can be called off the UI thread. This early check only saves a needless post, and run
     * repeats it under the lock. Empty callback names suppress the message.
     */
    public static void showConsentDialog(String title, String message, String tosButtonLabel, String acceptButtonLabel, String callbackGameObjectName, String callbackMethodName) {
        if(isShowingConsentDialog()) {
            Utils.DebugLog("Consent Dialog is already showing!");
            return;
        }

        Utils.DebugLog("Going to show Consent Dialog on UI thread.");

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            private AlertDialog CreateDialog() {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                // Back presses and outside taps cannot close it, so only the two buttons do.
                alertBuilder.setCancelable(false);

                alertBuilder.setTitle(title);
                alertBuilder.setMessage(message);

                // The positive slot is the terms button. Its handler opens the page, dismisses the
                // dialog and clears the field so the next check passes. It then shows a fresh
                // dialog with the same arguments, because consent has not been given yet.
                alertBuilder.setPositiveButton(tosButtonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWebPage(CONSENT_TOS_URL, UnityPlayer.currentActivity);

                        dialog.dismiss();

                        synchronized (_dialogLock) {
                            _currentDialog = null;
                        }
                        showConsentDialog(title, message, tosButtonLabel, acceptButtonLabel, callbackGameObjectName, callbackMethodName);
                    }
                });

                // The negative slot is accept. Consent is stored before the callback is sent, so a
                // handler that reads hasConsent sees true.
                alertBuilder.setNegativeButton(acceptButtonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getConsentStorage().setConsent(getApplicationContext(), true);

                        dialog.dismiss();

                        synchronized (_dialogLock) {
                            _currentDialog = null;
                        }

                        // Both names must be non-empty for the message to be sent, but consent is
                        // stored either way.
                        if (!callbackGameObjectName.isEmpty() && !callbackMethodName.isEmpty()) {
                            UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, CONSENT_RETURN_TRUE);
                        }
                    }
                });

                return alertBuilder.create();
            }

            @Override
            public void run() {
                // Created and shown under the lock, so isShowingConsentDialog never sees a dialog
                // that is set but not yet shown. A call that passed the check before an earlier
                // post ran finds that dialog here and shows none.
                synchronized (_dialogLock) {
                    // The same monitor is taken again here, which works because Java locks are
                    // reentrant.
                    if (isShowingConsentDialog()) {
                        Utils.DebugLog("Consent Dialog is already showing!");
                        return;
                    }
                    _currentDialog = CreateDialog();

                    _currentDialog.show();

                    Utils.DebugLog("Showing Consent Dialog.");
                }
            }
        });
    }
}
