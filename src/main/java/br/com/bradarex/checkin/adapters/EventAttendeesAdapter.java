/*
 * Turns a flat list of attendees into a sectioned list view, in which a letter header precedes
 * each group of names sharing an accent-stripped first letter, and tracks each attendee's check-in
 * state. syncAttendeesState rebuilds the shared derived state (header positions, sorted section
 * letters, check-in flags and ticket types) after list changes, and the row, count and section
 * methods all read it. List positions count header rows and content positions do not;
 * getContentPositionFromListPosition converts from the first to the second. Searching goes through
 * getFilter, which filters the fragment's full attendee list and replaces this adapter's list with
 * the result.
 */
package br.com.bradarex.checkin.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import br.com.bradarex.checkin.R;
import br.com.bradarex.checkin.fragments.EventAttendeesListFragment;
import br.com.bradarex.checkin.models.Attendee;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Adapter responsible to create list view rows of the 
 * attendees list
 *  
 * @implements SectionIndexer - implements section indexes for alphabetically
 * 								sects that appear on the side
 * @implements Filterable - implements search functionality
 */
public class EventAttendeesAdapter extends BaseAdapter implements SectionIndexer, Filterable {
	
	// VIEW TYPE CONSTANTS
	private static final int VIEW_TYPE_CELL = 0;
	private static final int VIEW_TYPE_HEADER = 1;
	
	/**
	 * Cached child views of a row; only the fields for that row's type are filled, so a cell
	 * holder has a null header text view and a header holder has null cell views.
	 */
	static class ViewHolder {
		// Regular list cell properties
		TextView cellEventAttendeeNameTextView;
		TextView cellEventAttendeeTicketTypeTextView;
		View cellFrontView;
		CheckBox cellEventAttendeeCheckinCheckbox;
		
		// Header cell properties
		TextView headerLetterTextView;
	}
	
	// UI PROPERTIES
	private EventAttendeesListFragment mEventAttendeesFragment;
	
	private List<Attendee> mAttendees;
	
	/**
	 * Parallel to mAttendees by content position; true when checkedAt holds a real value.
	 */
	private boolean mIsCheckedIn[];
	private String[] sections;
    /**
     * Maps each section letter to the list position of its header row, which is the content index
     * of its first attendee plus the number of headers before it.
     */
    private HashMap<String, Integer> alphaIndexer;
    private List<String> mTicketTypes;
	
	public EventAttendeesAdapter(EventAttendeesListFragment eventAttendeesFragment, List<Attendee> attendees) {
		super();
		
		mEventAttendeesFragment = eventAttendeesFragment;
		mAttendees = attendees;
		
		syncAttendeesState();
	}
	
	public void setAttendees(List<Attendee> attendees) {
		mAttendees = attendees;
		
		syncAttendeesState();
		notifyDataSetChanged();
	}
	
	public void setAttendee(Attendee attendee, int position) {
		mAttendees.set(position, attendee);
		
		syncAttendeesState();
		notifyDataSetChanged();
	}
	
	public void removeAttendee(int position) {
		mAttendees.remove(position);
		syncAttendeesState();
		notifyDataSetChanged();
	}
	
	/**
	 * Syncronizes private properties with adapter's collection
	 */
	public void syncAttendeesState() {
		// Does nothing for a null list; after construction with null, the derived fields stay null
		// and getCount reports 0.
		if (mAttendees != null) {
			int currentSection = 0;
			
			alphaIndexer = new HashMap<String, Integer>();
			
			// by default, none of the lists entries is checked in...
			mIsCheckedIn = new boolean[mAttendees.size()];
			
			mTicketTypes = new ArrayList<String>();
			
			for (int x = 0; x < mAttendees.size(); x++) {
				Attendee currentAttendee = mAttendees.get(x);
				
				// The literal string "null" counts as not checked in, the same as a null field.
				mIsCheckedIn[x] = currentAttendee.checkedAt != null && !currentAttendee.checkedAt.equals("null");
				
				// collects the distinct ticket types
				if (!mTicketTypes.contains(currentAttendee.ticketType)) {
					mTicketTypes.add(currentAttendee.ticketType);
				}
				
				
				// Headers are assigned in list order, so the layout is only consistent when
				// attendees are already sorted by name, and names must be non-empty for
				// substring(0, 1). With Ana, Bruno, Beto: A maps to 0, B to 1 + 1 = 2, Beto reuses
				// B, giving rows header A, Ana, header B, Bruno, Beto.
				String attendeeName = removeAccents(currentAttendee.name);
				String ch = attendeeName.substring(0, 1);
				ch = ch.toUpperCase();
				
				if (!alphaIndexer.containsKey(ch)) {
					alphaIndexer.put(ch, x + (currentSection));
					currentSection++;
				}
			}
			Set<String> sectionLetters = alphaIndexer.keySet();
			
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
			// Sorting makes section index order match header order for a sorted list, which
			// getSectionForPosition relies on when it scans from the last section backwards.
			Collections.sort(sectionList);
			
			sections = new String[sectionList.size()];
			sections = sectionList.toArray(sections);
		} 
	}

	/**
	 * Built lazily on the first removeAccents call and reused afterwards.
	 */
	private static Map<Character, Character> MAP_NORM;

	public static String removeAccents(String value) {
		if (MAP_NORM == null || MAP_NORM.size() == 0) {
			MAP_NORM = new HashMap<Character, Character>();
			
			MAP_NORM.put('À', 'A');
			MAP_NORM.put('Á', 'A');
			MAP_NORM.put('Â', 'A');
			MAP_NORM.put('Ã', 'A');
			MAP_NORM.put('Ä', 'A');
			
			MAP_NORM.put('È', 'E');
			MAP_NORM.put('É', 'E');
			MAP_NORM.put('Ê', 'E');
			MAP_NORM.put('Ë', 'E');
			
			MAP_NORM.put('Í', 'I');
			MAP_NORM.put('Ì', 'I');
			MAP_NORM.put('Î', 'I');
			MAP_NORM.put('Ï', 'I');
			
			MAP_NORM.put('Ù', 'U');
			MAP_NORM.put('Ú', 'U');
			MAP_NORM.put('Û', 'U');
			MAP_NORM.put('Ü', 'U');
			
			MAP_NORM.put('Ò', 'O');
			MAP_NORM.put('Ó', 'O');
			MAP_NORM.put('Ô', 'O');
			MAP_NORM.put('Õ', 'O');
			MAP_NORM.put('Ö', 'O');
			
			MAP_NORM.put('Ñ', 'N');
			MAP_NORM.put('Ç', 'C');
			
			MAP_NORM.put('ª', 'A');
			MAP_NORM.put('º', 'O');
			MAP_NORM.put('§', 'S');
			MAP_NORM.put('³', '3');
			MAP_NORM.put('²', '2');
			MAP_NORM.put('¹', '1');
			

			MAP_NORM.put('à', 'a');
			MAP_NORM.put('á', 'a');
			MAP_NORM.put('â', 'a');
			MAP_NORM.put('ã', 'a');
			MAP_NORM.put('ä', 'a');
			
			MAP_NORM.put('è', 'e');
			MAP_NORM.put('é', 'e');
			MAP_NORM.put('ê', 'e');
			MAP_NORM.put('ë', 'e');
			
			MAP_NORM.put('í', 'i');
			MAP_NORM.put('ì', 'i');
			MAP_NORM.put('î', 'i');
			MAP_NORM.put('ï', 'i');
			
			MAP_NORM.put('ù', 'u');
			MAP_NORM.put('ú', 'u');
			MAP_NORM.put('û', 'u');
			MAP_NORM.put('ü', 'u');
			
			MAP_NORM.put('ò', 'o');
			MAP_NORM.put('ó', 'o');
			MAP_NORM.put('ô', 'o');
			MAP_NORM.put('õ', 'o');
			MAP_NORM.put('ö', 'o');
			
			MAP_NORM.put('ñ', 'n');
			MAP_NORM.put('ç', 'c');
		}
		
		// Replaces each mapped character in place and keeps the length and all unmapped
		// characters, so "Ção" becomes "Cao"; a null input gives an empty string.
		if (value != null) {
			StringBuilder sb = new StringBuilder(value);

			for (int i = 0; i < value.length(); i++) {
				Character c = MAP_NORM.get(sb.charAt(i));

				if (c != null) {
					sb.setCharAt(i, c);
				}
			}

			return sb.toString();
		} else {
			return "";
		}
	}
	
	
	/**
	 * Getter methods
	 */
	@Override
	public int getCount() {
		// One row per attendee plus one header per section, so 3 attendees in 2 sections give 5
		// rows.
		return mAttendees != null && this.sections != null ? mAttendees.size() + this.sections.length: 0;
	}

	@Override
	public Object getItem(int position) {
		return mAttendees != null ? mAttendees.get(position) : null;
	}
	
	public List<Attendee> getItems() {
		return mAttendees != null ? mAttendees : null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Two row layouts, cell and header, so the list view recycles each kind separately.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		boolean isSectionHeader = false;
		
		// A row is a header exactly when its position equals some section's stored header
		// position; this is a linear scan over the sections on every call.
		for (int currentSection = 0; currentSection < sections.length; currentSection++) {
			if (position == this.alphaIndexer.get(this.sections[currentSection])) {
				isSectionHeader = true;
				break;
			}
		}
		
		return isSectionHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_CELL;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int viewType = getItemViewType(position);
		
		// New rows inflate the layout for their type and attach a holder; recycled rows come from
		// the same view type, so the stored holder matches.
		if (convertView == null) {
			final ViewHolder viewHolder = new ViewHolder();
			
			if (viewType == VIEW_TYPE_CELL) {
				convertView = mEventAttendeesFragment.getActivity().getLayoutInflater().inflate(R.layout.list_item_event_attendees_list, parent, false);
				
				viewHolder.cellEventAttendeeNameTextView = (TextView) convertView.findViewById(R.id.list_item_event_attendees_name_text_view);
				viewHolder.cellEventAttendeeTicketTypeTextView = (TextView) convertView.findViewById(R.id.list_item_event_attendees_ticket_type_text_view);
				viewHolder.cellFrontView = convertView.findViewById(R.id.list_item_event_attendees_list_front);
				viewHolder.cellEventAttendeeCheckinCheckbox = (CheckBox) convertView.findViewById(R.id.list_item_event_attendees_checkin_checkbox);
			} else if (viewType == VIEW_TYPE_HEADER) {
				convertView = mEventAttendeesFragment.getActivity().getLayoutInflater().inflate(R.layout.list_header_event_list, parent, false);
				
				viewHolder.headerLetterTextView = (TextView) convertView.findViewById(R.id.list_header_event_list_letter_text_view);
			}
			
			convertView.setTag(viewHolder);
		}
		
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		
		if (viewType == VIEW_TYPE_CELL) {
			int contentPosition = getContentPositionFromListPosition(position);
			
			if (contentPosition >= 0 && contentPosition < mAttendees.size()) {
				final Attendee currentAttendee = mAttendees.get(contentPosition);
				
				// Checked-in rows get a light green background and a ticked box; all others get
				// white and an unticked box.
				if (currentAttendee.checkedAt != null && !currentAttendee.checkedAt.equals("null")) {
					holder.cellFrontView.setBackgroundColor(Color.parseColor("#E4EFCC"));
					holder.cellEventAttendeeCheckinCheckbox.setChecked(true);
				} else {
					holder.cellFrontView.setBackgroundColor(Color.parseColor("#FFFFFF"));
					holder.cellEventAttendeeCheckinCheckbox.setChecked(false);
				}
				
				holder.cellEventAttendeeNameTextView.setText(currentAttendee.name);
				holder.cellEventAttendeeTicketTypeTextView.setText(currentAttendee.ticketType);
				
				// The listener is reattached on each bind so it captures this row's position. It
				// flips the background at once and hands the list position, not the content
				// position, to the fragment's check-in or undo method.
				holder.cellEventAttendeeCheckinCheckbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (hasCheckedIn(getContentPositionFromListPosition(position))) {
							holder.cellFrontView.setBackgroundColor(Color.parseColor("#FFFFFF"));
							mEventAttendeesFragment.uncheckinAttendee(position);
						} else {
							holder.cellFrontView.setBackgroundColor(Color.parseColor("#E4EFCC"));
							mEventAttendeesFragment.checkinAttendee(position);
						}
					}
				});
			}
		} else if (viewType == VIEW_TYPE_HEADER) {
			holder.headerLetterTextView.setText(sections[getSectionForPosition(position)]);
		}

		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return getItemViewType(position) == VIEW_TYPE_HEADER ? false : true;
	}

	/**
	 * Aux methods for section indexing
	 */
	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections, or sections not yet built, fall back to the first row.
		if (this.sections == null || this.alphaIndexer == null || section >= this.sections.length) {
			return 0;
		}
		
		String sectionName = sections[section];
		
		return alphaIndexer.get(sectionName);
	}

	@Override
	public int getSectionForPosition(int position) {
		int section = -1;
		
		// Picks the last section whose header is at or before the position; with headers at 0 and
		// 2, position 3 gives section 1 and position 1 gives section 0.
		for (int i = sections.length - 1; i >= 0; i--) {
			if (position >= alphaIndexer.get(sections[i])) {
				section = i;
				break;
			}
		}
		
		if (section == -1) section = 0;
		
		return section;
	}
	@Override
	public Object[] getSections() {
		return sections;
	}
	
	/**
	 * Checkin methods
	 */
	public int getContentPositionFromListPosition(int listPosition) {
		// Subtracts the headers at or before this row: position 3 in section 1 gives 3 - 2 = 1,
		// the second attendee. A header position maps to the attendee just before it, or to -1 for
		// the first header.
		int section = getSectionForPosition(listPosition) + 1;
		int contentPosition = listPosition - section;
		
		return contentPosition;
	}
	
	/**
	 * Swiping left is allowed only on a checked-in attendee and swiping right only on one not
	 * checked in; both methods take list positions.
	 */
	public boolean canSwipeLeft(int position) {
		return hasCheckedIn(getContentPositionFromListPosition(position));
	}
	
	public boolean canSwipeRight(int position) {
		return !hasCheckedIn(getContentPositionFromListPosition(position));
	}
	
	public boolean hasCheckedIn(int position) {
		return mIsCheckedIn[position];
	}
	
	/**
	 * Takes a content position, unlike checkin, which takes a list position and converts it; both
	 * set the flag and stamp checkedAt with the current time.
	 */
	public void checkinWithContentPosition(int position) {
		mIsCheckedIn[position] = true;
		
		try {
			// checks in updating date field
			mAttendees.get(position).checkedAt = getCheckinDateFormattedString(new Date());
			Log.d("CHECKIN", "CHECKED AT: " + mAttendees.get(position).checkedAt);
		} catch (ParseException e) {
			// if something goes wrong, sets the checked at date to null
			mAttendees.get(position).checkedAt = null;
			e.printStackTrace();
			
        	Crashlytics.getInstance().core.logException(e);
		}
	}
	
	public void checkin(int position) {
		mIsCheckedIn[getContentPositionFromListPosition(position)] = true;
		
		try {
			// checks in updating date field
			mAttendees.get(getContentPositionFromListPosition(position)).checkedAt = getCheckinDateFormattedString(new Date());
			Log.d("CHECKIN", "CHECKED AT: " + mAttendees.get(getContentPositionFromListPosition(position)).checkedAt);
		} catch (ParseException e) {
			// if something goes wrong, sets the checked at date to null
			mAttendees.get(getContentPositionFromListPosition(position)).checkedAt = null;
			e.printStackTrace();
			
        	Crashlytics.getInstance().core.logException(e);
		}
	}
	
	/**
	 * Clears both the flag and checkedAt for the attendee at this list position.
	 */
	public void uncheckin(int position) {
		mIsCheckedIn[getContentPositionFromListPosition(position)] = false;
		
		mAttendees.get(getContentPositionFromListPosition(position)).checkedAt = null;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getCheckinDateFormattedString(Date checkedAt) throws ParseException {
		// ISO 8601 date with a colon inserted into the zone offset
		Locale localeOfEvent = new Locale("pt", "BR");
		// Z gives an offset such as -0300. The first 22 characters end at the offset hours (10 for
		// the date, 1 for T, 8 for the time, 3 for the sign and hours), so inserting a colon there
		// yields -03:00.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", localeOfEvent); 
		String eventDateFormattedString = df.format(checkedAt);
		eventDateFormattedString = new StringBuilder(eventDateFormattedString.substring(0, 22)).append(":").append(eventDateFormattedString.substring(22)).toString();
		
		return eventDateFormattedString;
	}
	
	/**
	 * Extra functions for actual functionality
	 */
	public int getPositionForCode(String code) {
		// Returns the content index of the first attendee whose code matches, or -1 when none
		// does.
		int position = -1;
		
		for (int i = 0; i < mAttendees.size(); i++) {
			Attendee currentAttendee = mAttendees.get(i);
			
			if (currentAttendee.code.equals(code)) {
				position = i;
				break;
			}
		}
		
		return position;
	}
	
	public void setAttendeeAtPosition(Attendee attendee, int position) {
		// Updates only the flag, without calling syncAttendeesState, so section letters, header
		// positions and ticket types stay as they were and are only correct if the replacement
		// keeps the same first letter.
		mAttendees.set(position, attendee);
		
		if (attendee.checkedAt != null && !attendee.checkedAt.equals("null")) {
			mIsCheckedIn[position] = true;
		} else {
			mIsCheckedIn[position] = false;
		}
		
		notifyDataSetChanged();
	}
	
	public List<String> getTicketTypes() {
		return mTicketTypes;
	}

	/**
	 * Methods for creating filter and keep list view and 
	 * the list entries in sync internally
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public Filter getFilter() {
		// Android runs performFiltering off the UI thread and publishResults on it.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				CharSequence filterString = constraint.toString().toLowerCase();
				
				FilterResults results = new FilterResults();
				
				// Filters the fragment's full list, not this adapter's current list, so a wider
				// query can bring back attendees that a narrower one removed.
				final List<Attendee> content = mEventAttendeesFragment.getAttendees();

				// An empty query keeps every attendee the fragment accepts. Otherwise the
				// accent-stripped lowercase name must contain the accent-stripped lowercase query,
				// so "ção" matches "Conceição".
				if (filterString == null || filterString.toString().length() == 0) {
					final List<Attendee> all = new ArrayList<Attendee>();
					
					for (Attendee attendee : content){
						final String query = removeAccents(filterString.toString());
						String formattedAttendeeName = removeAccents(attendee.name.toLowerCase());
						Log.d("Checkin Bradarex", "QUERY: " + query + " FORMATTED: " + formattedAttendeeName);
						
						if (mEventAttendeesFragment.isAttendeeAccepted(attendee)){
							all.add(attendee);
						}
					}
					results.values = all;
					results.count = all.size();
				}else {
					final List<Attendee> found = new ArrayList<Attendee>();
					
					for (Attendee attendee : content){
						final String query = removeAccents(filterString.toString());
						final String formattedAttendeeName = removeAccents(attendee.name.toLowerCase());
						
						Log.d("Checkin Bradarex", "QUERY: " + query + " FORMATTED: " + formattedAttendeeName);
						
						if (formattedAttendeeName.contains(query) && mEventAttendeesFragment.isAttendeeAccepted(attendee)){
							found.add(attendee);
						}
					}
					results.values = found;
					results.count = found.size();
				}
				
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				List<Attendee> values = (List<Attendee>)results.values;
				// The filtered list replaces mAttendees, so header positions, sections and
				// check-in flags are rebuilt against it before the view refreshes.
				mAttendees = values;
				
				syncAttendeesState();
				
				notifyDataSetChanged();
			}
		};
	}
}
