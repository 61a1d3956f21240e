/*
 * Stores and loads the attendee-list filter for one event in the app's private SharedPreferences
 * file. Each stored value's key is a prefix constant with the event id appended, so every event
 * keeps its own filter. SettingsDialogFragment edits instances of this class.
 */
package br.com.bradarex.checkin.models;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.bradarex.checkin.CheckinBradarexApplication;

public class Settings {
    
    /**
     * Key prefixes. For event 42 the ticket type lives under "TICKET_TYPE_FILTER_SETTINGS_42".
     */
    public final static String ALL_TICKET_TYPES_FILTER_SETTINGS = "ALL_TICKET_TYPES_FILTER_SETTINGS_";
    public final static String TICKET_TYPE_FILTER_SETTINGS = "TICKET_TYPE_FILTER_SETTINGS_";
    public final static String NAME_INITIAL_FROM_FILTER_SETTINGS = "NAME_INITIAL_FROM_FILTER_SETTINGS_";
    public final static String NAME_INITIAL_TO_FILTER_SETTINGS = "NAME_INITIAL_TO_FILTER_SETTINGS_";
    public final static String HIDE_CHECKED_FILTER_SETTINGS = "HIDE_CHECKED_FILTER_SETTINGS_";
    
    public String ticketType;
    
    /**
     * Boxed; must be non-null before setSettingsForEvent, which unboxes it for putBoolean.
     */
    public Boolean allTicketTypes;

    public String nameInitialFrom;

    public String nameInitialTo;
    
    /**
     * Boxed like allTicketTypes and also unboxed on save, so it must be set first.
     */
    public Boolean hideChecked;
    
    /**
     * Keys that were never saved read as null strings and false booleans, so a new event starts
     * with no ticket type, allTicketTypes false, open initials and checked attendees shown.
     */
    public static Settings getSettingsForEvent(Context context,Integer eventid){
        SharedPreferences preferences = context.getSharedPreferences(CheckinBradarexApplication.CHECKIN_BRADAREX_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Settings settings = new Settings();
        settings.ticketType = preferences.getString(Settings.TICKET_TYPE_FILTER_SETTINGS + eventid,null);
        settings.allTicketTypes = preferences.getBoolean(Settings.ALL_TICKET_TYPES_FILTER_SETTINGS + eventid, false);
        settings.nameInitialFrom = preferences.getString(Settings.NAME_INITIAL_FROM_FILTER_SETTINGS + eventid,null);
        settings.nameInitialTo = preferences.getString(Settings.NAME_INITIAL_TO_FILTER_SETTINGS + eventid,null);
        settings.hideChecked = preferences.getBoolean(Settings.HIDE_CHECKED_FILTER_SETTINGS + eventid, false);
        return settings;
    }
    
    public static void setSettingsForEvent(Context context,Settings settings,Integer eventid){
        SharedPreferences preferences = context.getSharedPreferences(CheckinBradarexApplication.CHECKIN_BRADAREX_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // A null string passed to putString removes that key, so it reads back as null. commit
        // writes synchronously on the calling thread.
        preferences.edit()
                    .putString(Settings.TICKET_TYPE_FILTER_SETTINGS + eventid, settings.ticketType)
                    .putBoolean(Settings.ALL_TICKET_TYPES_FILTER_SETTINGS + eventid, settings.allTicketTypes)
                    .putString(Settings.NAME_INITIAL_FROM_FILTER_SETTINGS + eventid, settings.nameInitialFrom)
                    .putString(Settings.NAME_INITIAL_TO_FILTER_SETTINGS + eventid, settings.nameInitialTo)
                    .putBoolean(Settings.HIDE_CHECKED_FILTER_SETTINGS + eventid, settings.hideChecked)
        .commit();
    }
    
}
