/*
 * Holds one attendee's fields and moves them in and out of two forms: a JSON object read by key,
 * and an Android Parcel for passing between components. The Parcel constructor must read the
 * fields in the same order that writeToParcel writes them, id first and email last. The CREATOR is
 * how the platform rebuilds an attendee from a Parcel.
 */
package br.com.bradarex.checkin.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An attendee of an event, as "attendees.json" sends it and the attendee table caches it. A
 * checkedAt of null or the text "null" means not checked in.
 */
public class Attendee implements Parcelable {

    public Integer id;

    public String name;

    public String code;

    public String ticketType;

    public String checkedAt;

    public String email;

    public Attendee() {
    }

    /**
     * All six keys are required, since getInt and getString throw JSONException when a key is
     * missing; a JSON null under checked_at comes back as the text null.
     */
    public Attendee(JSONObject attendeeObject) throws JSONException {
        id = attendeeObject.getInt("id");
        name = attendeeObject.getString("name");
        code = attendeeObject.getString("code");
        ticketType = attendeeObject.getString("ticket_type");
        checkedAt = attendeeObject.getString("checked_at");
        email = attendeeObject.getString("email");
    }

    private Attendee(Parcel in) {
        id = in.readInt();
        name = in.readString();
        code = in.readString();
        ticketType = in.readString();
        checkedAt = in.readString();
        email = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeInt unboxes id, so id must be set before an attendee is parceled.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(ticketType);
        dest.writeString(checkedAt);
        dest.writeString(email);
    }

    public static final Parcelable.Creator<Attendee> CREATOR = new Parcelable.Creator<Attendee>() {
        @Override
        public Attendee createFromParcel(Parcel in) {
            return new Attendee(in);
        }

        @Override
        public Attendee[] newArray(int size) {
            return new Attendee[size];
        }
    };
}
