/*
 * Manual run rather than a check, since it asserts nothing. After launch it idles the main looper
 * 20 times with 50 ms sleeps so that background image loads can deliver their results. It then
 * marks each laid-out card by whether its holder's sonido is in the stored favourites. Finally it
 * draws the decor view into a bitmap and writes that to a PNG file.
 */
package com.dorlero.fernanfloo2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Set;

/**
 * The app's start on this machine, where Robolectric is the phone: launches MainActivity at a
 * phone size, prints each card shown and saves the window to target/screen.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // About one second in total; only results already posted before the last idle reach the
        // screen.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Set<String> favoritos = PreferenceManager.getDefaultSharedPreferences(activity)
                .getStringSet("favoritos", Collections.<String>emptySet());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only holders of laid-out children are visited, so off-screen cards are not printed.
            AlbumsAdapter.MyViewHolder card = (AlbumsAdapter.MyViewHolder) list.getChildViewHolder(list.getChildAt(i));
            System.out.println(card.title.getText() + (favoritos.contains(card.sonido) ? "  [favorito]" : "  [-]"));
        }
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // A relative path, resolved against the working directory, so target must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // Quality is ignored for PNG, which is lossless.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
