/*
 * Renders ReCamMain's first screen, or the manual form when the screen property is manual, then
 * prints each visible non-empty text and saves a 480 by 800 PNG of the window. It asserts nothing;
 * it is a way to look at the screen from a host run.
 */
package com.taltarex.recam_free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts ReCamMain on the Robolectric device (the host's part only), prints the texts the screen
 * shows and saves a picture of it as target/recam-screen.png. Not part of the test run:
 * mvn -q test -Dtest=Launcher [-Dscreen=manual]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        TestDevice.setUp();
        ReCamMain main = Robolectric.buildActivity(ReCamMain.class).setup().get();
        // Only the value manual switches to the form that menu item 2 opens.
        if ("manual".equals(System.getProperty("screen"))) {
            main.onOptionsItemSelected(new RoboMenuItem(2));
            ShadowLooper.idleMainLooper();
        }
        View root = main.getWindow().getDecorView();
        // The decor view is measured and laid out at a fixed size before drawing, since under
        // Robolectric it has no size of its own.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Action bar: " + main.getString(R.string.title_section1) + " | " + main.getString(R.string.title_section2));
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw produce real pixels for the PNG.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/recam-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/recam-screen.png");
    }

    private static void printTexts(View view) {
        // Hidden and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
