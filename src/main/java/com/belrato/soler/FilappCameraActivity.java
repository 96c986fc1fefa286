/*
 * Scans QR codes from the camera preview and returns the first decoded text as the tuid extra with
 * RESULT_OK. openCamera handles the camera permission. onCreate, onResume and
 * onRequestPermissionsResult each attach a CameraPreview that receives previewCallback and
 * autoFocusCallback. Every preview frame goes to a ZXing QRCodeReader, and while scanning is true
 * autofocus is retriggered one second after each focus completes. The camera is released on pause
 * and destroy and reopened on resume, and permissionRequested keeps a pending permission prompt
 * from building a preview.
 */
package com.belrato.soler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.qrcode.QRCodeReader;

public class FilappCameraActivity extends Activity {
	private Camera camera;
	private CameraPreview cameraPreview;
	private FrameLayout previewContainer;
	/**
	 * Cleared on a successful decode and on release, which stops the autofocus loop.
	 */
	private boolean scanning = true;
	/**
	 * True while a rationale dialog or system permission request is pending. While it is set,
	 * openCamera calls Camera.open without asking again and callers build no preview.
	 */
	private boolean permissionRequested = false;
	private Vibrator vibrator;
	private Handler handler = new Handler();

	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Reposts whether or not focusing succeeded, so focus is retried once a second for as
			// long as autoFocusRunnable keeps calling autoFocus.
			handler.postDelayed(autoFocusRunnable,1000);
		}
	};
	private Runnable autoFocusRunnable = new Runnable() {
		@Override
		public void run() {
			// scanning is tested first, so once releaseCamera has cleared it and set camera to
			// null, a delayed run stops here without touching the camera.
			if (scanning && !camera.getParameters().getFocusMode().contentEquals(Camera.Parameters.FOCUS_MODE_FIXED)){
				camera.autoFocus(autoFocusCallback);
			}
		}
	};
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			final Camera.Size previewSize = camera.getParameters().getPreviewSize();
			if (cameraPreview.focusFixed)
				findViewById(R.id.tv_no_autofocus).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.tv_no_autofocus).setVisibility(View.GONE);

			com.google.zxing.Result rawResult = null;
			// The source covers the whole frame, uncropped and not mirrored, and reads only the
			// leading width by height luminance bytes. A 640 by 480 preview uses the first 307200
			// bytes.
			com.google.zxing.PlanarYUVLuminanceSource source = new com.google.zxing.PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,0,0,previewSize.width,previewSize.height, false);
			com.google.zxing.BinaryBitmap binaryBitmap = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
			QRCodeReader reader = new QRCodeReader();

			// NotFound, Checksum and Format exceptions mean no readable code in this frame. They
			// are ignored and the next frame is tried.
			try {
				rawResult = reader.decode(binaryBitmap);
			} catch (com.google.zxing.NotFoundException e) {

			} catch (com.google.zxing.ChecksumException e) {

			} catch (com.google.zxing.FormatException e) {

			}

			if (rawResult != null) {
				if (vibrator!=null)
					vibrator.vibrate(100);
				// Scanning stops and the preview callback is removed before returning, so later
				// frames cannot produce a second result.
				scanning = false;
				FilappCameraActivity.this.camera.setPreviewCallback(null);
				FilappCameraActivity.this.camera.stopPreview();
				returnTuid(rawResult.getText());
			}
		}
	};
	private void returnTuid(String tuid){
		Intent intent = new Intent();
		intent.putExtra("tuid",tuid);
		setResult(RESULT_OK,intent);
		finish();
	}

	/**
	 * The preview view is removed and its surface callback detached before the camera is released.
	 * The null check makes a second call, such as onDestroy after onPause, do nothing. Setting
	 * camera to null is what lets onResume open it again.
	 */
	private void releaseCamera() {
		if (camera != null) {
			previewContainer.removeView(cameraPreview);
			scanning = false;
			cameraPreview.getHolder().removeCallback(cameraPreview);
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}
	/**
	 * Returns an open camera, or null when permission is missing or Camera.open fails. Without
	 * permission it shows the rationale dialog when the system asks for one, or else requests
	 * CAMERA with request code 1, which onRequestPermissionsResult checks. Both dialog buttons
	 * clear permissionRequested, and the positive one starts the intent from
	 * NotificationHelper.createAppSettingsIntent.
	 */
	public Camera openCamera() {
		Camera c = null;
		if (permissionRequested || android.support.v4.content.ContextCompat.checkSelfPermission(FilappCameraActivity.this, android.Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED) {
            try {
                c = Camera.open(); // attempt to get a Camera instance
            } catch (SecurityException se){
                Log.e("CAMERA_ACTIVITY","Can't access CAMERA (NOT allowed)");
            } catch (Exception e) {
                Log.e("CAMERA_ACTIVITY","Couldn't open Camera."+e.getLocalizedMessage());
            }
		} else if (!permissionRequested){
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.CAMERA)){
                permissionRequested = true;
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setMessage(R.string.CAMERA_PERMISSION_ERROR)
				.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						permissionRequested = false;
					}
				})
				.setPositiveButton(R.string.GO_APP_SETTINGS, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						permissionRequested = false;
						Intent intent = NotificationHelper.createAppSettingsIntent(getBaseContext(),"com.belrato.soler");
						startActivity(intent);
					}
				});
				AlertDialog alert = b.create();
				alert.show();
			} else {
				permissionRequested = true;
				android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 1);
			}
		}
		return c; // returns null if camera is unavailable
	}

	public void goBack(View v){
		finish();
	}

	/**
	 * Locks portrait and opens the camera. If a permission prompt is pending, no preview is built
	 * and scanning stays off. The preview is then built later by onRequestPermissionsResult or
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filapp_beta);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Create an instance of Camera
		camera = openCamera();
		if (!permissionRequested) {
            // Create the preview view and add it to the preview container.
            cameraPreview = new CameraPreview(
                    this, camera, previewCallback, autoFocusCallback
            );
            previewContainer = (FrameLayout) findViewById(R.id.cameraPreview);
            previewContainer.addView(cameraPreview);
        } else scanning = false;

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		Typeface roboto = Typeface.createFromAsset(getAssets(),"fonts/roboto/RobotoCondensed-Bold.ttf");
		((TextView)findViewById(R.id.tv_place_your_ticket)).setTypeface(roboto);
		((TextView) findViewById(R.id.bttn_goBack)).setTypeface(roboto);
		((TextView) findViewById(R.id.tv_no_autofocus)).setTypeface(roboto);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		releaseCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();              // release the camera immediately on pause event
	}

	/**
	 * An empty permissions array, as for an interrupted request, is ignored. After a grant with no
	 * camera yet, the camera is opened and a preview built; a denial only clears the pending flag.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissions.length > 0) {
			if (requestCode == 1) {
                permissionRequested = false;
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED && camera == null){
					// Obtain the camera after permission has been granted
					camera = openCamera();
					scanning = true;
					// Create the preview view and add it to the preview container.
					cameraPreview = new CameraPreview(
							this, camera, previewCallback, autoFocusCallback
					);
					previewContainer = (FrameLayout) findViewById(R.id.cameraPreview);
					previewContainer.addView(cameraPreview);
				}
			}
		}
	}

	/**
	 * Also runs right after onCreate, where a camera that is already open is kept. The reopen path
	 * mostly follows an onPause that released the camera.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (camera == null) {
			camera = openCamera();
			if (!permissionRequested) {
				scanning = true;
				// A preview left by a camera that failed to open is replaced, not stacked.
				if (previewContainer != null) previewContainer.removeView(cameraPreview);
				// Create the preview view and add it to the preview container.
				cameraPreview = new CameraPreview(
						this, camera, previewCallback, autoFocusCallback
				);
				previewContainer = (FrameLayout) findViewById(R.id.cameraPreview);
				previewContainer.addView(cameraPreview);
			} else
				scanning = false;
		}
	}
}
