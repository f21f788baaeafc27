package org.welvovan.mangawatchman.activity;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.welvovan.mangawatchman.StartTest;

/** Shared steps of the reading, SD-card and edit tests (not a test). */
public class ReaderSteps {

	/** The launcher's intent, the splash's 3 s, then the main screen. */
	public static MainActivity start() {
		// StartTest.start covers the splash. The loop below drains every activity started so far,
		// such as the change log, so a test's getNextStartedActivity sees only what that test
		// triggers.
		MainActivity main = StartTest.start();
		// the change log shown at a first start
		while (shadowOf(main).getNextStartedActivity() != null || shadowOf(main).getNextStartedActivityForResult() != null)
			;
		return main;
	}

	/**
	 * A solid red PNG of w by h pixels. Tests use the width to tell images apart.
	 */
	public static byte[] pngBytes(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static File png(String path) throws IOException {
		File f = new File(path);
		// Creates missing folders. An existing file is overwritten.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(pngBytes(8, 12));
		}
		return f;
	}

	/** A zip whose .png entries hold tiny images and whose other entries hold text. */
	public static File zip(String path, String... entries) throws IOException {
		File f = new File(path);
		f.getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
			for (String e : entries) {
				zos.putNextEntry(new ZipEntry(e));
				// Non-PNG entries get four bytes of text, so they are not images.
				zos.write(e.endsWith(".png") ? pngBytes(8, 12) : "text".getBytes());
				zos.closeEntry();
			}
		}
		return f;
	}

}
