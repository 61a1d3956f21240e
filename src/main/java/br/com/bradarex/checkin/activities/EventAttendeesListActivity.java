/*
 * Hosts the check-in screen for one event, with an attendee list and a QR-code scanner in one
 * container that two action-bar tabs switch between by hiding one fragment and showing the other.
 * Menu actions, the sync button, code check-ins and the settings dialog are all forwarded to the
 * list fragment. Public methods let other code show or hide a loading overlay, set the attendee
 * status text and toggle the status bar. An ONLINE/OFFLINE label is set at creation and again on
 * every connectivity-change broadcast. A local "ACTION_LOGOUT" broadcast closes the screen, and
 * both receivers are registered in onCreate and unregistered in onDestroy.
 */
package br.com.bradarex.checkin.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.bradarex.checkin.CheckinBradarexApplication;
import br.com.bradarex.checkin.R;
import br.com.bradarex.checkin.fragments.EventAttendeesListFragment;
import br.com.bradarex.checkin.fragments.QRCodeScannerFragment;
import br.com.bradarex.checkin.fragments.SettingsDialogFragment;
import br.com.bradarex.checkin.models.Event;
import br.com.bradarex.checkin.models.Settings;

import com.bugsense.trace.BugSenseHandler;
import com.crashlytics.android.Crashlytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.List;

public class EventAttendeesListActivity extends ActionBarActivity implements ActionBar.TabListener, SettingsDialogFragment.SettingsDialogListener {

    private TextView mAttendeesStatusTextView;
    private TextView mNetworkStatusTextView;
    private View mEventAttendeesListView;

    private ImageView mStarImageView;
    private View mLoadingView;

    private Tab mListTab;
    private Tab mQRCodeTab;

    private Event mSelectedEvent;

    private EventAttendeesListFragment mEventAttendeesFragment;
    private QRCodeScannerFragment mQRCodeScannerFragment;
    private View mAttendeesListStatus;

    /**
     * Callback passed to hideLoadingScreen. In timer mode onHide runs right after the toast, and
     * in overlay mode it runs when the fade-out ends.
     */
    public interface HideLoadingScreenListener {
        public void onHide();
    }

    private FrameLayout mContentView;
    /**
     * Finishes this screen whenever any component in the process sends the local "ACTION_LOGOUT"
     * broadcast, including this activity's own logout.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Registered with the system rather than the local manager, so the label follows real network
     * changes while the activity exists.
     */
    private BroadcastReceiver networkUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLayoutForConnectivityStatus(context);
        }
    };

    /**
     * A null active network counts as offline, and a network that is still connecting counts as
     * online. The label is changed only once it has been found, but the log line is written in
     * every case.
     */
    private void updateLayoutForConnectivityStatus(Context context) {

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (isConnected) {
            // You are connected
            if (mNetworkStatusTextView != null) {
                mNetworkStatusTextView.setText("ONLINE");
                mNetworkStatusTextView.setTextColor(Color.parseColor("#93B22A"));
            }
            Log.d("CHECKIN APP", "ONLINE");
        } else {
            // You are not connected
            if (mNetworkStatusTextView != null) {
                mNetworkStatusTextView.setText("OFFLINE");
                mNetworkStatusTextView.setTextColor(Color.parseColor("#BB380A"));
            }
            Log.d("CHECKIN APP", "OFFLINE");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the crash-reporting session before the rest of the screen is built.
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("ACTION_LOGOUT"));
        registerReceiver(networkUpdateBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.action_ico_bradarex);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The tab objects are kept in fields so onTabSelected can tell them apart by reference.
        mListTab = actionBar.newTab().setText("LISTA").setTabListener(this);
        actionBar.addTab(mListTab);
        mQRCodeTab = actionBar.newTab().setText("QRCODE").setTabListener(this);
        actionBar.addTab(mQRCodeTab);

        // The layout is inflated without a parent and placed in a bare FrameLayout, so
        // showLoadingScreen can later stack an overlay on top by adding a second child.
        mEventAttendeesListView = LayoutInflater.from(this).inflate(R.layout.activity_event_attendees_list, null, false);

        mAttendeesListStatus = mEventAttendeesListView.findViewById(R.id.attendees_list_status);
        mNetworkStatusTextView = (TextView) mEventAttendeesListView.findViewById(R.id.attendees_list_network_status_text_view);
        mAttendeesStatusTextView = (TextView) mEventAttendeesListView.findViewById(R.id.attendees_list_attendees_text_view);

        mContentView = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContentView.addView(mEventAttendeesListView);
        setContentView(mContentView, params);

        // Fragments are created only on a fresh start; a recreated screen finds the restored ones
        // by tag. Both go into the same container, and the scanner starts hidden so the list shows
        // first.
        if (savedInstanceState == null) {
            mEventAttendeesFragment = new EventAttendeesListFragment();
            mQRCodeScannerFragment = new QRCodeScannerFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.attendees_fragment, mEventAttendeesFragment, "attendees_list")
                    .add(R.id.attendees_fragment, mQRCodeScannerFragment, "qr_code_scanner")
                    .hide(mQRCodeScannerFragment)
                    .commit();
        } else {
            mEventAttendeesFragment = (EventAttendeesListFragment) getSupportFragmentManager().findFragmentByTag("attendees_list");
            mQRCodeScannerFragment = (QRCodeScannerFragment) getSupportFragmentManager().findFragmentByTag("qr_code_scanner");
        }

        // EventsListActivity.onItemClick puts this extra, and showSettings uses the event's id to
        // load that event's stored settings.
        mSelectedEvent = getIntent().getParcelableExtra(EventAttendeesListFragment.SELECTED_EVENT);

        // Sets the label right away instead of waiting for the next connectivity broadcast.
        this.updateLayoutForConnectivityStatus(this);
    }

    @Override
    protected void onResume() {
        Crashlytics.getInstance().core.setString("last_screen", "attendees_list");
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Crashlytics.getInstance().core.setString("back_pressed_on", "attendess_list");
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Pairs with the two registrations in onCreate, and a system receiver left registered
        // would keep a reference to the destroyed activity.
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        unregisterReceiver(networkUpdateBroadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.event_attendees_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ret stays true for items handled here, and any other id is decided by the superclass.
        boolean ret = true;
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up closes this screen and returns to the previous activity, but the superclass still
            // sees the item.
            finish();
            ret = super.onOptionsItemSelected(item);
        } else if (id == R.id.action_support) {
            Crashlytics.getInstance().core.setString("last_UI_action", "action_support");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://help.example/"));
            startActivity(i);
        } else if (id == R.id.action_logout) {
            Crashlytics.getInstance().core.setString("last_UI_action", "action_logout");
            this.logout();
        } else if (id == R.id.action_settings) {
            Crashlytics.getInstance().core.setString("last_UI_action", "action_settings");
            this.showSettings();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Clears the session in the application object, then broadcasts "ACTION_LOGOUT" so every
     * screen listening for it finishes (this one too, through finishReceiver), and finally opens
     * LoginActivity.
     */
    private void logout() {
        ((CheckinBradarexApplication) getApplication()).logout();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_LOGOUT"));

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {

    }

    /**
     * The action bar supplies and commits ft, so fragments are only queued to hide or show here.
     * The first tab is selected while it is being added in onCreate, before the fragments exist,
     * so that call does nothing. The list still shows because the scanner was added hidden.
     */
    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
        if (mEventAttendeesFragment != null && mQRCodeScannerFragment != null) {
            if (tab == mListTab) {
                Crashlytics.getInstance().core.setString("last_UI_action", "list_tab_tapped");
                ft.hide(mQRCodeScannerFragment);
                ft.show(mEventAttendeesFragment);
            } else if (tab == mQRCodeTab) {
                Crashlytics.getInstance().core.setString("last_UI_action", "qr_tab_tapped");
                ft.hide(mEventAttendeesFragment);
                ft.show(mQRCodeScannerFragment);
            }
        }
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {

    }

    /**
     * With a timer-driven sync only a short toast appears. Otherwise a full-screen overlay with a
     * spinning star is added above the content, and each such call inflates a new overlay and
     * points mLoadingView at it.
     */
    public void showLoadingScreen(boolean isSyncTaskWithTimer) {
        if (isSyncTaskWithTimer) {
            Toast.makeText(this, "Atualizando a lista...", Toast.LENGTH_SHORT).show();
        } else {
            mLoadingView = LayoutInflater.from(this).inflate(R.layout.loading_screen, null, false);
            mContentView.addView(mLoadingView);
            mStarImageView = (ImageView) mLoadingView.findViewById(R.id.loading_screen_star);
            mStarImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.infinite_rotation));
        }
    }

    /**
     * Overlay mode fades the view left in mLoadingView by a non-timer showLoadingScreen, taking
     * alpha to 0 over 250 ms. Only when the fade ends does it call the listener, remove the
     * overlay and stop the star's rotation.
     */
    public void hideLoadingScreen(boolean isSyncTaskWithTimer, final HideLoadingScreenListener listener) {
        if (isSyncTaskWithTimer) {
            Toast.makeText(EventAttendeesListActivity.this, "Lista atualizada!", Toast.LENGTH_SHORT).show();

            listener.onHide();
        } else {
            ViewPropertyAnimator.animate(mLoadingView).alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.onHide();

                    mContentView.removeView(mLoadingView);
                    mStarImageView.clearAnimation();
                }
            });
        }
    }

    /**
     * Replaces the text in the status bar's attendees label.
     */
    public void updateAttendeesStatus(String status) {
        mAttendeesStatusTextView.setText(status);
    }

    /**
     * Takes a View so it can serve as a click handler, and records the tap before asking the list
     * fragment to sync.
     */
    public void syncButtonTapped(View view) {
        Crashlytics.getInstance().core.setString("last_UI_action", "sync_button_tapped");
        mEventAttendeesFragment.sync();
    }

    /**
     * Returns whatever the list fragment reports for this code.
     */
    public boolean checkinAttendeeWithCode(String code) {
        return mEventAttendeesFragment.checkinAttendeeWithCode(code);
    }

    /**
     * Fills the dialog with the list fragment's current section letters and ticket types plus the
     * stored settings for the selected event. This activity is passed as the listener, so a
     * confirmed dialog comes back through onSettingsConfirmed.
     */
    public void showSettings() {
        // Create the fragment and show it as a dialog.
        List<String> letters = mEventAttendeesFragment.getSections();
        List<String> ticketTypes = mEventAttendeesFragment.getTicketTypes();

        Settings currentSettings = Settings.getSettingsForEvent(this, mSelectedEvent.id);
        SettingsDialogFragment newFragment = SettingsDialogFragment.newInstance(currentSettings, ticketTypes, letters, this);
        newFragment.show(getSupportFragmentManager(), "settings_dialog");
    }

    @Override
    public void onSettingsConfirmed(Settings settings) {
        // Hands the confirmed settings to the list fragment to apply.
        mEventAttendeesFragment.updateSettings(settings);
    }

    public void showStatus() {
        // Shows the status bar, and hideStatus uses GONE so the bar gives its space back to the
        // layout.
        mAttendeesListStatus.setVisibility(View.VISIBLE);
    }

    public void hideStatus() {
        mAttendeesListStatus.setVisibility(View.GONE);
    }
}
