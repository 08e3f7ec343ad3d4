/*
 * Starts Main on a device with four installed packages and prints the action bar title and the
 * texts found on screen. It then renders the whole window into a 480 by 800 PNG.
 */
package com.fenroza.aqlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the launcher activity Main on a phone with a few apps, prints what the screen
 * shows and draws it to target/screen.png. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        Host.reset();
        Host.install("com.example.mail", "Mail", false, true);
        Host.install("com.example.camera", "Camera", true, true);
        Host.install("com.example.game", "Game", false, true);
        Host.install("com.example.service", "Sync Service", true, false);

        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Host.idle();
        Main main = controller.get();
        View screen = main.getWindow().getDecorView();
        System.out.println("Title: " + main.getActionBar().getTitle());
        for (String text : Host.texts(screen))
            System.out.println(text);

        // Measuring and laying out at a fixed size must come first; without it the decor view has
        // no size and draws nothing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory is missing. Try-with-resources closes
        // the stream after compress either way.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/screen.png");
    }
}
