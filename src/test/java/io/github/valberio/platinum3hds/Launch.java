/*
 * Runs MainActivity under Robolectric and prints every button's state and the log text. start
 * calls install, builds the activity from the launcher intent, then hands it to settle. settle
 * pumps the main looper until the work started by the activity has finished. views walks the
 * layout, and button and log find the controls to report. MainActivityTest reuses install, settle,
 * button and log.
 */
package io.github.valberio.platinum3hds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here, where Robolectric is the Android host: {@code mvn -q test -Dtest=Launch [-Drom=FILE]}.
 * It does the host's part only. It points nativeLibraryDir at the stand-in builder in stubs/ (the
 * package installer's part); with -Drom it copies FILE into the app's external files folder (what
 * adb push does) and starts MainActivity with the "rom" extra naming the copy, else it starts it from
 * the launcher. It then runs the main looper until "Choose your ROM" is enabled again and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        // install runs before buildActivity, so the changed nativeLibraryDir is already in place
        // when MainActivity's lifecycle callbacks run.
        Application app = install();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String rom = System.getProperty("rom");
        if (rom != null)
        {
            // Only the file name of -Drom is kept: -Drom=/tmp/game.nds becomes game.nds inside
            // getExternalFilesDir(null). REPLACE_EXISTING lets a rerun overwrite the earlier copy.
            File copy = new File(app.getExternalFilesDir(null), new File(rom).getName());
            Files.copy(new File(rom).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            intent.putExtra("rom", copy.getPath());
        }
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // settle starts polling.
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(activity);
        // Each button prints as "[text] enabled" or "[text] disabled", in the breadth-first order
        // given by views.
        for (View view : views(activity))
            if (view instanceof Button)
                System.out.println("[" + ((Button) view).getText() + "] "
                    + (view.isEnabled() ? "enabled" : "disabled"));
        System.out.println(log(activity).getText());
    }

    // Points the application's nativeLibraryDir at the stand-in builder.
    static Application install()
    {
        Application app = RuntimeEnvironment.getApplication();
        // A relative "stubs" resolves against the test JVM's working directory, so the run must
        // start from the folder that holds stubs/.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        return app;
    }

    // Runs what the workers post to the main looper until "Choose your ROM" is enabled again.
    static void settle(Activity activity) throws InterruptedException
    {
        // The button is looked up once, before polling, so it must already be in the layout or an
        // AssertionError ends the run.
        Button pick = button(activity, "Choose your ROM");
        // Polls every 10 ms for at most 30 seconds; on timeout it returns without failing, leaving
        // the screen in whatever state it had reached.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            // idle() runs every task queued on the main looper, including those posted by workers
            // since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (pick.isEnabled())
                return;
        }
    }

    /**
     * Breadth-first walk from android.R.id.content, so decor views are left out. The list is both
     * queue and result: children are appended while i moves forward.
     */
    static List<View> views(Activity activity)
    {
        List<View> all = new ArrayList<>();
        all.add(activity.findViewById(android.R.id.content));
        for (int i = 0; i < all.size(); i++)
            if (all.get(i) instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) all.get(i)).getChildCount(); j++)
                    all.add(((ViewGroup) all.get(i)).getChildAt(j));
        return all;
    }

    /**
     * Returns the first Button in walk order whose text matches exactly, including case.
     */
    static Button button(Activity activity, String text)
    {
        for (View view : views(activity))
            if (view instanceof Button && ((Button) view).getText().toString().equals(text))
                return (Button) view;
        throw new AssertionError("no button " + text);
    }

    /**
     * The log is the first ScrollView's first child; a child that is not a TextView throws
     * ClassCastException.
     */
    static TextView log(Activity activity)
    {
        for (View view : views(activity))
            if (view instanceof ScrollView)
                return (TextView) ((ScrollView) view).getChildAt(0);
        throw new AssertionError("no log");
    }
}
