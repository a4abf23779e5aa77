/*
 * Scans retail barcodes from the back camera and opens a search for the decoded text. The camera
 * follows both the surface and the activity: surfaceCreated, or onResume once a surface exists,
 * opens it, and onPause and surfaceDestroyed release it. Only one preview frame is requested at a
 * time. It is decoded on the decode HandlerThread, and the result goes back to mHandler on the
 * main thread. There a failure asks for the next frame, and a success releases the camera and
 * starts the search. When the camera needs explicit focusing, mHandler triggers autofocus again
 * every two seconds.
 */
package com.privilia;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫描条形码：相机预览帧交给 ZXing 解码，识别出的 ISBN/EAN 作为 "keyword" 打开
 * SearchResultActivity（与 InputBarcodeActivity 相同）。也可手动输入条形码。
 * 打不开相机时只显示手动输入。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, Camera.AutoFocusCallback, View.OnClickListener {

	/**
	 * Message codes for mHandler: DECODE_* come from the decode thread and AUTO_FOCUS from the
	 * main thread, while REQUEST_CAMERA tags the permission request.
	 */
	private static final int DECODE_SUCCEEDED = 11522;
	private static final int DECODE_FAILED = 11523;
	private static final int AUTO_FOCUS = 11524;
	private static final int REQUEST_CAMERA = 11525;

	private Context mContext;
	private SurfaceView mPreviewView;
	private SurfaceHolder mHolder;
	private TextView mResultText;
	private Button mInputBtn;
	private Camera mCamera;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; openCamera does nothing without it,
	 * because setPreviewDisplay needs a live surface.
	 */
	private boolean mHasSurface = false;
	/**
	 * Lets the permission dialog appear once; a later denied check falls back to manual input
	 * instead of asking again.
	 */
	private boolean mAskedPermission = false;
	/**
	 * True only when setFocusMode chose FOCUS_MODE_AUTO, which needs repeated autoFocus calls;
	 * continuous mode focuses by itself.
	 */
	private boolean mAutoFocus = false;
	// 预览相对屏幕转了 90/270 度时，解码前把亮度数据转正（一维码要横着读）
	private boolean mRotate = false;
	/**
	 * Read once per openCamera; onPreviewFrame copies them into locals for the decode job.
	 */
	private int mPreviewWidth, mPreviewHeight;
	/**
	 * Used only on the decode thread; decode resets it after every frame.
	 */
	private MultiFormatReader mReader;
	private HandlerThread mDecodeThread;
	/**
	 * Runs Runnables on mDecodeThread's looper, so decoding never blocks the UI thread.
	 */
	private Handler mDecodeHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		mContext = this;
		mPreviewView = (SurfaceView) findViewById(R.id.preview_view);
		mResultText = (TextView) findViewById(R.id.txtResult);
		mInputBtn = (Button) findViewById(R.id.barcode_btn);
		mInputBtn.setOnClickListener(this);
		mHolder = mPreviewView.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// 图书条码：EAN-13（ISBN）及其它商品码
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Limiting the formats to the EAN/UPC families keeps MultiFormatReader from trying
		// unrelated readers on every frame; TRY_HARDER trades speed for a more thorough search.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.EAN_13,
				BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		mReader = new MultiFormatReader();
		mReader.setHints(hints);
		// Started here and quit only in onDestroy, so it survives pause and resume while the
		// camera is closed and reopened.
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper());
	}

	/**
	 * Built on the main thread as a field, so it is bound to the main looper; views and the camera
	 * are touched only from here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DECODE_SUCCEEDED:
				// 已暂停（相机已关）时丢弃
				if (mCamera == null) {
					break;
				}
				// Releasing the camera first stops further preview frames before leaving the
				// screen.
				closeCamera();
				playBeep();
				String keyword = (String) msg.obj;
				mResultText.setText(keyword);
				Intent intent = new Intent(mContext, SearchResultActivity.class);
				intent.putExtra("keyword", keyword);
				startActivity(intent);
				// Finishing here means Back from the search result does not return to the scanner.
				finish();
				break;
			case DECODE_FAILED:
				// A failed frame only re-arms the one-shot callback, so frames are decoded
				// strictly one after another.
				requestFrame();
				break;
			case AUTO_FOCUS:
				if (mCamera != null) {
					try {
						mCamera.autoFocus(CaptureActivity.this);
					} catch (RuntimeException e) {
						// If autoFocus throws, the attempt is retried after 2000 ms instead of
						// giving up on focusing.
						sendEmptyMessageDelayed(AUTO_FOCUS, 2000);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// On first launch the surface does not exist yet, so surfaceCreated opens the camera;
		// after a pause the surface may still exist, and this reopens it.
		if (mHasSurface) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops pending decode results and autofocus ticks, so none of them run after the activity
		// is gone.
		mHandler.removeCallbacksAndMessages(null);
		// Stops the decode looper; Runnables still queued on it are not run.
		mDecodeThread.quit();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Runs whether the permission was granted or denied; openCamera checks again and, since
		// mAskedPermission is now true, shows manual input if it was refused.
		if (requestCode == REQUEST_CAMERA) {
			openCamera();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
		// The camera must not keep drawing to a surface that no longer exists.
		closeCamera();
	}

	/**
	 * 打开后置相机并开始预览；没有权限（拒绝后）、没有相机或打开失败时只留手动输入
	 */
	private void openCamera() {
		// Both surfaceCreated, onResume and the permission result call this, so a camera that is
		// already open is left as it is.
		if (mCamera != null || !mHasSurface) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (!mAskedPermission) {
				mAskedPermission = true;
				requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
			} else {
				showInputOnly();
			}
			return;
		}
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// The first back-facing camera wins; -1 remains when there is none, for example on a
			// device with only a front camera.
			int id = -1;
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					id = i;
					break;
				}
			}
			if (id < 0) {
				showInputOnly();
				return;
			}
			mCamera = Camera.open(id);
			setFocusMode();
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			mPreviewWidth = size.width;
			mPreviewHeight = size.height;
			// Example: sensor orientation 90 with the display at ROTATION_0 gives (90 - 0 + 360) %
			// 360 = 90; with the display at ROTATION_90 it gives 0. Adding 360 keeps the value
			// non-negative before the modulus.
			int degrees = (info.orientation - getDisplayRotation() + 360) % 360;
			mCamera.setDisplayOrientation(degrees);
			// At 90 or 270 degrees the frame buffer stays in sensor orientation while the screen
			// shows it turned, so decode rotates the data to match.
			mRotate = degrees == 90 || degrees == 270;
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			// Decoding starts on the first frame right away, and autofocus, if needed, starts
			// alongside it.
			requestFrame();
			if (mAutoFocus) {
				mHandler.sendEmptyMessage(AUTO_FOCUS);
			}
		} catch (Exception e) {
			// 相机被占用或打不开
			closeCamera();
			// Reached after closeCamera, so a half-opened camera has been released before the
			// preview is hidden.
			showInputOnly();
		}
	}

	/**
	 * Prefers continuous-picture focus, then auto focus, and records the latter in mAutoFocus; a
	 * camera with neither keeps its default mode and mAutoFocus stays false.
	 */
	private void setFocusMode() {
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			List<String> modes = parameters.getSupportedFocusModes();
			// Reset before the check, so a reopened camera never inherits a true value left over
			// from an earlier one.
			mAutoFocus = false;
			if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				mAutoFocus = true;
			}
			mCamera.setParameters(parameters);
		} catch (RuntimeException e) {
			// 对焦方式设不上就用相机默认的
		}
	}

	/**
	 * Converts Surface.ROTATION_* constants to degrees for the orientation formula in openCamera.
	 */
	private int getDisplayRotation() {
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	private void closeCamera() {
		// Removed even when no camera is open, so a pending autofocus tick cannot fire after
		// release.
		mHandler.removeMessages(AUTO_FOCUS);
		if (mCamera != null) {
			// Clearing the callback before stopPreview keeps any further frame from reaching
			// onPreviewFrame.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * 识别成功时响一声（R.raw.beep），放完释放；播放器建不起来时不响
	 */
	private void playBeep() {
		// The application context keeps the player from holding this activity, which finishes
		// right after the beep starts.
		MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.beep);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Every beep creates its own player, and each player frees itself when
					// playback ends.
					mp.release();
				}
			});
			player.start();
		}
	}

	/**
	 * Leaves the manual-input button as the only working control.
	 */
	private void showInputOnly() {
		mPreviewView.setVisibility(View.GONE);
		findViewById(R.id.viewfinder_view).setVisibility(View.GONE);
		mResultText.setVisibility(View.GONE);
	}

	/**
	 * 取下一帧：每次只取一帧，解码完（失败）再取
	 */
	private void requestFrame() {
		if (mCamera != null) {
			// setOneShotPreviewCallback delivers one frame and then clears itself, so each call
			// yields at most one onPreviewFrame.
			mCamera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		// With no buffer there is nothing to decode; asking again keeps the frame loop going.
		if (data == null) {
			requestFrame();
			return;
		}
		// Copied on the UI thread, so the job uses the size that belongs to this frame even if a
		// reopen changes the fields.
		final int width = mPreviewWidth;
		final int height = mPreviewHeight;
		mDecodeHandler.post(new Runnable() {
			@Override
			public void run() {
				decode(data, width, height);
			}
		});
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Repeats the focus cycle every 2000 ms, whether or not focusing succeeded, until
		// closeCamera removes the message.
		mHandler.sendEmptyMessageDelayed(AUTO_FOCUS, 2000);
	}

	/**
	 * 在解码线程里运行。预览帧是 NV21，前 width*height 字节是亮度
	 */
	private void decode(byte[] data, int width, int height) {
		if (mRotate) {
			// Only the Y plane is copied; the chroma bytes after width*height are ignored.
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Rotates 90 degrees clockwise: pixel (x, y) moves to row x, column height-1-y
					// of an image that is height wide. With width 4 and height 3, pixel (0,0)
					// lands at index 2 and pixel (3,2) at index 9.
					rotated[x * height + height - y - 1] = data[y * width + x];
				}
			}
			data = rotated;
			// Swaps width and height to describe the rotated buffer.
			int tmp = width;
			width = height;
			height = tmp;
		}
		Result result = null;
		try {
			// The crop covers the whole frame, and the last argument leaves the image unmirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
					0, 0, width, height, false);
			result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (Exception e) {
			// 这一帧没有条码（ReaderException）
		} finally {
			// decodeWithState keeps state between calls, so the reader is reset after every frame,
			// whether or not it found a code.
			mReader.reset();
		}
		if (result != null) {
			// Only the text goes to the UI thread, where it becomes the search keyword.
			mHandler.obtainMessage(DECODE_SUCCEEDED, result.getText()).sendToTarget();
		} else {
			mHandler.sendEmptyMessage(DECODE_FAILED);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.barcode_btn:
			// 手动输入条形码
			startActivity(new Intent(mContext, InputBarcodeActivity.class));
			// Finishing hands over to the manual screen, and onPause then releases the camera.
			finish();
			break;
		default:
			break;
		}
	}
}
