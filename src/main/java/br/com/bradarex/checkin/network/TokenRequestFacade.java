package br.com.bradarex.checkin.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import br.com.bradarex.checkin.R;
import br.com.bradarex.checkin.network.exceptions.NullMethodException;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *	Classe responsável pela a logica de tratamento para "tokens.json".
 * 
 */
public class TokenRequestFacade extends BaseRequestFacade {

	private static final String AUTHORIZATION_PARAM = "Authorization";
    private static final String GET_TOKEN = "tokens.json";
    
    public interface GetTokenListener{
		/**
		 *	Disparado quando o token foi recebido com sucesso.
		 * @param token
		 */
		public void onResponse(String token);
	}
	
	public interface ErrorListener{
		/**
		 *	Disparado quando ocorre algum erro ao pegar o token pela a api.
		 * @param errorMessage
		 */
		public void onErrorResponse(String errorMessage);
	}

	/**
	 *	Chama a API para gerar o token a partir de usuario e senha de acesso.
	 * @param email Usuario.
	 * @param password Senha.
	 * @param listener Retorno de sucesso.
	 * @param errorListener Retorno de erro.
	 */
	public static void getToken(final Context context, String email, String password,
			final GetTokenListener listener, final ErrorListener errorListener) {

		try{
			HashMap<String, String> headers = new HashMap<String, String>();
			// Email and password are joined as "email:password" for Basic authorization. A null
			// email becomes the text "null".
			String credentials = new StringBuilder(String.valueOf(email)).append(":").append(password).toString();	
			String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
			headers.put(AUTHORIZATION_PARAM, "Basic " + base64EncodedCredentials);

			JsonObjectRequestWithParams requestOperation = objectRequestOperation(Request.Method.GET, GET_TOKEN, null,
					null, headers, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							// A response without a "token" string is reported through the generic
							// token error, not through listener.
							String token = response
									.getString("token");

							listener.onResponse(token);

						} catch (JSONException e) {
							errorListener
									.onErrorResponse(context.getString(R.string.get_token_error_message));
							e.printStackTrace();
							Crashlytics.getInstance().core.logException(e);
						}
					}
				}, new Response.ErrorListener() {
					// With a network present, any failure is reported as a wrong user or password.
					// Only when offline does the generic error message appear.
					@Override
					public void onErrorResponse(VolleyError error) {
						boolean isNetworkAvailable;
						ConnectivityManager cm = (ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);

						// getActiveNetworkInfo returns null when no network is active, so the null
						// check must come first.
						NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
						isNetworkAvailable = activeNetwork != null
								&& activeNetwork.isConnectedOrConnecting();
						
						if(isNetworkAvailable){
							errorListener.onErrorResponse(context.getString(R.string.wrong_user_password_message));
						}else{
							errorListener.onErrorResponse(context.getString(R.string.get_token_error_message));
						}
					}
				});

			requestOperation.setTag(context);

		} catch (NullMethodException e) {
			errorListener.onErrorResponse(e.getMessage());
			Crashlytics.getInstance().core.logException(e);
		}

	}
}
