/*
 * A Robolectric test of looking up a book by barcode, once scanned with a shadowed camera and once
 * typed in, both ending in a search for the same ISBN. A back camera and the camera permission are
 * registered before the capture screen starts. The test then fires the preview surface's callbacks
 * and the camera's preview callback by hand: first with a blank frame, then with one drawn by
 * frame using ZXing's EAN-13 writer. Created media players are collected to check the beep, and
 * assertFound checks that the search finds the book.
 */
package com.privilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppTestCase {

	/**
	 * The same barcode is drawn into the frame, typed into the input screen and expected as the
	 * search keyword.
	 */
	private static final String ISBN = "9787301001738";

	@Test
	public void scannedOrTypedBarcodeFindsItsBook() throws Exception {
		// 手机的后置相机（竖屏，传感器转 90 度），已允许使用相机
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A sensor turned by 90 degrees is why frame draws the bars along the frame's rows rather
		// than across them.
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// Granting the permission in advance lets the capture screen open the camera without
		// asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every media source reports a 300 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// Each created player's shadow is kept, so the count and the state of the beep can be
		// checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		StartActivity host = Robolectric.buildActivity(StartActivity.class).setup().get();
		Activity home = host.getLocalActivityManager().getCurrentActivity();
		home.findViewById(R.id.barcode_btn).performClick();
		// The click in the embedded home tab is recorded on the host, so follow reads it from
		// there.
		final CaptureActivity capture = follow(host, CaptureActivity.class);
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		// Robolectric creates no real surface, so each registered callback is told the surface
		// exists. This lets the capture screen open the camera and start the preview.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// The screen's camera is read from its mCamera field by reflection.
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An all-zero frame of NV21 size (width × height luminance bytes plus half as many chroma
		// bytes) has no barcode. Only the next frame gives a result, and exactly one beep player
		// is expected.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		shadowOf(camera).invokePreviewCallback(frame(size.width, size.height));
		// The capture screen finishes once a frame decodes.
		waitFor(() -> capture.isFinishing());
		assertEquals(1, players.size());
		assertEquals(R.raw.beep, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertFound(follow(capture, SearchResultActivity.class));

		// 手动输入：空的提示，输入的条码同样搜索
		home.findViewById(R.id.barcode_btn).performClick();
		CaptureActivity manual = follow(host, CaptureActivity.class);
		manual.findViewById(R.id.barcode_btn).performClick();
		InputBarcodeActivity input = follow(manual, InputBarcodeActivity.class);
		// Submitting the empty box shows an alert and starts nothing.
		input.findViewById(R.id.okbtn).performClick();
		assertEquals(input.getString(R.string.please_input_barcode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		type(input, R.id.inputbarcode, ISBN);
		input.findViewById(R.id.okbtn).performClick();
		assertFound(follow(input, SearchResultActivity.class));
	}

	/**
	 * A preview frame (NV21: luminance first) of the book's EAN-13 barcode held level before the phone: the sensor
	 * lies turned by 90 degrees, so the bars run along the frame's rows.
	 */
	private static byte[] frame(int width, int height) throws Exception {
		// The writer gets the frame's height as its width and the other way round, and get(y, x)
		// swaps them back. Each frame row therefore takes one module of the barcode across its
		// whole length.
		BitMatrix code = new EAN13Writer().encode(ISBN, BarcodeFormat.EAN_13, height, width);
		// Only the luminance plane is filled; the chroma half of the buffer stays zero.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Dark bars are written as 20 and light space as 230, which gives strong contrast
				// in luminance.
				frame[y * width + x] = (byte) (code.get(y, x) ? 20 : 230);
			}
		}
		return frame;
	}

	private static void assertFound(final SearchResultActivity result) throws Exception {
		assertEquals(ISBN, result.getIntent().getStringExtra("keyword"));
		final ListView list = (ListView) result.findViewById(R.id.category_list);
		// An ISBN search is expected to return exactly one book.
		waitFor(() -> list.getCount() == 1);
		assertTrue(texts(list.getAdapter().getView(0, null, list)).toString(), texts(list.getAdapter().getView(0, null, list)).contains("长河落日"));
	}

	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent it returns, so each call follows the next
		// screen started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
