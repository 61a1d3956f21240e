/*
 * Shows the attendee-list filter dialog: a ticket-type spinner with an "all" entry first, two
 * spinners bounding a range of name initials, and a hide-checked box, all preset from the current
 * Settings. newInstance, or onCreate after recreation, supplies the lists and settings that
 * onCreateDialog reads. Choosing a start initial rebuilds the end spinner in onItemSelected so the
 * end stays after the start. OK builds a fresh Settings from the controls and hands it to the
 * listener; cancel just closes.
 */
package br.com.bradarex.checkin.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import br.com.bradarex.checkin.R;
import br.com.bradarex.checkin.models.Settings;

import java.util.ArrayList;
import java.util.List;

public class SettingsDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener{
    
    public interface SettingsDialogListener {
        public void onSettingsConfirmed(Settings settings);
    }
    
    /**
     * Receives the Settings built when OK is pressed.
     */
    private SettingsDialogListener mListener;
    
    private List<String> mTicketTypes;
    
    /**
     * Ordered initials; the "from" spinner shows all but the last and the "to" spinner all but the
     * first, so a range always spans at least two letters.
     */
    private List<String> mNameInitials;
    
    private Spinner mTicketTypeSpinner;
    
    private Spinner mNameInitialFromSpinner;
    
    private Spinner mNameInitialToSpinner;
    
    private CheckBox mHideCheckedCheckbox;
    
    /**
     * Read only to preset the controls; OK never changes it and sends a new object instead.
     */
    private Settings mCurrentSettings;
    
    private boolean mFirstTime;
    
    /**
     * The lists and listener are stored by reference, not copied, and are needed before
     * onCreateDialog runs. Copies of the lists and settings also go into the arguments, from which
     * onCreate rebuilds a dialog that the system recreates, e.g. on rotation.
     */
    public static SettingsDialogFragment newInstance(Settings currentSettings, List<String> ticketTypes, List<String> nameInitials, SettingsDialogListener listener) {
        SettingsDialogFragment f = new SettingsDialogFragment();
        f.mTicketTypes = ticketTypes;
        f.mNameInitials = nameInitials;
        f.mListener = listener;
        f.mCurrentSettings = currentSettings;
        Bundle args = new Bundle();
        args.putStringArrayList("ticketTypes", new ArrayList<String>(ticketTypes));
        args.putStringArrayList("nameInitials", new ArrayList<String>(nameInitials));
        args.putString("ticketType", currentSettings.ticketType);
        args.putBoolean("allTicketTypes", currentSettings.allTicketTypes);
        args.putString("nameInitialFrom", currentSettings.nameInitialFrom);
        args.putString("nameInitialTo", currentSettings.nameInitialTo);
        args.putBoolean("hideChecked", currentSettings.hideChecked);
        f.setArguments(args);
        return f;
    }
    
    /**
     * A recreated dialog gets no newInstance call: its values come back from the arguments, and
     * the hosting activity is its listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Bundle args = getArguments();
            mTicketTypes = args.getStringArrayList("ticketTypes");
            mNameInitials = args.getStringArrayList("nameInitials");
            mCurrentSettings = new Settings();
            mCurrentSettings.ticketType = args.getString("ticketType");
            mCurrentSettings.allTicketTypes = args.getBoolean("allTicketTypes");
            mCurrentSettings.nameInitialFrom = args.getString("nameInitialFrom");
            mCurrentSettings.nameInitialTo = args.getString("nameInitialTo");
            mCurrentSettings.hideChecked = args.getBoolean("hideChecked");
            mListener = (SettingsDialogListener) getActivity();
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_settings_dialog, null);
        builder.setView(view);
        
        mTicketTypeSpinner = (Spinner) view.findViewById(R.id.settings_dialog_ticket_type_spinner);
        mNameInitialFromSpinner = (Spinner) view.findViewById(R.id.settings_dialog_name_initial_from_spinner);
        mNameInitialToSpinner = (Spinner) view.findViewById(R.id.settings_dialog_name_initial_to_spinner);
        mHideCheckedCheckbox = (CheckBox) view.findViewById(R.id.settings_dialog_hide_checked_checkbox);
        
        // The "all ticket types" label sits at position 0, so real types start at 1 and indexOf on
        // this list lines up with the spinner positions.
        List<String> ticketTypeSpinnerDataSource = new ArrayList<String>();
        ticketTypeSpinnerDataSource.add(this.getActivity().getString(R.string.all_ticket_types));
        ticketTypeSpinnerDataSource.addAll(mTicketTypes);
        ArrayAdapter<String> ticketTypeAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_item_settings, ticketTypeSpinnerDataSource);
        mTicketTypeSpinner.setAdapter(ticketTypeAdapter);
        int ticketTypeIndex = ticketTypeSpinnerDataSource.indexOf(mCurrentSettings.ticketType);
        // If all types was saved, or the saved type is no longer listed, nothing is selected and
        // the spinner stays on position 0, "all".
        if (ticketTypeIndex != -1 && !mCurrentSettings.allTicketTypes) {
            mTicketTypeSpinner.setSelection(ticketTypeIndex);
        }
        
        if (mNameInitials.size() > 0){
            // With initials [A,B,C,D], "from" offers [A,B,C]. subList is a view backed by
            // mNameInitials, so that list must not be changed while the dialog shows.
            List<String> nameInitialsFrom = mNameInitials.subList(0, mNameInitials.size() - 1);
            ArrayAdapter<String> nameInitialsFromAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_item_settings, nameInitialsFrom);
            mNameInitialFromSpinner.setAdapter(nameInitialsFromAdapter);
            int nameInitialFromIndex = nameInitialsFrom.indexOf(mCurrentSettings.nameInitialFrom);
            if (nameInitialFromIndex != -1) {
                mNameInitialFromSpinner.setSelection(nameInitialFromIndex);
            }
            
            // With [A,B,C,D], "to" offers [B,C,D].
            List<String> nameInitialsTo = mNameInitials.subList(1, mNameInitials.size());
            ArrayAdapter<String> nameInitialsToAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_item_settings, nameInitialsTo);
            mNameInitialToSpinner.setAdapter(nameInitialsToAdapter);
            int nameInitialToIndex = nameInitialsTo.indexOf(mCurrentSettings.nameInitialTo);
            if (nameInitialToIndex != -1) {
                mNameInitialToSpinner.setSelection(nameInitialToIndex);
            }else{
                // With no saved or known end letter, the widest range is used by selecting the
                // last initial, e.g. D.
                mNameInitialToSpinner.setSelection(nameInitialsTo.size() - 1);
            }
            
            // Attached after both spinners are set up, because onItemSelected reads the "to"
            // spinner's current item.
            mNameInitialFromSpinner.setOnItemSelectedListener(this);
        }
        
        mHideCheckedCheckbox.setChecked(mCurrentSettings.hideChecked);
        
        builder.setTitle("Filtrar por");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               Settings settings = new Settings();
               // Position 0 is the "all" entry, so it maps to a null ticketType with
               // allTicketTypes true. Any other position maps to that type's name with
               // allTicketTypes false.
               settings.ticketType = mTicketTypeSpinner.getSelectedItemPosition() == 0 ? null : (String)mTicketTypeSpinner.getSelectedItem();
               settings.allTicketTypes = mTicketTypeSpinner.getSelectedItemPosition() == 0 ? true : false;
               // Null when no initials were given, since both spinners then have no adapter.
               settings.nameInitialFrom = (String)mNameInitialFromSpinner.getSelectedItem();
               settings.nameInitialTo = (String)mNameInitialToSpinner.getSelectedItem();
               settings.hideChecked = mHideCheckedCheckbox.isChecked();
               
               mListener.onSettingsConfirmed(settings);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getDialog().cancel();
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        // Only the "from" spinner registers this listener, but the check keeps other spinners out.
        if (parent == mNameInitialFromSpinner){
            String letterTo = (String) mNameInitialToSpinner.getSelectedItem();
            // The old end letter's index is taken in the full list, so it can be compared with the
            // new start.
            int indexTo = mNameInitials.indexOf(letterTo);
            // The "to" list restarts just after the chosen start: with [A,B,C,D] and from = B
            // (position 1) it becomes [C,D].
            List<String> nameInitialsTo = mNameInitials.subList(position + 1, mNameInitials.size());
            ArrayAdapter<String> nameInitialsToAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_item_settings, nameInitialsTo);
            mNameInitialToSpinner.setAdapter(nameInitialsToAdapter);
            
            String letterFrom = (String) mNameInitialFromSpinner.getSelectedItem();
            int indexFrom = mNameInitials.indexOf(letterFrom);
            int newIndexTo = nameInitialsTo.indexOf(letterTo);
            
            // Keeps the previous end when it still lies after the start. With from = B, an old end
            // of C stays C (new index 0). An old end of B or A falls back to the last letter, D.
            if (indexFrom >= indexTo) {
                mNameInitialToSpinner.setSelection(nameInitialsTo.size() - 1);
            }else{
                mNameInitialToSpinner.setSelection(newIndexTo);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        
    }
}
