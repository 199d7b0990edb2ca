package com.ralnotor.troposphere;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): plays the host's part. Starts the stand-in server and the app's
 * activity, lets the first jump finish, prints the text on the screen and the shown page's URL and
 * HTML (Robolectric's WebView draws no text), and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws Exception {
        TroposphereActivity activity = App.start().get();
        App.idle(500);
        App.waitUntil(() -> App.screenText(activity).contains("page "));
        System.out.println("---- screen ----\n" + App.screenText(activity) + "----------------");
        System.out.println("---- page's HTML ----\n" + AppStoreTest.html(App.page(activity)) + "----------------");
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
