/*
 * Shows one event's attendee list, lets staff check attendees in or undo a check-in, and keeps a
 * local database in step with the server. Attendees are read from the local database first and
 * fetched from the server only when none are cached. processAttendees then builds the section
 * letters, the filtered adapter and the checked count, and hides the loading screen. Check-ins and
 * undos made here update the attendee row and are stored as pending Checkin records. A timer tick
 * every five minutes, or a call to sync(), sends the pending records and reloads the list;
 * mAlreadySyncing keeps two syncs from running at once.
 */
package br.com.bradarex.checkin.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import br.com.bradarex.checkin.CheckinBradarexApplication;
import br.com.bradarex.checkin.R;
import br.com.bradarex.checkin.activities.EventAttendeeActivity;
import br.com.bradarex.checkin.activities.EventAttendeesListActivity;
import br.com.bradarex.checkin.adapters.EventAttendeesAdapter;
import br.com.bradarex.checkin.database.DatabaseWrapper;
import br.com.bradarex.checkin.models.Attendee;
import br.com.bradarex.checkin.models.Checkin;
import br.com.bradarex.checkin.models.Event;
import br.com.bradarex.checkin.models.Settings;
import br.com.bradarex.checkin.network.CheckinsRequestFacade;
import br.com.bradarex.checkin.network.EventAttendeesRequestFacade;
import br.com.bradarex.checkin.utils.VolleyHelper;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the list's click listener and as the search box's query listener. mAttendees holds every
 * attendee of the event, while the adapter holds only the ones the current Settings accept.
 */
public class EventAttendeesListFragment extends Fragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    private static final String EVENT_ATTENDEES_LIST_TAG = "EventAttendeesList";
    /**
     * Set in CheckinsSyncTask.onPreExecute and cleared only inside the loading-screen hide
     * callbacks. It blocks both sync() and the timer tick, so a sync cannot start while another is
     * still in progress.
     */
    private boolean mAlreadySyncing;

    private EventAttendeesAdapter mEventAttendeesAdapter;

    private Event mSelectedEvent;
    private List<Attendee> mAttendees;
    private List<String> mTicketTypes;
    /**
     * Distinct upper-case, accent-free first letters of attendee names, in the order they first
     * appear in mAttendees. isAttendeeAccepted compares positions in this list, so it must be
     * rebuilt whenever mAttendees is replaced.
     */
    private List<String> mSections;
    private Settings mCurrentSettings;

    private Handler mSyncHandler;
    private Runnable mSyncRunnable;
    /**
     * Passed to showLoadingScreen and hideLoadingScreen so the activity can tell a timer sync from
     * a user-started load.
     */
    private boolean mIsSyncTaskWithTimer;
    private CheckinsSyncTask mCheckinsSyncTask;

    private GetAttendeesAsyncTask mGetAttendeesTask;

    private ListView mEventAttendeesListView;

    private SearchView mEventAttendeesSearchView;

    private Integer mAttendeesCount;
    /**
     * Counts checked-in attendees across the full list, not just the filtered rows, and is
     * adjusted by one on each check-in or undo.
     */
    private Integer mCheckedAttendees;

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes between timer ticks.
     */
    private static final int SYNC_INTERVAL = 5 * 60 * 1000;
    /**
     * Intent extra key under which the activity receives the Event that this fragment reads in
     * onCreateView.
     */
    public static final String SELECTED_EVENT = "SELECTED_EVENT";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_attendees_list, container, false);

        mEventAttendeesListView = (ListView) rootView.findViewById(R.id.event_attendees_events_list_view);

        mEventAttendeesSearchView = (SearchView) rootView.findViewById(R.id.event_attendees_events_search_view);
        mEventAttendeesSearchView.setOnQueryTextListener(this);
        mEventAttendeesSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The activity's status line is hidden while the search box has focus and shown
                // again when focus leaves it.
                if (hasFocus) {
                    ((EventAttendeesListActivity)getActivity()).hideStatus();
                } else {
                    ((EventAttendeesListActivity)getActivity()).showStatus();
                }
            }
        });

        // The event, and the settings read with its id, must be set before GetAttendeesAsyncTask
        // starts, because loading and filtering both use them.
        mSelectedEvent = getActivity().getIntent().getParcelableExtra(SELECTED_EVENT);

        mCurrentSettings = Settings.getSettingsForEvent(getActivity(), mSelectedEvent.id);

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(mSelectedEvent.title);

        // Reads cached attendees first; the list stays empty until that task, or the server
        // request it may fall back to, calls processAttendees.
        mGetAttendeesTask = new GetAttendeesAsyncTask();
        mGetAttendeesTask.execute();

        return rootView;
    }

    /**
     * The request code matches the one used in onItemClick. The edited attendee replaces its row and
     * is dropped if the current filter no longer accepts it, e.g. when checked in while
     * hideChecked is set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EventAttendeeActivity.UPDATE_ATTENDEE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Attendee attendeeChanged = data.getExtras().getParcelable("attendee");
                // The code finds the row in the adapter's filtered list, and the checked state is
                // read before the row is replaced so a change can be detected below.
                int position = mEventAttendeesAdapter.getPositionForCode(attendeeChanged.code);
                boolean wasCheckedIn = mEventAttendeesAdapter.hasCheckedIn(position);
                // The full list takes the changed copy too, so a later search or filter shows it.
                mAttendees.set(mAttendees.indexOf(mEventAttendeesAdapter.getItem(position)), attendeeChanged);
                mEventAttendeesAdapter.setAttendeeAtPosition(attendeeChanged, position);
                mEventAttendeesAdapter.notifyDataSetChanged();

                // A check-in or undo made on the attendee screen moves the checked count too.
                if (mEventAttendeesAdapter.hasCheckedIn(position) != wasCheckedIn) {
                    mCheckedAttendees += wasCheckedIn ? -1 : 1;
                    updateAttendeesStatus();
                }

                if (!isAttendeeAccepted(attendeeChanged)) {
                    mEventAttendeesAdapter.removeAttendee(position);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The pending timer tick is removed first so a sync cannot be posted against a fragment
        // that is going away.
        stopSyncTask();
        // Volley cancels the queued requests whose tag is this fragment.
        VolleyHelper.getRequestQueue().cancelAll(this);
        mGetAttendeesTask.cancel(true);
        super.onDestroy();
    }

    private void setupListView() {
        mEventAttendeesListView.setFastScrollEnabled(true);
        // setFastScrollAlwaysVisible needs API 19 (KITKAT), so older devices get plain fast
        // scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mEventAttendeesListView.setFastScrollAlwaysVisible(true);
        }
        mEventAttendeesListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked list position is converted to a content position before the attendee is read
        // from the adapter.
        Attendee currentAttendee = (Attendee) mEventAttendeesAdapter.getItem(mEventAttendeesAdapter.getContentPositionFromListPosition(position));

        Intent intent = new Intent(getActivity(), EventAttendeeActivity.class);
        intent.putExtra(EventAttendeeActivity.SELECTED_ATTENDEE, currentAttendee);
        intent.putExtra(EventAttendeeActivity.SELECTED_EVENT_ID, mSelectedEvent.id);
        // The request code is matched in onActivityResult, which swaps in the edited attendee that
        // the activity returns.
        startActivityForResult(intent, EventAttendeeActivity.UPDATE_ATTENDEE_REQUEST_CODE);
    }

    /**
     * Writes the attendee list to the cache off the main thread, then builds the adapter and
     * attaches it on the main thread, where check-ins and searches read the same fields.
     * updateDatabase is false for lists read from the cache, so those rows are not written back.
     */
    protected void processAttendees(final List<Attendee> attendees, final boolean updateDatabase) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Cached lists arrive with updateDatabase false, so only lists from the server are
                // written back.
                if (updateDatabase) {
                    DatabaseWrapper databaseWrapper = ((CheckinBradarexApplication) getActivity().getApplication()).databaseWrapper;

                    for (Attendee attendee: attendees) {
                        // Rows are upserted one at a time on the background thread, keyed by this
                        // event's id.
                        databaseWrapper.insertOrUpdateAttendeeWithEventId(getActivity(), attendee, mSelectedEvent.id);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // mAttendees must be set before getSections and getTicketTypes, and mSections must
                // be ready before isAttendeeAccepted runs in the loop below, since each of them
                // reads the field set just before it.
                mAttendees = attendees;
                mSections = getSections();
                mTicketTypes = getTicketTypes();
                mEventAttendeesAdapter = new EventAttendeesAdapter(EventAttendeesListFragment.this, attendees);
                List<Attendee> filteredAttendees = new ArrayList<>();
                Integer checkedAttendees = 0;

                // One pass filters and counts. For example, with 80 attendees, 12 of them checked
                // in and hideChecked set, the adapter gets 68 rows and the status reads 12/80.
                for (Attendee attendee: attendees) {

                    if (isAttendeeAccepted(attendee)) {
                        filteredAttendees.add(attendee);
                    }

                    // Both a Java null and the literal string "null" mean the attendee has not
                    // checked in.
                    if (attendee.checkedAt != null && !attendee.checkedAt.equals("null")) {
                        checkedAttendees++;
                    }
                }

                mCheckedAttendees = checkedAttendees;
                mAttendeesCount = attendees.size();
                mEventAttendeesAdapter.setAttendees(filteredAttendees);

                Crashlytics.getInstance().core.log(Log.INFO, EVENT_ATTENDEES_LIST_TAG, attendees.size() + " Attendees processed");

                updateAttendeesStatus();

                setupListView();

                mEventAttendeesListView.setAdapter(mEventAttendeesAdapter);

                // The loading screen is hidden with the flag value that was used to show it, and
                // the flag is reset to false only after that.
                onLoadContent();

                mIsSyncTaskWithTimer = false;
            }
        }.execute();
    }

    private void loadContent() {
        String accessToken = ((CheckinBradarexApplication) getActivity().getApplication()).accessToken;

        // The server's list goes through processAttendees with updateDatabase true, so the cache
        // is refreshed before the adapter is rebuilt.
        EventAttendeesRequestFacade.getEventAttendees(getActivity(), accessToken,
                mSelectedEvent.id, new EventAttendeesRequestFacade.GetEventAttendeesListener() {
            @Override
            public void onResponse(ArrayList<Attendee> attendees) {
                Crashlytics.getInstance().core.log(Log.INFO, EVENT_ATTENDEES_LIST_TAG, attendees.size() + " Events retrieved from Server. Starting processing...");
                processAttendees(attendees, true);
            }
        }, new EventAttendeesRequestFacade.ErrorListener() {
            @Override
            public void onErrorResponse(String errorMessage) {
                onLoadContentError(errorMessage);
            }
        });
    }

    private void onLoadContent() {
        // The response can arrive after the fragment has left its activity, and in that case
        // nothing is shown.
        if (getActivity() != null) {
            ((EventAttendeesListActivity) getActivity()).hideLoadingScreen(mIsSyncTaskWithTimer, new EventAttendeesListActivity.HideLoadingScreenListener() {
                @Override
                public void onHide() {
                    // Restarting the timer and clearing mAlreadySyncing after the hide is the step
                    // that frees the lock taken in CheckinsSyncTask.onPreExecute.
                    startSyncTask();
                    mAlreadySyncing = false;
                }
            });
        }
    }

    private void onLoadContentError(String errorMessage) {
        // A failed load still hides the loading screen and restarts the timer, so the next tick
        // can try again.
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        ((EventAttendeesListActivity) getActivity()).hideLoadingScreen(mIsSyncTaskWithTimer, new EventAttendeesListActivity.HideLoadingScreenListener() {
            @Override
            public void onHide() {
                startSyncTask();
                mAlreadySyncing = false;
            }
        });
    }

    /**
     * Shows the counts as "checked/total", for example "12/80".
     */
    public void updateAttendeesStatus() {
        if (getActivity() != null) {
            ((EventAttendeesListActivity) getActivity()).updateAttendeesStatus(mCheckedAttendees + "/" + mAttendeesCount);
        }
    }

    /**
     * Runs a sync right away unless one is already running. The pending timer tick is removed
     * first, and mIsSyncTaskWithTimer is set false so the loading screen is shown in user mode.
     * The plain CheckinsSyncTask does not repost the timer itself; the timer restarts through the
     * hide callbacks.
     */
    public void sync() {
        if (!mAlreadySyncing) {
            stopSyncTask();
            mIsSyncTaskWithTimer = false;
            mCheckinsSyncTask = new CheckinsSyncTask();
            mCheckinsSyncTask.execute();
        }
    }

    /**
     * Schedules one sync tick after SYNC_INTERVAL (5 * 60 * 1000 = 300000 ms). A tick still
     * pending is dropped first, because a new Handler is created on each call and stopSyncTask
     * only clears the latest one.
     */
    public void startSyncTask() {
        stopSyncTask();
        mSyncHandler = new Handler();
        mSyncRunnable = new Runnable() {
            @Override
            public void run() {
                // When a sync is still running, the tick does not start a second one and instead
                // waits another full interval.
                if (!mAlreadySyncing) {
                    mIsSyncTaskWithTimer = true;
                    mCheckinsSyncTask = new CheckinsSyncTaskWithTimer();
                    mCheckinsSyncTask.execute();
                } else {
                    mSyncHandler.postDelayed(mSyncRunnable, SYNC_INTERVAL);
                }
            }
        };
        mSyncHandler.postDelayed(mSyncRunnable, SYNC_INTERVAL);
    }

    public void stopSyncTask() {
        // Does nothing before the first startSyncTask call, when no Handler exists yet.
        if (mSyncHandler != null) {
            mSyncHandler.removeCallbacks(mSyncRunnable);
        }
    }

    /**
     * Returns true only when this call newly checks the attendee in. Unknown codes and already
     * checked attendees return false after showing a toast. The method is synchronized, so two
     * scans cannot interleave their count and database updates.
     */
    public synchronized boolean checkinAttendeeWithCode(String code) {

        int position = mEventAttendeesAdapter.getPositionForCode(code);
        Attendee currentAttendee;
        boolean result = false;

        // -1 means the code is not among the filtered rows, for example because the ticket-type or
        // letter filter hides that attendee.
        if (position == -1) {
            // Not in the filtered list; search the full attendee list
            currentAttendee = null;
            for (int i = 0; i < mAttendees.size(); i++) {
                currentAttendee = mAttendees.get(i);
                // Attendee codes must not be null, because equals is called on them.
                if (currentAttendee.code.equals(code)) {
                    position = i;
                    break;
                }
            }

            // When no attendee matches, currentAttendee is left at the last entry examined, but it
            // is not used because position stays -1.
            if (position != -1) {
                if (currentAttendee.checkedAt == null || currentAttendee.checkedAt.equals("null")) {
                    try {
                        currentAttendee.checkedAt = EventAttendeesAdapter.getCheckinDateFormattedString(new Date());
                        Log.d("CHECKIN", "CHECKED AT: " + mAttendees.get(position).checkedAt);
                    } catch (ParseException e) {
                        // If formatting fails, checkedAt stays null, yet the attendee is still
                        // counted and a Checkin is stored.
                        currentAttendee.checkedAt = null;
                        e.printStackTrace();
                        Crashlytics.getInstance().core.logException(e);
                    }

                    mCheckedAttendees++;
                    updateAttendeesStatus();

                    // The pending Checkin is what CheckinsSyncTask later sends to the server; the
                    // attendee row is updated as well so the cache matches the screen.
                    Checkin checkin = new Checkin();
                    checkin.id = currentAttendee.id;
                    checkin.checkedAt = currentAttendee.checkedAt;
                    checkin.eventId = mSelectedEvent.id;

                    DatabaseWrapper databaseWrapper = ((CheckinBradarexApplication) getActivity().getApplication()).databaseWrapper;

                    databaseWrapper.updateAttendeeWithEventId(getActivity(), currentAttendee, mSelectedEvent.id);
                    databaseWrapper.insertOrUpdateCheckin(getActivity(), checkin);

                    Toast.makeText(getActivity(), getString(R.string.checkin_success_message) + "\n" + currentAttendee.name + "\n" + currentAttendee.ticketType, Toast.LENGTH_LONG).show();
                    result = true;
                } else {
                    try {
                        // getEventDateFormattedString parses checkedAt with a zone offset, so a
                        // stored value in another shape throws ParseException and no toast is
                        // shown.
                        Toast.makeText(getActivity(), getString(R.string.already_checked_in_message) + getEventDateFormattedString(currentAttendee.checkedAt), Toast.LENGTH_SHORT).show();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Crashlytics.getInstance().core.logException(e);
                    }
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.unknown_qr_code_message), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Here position is a content position in the adapter's filtered list, which is why
            // checkinWithContentPosition is used rather than checkin.
            currentAttendee = (Attendee) mEventAttendeesAdapter.getItem(position);
            if (!mEventAttendeesAdapter.hasCheckedIn(position)) {
                mEventAttendeesAdapter.checkinWithContentPosition(position);
                mCheckedAttendees++;
                updateAttendeesStatus();

                Checkin checkin = new Checkin();
                checkin.id = currentAttendee.id;
                // checkedAt is read after checkinWithContentPosition, so the Checkin carries
                // whatever value that call left on the attendee.
                checkin.checkedAt = currentAttendee.checkedAt;
                checkin.eventId = mSelectedEvent.id;

                DatabaseWrapper databaseWrapper = ((CheckinBradarexApplication) getActivity().getApplication()).databaseWrapper;
                databaseWrapper.updateAttendeeWithEventId(getActivity(), currentAttendee, mSelectedEvent.id);
                databaseWrapper.insertOrUpdateCheckin(getActivity(), checkin);
                mEventAttendeesAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), getString(R.string.checkin_success_message) + "\n" + currentAttendee.name + "\n" + currentAttendee.ticketType, Toast.LENGTH_LONG).show();
                result = true;
            } else {
                try {
                    Toast.makeText(getActivity(), getString(R.string.already_checked_in_message) + getEventDateFormattedString(currentAttendee.checkedAt), Toast.LENGTH_SHORT).show();
                } catch (ParseException e) {
                    e.printStackTrace();
                    Crashlytics.getInstance().core.logException(e);
                }
            }
        }

        return result;
    }

    /**
     * Parses an ISO-like timestamp with a colon zone offset (pattern XXX, "-03:00") and returns it in
     * Brazilian Portuguese with the month spelled out. The time is given in the device's default
     * time zone.
     */
    public static String getEventDateFormattedString(String eventStartAt) throws ParseException {

        // The pattern XXX requires an offset written with a colon, such as "-03:00", or "Z" for
        // UTC.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        Date eventDate = inputFormat.parse(eventStartAt);
        Locale BRAZIL = new Locale("pt", "BR");
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy 'às' HH:mm", BRAZIL);
        String eventDateFormattedString = outputFormat.format(eventDate);
        return eventDateFormattedString;
    }

    /**
     * Reads the cached attendees for the event and hands them to processAttendees. If none are
     * cached, it requests them from the server instead.
     */
    private class GetAttendeesAsyncTask extends AsyncTask<Void, Void, List<Attendee>> {
        @Override
        protected void onPreExecute() {
            // A cache load always shows the loading screen in non-timer mode.
            mIsSyncTaskWithTimer = false;
            ((EventAttendeesListActivity) getActivity()).showLoadingScreen(mIsSyncTaskWithTimer);
        }

        @Override
        protected List<Attendee> doInBackground(Void... params) {
            Crashlytics.getInstance().core.log(Log.INFO, EVENT_ATTENDEES_LIST_TAG, "Getting cached attendees...");
            DatabaseWrapper databaseWrapper = ((CheckinBradarexApplication) getActivity().getApplication()).databaseWrapper;
            List<Attendee> result = databaseWrapper.getAttendeesWithEventId(getActivity(), mSelectedEvent.id);
            // An empty result becomes null so that onPostExecute falls back to the server.
            return result.size() > 0 ? result : null;
        }

        @Override
        protected void onPostExecute(final List<Attendee> attendees) {
            if (!mGetAttendeesTask.isCancelled()) {
                if (attendees != null) {
                    Crashlytics.getInstance().core.log(Log.INFO, EVENT_ATTENDEES_LIST_TAG, attendees.size() + " cached attendees retrieved");
                    processAttendees(attendees, false);
                } else {
                    Crashlytics.getInstance().core.log(Log.INFO, EVENT_ATTENDEES_LIST_TAG, "No cached attendees, retrieving from Server");
                    loadContent();
                }
            }
        }

    }

    /**
     * One sync round. Pending Checkin records are read only when a network is active. If there are
     * none, the list is reloaded from the server; otherwise they are posted first and deleted
     * locally once the post succeeds. No network, or a failed post, shows an error and restarts
     * the timer.
     */
    private class CheckinsSyncTask extends AsyncTask<Void, Void, List<Checkin>> {

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                stopSyncTask();
                // The lock is taken on the main thread before the background step runs, so a timer
                // tick arriving meanwhile sees it set.
                mAlreadySyncing = true;
                ((EventAttendeesListActivity) getActivity()).showLoadingScreen(mIsSyncTaskWithTimer);
            }
        }

        @Override
        protected List<Checkin> doInBackground(Void... params) {
            List<Checkin> result = null;
            if (getActivity() != null) {
                CheckinBradarexApplication application = (CheckinBradarexApplication) getActivity().getApplication();

                final DatabaseWrapper databaseWrapper = application.databaseWrapper;

                ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // Without an active or connecting network the result stays null, which
                // onPostExecute treats as a sync error.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                if (isConnected) {
                    result = databaseWrapper.getCheckinsFromEvent(getActivity(), mSelectedEvent.id);
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Checkin> checkins) {
            if (checkins != null) {
                if (checkins.size() > 0) {
                    if (getActivity() != null) {
                        CheckinBradarexApplication application = (CheckinBradarexApplication) getActivity().getApplication();

                        final DatabaseWrapper databaseWrapper = application.databaseWrapper;

                        CheckinsRequestFacade.postCheckins(getActivity(), application.accessToken, mSelectedEvent.id, checkins, new CheckinsRequestFacade.PostCheckinsListener() {
                            @Override
                            public void onResponse() {
                                // Local Checkin records are deleted only after the server accepts
                                // them, so a failed post keeps them for the next round.
                                databaseWrapper.removeCheckinsFromEvent(getActivity(), mSelectedEvent.id);
                                loadContent();
                            }
                        }, new CheckinsRequestFacade.ErrorListener() {
                            @Override
                            public void onErrorResponse() {
                                // isAdded guards the toast and getString, which need the fragment
                                // to be attached.
                                if (isAdded()) {
                                    Toast.makeText(getActivity(), getString(R.string.sync_error_message), Toast.LENGTH_SHORT).show();
                                    ((EventAttendeesListActivity) getActivity()).hideLoadingScreen(mIsSyncTaskWithTimer, new EventAttendeesListActivity.HideLoadingScreenListener() {
                                        @Override
                                        public void onHide() {
                                            startSyncTask();
                                            mAlreadySyncing = false;
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    // With nothing to send, the sync only refreshes the list from the server.
                    loadContent();
                }
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.sync_error_message), Toast.LENGTH_SHORT).show();
                    ((EventAttendeesListActivity) getActivity()).hideLoadingScreen(mIsSyncTaskWithTimer, new EventAttendeesListActivity.HideLoadingScreenListener() {
                        @Override
                        public void onHide() {
                            startSyncTask();
                            mAlreadySyncing = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Variant started by the timer runnable. After the normal handling it posts the next tick. A
     * successful reload also reaches startSyncTask, which first drops that pending tick and then
     * schedules a new one.
     */
    private class CheckinsSyncTaskWithTimer extends CheckinsSyncTask {

        @Override
        protected void onPostExecute(List<Checkin> checkins) {
            super.onPostExecute(checkins);
            Log.i("CHECKIN BRADAREX", "TICK");
            // mSyncHandler and mSyncRunnable must have been set by startSyncTask, which is how
            // this task gets started.
            mSyncHandler.postDelayed(mSyncRunnable, SYNC_INTERVAL);
        }
    }

    /**
     * position is a list position: the adapter's uncheckin takes it as is, and it is converted
     * only to read the attendee. The row is not re-filtered here, so an undone attendee stays in
     * view whatever the filters say.
     */
    public void uncheckinAttendee(int position) {
        mEventAttendeesAdapter.uncheckin(position);
        mCheckedAttendees--;
        updateAttendeesStatus();
        final Attendee currentAttendee = (Attendee) mEventAttendeesAdapter.getItem(mEventAttendeesAdapter.getContentPositionFromListPosition(position));

        Checkin checkin = new Checkin();
        checkin.id = currentAttendee.id;
        // A Checkin with a null checkedAt is stored as the pending undo for the server.
        checkin.checkedAt = null;
        checkin.eventId = mSelectedEvent.id;

        DatabaseWrapper databaseWrapper = ((CheckinBradarexApplication) getActivity().getApplication()).databaseWrapper;
        databaseWrapper.updateAttendeeWithEventId(getActivity(), currentAttendee, mSelectedEvent.id);
        databaseWrapper.insertOrUpdateCheckin(getActivity(), checkin);
    }

    /**
     * position is a list position. The attendee is read through its content position, which is
     * also used to drop the row when the filter no longer accepts it, for example with hideChecked
     * set.
     */
    public void checkinAttendee(int position) {
        mEventAttendeesAdapter.checkin(position);
        mCheckedAttendees++;
        updateAttendeesStatus();

        final int contentPosition = mEventAttendeesAdapter.getContentPositionFromListPosition(position);

        final Attendee currentAttendee = (Attendee) mEventAttendeesAdapter.getItem(contentPosition);

        if (!isAttendeeAccepted(currentAttendee)) {
            // The attendee object is still held in currentAttendee, so the database writes below
            // are made after the row is removed.
            mEventAttendeesAdapter.removeAttendee(contentPosition);
        }

        Checkin checkin = new Checkin();
        checkin.id = currentAttendee.id;
        checkin.checkedAt = currentAttendee.checkedAt;
        checkin.eventId = mSelectedEvent.id;

        DatabaseWrapper databaseWrapper = ((CheckinBradarexApplication) getActivity().getApplication()).databaseWrapper;
        databaseWrapper.updateAttendeeWithEventId(getActivity(), currentAttendee, mSelectedEvent.id);
        databaseWrapper.insertOrUpdateCheckin(getActivity(), checkin);
    }

    /**
     * For example, the names "Bruno", "Ana" and "Beatriz" give ["B", "A"]. Names must not be
     * empty, since substring(0, 1) throws on an empty string.
     */
    public List<String> getSections() {
        List<String> sections = new ArrayList<>();

        for (Attendee attendee: mAttendees) {
            String entryLetter = EventAttendeesAdapter.removeAccents(attendee.name);
            entryLetter = entryLetter.substring(0, 1);
            entryLetter = entryLetter.toUpperCase();

            if (!sections.contains(entryLetter)) {
                sections.add(entryLetter);
            }
        }

        return sections;
    }

    /**
     * Distinct ticket types in first-seen order. Because contains compares with equals, a null
     * ticket type is kept once.
     */
    public List<String> getTicketTypes() {
        List<String> ticketTypes = new ArrayList<>();

        for (Attendee attendee: mAttendees) {
            if (!ticketTypes.contains(attendee.ticketType)) {
                ticketTypes.add(attendee.ticketType);
            }
        }

        return ticketTypes;
    }

    /**
     * Saves the settings for this event and reloads the list through GetAttendeesAsyncTask, so
     * processAttendees rebuilds the adapter with the new filter.
     */
    public void updateSettings(Settings settings) {
        Settings.setSettingsForEvent(getActivity(), settings, mSelectedEvent.id);
        mCurrentSettings = settings;
        mGetAttendeesTask = new GetAttendeesAsyncTask();
        mGetAttendeesTask.execute();
    }

    /**
     * An attendee passes when all three tests hold: ticket type, name-initial range and
     * hideChecked.
     */
    public boolean isAttendeeAccepted(Attendee attendee) {
        boolean acceptedTicketType;
        if (mCurrentSettings.ticketType != null) {
            // allTicketTypes overrides the chosen type; a null ticketType setting accepts every
            // attendee.
            acceptedTicketType = (mCurrentSettings.ticketType.equals(attendee.ticketType) || mCurrentSettings.allTicketTypes);
        } else {
            acceptedTicketType = true;
        }

        int indexFrom = 0;
        // The defaults cover every section, since indexTo starts one past the last index and the
        // comparison below is inclusive.
        int indexTo = mSections.size();

        if (mCurrentSettings.nameInitialFrom != null) {
            // indexOf returns -1 for a letter not in mSections, which leaves the lower bound open.
            indexFrom = mSections.indexOf(mCurrentSettings.nameInitialFrom);
        }

        if (mCurrentSettings.nameInitialTo != null) {
            // A missing upper letter gives -1, and then no letter found in mSections passes the
            // range test.
            indexTo = mSections.indexOf(mCurrentSettings.nameInitialTo);
        }

        String entryLetter = EventAttendeesAdapter.removeAccents(attendee.name);
        entryLetter = entryLetter.substring(0, 1);
        entryLetter = entryLetter.toUpperCase();

        int attendeeLetterIndex = mSections.indexOf(entryLetter);

        // For example, with sections ["A", "B", "C"], from "B" and to "C", the range is 1 to 2:
        // "Carla" (index 2) passes and "Ana" (index 0) does not.
        boolean acceptedNameInitial = attendeeLetterIndex >= indexFrom && attendeeLetterIndex <= indexTo;

        boolean acceptedHideChecked;

        if (mCurrentSettings.hideChecked) {
            acceptedHideChecked = attendee.checkedAt == null || attendee.checkedAt.equals("null");
        } else {
            acceptedHideChecked = true;
        }

        return acceptedTicketType && acceptedNameInitial && acceptedHideChecked;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d("Checkin Bradarex", query);
        hideKeyboard(getActivity());
        return true;
    }

    public void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the focused view's window token, so nothing happens when
        // no view has focus.
        if (activity.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d("Checkin Bradarex", newText);
        // Typing before processAttendees has built the adapter is ignored. Returning false lets
        // the SearchView apply its default handling too.
        if (mEventAttendeesAdapter != null) {
            mEventAttendeesAdapter.getFilter().filter(newText);
        }
        return false;
    }

    /**
     * Returns the list held in the field, which is null until processAttendees has run.
     */
    public List<Attendee> getAttendees() {
        return mAttendees;
    }
}
