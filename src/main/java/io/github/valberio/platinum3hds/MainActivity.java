/*
 * Lays out its screen in code, takes a ROM from the document picker, a VIEW or SEND intent, or a
 * "rom" test extra, and runs the bundled native builder on it in a background thread, streaming
 * the builder's output into a scrolling log. The builder writes into a folder under the cache, and
 * the two save buttons copy those outputs to a location the user picks through a create-document
 * dialog. A busy flag, written only on the UI thread, keeps the pick and save buttons disabled
 * while a worker thread runs.
 */
package io.github.valberio.platinum3hds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Builds Platinum 3HDS from the user's own ROM by running the bundled native
 * builder ("libplatinum3hds.so"), shows its output in a log and lets the user
 * save the resulting CIA and 3DSX files.
 */
public class MainActivity extends Activity
{
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the ROM pick from the two saves.
     */
    private static final int PICK_ROM = 1, SAVE_CIA = 2, SAVE_3DSX = 3;
    private static final String CIA = "Platinum3HDS.cia";
    private static final String THREEDSX = "Platinum3HDS.3dsx";

    /**
     * Folder the builder writes into; updateButtons checks for the output files here, and
     * runBuilder deletes both names before each run.
     */
    private File outDir;
    private TextView log;
    private ScrollView scroll;
    private Button pick, saveCia, save3dsx;
    /**
     * True while a worker thread copies, builds or saves; updateButtons reads it to disable the
     * buttons.
     */
    private boolean busy;

    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        outDir = new File(getCacheDir(), "out");
        // Converts 16 dp to pixels, e.g. a density of 2.0 gives 32 px; half of it is used above
        // the intro text.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setFitsSystemWindows(true);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad, pad, pad);
        root.addView(column, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = new TextView(this);
        title.setText("Platinum 3HDS Builder");
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        column.addView(title);

        TextView intro = new TextView(this);
        intro.setText("Makes Platinum 3HDS for your 3DS from your own Pokémon Platinum (USA) ROM (.nds). "
            + "The game is not included: its files come from your ROM."
            + "\n\nInstall the CIA with FBI, or put the 3DSX in the SD card's 3ds folder.");
        intro.setPadding(0, pad / 2, 0, pad);
        column.addView(intro);

        pick = button(column, "Choose your ROM", v -> chooseROM());
        saveCia = button(column, "Save Platinum3HDS.cia", v -> saveAs(CIA, SAVE_CIA));
        save3dsx = button(column, "Save Platinum3HDS.3dsx", v -> saveAs(THREEDSX, SAVE_3DSX));

        scroll = new ScrollView(this);
        log = new TextView(this);
        log.setTypeface(Typeface.MONOSPACE);
        log.setTextSize(12);
        log.setPadding(0, pad, 0, 0);
        scroll.addView(log);
        // A height of 0 with weight 1 gives the log all the height left below the buttons, so long
        // output scrolls instead of pushing the buttons away.
        column.addView(scroll,
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        // Save buttons start enabled only if an earlier run left its output files in the cache.
        updateButtons();

        // Test without the GUI: the "rom" extra names a ROM in the app's
        // external files folder.
        Intent start = getIntent();
        String test = start.getStringExtra("rom");
        Uri rom = null;
        if (Intent.ACTION_VIEW.equals(start.getAction()))
            rom = start.getData();
        else if (Intent.ACTION_SEND.equals(start.getAction()))  // "Share" from the file browser
            rom = start.getParcelableExtra(Intent.EXTRA_STREAM);
        // A recreated activity has a saved state, and its intent's build was already started.
        if (state != null)
            return;
        // The test extra wins over a viewed or shared ROM when both are present.
        if (test != null)
            buildFromTestFile(test);
        else if (rom != null)
            build(rom);
    }

    private Button button(LinearLayout parent, String text, View.OnClickListener action)
    {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setOnClickListener(action);
        parent.addView(b);
        return b;
    }

    private void updateButtons()
    {
        pick.setEnabled(!busy);
        // Each save button needs its file to exist, so after a failed build, which starts by
        // deleting both, they stay disabled.
        saveCia.setEnabled(!busy && new File(outDir, CIA).isFile());
        save3dsx.setEnabled(!busy && new File(outDir, THREEDSX).isFile());
    }

    private void print(final String line)
    {
        // Worker threads call print, and views may only be changed on the UI thread.
        runOnUiThread(() -> {
            log.append(line + "\n");
            // Posting the scroll lets the appended text be laid out first, so the scroll reaches
            // the new bottom.
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        });
    }

    private void setBusy(final boolean state)
    {
        // The flag is written on the UI thread, the same thread that reads it in updateButtons.
        runOnUiThread(() -> { busy = state; updateButtons(); });
    }

    private void chooseROM()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Accepts any type; nothing here checks that the chosen file is a ROM.
        intent.setType("*/*");
        startActivityForResult(intent, PICK_ROM);
    }

    private void saveAs(String name, int code)
    {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, name);
        startActivityForResult(intent, code);
    }

    protected void onActivityResult(int code, int result, Intent data)
    {
        super.onActivityResult(code, result, data);
        // A cancelled dialog, or one that returned no Uri, ends here and changes nothing.
        if (result != RESULT_OK || data == null || data.getData() == null)
            return;
        final Uri file = data.getData();
        if (code == PICK_ROM)
        {
            build(file);
            return;
        }
        if (code != SAVE_CIA && code != SAVE_3DSX)
            return;
        final String name = code == SAVE_CIA ? CIA : THREEDSX;
        setBusy(true);
        new Thread(() -> {
            // If openOutputStream returns null, copy throws a NullPointerException, which the
            // RuntimeException branch reports.
            try (InputStream from = new FileInputStream(new File(outDir, name));
                 OutputStream to = getContentResolver().openOutputStream(file, "w"))
            {
                copy(from, to);
                print("Saved " + name + ".");
            }
            catch (IOException | RuntimeException e)
            {
                print("Could not save " + name + ": " + e.getMessage());
            }
            setBusy(false);
        }).start();
    }

    private void build(final Uri romFile)
    {
        setBusy(true);
        // Queued before the thread starts, so the log is cleared before the thread's first message
        // appears.
        runOnUiThread(() -> log.setText(""));
        new Thread(() -> {
            // Fixed name, so each build overwrites the previous copy; the finally block deletes it
            // whether the build succeeds or fails.
            File rom = new File(getCacheDir(), "rom.nds");
            try
            {
                print("Copying the ROM");
                try (InputStream in = getContentResolver().openInputStream(romFile);
                     FileOutputStream out = new FileOutputStream(rom))
                {
                    // openInputStream can return null; this turns that case into the message
                    // "Error: cannot open it".
                    if (in == null)
                        throw new IOException("cannot open it");
                    copy(in, out);
                }
                runBuilder(rom);
            }
            catch (IOException | RuntimeException e)
            {
                print("Error: " + e.getMessage());
            }
            finally
            {
                rom.delete();
            }
            setBusy(false);
        }).start();
    }

    private void buildFromTestFile(String path)
    {
        // getExternalFilesDir returns null when external storage is unavailable, which the check
        // below rejects.
        File local = getExternalFilesDir(null), romFile = new File(path);
        try
        {
            // Canonical paths resolve ".." and links before comparing; appending the separator
            // keeps a sibling such as ".../files2/rom.nds" from matching ".../files" and rejects
            // the folder itself.
            if (local == null || !romFile.getCanonicalPath().startsWith(local.getCanonicalPath() + File.separator))
            {
                print("Error: test ROMs must be in " + local);
                return;
            }
        }
        catch (IOException e)
        {
            print("Error: " + e.getMessage());
            return;
        }
        setBusy(true);
        new Thread(() -> {
            try
            {
                // The test ROM is read in place, not copied into the cache or deleted afterwards.
                if (runBuilder(romFile))
                {
                    // Copy the results to the app's external files folder.
                    for (String name : new String[]{CIA, THREEDSX})
                        try (InputStream in = new FileInputStream(new File(outDir, name));
                             OutputStream out = new FileOutputStream(new File(local, name)))
                        {
                            copy(in, out);
                        }
                    print("Test: copied to " + local);
                }
            }
            catch (IOException | RuntimeException e)
            {
                print("Error: " + e.getMessage());
            }
            setBusy(false);
        }).start();
    }

    // Runs the native builder, shows its output in the log and tells whether it succeeded.
    private boolean runBuilder(File rom) throws IOException
    {
        // Removes old outputs, so if this run fails no stale file enables the save buttons.
        for (String name : new String[]{CIA, THREEDSX})
            new File(outDir, name).delete();
        // The builder is a program shipped in the app's native library folder and started with the
        // arguments below.
        File executable = new File(getApplicationInfo().nativeLibraryDir, "libplatinum3hds.so");
        Process process = new ProcessBuilder(executable.getPath(),
            "--no-pause", "--out", outDir.getPath(), rom.getPath()).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8")))
        {
            String line;
            // Reads to end of stream before waiting, so output appears live and the builder never
            // stalls on a full pipe.
            while ((line = reader.readLine()) != null)
                print(line);
        }
        try
        {
            int status = process.waitFor();
            // Any nonzero exit is a failure, e.g. status 1 prints "The builder stopped (code 1)."
            // and returns false.
            if (status != 0)
            {
                print("The builder stopped (code " + status + ").");
                return false;
            }
        }
        catch (InterruptedException e)
        {
            // An interrupted wait kills the builder and returns false without a log message.
            process.destroy();
            return false;
        }
        print("\nNow save the CIA (and the 3DSX if you use the Homebrew Launcher).");
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        // 64 KiB chunks, so large ROMs are streamed rather than held in memory.
        byte[] buffer = new byte[64 * 1024];
        int length;
        // read returns -1 at end of stream, which ends the loop; with a non-empty buffer it never
        // returns 0, so the test stops only at the end.
        while ((length = in.read(buffer)) > 0)
            out.write(buffer, 0, length);
    }
}
