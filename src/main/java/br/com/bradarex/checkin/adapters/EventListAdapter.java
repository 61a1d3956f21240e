/*
 * Binds a list of Event models to list rows, each showing the event title and its start date
 * written out in Portuguese. getView reuses row views through a ViewHolder stored as the view tag.
 * It asks isPastEvent whether the event began more than seven days ago and picks dark or grey text
 * accordingly, then fills the date with getEventDateFormattedString. Both static helpers parse the
 * same timestamp pattern and throw ParseException, which getView catches and logs to Crashlytics.
 */
package br.com.bradarex.checkin.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.bradarex.checkin.R;
import br.com.bradarex.checkin.models.Event;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventListAdapter extends BaseAdapter {

    private Activity mActivity;
    private List<Event> mEvents;

    /**
     * The list is kept by reference, not copied, so later changes to it by the caller are what
     * getCount and getView read.
     */
    public EventListAdapter(Activity activity, List<Event> events) {
        this.mActivity = activity;
        this.mEvents = events;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows and getView is not
        // reached for it.
        return mEvents != null ? mEvents.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return mEvents != null ? mEvents.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id only names the same event while the list order
        // is unchanged.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A row is inflated only when no recycled view is offered; the holder set as its tag
            // lets recycled rows skip the findViewById lookups below.
            convertView = mActivity.getLayoutInflater().inflate(R.layout.list_item_events_list, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.eventNameTextView =
                    (TextView) convertView.findViewById(R.id.list_item_event_list_event_name_text_view);

            viewHolder.eventDateTextView =
                    (TextView) convertView.findViewById(R.id.list_item_event_list_event_date_text_view);

            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        Event currentEvent = mEvents.get(position);
        // Starts false, so when the start date cannot be parsed the row keeps the dark,
        // current-event colour.
        boolean isPastEvent = false;

        // Past events are shown greyed out
        try {
            isPastEvent = isPastEvent(currentEvent.startAt);
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.getInstance().core.logException(e);
        }

        if (!isPastEvent) {

            viewHolder.eventNameTextView.setTextColor(Color.parseColor("#202020"));
            viewHolder.eventNameTextView.setText(currentEvent.title);

            viewHolder.eventDateTextView.setTextColor(Color.parseColor("#202020"));
            try {
                viewHolder.eventDateTextView.setText(getEventDateFormattedString(currentEvent.startAt));
            } catch (ParseException e) {
                viewHolder.eventDateTextView.setText("");
                e.printStackTrace();
                Crashlytics.getInstance().core.logException(e);
            }

        } else {

            viewHolder.eventNameTextView.setTextColor(Color.parseColor("#8F8F8F"));
            viewHolder.eventNameTextView.setText(currentEvent.title);

            viewHolder.eventDateTextView.setTextColor(Color.parseColor("#8F8F8F"));
            try {
                viewHolder.eventDateTextView.setText(getEventDateFormattedString(currentEvent.startAt));
            } catch (ParseException e) {
                viewHolder.eventDateTextView.setText("");
                e.printStackTrace();
                Crashlytics.getInstance().core.logException(e);
            }
        }

        return convertView;
    }

    static class ViewHolder {
        TextView eventDateTextView;
        TextView eventNameTextView;
    }

    /**
     * Returns true if the Event started more than a week ago
     */
    public static boolean isPastEvent(String eventStartAt) throws ParseException {
        // The pattern expects a date, a literal T, a time to the second and a numeric zone offset
        // such as -0300; any other shape makes parse throw ParseException.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        Date eventDate = df.parse(eventStartAt);
        // Formatting the current time and parsing it back drops the milliseconds, since the
        // pattern stops at seconds, so both sides are compared in whole seconds.
        String nowString = df.format(new Date());
        Date now = df.parse(nowString);

        boolean pastEvent = false;

        // 604800 is 7 × 86400 seconds; an event that started eight days ago gives 691200, which is
        // greater, so it is past, while exactly seven days gives 604800 and stays current.
        long seconds = ((now.getTime() - eventDate.getTime()) / 1000);
        if (seconds > 604800) {
            pastEvent = true;
        }

        return pastEvent;
    }

    /**
     * Formats the input date to the dd 'de' MMMM 'de' yyyy pattern
     */
    public static String getEventDateFormattedString(String eventStartAt) throws ParseException {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date eventDate = df.parse(eventStartAt);

        Locale BRAZIL = new Locale("pt", "BR");
        // dd gives a two-digit day, MMMM the full month name in the Brazilian Portuguese locale,
        // and the quoted de is copied literally between the parts.
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", BRAZIL);
        String eventDateFormattedString = displayFormat.format(eventDate);

        return eventDateFormattedString;
    }
}
