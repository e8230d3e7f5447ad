/*
 * Persists the client id and secret as two separate strings in the app's default SharedPreferences
 * and rebuilds a Credentials object from them. Loading succeeds only when both keys hold a value;
 * otherwise it returns null.
 */
package com.galvonex.resonance;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galvonex.resonance.model.Credentials;

public class Settings {

    /**
     * Preference keys; both getters return null when a key has never been written.
     */
    private static String SETTINGS_CLIENT_ID = "pref_resonance_client_id";
    private static String SETTINGS_CLIENT_SECRET = "pref_resonance_client_secret";


    public static String getClientId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Settings.SETTINGS_CLIENT_ID, null);
    }

    public static void setClientId(Context context, String clientId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(Settings.SETTINGS_CLIENT_ID, clientId);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following get in the same process already sees the value.
        editor.apply();
    }

    public static String getClientSecret(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(Settings.SETTINGS_CLIENT_SECRET, null);
    }

    public static void setClientSecret(Context context, String clientSecret) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(Settings.SETTINGS_CLIENT_SECRET, clientSecret);
        editor.apply();
    }

    /**
     * Each half is written with its own editor, so the two values are not stored as one atomic
     * change.
     */
    public static void saveClientCredentials(Context context, Credentials credentials) {
        Settings.setClientId(context, credentials.getClientId());
        Settings.setClientSecret(context, credentials.getClientSecret());
    }

    public static Credentials loadClientCredentials(Context context) {
        String clientId = getClientId(context);
        String clientSecret = getClientSecret(context);

        // A half-saved pair, such as an id without a secret, yields null rather than partial
        // credentials.
        if(clientId != null && clientSecret != null) {
            return new Credentials(clientId, clientSecret);
        } else {
            return null;
        }
    }

}
