/*
 * Builds and queues Volley JSON requests against one base URL. Each of the three methods joins the
 * base URL, a relative path and an optional encoded query string. It then wraps that URL with
 * params, headers and body in a request class, sets a 30-second timeout policy, adds it to the
 * shared queue from VolleyHelper and returns it. The methods differ only in the request class they
 * create and whether a JSON body is passed. Subclasses call these to reach specific endpoints.
 */
package br.com.bradarex.checkin.network;

import android.net.Uri;
import android.util.Log;

import br.com.bradarex.checkin.network.exceptions.NullMethodException;
import br.com.bradarex.checkin.utils.VolleyHelper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseRequestFacade {

    /**
     * Read once at class load from the "checkin.base_url" system property, with a fixed fallback.
     */
    private static final String BASE_URL = System.getProperty("checkin.base_url", "https://www.ticketing.example/api/v1/");

    /**
     * Milliseconds Volley waits on the first attempt before retrying.
     */
    private static final int TIMEOUT_INTERVAL = 30000;

    /**
     * Fails with NullMethodException when path is null, before anything is queued.
     */
    public static JsonObjectRequestWithParamsWithoutResponse objectRequestOperationWithoutResponse (int method,
            String path,
            HashMap<String, String> params,
            HashMap<String, String> query,
            HashMap<String, String> headers,
            JSONObject jsonObject,
            Response.Listener<JSONObject> responseListener,
            Response.ErrorListener errorListener) throws NullMethodException {
        RequestQueue requestQueue = VolleyHelper.getRequestQueue();

        if (path == null) {
            throw new NullMethodException();
        }else{
            StringBuffer url = new StringBuffer();
            url.append(BASE_URL);
            // The path is appended as is, with no separator added. With the default base ending in
            // "/", "events/7/attendees.json" yields ".../api/v1/events/7/attendees.json".
            url.append(path);
            // Keys and values are URL-encoded and appended in HashMap order, e.g. {a=1,b=2} may
            // give "?a=1&b=2" or "?b=2&a=1".
            if (query != null && !query.isEmpty()) {
                url.append("?");
                Set<String> keys = query.keySet();
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    url.append(Uri.encode(key));
                    url.append("=");
                    url.append(Uri.encode(query.get(key)));

                    // Keeps the separator only between pairs, so no trailing "&" is left.
                    if (iterator.hasNext()) {
                        url.append("&");
                    }
                }
            }
            Log.d("URL REQUEST:", url.toString());
            JsonObjectRequestWithParamsWithoutResponse jsObjRequest = new JsonObjectRequestWithParamsWithoutResponse(method, url.toString(), params, headers, jsonObject, responseListener, errorListener);
            // Volley's default retry count and backoff multiplier, with the longer first timeout.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_INTERVAL, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Queuing is asynchronous: this method returns at once, and the listeners run later
            // when Volley delivers the result.
            requestQueue.add(jsObjRequest);
            // Returned so callers can adjust it after queuing, for example by tagging it.
            return jsObjRequest;
        }
    }

    /**
     * Same URL building, timeout and queuing as objectRequestOperationWithoutResponse, with a
     * JsonObjectRequestWithParams instead.
     */
    public static JsonObjectRequestWithParams objectRequestOperation (int method,
            String path,
            HashMap<String, String> params,
            HashMap<String, String> query,
            HashMap<String, String> headers,
            JSONObject jsonObject,
            Response.Listener<JSONObject> responseListener,
            Response.ErrorListener errorListener) throws NullMethodException {
        RequestQueue requestQueue = VolleyHelper.getRequestQueue();

        if (path == null) {
            throw new NullMethodException();
        }else{
            StringBuffer url = new StringBuffer();
            url.append(BASE_URL);
            url.append(path);
            if (query != null && !query.isEmpty()) {
                url.append("?");
                Set<String> keys = query.keySet();
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    url.append(Uri.encode(key));
                    url.append("=");
                    url.append(Uri.encode(query.get(key)));

                    if (iterator.hasNext()) {
                        url.append("&");
                    }
                }
            }
            Log.d("URL REQUEST:", url.toString());
            JsonObjectRequestWithParams jsObjRequest = new JsonObjectRequestWithParams(method, url.toString(), params, headers, jsonObject, responseListener, errorListener);
            jsObjRequest.setRetryPolicy( new DefaultRetryPolicy(TIMEOUT_INTERVAL, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsObjRequest);
            return jsObjRequest;
        }
    }

    /**
     * Variant for endpoints that answer with a JSON array. It takes no body argument.
     */
    public static JsonArrayRequestWithParams arrayRequestOperation (int method,
            String path,
            HashMap<String, String> params,
            HashMap<String, String> query,
            HashMap<String, String> headers,
            Response.Listener<JSONArray> responseListener,
            Response.ErrorListener errorListener) throws NullMethodException {
        RequestQueue requestQueue = VolleyHelper.getRequestQueue();

        if (path == null) {
            throw new NullMethodException();
        }else{
            StringBuffer url = new StringBuffer();
            url.append(BASE_URL);
            url.append(path);
            if (query != null && !query.isEmpty()) {
                url.append("?");
                Set<String> keys = query.keySet();
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    url.append(Uri.encode(key));
                    url.append("=");
                    url.append(Uri.encode(query.get(key)));

                    if (iterator.hasNext()) {
                        url.append("&");
                    }
                }
            }
            Log.d("URL REQUEST:", url.toString());
            // Built with a null body.
            JsonArrayRequestWithParams jsArrayRequest = new JsonArrayRequestWithParams(method, url.toString(), params, headers, null, responseListener, errorListener);
            jsArrayRequest.setRetryPolicy( new DefaultRetryPolicy(TIMEOUT_INTERVAL, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsArrayRequest);
            return jsArrayRequest;
        }
    }
}
