/*
 * Feeds FilappCameraActivity's previewCallback NV21 frames drawn from ZXing QR encodings, and
 * creates the activity with and without the camera permission to check the request and the
 * rationale dialog. In the decoding test the camera's preview size is set to SIDE by SIDE so the
 * callback reads each frame at that size.
 */
package com.belrato.soler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The scanner: preview frames decoded by ZXing, and the camera permission paths. */
@RunWith(RobolectricTestRunner.class)
public class FilappCameraActivityTest {
    private static final int SIDE = 240;

    /** A preview frame (NV21, luminance first) of the QR code of text, or a blank one. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds SIDE*SIDE luminance bytes followed by half as many chroma bytes. For 240 that
        // is 57600 + 28800 = 86400. A null text gives an empty BitMatrix, so the frame is all
        // white.
        byte[] frame = new byte[SIDE * SIDE * 3 / 2];
        BitMatrix code = text == null ? new BitMatrix(SIDE) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIDE, SIDE);
        for (int i = 0; i < frame.length; i++)
            frame[i] = i < SIDE * SIDE && code.get(i % SIDE, i / SIDE) ? 0 : (byte) (i < SIDE * SIDE ? 255 : 128);
        return frame;
    }

    @Test
    public void theFirstDecodedFrameIsReturnedAsTuid() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FilappCameraActivity activity = Robolectric.buildActivity(FilappCameraActivity.class).setup().get();
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(SIDE, SIDE);
        camera.setParameters(parameters);

        // The blank frame must leave the activity running. The QR frame must finish it with
        // RESULT_OK and the encoded text returned as "tuid".
        activity.previewCallback.onPreviewFrame(frame(null), camera);
        assertFalse(activity.isFinishing());
        activity.previewCallback.onPreviewFrame(frame(TicketListActivityTest.QR), camera);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(TicketListActivityTest.QR, shadowOf(activity).getResultIntent().getStringExtra("tuid"));
    }

    @Test
    public void withoutPermissionItAsksTheSystemOrExplainsAndOpensSettings() {
        // Only create() runs and no permission is granted, so the camera permission must be
        // requested with request code 1.
        FilappCameraActivity asked = Robolectric.buildActivity(FilappCameraActivity.class).create().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(asked).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(asked).getLastRequestedPermission().requestCode);

        // Once the rationale is flagged, creating the activity shows the explanation dialog.
        // Idling the looper lets the positive click's work run, which must open the app details
        // settings.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        FilappCameraActivity explained = Robolectric.buildActivity(FilappCameraActivity.class).create().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(explained.getString(R.string.CAMERA_PERMISSION_ERROR), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(explained).getNextStartedActivity().getAction());
    }
}
