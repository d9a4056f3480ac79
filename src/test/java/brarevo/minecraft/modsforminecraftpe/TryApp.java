/*
 * A diagnostic run that asserts nothing. It follows the splash screen's hand-off into
 * MainActivity, letting through only an exception thrown by verifyPackage. It then sizes
 * MainActivity's window to the display, prints the visible text and saves a rendering. Native
 * graphics mode makes drawing onto the Bitmap produce real pixels.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do (README "Start the app"): the launcher under MyApplication, then
 * the main screen, whose start the package check stops. Prints what the screen shows and writes it
 * to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TryApp {

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashActivity started " + next.getComponent().getClassName()
                + (splash.isFinishing() ? " and finished" : ""));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next);
        try {
            main.setup();
            System.out.println("MainActivity started");
        } catch (RuntimeException e) {
            // Any failure not thrown inside verifyPackage is rethrown.
            if (!"verifyPackage".equals(e.getStackTrace()[0].getMethodName())) {
                throw e;
            }
            System.out.println("The package check utils.AdManager.verifyPackage() stopped the start of MainActivity: " + e);
        }
        // The activity object exists even when setup stopped partway, so its window can still be
        // measured and drawn.
        View screen = main.get().getWindow().getDecorView();
        // Measuring EXACTLY at the display size and laying out at the origin gives the decor view
        // real bounds before it is drawn.
        int width = splash.getResources().getDisplayMetrics().widthPixels;
        int height = splash.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        System.out.println("The screen shows:");
        if (!printTexts(screen)) {
            System.out.println("  no text: the empty layout of activity_main, tabs not set up");
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and writing fails if the target directory
        // does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath() + " (" + width + "x" + height + ")");
    }

    /**
     * Depth-first walk that skips a view and its whole subtree unless VISIBLE, prints non-empty
     * TextView text, and returns whether anything was printed; the |= still visits every child
     * after one has printed.
     */
    private static boolean printTexts(View view) {
        boolean printed = false;
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
            printed = true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printed |= printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
        return printed;
    }
}
