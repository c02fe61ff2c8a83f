/*
 * Launches whichever activity the manifest marks as the launcher and lets it load its first feed
 * through the HTTP proxy on port stub.port. It then prints each loaded row's list style, title and
 * source, and saves a picture of the whole window. The proxy properties are set before the app
 * makes any call and are cleared in finally, so later code in the same JVM connects directly.
 */
package hd.video.player;

import static hd.video.player.TestServer.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import hd.video.player.ui.adapters.StreamAdapter;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app as a user starts it, against the stand-in server in stubs/ (see README). Not part of
 * the test suite: selected with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class RunApp {

    @SuppressWarnings("unchecked")
    @Test
    public void run() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("stub.port", "8099"));
        try {
            App app = App.getInstance();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The activity class is taken by name from the launch intent's component, so the run
            // follows whatever the manifest names.
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
            waitFor(() -> list.getChildCount() > 0);
            // Give the rows' images a moment to arrive, then let the main looper draw them.
            Thread.sleep(1500);
            // A condition that is already true skips the loop, so this call only drains the main
            // looper once.
            waitFor(() -> true);
            StreamAdapter adapter = (StreamAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // A position where getItem gives null holds no article and prints nothing.
                if (adapter.getItem(i) != null) {
                    System.out.println("row " + i + ": list style " + adapter.getItem(i).getListStyle() + " | "
                            + adapter.getItem(i).getTitle() + " | " + adapter.getItem(i).getSource());
                }
            }

            View root = activity.getWindow().getDecorView();
            // The decor view has already been laid out at the size set by the w411dp-h820dp
            // qualifiers, so the bitmap matches the window.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file is written under target/ relative to the working directory, and
            // try-with-resources closes it even if compressing fails.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screenshot.png");
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
