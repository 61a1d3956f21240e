/*
 * Fetches the events list using a Basic Authorization header built from an auth token, turns the
 * JSON reply into Event objects sorted so the latest start comes first, and reports to one of two
 * listeners. getEvents builds the request through the inherited objectRequestOperation. Volley
 * later calls either the success callback, which parses and sorts, or the error callback. Every
 * failure path reaches ErrorListener with a single message string, and getEventDateFromString
 * supplies the dates the sort compares.
 */
package br.com.bradarex.checkin.network;

import android.content.Context;
import android.util.Base64;

import br.com.bradarex.checkin.R;
import br.com.bradarex.checkin.models.Event;
import br.com.bradarex.checkin.network.exceptions.NullMethodException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *	Classe responsável pela a logica de tratamento para "events.json".
 * 
 */
public class EventsRequestFacade extends BaseRequestFacade {

	private static final String AUTHORIZATION_PARAM = "Authorization";
    private static final String GET_EVENTS = "events.json";
    
    public interface GetEventsListener{
		/**
		 *	Disparado quando os eventos foram buscados com sucesso.
		 * @param eventsList Lista de eventos.
		 */
		public void onResponse(ArrayList<Event> eventsList);
	}
	
	public interface ErrorListener{
		/**
		 *	Disparado quando ocorre algum erro na busca dos eventos.
		 * @param errorMessage Mensagem de erro.
		 */
		public void onErrorResponse(String errorMessage);
	}

	/**
	 *	Chama a API para buscar os eventos.
	 * @param authToken Token de acesso a ser utilizado nas buscas.
	 * @param listener Retorno de sucesso.
	 * @param errorListener Retorno de erro.
	 */
	public static void getEvents(final Context context, String authToken,
			final GetEventsListener listener, final ErrorListener errorListener) {

		try{
			HashMap<String, String> headers = new HashMap<String, String>();
			// The token is the user part and the password is empty, so a token abc becomes abc:
			// before encoding; a null token becomes the text null.
			String credentials = new StringBuilder(String.valueOf(authToken)).append(":").toString();	
			// NO_WRAP keeps the Base64 text on one line, since a line break inside it would end
			// the header value.
			String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
			headers.put(AUTHORIZATION_PARAM, "Basic " + base64EncodedCredentials);

			JsonObjectRequestWithParams requestOperation = objectRequestOperation(Request.Method.GET, GET_EVENTS, null,
					null, headers, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							ArrayList<Event> events = new ArrayList<Event>();
							// A reply without an events array, an element that is not an object,
							// or a JSONException from an Event constructor all land in the catch
							// below, so the listener never receives a partial list.
							JSONArray eventsJSON = response.getJSONArray("events");

							for (int i = 0; i < eventsJSON.length(); i++) {
								JSONObject eventObject = eventsJSON
										.getJSONObject(i);
								Event event = new Event(eventObject);
								events.add(event);
							}
							
							Collections.sort(events, new Comparator<Event>() {

								@Override
								public int compare(Event event1, Event event2) {

									Date event1Date;
									Date event2Date;
									int compareResult = 0;

									try {
										event1Date = getEventDateFromString(event1.startAt);
										event2Date = getEventDateFromString(event2.startAt);
										// The arguments are reversed, so an event that starts
										// later sorts before one that starts earlier, giving
										// newest-first order.
										compareResult = event2Date.compareTo(event1Date);
									} catch (ParseException e) {
										e.printStackTrace();
										Crashlytics.getInstance().core.logException(e);
									}

									// If either date fails to parse, the pair counts as equal, so
									// unparsable events get no defined place in the order.
									return compareResult;
								}
							});
							
							listener.onResponse(events);

						} catch (JSONException e) {
							errorListener
									.onErrorResponse(context.getString(R.string.get_events_error_message));
							e.printStackTrace();
							Crashlytics.getInstance().core.logException(e);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and HTTP failures get the same fixed message as parse errors,
						// and the VolleyError detail is dropped and not logged.
						errorListener
								.onErrorResponse(context.getString(R.string.get_events_error_message));
					}
				});

			// Tagging with the context lets callers cancel this request by that tag through
			// Volley's request queue.
			requestOperation.setTag(context);

		} catch (NullMethodException e) {
			// A failure to build the request passes on the exception's own message instead of the
			// localized one.
			errorListener.onErrorResponse(e.getMessage());
			Crashlytics.getInstance().core.logException(e);
		}

		

	}
	
	public static Date getEventDateFromString(String eventDateString) throws ParseException {

		// The pattern needs a numeric zone offset such as -0300 right after the seconds; other
		// forms throw ParseException to the caller.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date eventDate = df.parse(eventDateString);

		return eventDate;
	}
}
