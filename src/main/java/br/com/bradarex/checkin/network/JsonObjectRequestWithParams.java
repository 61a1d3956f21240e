/*
 * Sends a Volley request whose body is the given JSON object as text, or no body when it is null,
 * with caller-supplied headers and parameters. It hands the listener the response parsed as a
 * JSONObject. Decoding and parse failures are logged to Crashlytics and delivered to the error
 * listener as a ParseError instead of being thrown.
 */
package br.com.bradarex.checkin.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom Volley request Operation with parameters whose response is a JSON object
 */
public class JsonObjectRequestWithParams extends JsonRequest<JSONObject> {

	/** Map containing the <Parameter,Value> to be sent as parameters of the request **/
	private Map<String, String> mParams;
	/**
	 * Returned unchanged by getHeaders for Volley to send with the request.
	 */
	private Map<String, String> mHeaders;

	public JsonObjectRequestWithParams(int method, String url,
			Map<String, String> params, Map<String, String> headers, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

		super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(),
				listener, errorListener);

		this.mParams  = params;
		this.mHeaders = headers;
	}

	@Override
	protected Map<String, String> getParams() {
		return mParams;
	}

	@Override
	public Map<String, String> getHeaders() {
	    return mHeaders;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// Bytes are decoded with the charset named in the response headers. A body that is
			// empty or is not a JSON object raises JSONException and becomes a ParseError.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(
					response.headers));
			// parseCacheHeaders builds the cache entry from the response headers, so caching
			// follows what the server declared.
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.
					parseCacheHeaders(response));
	    } catch (UnsupportedEncodingException e) {
	    	Crashlytics.getInstance().core.logException(e);
			return Response.error(new ParseError(e));
	    } catch (JSONException je) {
	    	Crashlytics.getInstance().core.logException(je);
			return Response.error(new ParseError(je));
	    }
	}
}
