/*
 * Decides at start whether a login is needed and, if so, runs the email and password sign-in. A
 * saved access token in the app's private preferences sends the user straight to the events list.
 * Otherwise the login layout is shown inside a frame, so that a loading overlay can later be
 * stacked on top of it. The activity watches both text fields to gate the enter button. On tap it
 * asks TokenRequestFacade for a token, saves it in preferences and in the application object, and
 * then moves on, while the forgot-password and register buttons open web pages.
 */
package br.com.bradarex.checkin.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import br.com.bradarex.checkin.CheckinBradarexApplication;
import br.com.bradarex.checkin.R;
import br.com.bradarex.checkin.network.TokenRequestFacade;
import br.com.bradarex.checkin.utils.VolleyHelper;

import com.bugsense.trace.BugSenseHandler;
import com.crashlytics.android.Crashlytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class LoginActivity extends Activity implements TextWatcher {
	
	private EditText mEmailEditText;
	private EditText mPasswordEditText;
	private Button mEnterButton;
	
	private View mLoginView;
	private View mLoadingView;
	private FrameLayout mContentView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        
        SharedPreferences prefs = getSharedPreferences(CheckinBradarexApplication.CHECKIN_BRADAREX_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String accessToken = prefs.getString(CheckinBradarexApplication.CHECKIN_BRADAREX_ACCESS_TOKEN, null);
        
        // Any non-null stored token skips login with no check against the server; finish() removes
        // this activity from the back stack so Back does not return to it.
        if (accessToken != null) {
        	Intent intent = new Intent(LoginActivity.this, EventsListActivity.class);
        	LoginActivity.this.startActivity(intent);
        	LoginActivity.this.finish();
        } else {
        	mLoginView = LayoutInflater.from(this).inflate(R.layout.activity_login, null, false);
            
        	mEmailEditText = (EditText) mLoginView.findViewById(R.id.login_email_text_field);
        	mEmailEditText.addTextChangedListener(this);
        	
        	mPasswordEditText = (EditText) mLoginView.findViewById(R.id.login_password_text_field);
        	mPasswordEditText.addTextChangedListener(this);
        	
        	mEnterButton = (Button) mLoginView.findViewById(R.id.login_enter_button);

        	
        	// The login view is wrapped in a FrameLayout rather than set directly so that
        	// enterButtonTapped can add the loading screen as a second child covering it.
        	mContentView = new FrameLayout(this);
        	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        	
        	mContentView.addView(mLoginView);
        	setContentView(mContentView, params);
        }
    }
    
    @Override
    protected void onResume() {
    	Crashlytics.getInstance().core.setString("last_screen", "Login");
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	// Drops pending Volley requests tagged with this activity, so their responses are not
    	// delivered after the screen is gone.
    	VolleyHelper.getRequestQueue().cancelAll(this);
    	super.onDestroy();
    }
	
	public void facebookButtonTapped(View view) {
		
	}
	
	public void enterButtonTapped(View view) {
    	Crashlytics.getInstance().core.setString("last_UI_action", "enter_button_tapped");
		// A fresh loading overlay is inflated on every tap. It starts fully transparent and fades
		// in over 250 ms while its star image spins with the infinite_rotation animation.
		mLoadingView = LayoutInflater.from(this).inflate(R.layout.loading_screen, null, false);
		
		ViewHelper.setAlpha(mLoadingView, 0);
		mContentView.addView(mLoadingView);
		
		ImageView starImageView = (ImageView) mLoadingView.findViewById(R.id.loading_screen_star);
		Animation rotationAnimation = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.infinite_rotation);
		starImageView.startAnimation(rotationAnimation);
		
		ViewPropertyAnimator.animate(mLoadingView)
			.alpha(1)
			.setDuration(250);
		
    	Crashlytics.getInstance().core.setUserEmail(mEmailEditText.getText().toString());
		// Sends the untrimmed field texts; the trimming in onTextChanged only decides whether the
		// button is enabled.
		TokenRequestFacade.getToken(this, mEmailEditText.getText().toString(), mPasswordEditText.getText().toString(), new TokenRequestFacade.GetTokenListener() {
			@Override
			public void onResponse(final String token) {
				// 1. Stores access token in shared preference
				SharedPreferences prefs = getSharedPreferences(CheckinBradarexApplication.CHECKIN_BRADAREX_SHARED_PREFERENCES, Context.MODE_PRIVATE);
				prefs.edit().putString(CheckinBradarexApplication.CHECKIN_BRADAREX_ACCESS_TOKEN, token).commit();
				
				// 2. Stores access token in application state
				((CheckinBradarexApplication)getApplication()).accessToken = token;
				
				// Navigation waits until the fade-out ends, so the overlay is removed before the
				// events list starts; the token is also passed to that activity as an extra.
				ViewPropertyAnimator.animate(mLoadingView)
					.alpha(0)
					.setDuration(250).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mContentView.removeView(mLoadingView);
							
							Intent intent = new Intent(LoginActivity.this, EventsListActivity.class);
							
							// 3. Starts EventsListActivity
							intent.putExtra(CheckinBradarexApplication.CHECKIN_BRADAREX_ACCESS_TOKEN, token);
							startActivity(intent);
							
							LoginActivity.this.finish();
						}
					});
			}
		}, new TokenRequestFacade.ErrorListener() {
			@Override
			public void onErrorResponse(String error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setMessage(error)
					.setNegativeButton(R.string.ok, null);
				AlertDialog dialog = builder.create();
				dialog.show();
				
				// On failure the overlay fades out and is removed, leaving the filled-in form
				// usable for another attempt.
				ViewPropertyAnimator.animate(mLoadingView)
					.alpha(0)
					.setDuration(250).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mContentView.removeView(mLoadingView);
						}
					});
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Both fields are read on each change to either one, because this watcher is shared by
		// them; the button is enabled only when neither is blank after trimming, so " " with "x"
		// keeps it disabled.
		String email = mEmailEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();
		
		if ( !email.trim().isEmpty() && !password.trim().isEmpty() ) {
			mEnterButton.setEnabled(true);
		} else {
			mEnterButton.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
    public void forgotPasswordButtonTapped(View view) {
       openUrl("https://www.checkin-app.example/usuarios/senha/new");
    }

    public void registerButtonTapped(View view) {
       openUrl("https://www.checkin-app.example/usuarios/cadastro");
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it.
     */
    private void openUrl(String url) {
       Intent i = new Intent(Intent.ACTION_VIEW);
       i.setData(Uri.parse(url));
       startActivity(i);
    }
}
