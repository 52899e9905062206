/*
 * A single test that opens Audio609922 under an installed AppHost and pumps until its services and
 * binds settle. It prints the toolbar title, the track title, the times, which of Play and Pause
 * is shown, and the texts of each row on screen. It then draws the decor view into a bitmap and
 * writes it as a PNG. The native graphics mode and the configured qualifiers decide what gets
 * drawn.
 */
package com.ixtelix.khadiii.androapp2020.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ixtelix.khadiii.androapp2020.Audio609922;
import com.ixtelix.khadiii.androapp2020.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start (mvn -q -Pstart test): opens the screen in its host, prints it, saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = AppHost.install();
        // The host is installed before the build, so binds made during create through resume reach
        // it.
        Audio609922 activity = Robolectric.buildActivity(Audio609922.class).create().start().resume().visible().get();
        // Delivers the starts, binds and worker results the lifecycle triggered before anything is
        // read from the screen.
        host.pump();
        View decor = activity.getWindow().getDecorView();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        System.out.println("Now playing: " + text(activity.findViewById(R.id.track_title)));
        System.out.println("Time: " + text(activity.findViewById(R.id.time_current)) + " / " + text(activity.findViewById(R.id.time_total)));
        System.out.println("Shows: " + (shown(activity.findViewById(R.id.play)) ? "Play " : "") + (shown(activity.findViewById(R.id.pause)) ? "Pause" : ""));
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        System.out.println("Rows:");
        // Only rows the RecyclerView has laid out as children are listed, not every adapter item.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(recycler.getChildAt(i), texts);
            System.out.println("  " + (i + 1) + ". " + String.join(" | ", texts));
        }

        // Sized from the laid-out decor. With the configured qualifiers the screen is 360 x 640 dp
        // at 2x, which is 720 x 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, so the file lands under the working directory the test runs in.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static String text(View view) {
        // Prints "(none)" when the view is missing or is not a TextView.
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "(none)";
    }

    private static boolean shown(View view) {
        return view != null && view.isShown();
    }

    private static void collectTexts(View view, List<String> texts) {
        // Views that are invisible or gone are skipped together with their children, so hidden
        // labels are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so they add no blank " | " entries.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
