/*
 * Sends locally recorded check-ins for one event to the server in one PUT. It builds a Basic
 * authorization header from the token, packs each Checkin into an "attendees" array and queues the
 * request through BaseRequestFacade. The caller hears back through two argument-free callbacks,
 * one for success and one for failure.
 */
package br.com.bradarex.checkin.network;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import br.com.bradarex.checkin.models.Checkin;
import br.com.bradarex.checkin.network.exceptions.NullMethodException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinsRequestFacade extends BaseRequestFacade{

    private static final String POST_CHECKIN_ATTENDEES_PREFIX = "events/";

    private static final String POST_CHECKIN_ATTENDEES_SUFIX = "/attendees/check_all.json";

    private static final String AUTHORIZATION_PARAM = "Authorization";

    public static void postCheckins(Context context,
            String authToken,
            Integer eventId,
            List<Checkin> checkins,
            final PostCheckinsListener listener,
            final ErrorListener errorListener) {
        try {
            HashMap<String, String> headers = new HashMap<String, String>();
            // The token is the user name with an empty password: "abc" becomes "abc:" and then
            // "YWJjOg==". NO_WRAP keeps line breaks out of the header.
            String auth = authToken + ":";
            auth = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
            headers.put(AUTHORIZATION_PARAM, "Basic " + auth);
            
            JSONArray attendees = new JSONArray();
            
            // Produces {"attendees":[{"id":5,"checked_at":"..."}]}. org.json's put drops a key
            // whose value is null, so a check-in with no time is sent without "checked_at".
            for (int i = 0; i < checkins.size(); i++) {
                Checkin currentCheckin = checkins.get(i);
                JSONObject checkinObject = new JSONObject();
                checkinObject.put("id", currentCheckin.id);
                checkinObject.put("checked_at", currentCheckin.checkedAt);
                attendees.put(checkinObject);
            }
            
            JSONObject rootObject = new JSONObject();
            rootObject.put("attendees", attendees);
            
            Log.d("CHECKIN TICKETING","JSON OBJECT: " + rootObject.toString());
            
            // The server's response body is ignored; any success just calls listener.onResponse().
            objectRequestOperationWithoutResponse(Request.Method.PUT, POST_CHECKIN_ATTENDEES_PREFIX + eventId + POST_CHECKIN_ATTENDEES_SUFIX, null, null, headers,rootObject,new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    listener.onResponse();
                }
                
            }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The VolleyError is not passed on; the caller only learns that the request
                    // failed.
                    errorListener.onErrorResponse();
                }
            
            } );
        } catch (NullMethodException e) {
            errorListener.onErrorResponse();
            Crashlytics.getInstance().core.logException(e);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Success callback with no data.
     */
    public static interface PostCheckinsListener {

        public void onResponse();

    }

    /**
     * Failure callback with no details.
     */
    public static interface ErrorListener {

        public void onErrorResponse();

    }
}
