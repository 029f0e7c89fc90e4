/*
 * Tests MainActivity end to end with the builder installed from stubs/. Files made by rom are fed
 * in through the launcher, picker results, VIEW/SEND intents or the "rom" extra. Every step ends
 * in settle, so assertions see the finished log and button states. answer clicks a button, replies
 * to the activity it started, then settles. The tests check the log text, the save buttons and the
 * files in the cache and external folders.
 */
package io.github.valberio.platinum3hds;

import static io.github.valberio.platinum3hds.Launch.button;
import static io.github.valberio.platinum3hds.Launch.log;
import static io.github.valberio.platinum3hds.Launch.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * TemporaryFolder gives each test fresh files and deletes them after it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp()
    {
        app = Launch.install();
    }

    /**
     * Writes 300 zero bytes with the 4 ASCII characters of code at offsets 12 to 15. The tests use
     * CPUE as a code the builder accepts and WXYZ as one it stops on. mkdirs lets the file go into
     * a folder that does not exist yet.
     */
    private static File rom(File file, String code) throws Exception
    {
        byte[] bytes = new byte[300];
        System.arraycopy(code.getBytes("US-ASCII"), 0, bytes, 12, 4);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private Activity start(Intent intent) throws Exception
    {
        // The intent must resolve to MainActivity through the manifest; a missing intent filter
        // fails here, even though buildActivity below would start the class directly.
        assertEquals(MainActivity.class.getName(),
            app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    private Activity launch() throws Exception
    {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    // Clicks the button and answers the dialog it starts with the file, or cancels it where file is null.
    private static Intent answer(Activity activity, String text, File file) throws Exception
    {
        // The click must start an activity for result; if it starts none, started is null and the
        // next line throws.
        button(activity, text).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            file == null ? null : new Intent().setData(Uri.fromFile(file)));
        settle(activity);
        return started.intent;
    }

    private static void assertSaves(Activity activity, boolean enabled)
    {
        assertEquals(enabled, button(activity, "Save Platinum3HDS.cia").isEnabled());
        assertEquals(enabled, button(activity, "Save Platinum3HDS.3dsx").isEnabled());
    }

    private static String text(Activity activity)
    {
        return log(activity).getText().toString();
    }

    @Test
    public void opensFromTheLauncherWithOnlyThePickerEnabled() throws Exception
    {
        Activity activity = launch();
        assertTrue(button(activity, "Choose your ROM").isEnabled());
        assertSaves(activity, false);
    }

    @Test
    public void buildsTheChosenRomAndStopsOnOneItRefuses() throws Exception
    {
        Activity activity = launch();
        // Cancelling the picker leaves the log empty and both save buttons disabled.
        Intent picker = answer(activity, "Choose your ROM", null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertEquals("", text(activity));
        assertSaves(activity, false);

        // A successful build also removes the cache's rom.nds afterwards.
        answer(activity, "Choose your ROM", rom(folder.newFile(), "CPUE"));
        assertTrue(text(activity), text(activity).startsWith("Copying the ROM\nStand-in builder"));
        assertTrue(text(activity).contains("Now save the CIA"));
        assertSaves(activity, true);
        assertFalse(new File(app.getCacheDir(), "rom.nds").exists());

        // A refused ROM after a success disables the save buttons again, so the earlier results
        // can no longer be saved.
        answer(activity, "Choose your ROM", rom(folder.newFile(), "WXYZ"));
        assertTrue(text(activity), text(activity).endsWith("The builder stopped (code 2).\n"));
        assertSaves(activity, false);
    }

    @Test
    public void buildsARomOpenedOrSharedFromAFileBrowser() throws Exception
    {
        Uri uri = Uri.fromFile(rom(folder.newFile(), "CPUE"));
        // Both an ACTION_VIEW with data and an ACTION_SEND with EXTRA_STREAM must start a build.
        for (Intent intent : new Intent[]{
            new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream"),
            new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, uri)})
        {
            Activity activity = start(intent);
            assertTrue(text(activity), text(activity).contains("Now save the CIA"));
            assertSaves(activity, true);
        }
    }

    @Test
    public void turningOrRecreatingTheScreenStartsNoSecondBuild() throws Exception
    {
        Uri uri = Uri.fromFile(rom(folder.newFile(), "CPUE"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream")).setup();
        Activity activity = controller.get();
        // "+land" turns the screen. assertSame shows the activity survives the configuration
        // change as the same instance, and indexOf equal to lastIndexOf shows "Copying" was logged
        // only once.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        settle(activity);
        assertEquals(text(activity), text(activity).indexOf("Copying"), text(activity).lastIndexOf("Copying"));
        assertTrue(text(activity), text(activity).contains("Now save the CIA"));

        // recreate makes a new instance from the same VIEW intent; its empty log shows no second
        // build starts.
        controller.recreate();
        settle(controller.get());
        assertEquals("", text(controller.get()));
    }

    @Test
    public void buildsWithoutTheGuiOnlyFromTheExternalFilesFolder() throws Exception
    {
        File local = app.getExternalFilesDir(null);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The folder named local.getPath() + "x" sits beside the external files folder and its
        // path starts with the same characters, so a plain string prefix test would accept it; the
        // test expects a refusal.
        Activity refused = start(new Intent(launcher).putExtra("rom",
            rom(new File(local.getPath() + "x", "rom.nds"), "CPUE").getPath()));
        assertTrue(text(refused).startsWith("Error: test ROMs must be in"));
        // The refused run must leave nothing in the cache's out folder.
        assertFalse(new File(app.getCacheDir(), "out/Platinum3HDS.cia").exists());

        File rom = rom(new File(local, "rom.nds"), "CPUE");
        Activity activity = start(new Intent(launcher).putExtra("rom", rom.getPath()));
        assertTrue(text(activity), text(activity).contains("Test: copied to " + local));
        for (String name : new String[]{"Platinum3HDS.cia", "Platinum3HDS.3dsx"})
        {
            byte[] result = Files.readAllBytes(new File(local, name).toPath());
            assertEquals("STAND-IN " + name + "\n" + new String(Files.readAllBytes(rom.toPath()), "ISO-8859-1"),
                new String(result, "ISO-8859-1"));
        }
    }

    @Test
    public void savesEachResultWhereTheUserChooses() throws Exception
    {
        Activity activity = launch();
        answer(activity, "Choose your ROM", rom(folder.newFile(), "CPUE"));
        for (String name : new String[]{"Platinum3HDS.cia", "Platinum3HDS.3dsx"})
        {
            File target = folder.newFile();
            // The save dialog is ACTION_CREATE_DOCUMENT with the file name as EXTRA_TITLE; the
            // chosen file must then hold the same bytes as out/<name> in the cache.
            Intent dialog = answer(activity, "Save " + name, target);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
            assertEquals(name, dialog.getStringExtra(Intent.EXTRA_TITLE));
            assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), "out/" + name).toPath()),
                Files.readAllBytes(target.toPath()));
            assertTrue(text(activity), text(activity).endsWith("Saved " + name + ".\n"));
        }
    }
}
