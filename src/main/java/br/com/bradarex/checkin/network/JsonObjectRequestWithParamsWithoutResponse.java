package br.com.bradarex.checkin.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;

/**
 * Request whose response body is not read: any successful status, an empty body included, is
 * delivered to the listener as null.
 */
public class JsonObjectRequestWithParamsWithoutResponse extends JsonObjectRequestWithParams {

	public JsonObjectRequestWithParamsWithoutResponse(int method, String url,
			Map<String, String> params, Map<String, String> headers, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, params, headers, jsonRequest, listener, errorListener);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
	}
}
