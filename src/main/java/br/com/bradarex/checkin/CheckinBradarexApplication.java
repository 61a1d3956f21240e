/*
 * Sets up crash reporting, the Volley helper and the database wrapper when the process starts,
 * then loads any saved access token from private shared preferences into a public field.
 * Activities reach the token and databaseWrapper through this object; logout clears the token and
 * rebuilds the database.
 */
package br.com.bradarex.checkin;

import android.app.Application;
import android.content.SharedPreferences;

import br.com.bradarex.checkin.database.DatabaseWrapper;
import br.com.bradarex.checkin.utils.VolleyHelper;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CheckinBradarexApplication extends Application {
    public static final String CHECKIN_BRADAREX_SHARED_PREFERENCES = "xYbkbU7vaDkAjtp9wHKNocbDXFuwVb";
    public static final String CHECKIN_BRADAREX_ACCESS_TOKEN = "QeclQtPBHvVvQVeT65oXzvCuzHyANj";

    public String accessToken;
    public DatabaseWrapper databaseWrapper;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        VolleyHelper.init(this);

        // Database
        databaseWrapper = new DatabaseWrapper(getApplicationContext());

        // Shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(CHECKIN_BRADAREX_SHARED_PREFERENCES, MODE_PRIVATE);
        // A null token means no stored session.
        accessToken = sharedPreferences.getString(CHECKIN_BRADAREX_ACCESS_TOKEN, null);
    }

    public void logout() {
        accessToken = null;

        // Recreating the schema wipes locally cached data.
        databaseWrapper.recreateDatabase(databaseWrapper.getWritableDatabase());

        SharedPreferences sharedPreferences = getSharedPreferences(CHECKIN_BRADAREX_SHARED_PREFERENCES, MODE_PRIVATE);
        sharedPreferences.edit().remove(CHECKIN_BRADAREX_ACCESS_TOKEN).commit();
    }

    @Override
    public void onTerminate() {
        databaseWrapper.closeDatabase();

        super.onTerminate();
    }
}
