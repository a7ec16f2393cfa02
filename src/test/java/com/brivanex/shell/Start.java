package com.brivanex.shell;

import static com.brivanex.shops.Shops.texts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brivanex.BrivaNexActivity;

/**
 * The start (README "## Start"): with the stand-in server up, launches the app's launcher
 * activity under Robolectric as a device would (and runs the service it starts), prints the
 * texts on the screen and writes a PNG of the window to target/brivanex-start.png.
 * Not a test: run it with -Dtest=Start.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends OnDevice {

	@Test
	public void start() throws Exception {
		BrivaNexActivity main = launch();
		// Runs the service the launch started, so anything it shows is on screen before the texts
		// are read.
		runStartedService();

		System.out.println("== " + main.getClass().getSimpleName() + ", tab \"" + main.getTabHost().getCurrentTabTag()
				+ "\" showing " + screen(main).getClass().getSimpleName());
		System.out.println(String.join("\n", texts(main.getWindow().getDecorView())));
		// getShownDialogs also lists dialogs already dismissed, hence the isShowing check.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				System.out.println("== dialog");
				System.out.println(String.join("\n", texts(d.getWindow().getDecorView())));
			}
		}

		View window = main.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out.
		Bitmap png = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(png));
		// The output directory comes from the build.dir property and defaults to "target".
		File out = new File(System.getProperty("build.dir", "target"), "brivanex-start.png");
		try (OutputStream o = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument of 100 is ignored.
			png.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("== window picture: " + out.getPath());
	}
}
