/*
 * Turns each scanned barcode into an attendee check-in. The callback set in onCreate splits the
 * decoded text on colons and passes the second part to the hosting EventAttendeesListActivity. The
 * scanner then gets that activity's boolean answer back.
 */
package br.com.bradarex.checkin.fragments;

import android.os.Bundle;

import br.com.bradarex.checkin.activities.EventAttendeesListActivity;

import com.google.zxing.Result;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

public class QRCodeScannerFragment extends BarCodeScannerFragment {
        
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setmCallBack(new IResultCallback(){

            @Override
            public boolean result(Result lastResult) {
                // Text with no colon, e.g. "ABC", gives one part and returns false without calling
                // the activity. "T:123:x" checks in code "123". The host must be an
                // EventAttendeesListActivity or the cast throws.
                String[] qrCodeStringParts = lastResult.toString().split(":");
                boolean checkinAttendeeWithCode = false;
                if (qrCodeStringParts.length > 1){
                    String code = qrCodeStringParts[1];
                    checkinAttendeeWithCode = ((EventAttendeesListActivity)getActivity()).checkinAttendeeWithCode(code);
                }
                return checkinAttendeeWithCode;
            }
            
        });
    }
}
