/*
 * Shows one attendee of an event and lets the user toggle that attendee's check-in, either by
 * swiping the card or through checkinButtonTapped. The attendee parcel and event id arrive in the
 * launching intent. onCreate binds the views, loadContent draws the current state and
 * setupContentView installs the swipe listener. Each toggle rewrites the attendee's checkedAt
 * string, restyles the card, and saves both the attendee and a Checkin record through the
 * application's shared DatabaseWrapper. Leaving by back or up returns the possibly changed
 * attendee with RESULT_OK under the "attendee" extra.
 */
package br.com.bradarex.checkin.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.bradarex.checkin.CheckinBradarexApplication;
import br.com.bradarex.checkin.R;
import br.com.bradarex.checkin.database.DatabaseWrapper;
import br.com.bradarex.checkin.models.Attendee;
import br.com.bradarex.checkin.models.Checkin;
import br.com.bradarex.checkin.view.EventAttendeeCheckinSwipeTouchListener;

import com.bugsense.trace.BugSenseHandler;
import com.crashlytics.android.Crashlytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventAttendeeActivity extends ActionBarActivity implements View.OnClickListener {
    public static final String SELECTED_ATTENDEE = "SELECTED_ATTENDEE";
    public static final String SELECTED_EVENT_ID = "SELECTED_EVENT_ID";
    public static final int UPDATE_ATTENDEE_REQUEST_CODE = 0;

    private View mContentView;
    private TextView mAttendeeNameTextView;
    private TextView mAttendeeTicketTypeValueTextView;
    private TextView mAttendeeEmailValueTextView;
    private TextView mAttendeeCodeValueTextView;
    private TextView mAttendeeCheckinValueTextView;
    private TextView mAttendeeCheckinTextView;
    private ImageView mAttendeeCheckinArrowImageView;

    /**
     * Its checkedAt string is the only check-in state the screen reads: null or the literal text
     * "null" means not checked in, and any other value is taken as a colon-offset timestamp.
     */
    private Attendee mSelectedAttendee;
    /**
     * Falls back to 0 when the intent has no event id extra.
     */
    private Integer mSelectedEventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BugSenseHandler.initAndStartSession(EventAttendeeActivity.this, "YOUR_BUGSENSE_API_KEY");

        // Enable ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.action_ico_bradarex);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Get attendee and event id from intent
        Intent intent = getIntent();
        // loadContent dereferences this attendee right away, so the launching intent must carry it
        // or onCreate fails.
        mSelectedAttendee = intent.getParcelableExtra(EventAttendeeActivity.SELECTED_ATTENDEE);
        mSelectedEventId = intent.getIntExtra(EventAttendeeActivity.SELECTED_EVENT_ID, 0);

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_event_attendee);
        mContentView = findViewById(R.id.event_attendee_content);

        // Attendee information views
        mAttendeeNameTextView = (TextView) findViewById(R.id.event_attendee_name_text_view);
        mAttendeeTicketTypeValueTextView = (TextView) findViewById(R.id.event_attendee_ticket_type_value_text_view);
        mAttendeeEmailValueTextView = (TextView) findViewById(R.id.event_attendee_email_value_text_view);
        mAttendeeCodeValueTextView = (TextView) findViewById(R.id.event_attendee_code_value_text_view);
        mAttendeeCheckinValueTextView = (TextView) findViewById(R.id.event_attendee_checkin_value_text_view);
        mAttendeeCheckinTextView = (TextView) findViewById(R.id.event_attendee_checkin_text_view);
        mAttendeeCheckinArrowImageView = (ImageView) findViewById(R.id.event_attendee_checkin_arrow_image);
        // The card is drawn from the current state before the swipe listener is attached, so the
        // first swipe already sees the correct styling.
        loadContent();
        setupContentView();
    }

    @Override
    protected void onResume() {
        // Records the current screen as a custom crash-report key, so later crashes show where the
        // user was.
        Crashlytics.getInstance().core.setString("last_screen", "event_attendee");

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Crashlytics.getInstance().core.setString("back_pressed_on", "event_attendee_list");

        // The result is set and finish() is called before the superclass handles back, so the
        // caller receives the edited attendee rather than RESULT_CANCELED.
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * Shared by the back and up paths so both return the same result; the parcel carries any
     * checkedAt change made on this screen.
     */
    private void finishWithResult() {
        Intent data = new Intent();

        // Activity finished ok, return the data
        data.putExtra("attendee", mSelectedAttendee);
        setResult(RESULT_OK, data);
        finish();
    }

    private void loadContent() {
        // Sets attendee information
        mAttendeeNameTextView.setText(mSelectedAttendee.name);
        mAttendeeTicketTypeValueTextView.setText(mSelectedAttendee.ticketType);
        mAttendeeEmailValueTextView.setText(mSelectedAttendee.email);
        mAttendeeCodeValueTextView.setText(mSelectedAttendee.code);

        View attendeeContentFront = mContentView.findViewById(R.id.event_attendee_content_front);

        // Setup check-in date-time and format
        if (mSelectedAttendee.checkedAt != null && !mSelectedAttendee.checkedAt.equals("null")) {
            try {
                mAttendeeCheckinValueTextView.setText(getEventDateFormattedString(mSelectedAttendee.checkedAt));
            } catch (ParseException e) {
                mAttendeeCheckinValueTextView.setText(getString(R.string.not_checked_message));
                e.printStackTrace();
                Crashlytics.getInstance().core.logException(e);
            }

            // Green background, "uncheckin" label and cancel arrow mark a checked-in attendee; the
            // else branch shows the white, check-in look.
            attendeeContentFront.setBackgroundColor(Color.parseColor("#E4EFCC"));
            mAttendeeCheckinTextView.setText(R.string.uncheckin_text);
            mAttendeeCheckinArrowImageView.setImageResource(R.drawable.lista_seta_checkin_cancela);
        } else {
            mAttendeeCheckinValueTextView.setText(getString(R.string.not_checked_message));

            attendeeContentFront.setBackgroundColor(Color.parseColor("#FFFFFF"));
            mAttendeeCheckinTextView.setText(R.string.checkin_text);
            mAttendeeCheckinArrowImageView.setImageResource(R.drawable.lista_seta_checkin);
        }
    }

    /**
     * Parses a timestamp with a colon offset such as "-03:00", the form
     * getCheckinDateFormattedString writes, and formats it as Portuguese (Brazil) text in the
     * device's time zone. Throws ParseException when the input does not match the pattern.
     */
    public static String getEventDateFormattedString(String eventStartAt) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        Date eventDate = df.parse(eventStartAt);

        Locale BRAZIL = new Locale("pt", "BR");
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy 'às' HH:mm", BRAZIL);
        String eventDateFormattedString = displayFormat.format(eventDate);

        return eventDateFormattedString;
    }

    public void setupContentView() {
        // Setup swipe list checkin
        mContentView.setOnTouchListener(new EventAttendeeCheckinSwipeTouchListener(this) {
            @Override
            public boolean canSwipeRight(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return mSelectedAttendee.checkedAt == null || mSelectedAttendee.checkedAt.equals("null");
            }

            @Override
            public void onSwipeRight(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Cannot swipe to check-in when checked at has a valid value
                final View attendeeContentFront = mContentView.findViewById(R.id.event_attendee_content_front);
                // Slides the card 120 px right, then back to 0 after a 250 ms delay. State and
                // storage change only when the return animation ends.
                ViewPropertyAnimator.animate(attendeeContentFront).translationX(120)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ViewPropertyAnimator.animate(attendeeContentFront).translationX(0).setStartDelay(250)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                attendeeContentFront.setBackgroundColor(Color.parseColor("#E4EFCC"));
                                                mAttendeeCheckinTextView.setText(R.string.uncheckin_text);
                                                mAttendeeCheckinArrowImageView
                                                        .setImageResource(R.drawable.lista_seta_checkin_cancela);

                                                try {
                                                    // If formatting fails, checkedAt is reset to null so
                                                    // the attendee is stored as not checked in rather
                                                    // than with a partial value.
                                                    mSelectedAttendee.checkedAt = getCheckinDateFormattedString(new Date());
                                                } catch (ParseException e) {
                                                    mSelectedAttendee.checkedAt = null;
                                                    e.printStackTrace();
                                                    Crashlytics.getInstance().core.logException(e);
                                                }

                                                // Update checkin, built after checkedAt is set so
                                                // this record carries the new check-in time.
                                                Checkin checkin = new Checkin();
                                                checkin.id = mSelectedAttendee.id;
                                                checkin.checkedAt = mSelectedAttendee.checkedAt;
                                                checkin.eventId = mSelectedEventId;

                                                // Update user interface
                                                try {
                                                    // Parses back the string just produced. This works
                                                    // because getCheckinDateFormattedString writes the
                                                    // colon offset that the XXX pattern expects.
                                                    mAttendeeCheckinValueTextView.setText(getEventDateFormattedString(mSelectedAttendee.checkedAt));
                                                } catch (ParseException e) {
                                                    mAttendeeCheckinValueTextView.setText(getString(R.string.not_checked_message));
                                                    e.printStackTrace();
                                                    Crashlytics.getInstance().core.logException(e);
                                                }

                                                // Save changes
                                                DatabaseWrapper databaseWrapper = ((CheckinBradarexApplication) getApplication()).databaseWrapper;
                                                // The attendee row and the check-in record are both
                                                // written, so each store reflects the new state.
                                                databaseWrapper.updateAttendeeWithEventId(EventAttendeeActivity.this, mSelectedAttendee, mSelectedEventId);
                                                databaseWrapper.insertOrUpdateCheckin(EventAttendeeActivity.this, checkin);
                                            }
                                        });
                            }
                        });

            }

            @Override
            public boolean canSwipeLeft(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Mirrors canSwipeRight exactly, so at most one of the two guards is true at any
                // time.
                return mSelectedAttendee.checkedAt != null && !mSelectedAttendee.checkedAt.equals("null");
            }

            @Override
            public void onSwipeLeft(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Cannot swipe to uncheck-in when checked at has an invalid value
                final View attendeeContentFront = mContentView.findViewById(R.id.event_attendee_content_front);
                // Same slide-and-return sequence as the right swipe, but to -120 px; clearing the
                // check-in waits until the card is back in place.
                ViewPropertyAnimator.animate(attendeeContentFront).translationX(-120)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ViewPropertyAnimator.animate(attendeeContentFront).translationX(0).setStartDelay(250)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                attendeeContentFront.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                                mAttendeeCheckinTextView.setText(R.string.checkin_text);
                                                mAttendeeCheckinArrowImageView
                                                        .setImageResource(R.drawable.lista_seta_checkin);

                                                // Update checkin
                                                Checkin checkin = new Checkin();
                                                checkin.id = mSelectedAttendee.id;
                                                // The record is built with an explicit null, so the
                                                // stored check-in is cleared rather than left at its
                                                // old time.
                                                checkin.checkedAt = null;
                                                checkin.eventId = mSelectedEventId;

                                                // The attendee is cleared too, so the "attendee"
                                                // result and canSwipeRight now see the
                                                // not-checked-in state.
                                                mSelectedAttendee.checkedAt = null;

                                                // Update user interface
                                                mAttendeeCheckinValueTextView.setText(getString(R.string.not_checked_message));

                                                // Save changes
                                                DatabaseWrapper databaseWrapper = ((CheckinBradarexApplication) getApplication()).databaseWrapper;
                                                databaseWrapper.updateAttendeeWithEventId(EventAttendeeActivity.this, mSelectedAttendee, mSelectedEventId);
                                                databaseWrapper.insertOrUpdateCheckin(EventAttendeeActivity.this, checkin);
                                            }
                                        });
                            }
                        });
            }

        });

        // Setup button clicks
        mContentView.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.event_attendees_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returns the same result as the back key, but consumes nothing and falls through to the
        // superclass call below.
        if (id == android.R.id.home) {
            finishWithResult();
        } else if (id == R.id.action_support) {
            Crashlytics.getInstance().core.setString("last_UI_action", "action_support");

            // Opens the support page in whatever app handles ACTION_VIEW for that URI, usually a
            // browser.
            Intent intentSupport = new Intent(Intent.ACTION_VIEW);
            intentSupport.setData(Uri.parse("http://help.example/"));
            startActivity(intentSupport);
            return true;
        } else if (id == R.id.action_logout) {
            Crashlytics.getInstance().core.setString("last_UI_action", "action_logout");

            logout();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The application logout runs first, clearing the token, database and stored preference before
     * the broadcast. Listening activities therefore react to state that is already cleared, and
     * then this screen is replaced by LoginActivity.
     */
    private void logout() {
        // Perform the logout routine
        ((CheckinBradarexApplication) getApplication()).logout();

        // Notify every activity
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_LOGOUT"));

        Intent intentLoginActivity = new Intent(EventAttendeeActivity.this, LoginActivity.class);
        startActivity(intentLoginActivity);
        finish();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Formats a Date in the device time zone with an RFC 822 offset. The 19-character date-time is
     * followed by a five-character offset such as -0300, and a colon is inserted at index 22 to
     * give -03:00. getEventDateFormattedString relies on that exact form when it parses the value
     * back.
     */
    public static String getCheckinDateFormattedString(Date checkedAt) throws ParseException {
        Locale BRAZIL = new Locale("pt", "BR");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", BRAZIL);

        String eventDateFormattedString = df.format(checkedAt);

        // The date string lacks ':' on timezone, add it
        eventDateFormattedString = eventDateFormattedString.substring(0, 22) + ":" + eventDateFormattedString.substring(22);

        return eventDateFormattedString;
    }

    /**
     * Does the same toggle as the swipes, without animation and without a guard. The branch is
     * chosen from the current checkedAt, so each call flips the state, and both branches end by
     * saving.
     */
    public void checkinButtonTapped(View v) {
        final View attendeeContentFront = mContentView.findViewById(R.id.event_attendee_content_front);
        Checkin checkin = new Checkin();
        // The check-in record is built inside each branch. The unchecked branch sets the new
        // timestamp before copying it, as in the right-swipe handler.
        if (mSelectedAttendee.checkedAt == null || mSelectedAttendee.checkedAt.equals("null")) {
            attendeeContentFront.setBackgroundColor(Color.parseColor("#E4EFCC"));
            mAttendeeCheckinTextView.setText(R.string.uncheckin_text);
            mAttendeeCheckinArrowImageView.setImageResource(R.drawable.lista_seta_checkin_cancela);

            try {
                // Builds the new timestamp in the same colon-offset form as the swipe path, so
                // values stored either way parse identically.
                mSelectedAttendee.checkedAt = getCheckinDateFormattedString(new Date());
            } catch (ParseException e) {
                mSelectedAttendee.checkedAt = null;
                e.printStackTrace();
                Crashlytics.getInstance().core.logException(e);
            }

            // Update checkin
            checkin.id = mSelectedAttendee.id;
            checkin.checkedAt = mSelectedAttendee.checkedAt;
            checkin.eventId = mSelectedEventId;

            // Update user interface
            try {
                mAttendeeCheckinValueTextView.setText(getEventDateFormattedString(mSelectedAttendee.checkedAt));
            } catch (ParseException e) {
                mAttendeeCheckinValueTextView.setText(getString(R.string.not_checked_message));
                e.printStackTrace();
                Crashlytics.getInstance().core.logException(e);
            }
        } else {
            attendeeContentFront.setBackgroundColor(Color.parseColor("#FFFFFF"));
            mAttendeeCheckinTextView.setText(R.string.checkin_text);
            mAttendeeCheckinArrowImageView.setImageResource(R.drawable.lista_seta_checkin);

            // Update checkin
            checkin.id = mSelectedAttendee.id;
            // Unlike the checked-in branch, the record gets null before the attendee field is
            // cleared, matching the left-swipe handler.
            checkin.checkedAt = null;
            checkin.eventId = mSelectedEventId;

            mSelectedAttendee.checkedAt = null;

            // Update user interface
            mAttendeeCheckinValueTextView.setText(getString(R.string.not_checked_message));

        }
        // Save changes
        DatabaseWrapper databaseWrapper = ((CheckinBradarexApplication) getApplication()).databaseWrapper;
        // Runs for both branches; checkin has been filled in whichever branch ran, so the stored
        // record matches the attendee's new state.
        databaseWrapper.updateAttendeeWithEventId(EventAttendeeActivity.this, mSelectedAttendee, mSelectedEventId);
        databaseWrapper.insertOrUpdateCheckin(EventAttendeeActivity.this, checkin);
    }
}
