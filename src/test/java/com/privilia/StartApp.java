/*
 * Runs both as a JUnit test and as a program: main runs the single test through JUnitCore, prints
 * each failure's trace and exits with 0 on success, 1 otherwise. The test waits for the home
 * content, lays the screen out at a fixed 480 by 800, draws it into a bitmap saved as PNG, then
 * prints the visible texts.
 */
package com.privilia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs StartActivity under Robolectric against the bookstore server stand-in, writes
 * a picture of the screen to target/start.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		final View screen = activity.getWindow().getDecorView();
		waitFor(() -> texts(screen).contains("长河落日"));
		Thread.sleep(1000); // images
		waitFor(() -> true);
		// Measured and laid out explicitly, so the bitmap drawn below has exactly this size;
		// NATIVE graphics mode makes the draw produce real pixels.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/start.png");
		for (String text : texts(screen)) {
			System.out.println(text);
		}
	}
}
