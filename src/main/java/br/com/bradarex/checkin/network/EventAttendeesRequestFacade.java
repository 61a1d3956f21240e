/*
 * Downloads the attendee list of one event. It sends a GET with a Basic authorization header built
 * from the token, parses the "attendees" array of the reply into Attendee objects and hands the
 * list to a listener. Network and parse failures both reach the error listener as one localized
 * message.
 */
package br.com.bradarex.checkin.network;

import android.content.Context;
import android.util.Base64;

import br.com.bradarex.checkin.R;
import br.com.bradarex.checkin.models.Attendee;
import br.com.bradarex.checkin.network.exceptions.NullMethodException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventAttendeesRequestFacade extends BaseRequestFacade {

    private static final String GET_EVENT_ATTENDEES_PREFIX = "events/";

    private static final String GET_EVENT_ATTENDEES_SUFIX = "/attendees.json";

    private static final String AUTHORIZATION_PARAM = "Authorization";

    public static void getEventAttendees(final Context context,
            String authToken,
            Integer eventId,
            final GetEventAttendeesListener listener,
            final ErrorListener errorListener) {
        try {
            HashMap<String, String> headers = new HashMap<String, String>();
            // Same header scheme as postCheckins: the token plus ":" is Base64-encoded, so "abc"
            // gives "Basic YWJjOg==".
            String auth = authToken + ":";
            auth = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
            headers.put(AUTHORIZATION_PARAM, "Basic " + auth);
            // GET to events/<id>/attendees.json with no query, params or body.
            JsonObjectRequestWithParams request = objectRequestOperation(Request.Method.GET, GET_EVENT_ATTENDEES_PREFIX + eventId + GET_EVENT_ATTENDEES_SUFIX, null, null, headers, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        ArrayList<Attendee> attendees = new ArrayList<Attendee>();
                        
                        // Throws JSONException if "attendees" is missing or not an array, or if
                        // any entry is not an object. The list built so far is then dropped and
                        // only the error listener runs.
                        JSONArray attendeesJSON = response.getJSONArray("attendees");
                        for (int i = 0; i < attendeesJSON.length(); i++) {
                            JSONObject attendeeObject = attendeesJSON.getJSONObject(i);
                            // Each entry is parsed by the Attendee constructor, whose
                            // JSONException also ends up in the catch below.
                            Attendee attendee = new Attendee(attendeeObject);
                            attendees.add(attendee);
                        }
                        listener.onResponse(attendees);
                    } catch (JSONException e) {
                        errorListener.onErrorResponse(context.getString(R.string.get_event_attendees_error_message));
                        e.printStackTrace();
                        Crashlytics.getInstance().core.logException(e);
                    }
                }
                
            }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The VolleyError's details are discarded in favour of the fixed localized
                    // message.
                    errorListener.onErrorResponse(context.getString(R.string.get_event_attendees_error_message));
                }
            
            } );
            // Tagging with the context lets the queue cancel this request later by that tag.
            request.setTag(context);
        } catch (NullMethodException e) {
            // The exception's message is passed through as is and may be null.
            errorListener.onErrorResponse(e.getMessage());
            Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Receives the fully parsed list, in server order.
     */
    public static interface GetEventAttendeesListener {

        public void onResponse(ArrayList<Attendee> attendees);

    }

    /**
     * Receives a message meant for display.
     */
    public static interface ErrorListener {

        public void onErrorResponse(String errorMessage);

    }
}
