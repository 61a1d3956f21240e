/*
 * Holds one event's id, title and start time, filled either from a JSON object by key or from a
 * Parcel when it is passed between screens. The Parcel constructor reads id, title and startAt in
 * exactly the order writeToParcel writes them.
 */
package br.com.bradarex.checkin.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of the logged user, as "events.json" sends it and the event table caches it; it travels
 * between screens as a Parcelable.
 */
public class Event implements Parcelable {

    public Integer id;

    public String title;

    public String startAt;

    public Event() {
    }

    /**
     * All three keys are required: getInt and getString throw JSONException when one is missing,
     * and getInt also fails on a non-numeric id.
     */
    public Event(JSONObject eventObject) throws JSONException {
        id = eventObject.getInt("id");
        title = eventObject.getString("title");
        startAt = eventObject.getString("start_at");
    }

    private Event(Parcel in) {
        id = in.readInt();
        title = in.readString();
        startAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is unboxed here, so an Event with a null id cannot be parceled.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(startAt);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
