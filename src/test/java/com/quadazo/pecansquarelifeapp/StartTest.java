/*
 * End-to-end start from empty state: the splash logs in as a guest and starts MainActivity, which
 * the test then builds from that same intent. After the menu list has its adapter, the test prints
 * the activity reached and the top fragment, if any, and renders the window's decor view into a
 * PNG file. NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.quadazo.pecansquarelifeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: SplashActivity against the stand-in server reaches MainActivity as a guest.
 * It prints the screen reached and saves it to target/start.png (the README's start command).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void splashLogsInAsGuestAndOpensMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = awaitStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A non-empty token shows that the guest login reached the server and was stored.
        assertFalse(prefs().getUserToken().isEmpty());

        // MainActivity is built from the exact intent the splash started, so any extras it carried
        // arrive as they would on a device.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The menu list's adapter lookup is handed to await before anything is drawn, so the
        // screenshot shows the menus rather than an empty list.
        await(() -> ((androidx.recyclerview.widget.RecyclerView) main.get().findViewById(R.id.activity_main_rv_menus)).getAdapter());
        // The fragment may be null, in which case the printed line leaves out the part after the
        // activity name.
        androidx.fragment.app.Fragment top = main.get().getSupportFragmentManager().findFragmentById(main.get().getFullContainerId());
        System.out.println("Start: SplashActivity -> " + main.get().getClass().getSimpleName() + " (guest)"
                + (top != null ? ", showing " + top.getClass().getSimpleName() : ""));
        View root = main.get().getWindow().getDecorView();
        // The bitmap matches the laid-out decor view; a zero width or height would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
