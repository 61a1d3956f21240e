/*
 * Stand-in for the zxing scanner fragment library, which is not served. The camera it drives is a
 * device, so this fragment shows a plain preview area and takes camera preview frames through
 * onPreviewFrame; it decodes them with ZXing core's QR code reader and hands each result to the
 * callback set with setmCallBack.
 */
package com.welcu.android.zxingfragmentlib;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarCodeScannerFragment extends Fragment {

    public interface IResultCallback {
        boolean result(Result lastResult);
    }

    private IResultCallback mCallBack;

    public void setmCallBack(IResultCallback callBack) {
        mCallBack = callBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView preview = new TextView(inflater.getContext());
        preview.setBackgroundColor(Color.BLACK);
        preview.setTextColor(Color.WHITE);
        preview.setGravity(Gravity.CENTER);
        preview.setText("Câmera");
        return preview;
    }

    /**
     * Decodes one preview frame, whose first width * height bytes are its luminance (the Y plane
     * of the camera's NV21 frames). Returns the callback's answer, or false when the frame holds
     * no QR code.
     */
    public boolean onPreviewFrame(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return mCallBack != null && mCallBack.result(result);
        } catch (ReaderException e) {
            return false;
        }
    }
}
