/*
 * Volley request that sends an optional JSON object body and reads the reply as a JSON array, with
 * caller-supplied headers and parameters. The constructor stores both maps, which the overridden
 * getters return as they are. parseNetworkResponse turns the raw bytes into the array handed to
 * the success listener.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom Volley request Operation with parameters
 * 
 * 
 */
public class JsonArrayRequestWithParams extends JsonRequest<JSONArray> {

	/** Map containing the <Parameter,Value> to be sent as parameters of the request **/
	private Map<String, String> mParams;
	private Map<String, String> mHeaders;

	public JsonArrayRequestWithParams(int method, String url,
			Map<String, String> params, Map<String, String> headers, JSONObject jsonRequest,
			Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {

		// A null jsonRequest means the request carries no body.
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
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		
		Response<JSONArray> result;
		
		try {
			// The charset comes from the Content-Type header, with Volley's default used when none
			// is given.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(
					response.headers));
			// The reply's cache headers decide how long Volley may reuse it.
			result = Response.success(new JSONArray(jsonString), HttpHeaderParser.
					parseCacheHeaders(response));
	    } catch (UnsupportedEncodingException e) {
	    	Crashlytics.getInstance().core.logException(e);
			// Both failures are logged and wrapped as ParseError, which Volley delivers to the
			// error listener instead of the success one.
			result = Response.error(new ParseError(e));
	    } catch (JSONException je) {
	    	Crashlytics.getInstance().core.logException(je);
			result = Response.error(new ParseError(je));
	    }
		
		return result;
	}
}
