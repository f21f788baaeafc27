/*
 * Starts the app the way StartTest does. It prints the text of each shown, non-empty TextView on
 * the main screen and draws the whole window into target/main-screen.png.
 */
package org.welvovan.mangawatchman;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.welvovan.mangawatchman.activity.MainActivity;

/**
 * Starts the app from its launcher as Android would (not a test: run it with
 * {@code mvn test -Dtest=LaunchApp}). Prints the texts visible on the main screen and writes
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

	@Test
	public void start() throws Exception {
		MainActivity main = StartTest.start();
		View root = main.getWindow().getDecorView();
		System.out.println("Main screen of " + main.getClass().getSimpleName() + ", title '" + main.getActionBar().getTitle() + "':");
		printTexts(root);
		// The decor view already has its laid-out size here. The qualifiers fix the screen at 360
		// by 640 dp at xhdpi, and native graphics mode makes the drawing produce real pixels.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/main-screen.png");
	}

	private static void printTexts(View v) {
		// isShown is false when the view or any ancestor is hidden, so a hidden group's whole
		// subtree is skipped.
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
