/*
 * Lists the user's events and opens the check-in screen for the one that is tapped. At creation a
 * background task reads cached events from the local database, sorted with the latest start first,
 * and shows them under a loading overlay. It then always requests the event list from the server,
 * stores each returned event off the main thread, swaps in the new list and fades out the overlay.
 * A request error shows a toast, fades the overlay and leaves any cached list in place. onDestroy
 * cancels the task and any Volley requests whose tag is this activity.
 */
package br.com.bradarex.checkin.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import br.com.bradarex.checkin.CheckinBradarexApplication;
import br.com.bradarex.checkin.R;
import br.com.bradarex.checkin.adapters.EventListAdapter;
import br.com.bradarex.checkin.database.DatabaseWrapper;
import br.com.bradarex.checkin.fragments.EventAttendeesListFragment;
import br.com.bradarex.checkin.models.Event;
import br.com.bradarex.checkin.network.EventsRequestFacade;
import br.com.bradarex.checkin.utils.VolleyHelper;

import com.bugsense.trace.BugSenseHandler;
import com.crashlytics.android.Crashlytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EventsListActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * Set whenever cached or server events arrive, and onItemClick looks up the tapped event in it
	 * by position.
	 */
	private EventListAdapter mEventListAdapter;

	private ListView mEventsListView;
	
	private View mEventListView;

	private ImageView mStarImageView;
	private View mLoadingView;

	private FrameLayout mContentView;

    /**
     * Kept so onDestroy can cancel it and onPostExecute can check whether it was cancelled.
     */
    private GetEventsAsyncTask mGetEventsTask;

	/**
	 * Finishes this screen when the local "ACTION_LOGOUT" broadcast arrives from another screen.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("ACTION_LOGOUT"));
		
		getSupportActionBar().setIcon(R.drawable.action_ico_bradarex);
		
		// Wrapped in a FrameLayout below, so the loading overlay can be stacked above the list as
		// a second child.
		mEventListView = LayoutInflater.from(this).inflate(R.layout.activity_events_list, null, false);

        mEventsListView  = (ListView) mEventListView.findViewById(R.id.events_list_events_list_view);
        mEventsListView.setOnItemClickListener(this);
        
        mContentView = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContentView.addView(mEventListView);
        setContentView(mContentView, params);
		
        // Loading starts at creation, and the task adds the overlay itself in onPreExecute.
        mGetEventsTask = new GetEventsAsyncTask();
        mGetEventsTask.execute();
	}

	@Override
	protected void onResume() {
		Crashlytics.getInstance().core.setString("last_screen", "events_List");
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		Crashlytics.getInstance().core.setString("back_pressed_on", "events_list");
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);

        // cancel(true) may interrupt the background read. A cancelled AsyncTask runs onCancelled
        // instead of onPostExecute, so no adapter is set after destruction.
        mGetEventsTask.cancel(true);
        VolleyHelper.getRequestQueue().cancelAll(this);
		
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.event_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_support) {
			Crashlytics.getInstance().core.setString("last_UI_action", "action_support");
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://help.example/"));
			startActivity(i);
		} else if (id == R.id.action_logout) {
			Crashlytics.getInstance().core.setString("last_UI_action", "action_logout");
			this.logout();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	/**
	 * Clears the session held by the application object, opens LoginActivity and closes this
	 * screen directly with finish().
	 */
	private void logout() {
		((CheckinBradarexApplication) getApplication()).logout();
		
		Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
		finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position indexes the adapter directly. The event's id and title are recorded as
		// crash-report keys, and the Event then goes to the attendee screen as the SELECTED_EVENT
		// extra.
		Event currentEvent = (Event) mEventListAdapter.getItem(position);
		
		Crashlytics.getInstance().core.setString("last_UI_action", "event_clicked");
		Crashlytics.getInstance().core.setString("event_id", currentEvent.id.toString());
		Crashlytics.getInstance().core.setString("event_name", currentEvent.title);
		
        Intent intent = new Intent(this, EventAttendeesListActivity.class);
        intent.putExtra(EventAttendeesListFragment.SELECTED_EVENT, currentEvent);
        startActivity(intent);
	}

    /**
     * Shows the overlay, reads and sorts cached events off the main thread, shows them if any
     * exist, then hands over to loadContent for the server request.
     */
    private class GetEventsAsyncTask extends AsyncTask<Void, Void, List<Event>> {

        /**
         * Runs on the main thread before the background step and stacks the loading overlay with
         * its rotating star over the list.
         */
        @Override
        protected void onPreExecute() {
            LayoutInflater inflater = LayoutInflater.from(EventsListActivity.this);
            mLoadingView = inflater.inflate(R.layout.loading_screen, null, false);
            mContentView.addView(mLoadingView);
            mStarImageView = (ImageView) mLoadingView.findViewById(R.id.loading_screen_star);
            mStarImageView.startAnimation(AnimationUtils.loadAnimation(EventsListActivity.this, R.anim.infinite_rotation));
        }

        @Override
        protected List<Event> doInBackground(Void... params) {
            // The database is read on the background thread, and only onPostExecute touches views.
            DatabaseWrapper databaseWrapper = ((CheckinBradarexApplication) getApplication()).databaseWrapper;
            List<Event> cachedEvents = databaseWrapper.getEvents(EventsListActivity.this);

            if (cachedEvents.size() > 0) {
                // d2.compareTo(d1) sorts in descending order, so an event with the later start
                // comes first. If either date fails to parse, the pair counts as equal (0) and the
                // error is logged.
                Collections.sort(cachedEvents, new Comparator<Event>() {
                    @Override
                    public int compare(Event e1, Event e2) {
                        int ret = 0;
                        try {
                            Date d1 = EventsRequestFacade.getEventDateFromString(e1.startAt);
                            Date d2 = EventsRequestFacade.getEventDateFromString(e2.startAt);
                            ret = d2.compareTo(d1);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Crashlytics.getInstance().core.logException(e);
                        }
                        return ret;
                    }
                });
            } else if (cachedEvents.size() == 0) {
                // An empty cache becomes null, so onPostExecute sets no adapter and the overlay
                // covers an empty list until the server answers.
                cachedEvents = null;
            }
            return cachedEvents;
        }

        @Override
        protected void onPostExecute(List<Event> events) {
            // Both branches call loadContent, so the server request is made whether or not
            // anything was cached.
            if (!mGetEventsTask.isCancelled()) {
                if (events != null) {
                    mEventListAdapter = new EventListAdapter(EventsListActivity.this, events);
                    mEventsListView.setAdapter(mEventListAdapter);

                    loadContent();
                } else {
                    loadContent();
                }
            }
        }
    }

	private void loadContent() {
        // The access token stored on the application object authorises the server request. On
        // success the events are saved and shown, and on error onLoadContentError runs.
        String accessToken = ((CheckinBradarexApplication) getApplication()).accessToken;

        EventsRequestFacade.getEvents(this, accessToken, new EventsRequestFacade.GetEventsListener() {
            @Override
            public void onResponse(final ArrayList<Event> events) {

                // Every returned event is written to the database on a background thread, and the
                // adapter is replaced only after all inserts finish. The cached list therefore
                // stays visible in the meantime.
                new AsyncTask<Void, Void, Void> () {
                    @Override
                    protected Void doInBackground(Void... params) {
                        DatabaseWrapper databaseWrapper = ((CheckinBradarexApplication) getApplication()).databaseWrapper;
                        for (Event e : events) {
                            databaseWrapper.insertEvent(EventsListActivity.this, e);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        mEventListAdapter = new EventListAdapter(EventsListActivity.this, events);
                        mEventsListView.setAdapter(mEventListAdapter);

                        onLoadContent();
                    }
                }.execute();

            }
        }, new EventsRequestFacade.ErrorListener() {
            @Override
            public void onErrorResponse(String error) {
                onLoadContentError(error);
            }
        });
	}

    private void onLoadContent() {
		// Fades the overlay to alpha 0 over 250 ms and removes it from the frame when the fade
		// ends.
		ViewPropertyAnimator.animate(mLoadingView).alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
			@Override
	        public void onAnimationEnd(Animator animation) {
	             mContentView.removeView(mLoadingView);
	        }
		});		
	}
	
	private void onLoadContentError(String error) {
		// The server's error text is shown as a toast. The list keeps the cached adapter if one
		// was set, and the overlay is faded, removed and its star rotation stopped.
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		ViewPropertyAnimator.animate(mLoadingView).alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
			@Override
	        public void onAnimationEnd(Animator animation) {
	             mContentView.removeView(mLoadingView);
	             mStarImageView.clearAnimation();
	        }
		});		
	}
}
