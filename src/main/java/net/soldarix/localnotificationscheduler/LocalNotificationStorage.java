/*
 * Keeps alarm request codes in a list that is loaded from a comma-joined string in a private
 * preferences file. Adding, removing and clearing change only the list, and nothing reaches the
 * file until save is called, so callers must save after every change they want kept.
 */
package net.soldarix.localnotificationscheduler;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The request codes of the alarms that are still pending, kept in a shared preferences file so
 * that cancelAllNotifications finds them after the game starts again.
 */
final class LocalNotificationStorage {
    private static final String INTENT_IDS_KEY = "intentIDs";

    private final String _fileName;
    private final ArrayList<Integer> _intentIDs = new ArrayList<>();

    LocalNotificationStorage(String fileName, Context context) {
        _fileName = fileName;

        String stored = context.getSharedPreferences(_fileName, Context.MODE_PRIVATE).getString(INTENT_IDS_KEY, "");
        // An empty stored string splits into no elements, so a new file gives an empty list; "3,7"
        // gives [3, 7], and an entry that is not a number makes parseInt throw.
        for (String intentID : TextUtils.split(stored, ",")) {
            _intentIDs.add(Integer.parseInt(intentID));
        }
    }

    ArrayList<Integer> getIntentIDs() {
        // Returns the live list, so a caller's changes to it are what save writes.
        return _intentIDs;
    }

    void addIntentID(int intentID) {
        _intentIDs.add(intentID);
    }

    /**
     * Removes the ID itself, not the element at that index.
     */
    void removeIntentID(int intentID) {
        _intentIDs.remove(Integer.valueOf(intentID));
    }

    void clearIntentIDs() {
        _intentIDs.clear();
    }

    void save(Context context) {
        context.getSharedPreferences(_fileName, Context.MODE_PRIVATE).edit().putString(INTENT_IDS_KEY, TextUtils.join(",", _intentIDs)).apply();
    }
}
