/*
 * Holds the consent answer, whether it was asked for, and when, as fields loaded once from a
 * private preferences file in the constructor. The getters read only those fields, so they never
 * touch the disk. setConsent and resetConsent change the fields first and then write the file with
 * apply, which is asynchronous, so later reads in the same process are current even before the
 * write lands.
 */
package net.soldarix.consentrequester;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The consent state, kept in a shared preferences file so that it outlives the game's process.
 */
final class ConsentStorage {
    private static final String CONSENT_KEY = "consent";
    private static final String CONSENT_REQUESTED_KEY = "consentRequested";
    private static final String CONSENT_TIME_STAMP_KEY = "consentTimeStamp";

    private final String _fileName;

    private boolean _consent;
    private boolean _consentRequested;
    private long _consentTimeStamp;

    ConsentStorage(Context context, String fileName) {
        _fileName = fileName;

        // A missing key falls back to false, false and 0, so a fresh install reads as never asked.
        SharedPreferences preferences = context.getSharedPreferences(_fileName, Context.MODE_PRIVATE);
        _consent = preferences.getBoolean(CONSENT_KEY, false);
        _consentRequested = preferences.getBoolean(CONSENT_REQUESTED_KEY, false);
        _consentTimeStamp = preferences.getLong(CONSENT_TIME_STAMP_KEY, 0);
    }

    boolean getConsent() {
        return _consent;
    }

    boolean getConsentRequested() {
        return _consentRequested;
    }

    long getConsentTimeStamp() {
        return _consentTimeStamp;
    }

    /**
     * Stores the answer, marks consent as requested and stamps the time in milliseconds.
     */
    void setConsent(Context context, boolean consent) {
        _consent = consent;
        _consentRequested = true;
        _consentTimeStamp = System.currentTimeMillis();

        context.getSharedPreferences(_fileName, Context.MODE_PRIVATE).edit()
                .putBoolean(CONSENT_KEY, _consent)
                .putBoolean(CONSENT_REQUESTED_KEY, _consentRequested)
                .putLong(CONSENT_TIME_STAMP_KEY, _consentTimeStamp)
                .apply();
    }

    void resetConsent(Context context) {
        _consent = false;
        _consentRequested = false;
        _consentTimeStamp = 0;

        // Clearing removes every key in the file, so the next load gives the same defaults that
        // the fields are set to here.
        context.getSharedPreferences(_fileName, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
