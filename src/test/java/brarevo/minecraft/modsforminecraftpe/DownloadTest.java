/*
 * Tests the add-on download flow under Robolectric. A tap on the first row of an
 * AddonDetailActivity starts, stops or installs a download, and the tests then wait on the
 * DownloadManager singleton, toasts, and the row's label and progress bar. The helpers md5, row
 * and tapRow all use the first download entry and the first child of downloadContentLayout, so
 * each scenario acts on that add-on's first file only. The last two tests call DownloadManager
 * directly through run, which records the listener's calls and blocks until the URL is no longer
 * running.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import static brarevo.minecraft.modsforminecraftpe.AddonDetailTest.installMinecraft;
import static brarevo.minecraft.modsforminecraftpe.AddonDetailTest.open;
import static brarevo.minecraft.modsforminecraftpe.AddonDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download, verify, cancel, install and skins (job 6) against the stand-in server's files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Raw Map cast on the first download entry; String.valueOf turns a missing "md5" key into the
     * text "null" instead of throwing.
     */
    static String md5(AddonDetailActivity a) {
        return String.valueOf(((Map) a.downloads.get(0)).get("md5"));
    }

    static View row(AddonDetailActivity a) {
        return a.downloadContentLayout.getChildAt(0);
    }

    /**
     * The same tap has different effects depending on the row's state: on a fresh row it starts
     * the download, on a running row it opens a stop dialog, and on a finished row it opens an
     * install dialog.
     */
    static void tapRow(AddonDetailActivity a) {
        row(a).findViewById(R.id.btn_content).performClick();
    }

    @Test
    public void downloadIsVerifiedStoredAndInstalledThroughTheFileProvider() {
        installMinecraft("1.16.40");
        AddonDetailActivity a = open(new Intent().putExtra("ADDONID", "1001"));
        tapRow(a);
        // The label turning to "Install" is the only completion signal used, so the path, checksum
        // and progress checks below run only after it.
        TestUtil.waitFor(() -> text(row(a), R.id.txt_ref_type).equals("Install"));
        String url = "https://files.example/addons/1001/furniture.mcpack";
        // The expected install URI below ends in /1001/furniture.mcpack, so the stored path is
        // derived from the add-on id and the URL's file name.
        String path = DownloadManager.getInstance().getFilePath(a, "1001", url);
        // Compared ignoring case because the server's hex checksum and the computed one may differ
        // only in letter case.
        assertTrue(md5(a).equalsIgnoreCase(AddonUtils.md5OfFile(path)));
        assertEquals(100, ((ProgressBar) row(a).findViewById(R.id.progress)).getProgress());
        assertEquals("1001", AddonUtils.getStoredAddons(a).get(0).getId());
        // Polled rather than read once, since the DOWNLOADED flag may be written after the label
        // has already changed.
        TestUtil.waitFor(() -> a.getSharedPreferences("DOWNLOADED", 0).getBoolean("1001", false));

        tapRow(a);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Advances the paused main looper by 500 ms so that any posted work ahead of the install
        // launch has run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file must go out as a content URI of the app's FileProvider, with read permission
        // granted, so the receiving app can open it.
        assertEquals("brarevo.minecraft.modsforminecraftpe.provider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/1001/furniture.mcpack"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void stoppingARunningDownloadCancelsIt() {
        AddonDetailActivity a = open(new Intent().putExtra("ADDONID", "1007"));
        String url = "https://files.example/addons/1007/hdtextures.mcpack";
        tapRow(a);
        // isRunning is already true right after the tap, which is why the second tap below hits
        // the running-row branch and shows the stop dialog.
        assertTrue(DownloadManager.getInstance().isRunning(url));
        tapRow(a);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Cancelling finishes asynchronously, so the row is checked only after the manager has
        // dropped the URL.
        TestUtil.waitFor(() -> !DownloadManager.getInstance().isRunning(url));
        assertEquals(View.INVISIBLE, row(a).findViewById(R.id.progress).getVisibility());
        assertEquals("Download", text(row(a), R.id.txt_ref_type));
    }

    @Test
    public void skinOptionsSaveThePictureOrOpenTheGuide() {
        AddonDetailActivity a = open(new Intent().putExtra("ADDONID", "1008"));
        // For add-on 1008 the tap shows an options dialog instead of downloading: entry 0 saves
        // the picture and entry 1 opens the guide.
        tapRow(a);
        MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Calls the list callback directly to simulate choosing entry 0; the new View only fills
        // the view argument.
        options.onItemSelected(options, new View(a), 0, options.getItems().get(0), false);
        TestUtil.waitFor(() -> "Saved to photos.".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(Environment.getExternalStorageDirectory(), "MCPE Addons/knight.png");
        // The saved picture is checked against the same md5 field that add-on downloads use.
        assertTrue(md5(a).equalsIgnoreCase(AddonUtils.md5OfFile(saved.getPath())));
        assertEquals("Download", text(row(a), R.id.txt_ref_type));

        tapRow(a);
        options = (MaterialDialog) ShadowDialog.getLatestDialog();
        options.onItemSelected(options, new View(a), 1, options.getItems().get(1), false);
        Intent guide = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("https://studio.example/mcpeaddons/skinimport", guide.getStringExtra("WEBVIEW_URL"));
    }

    @Test
    public void aRefusedStartLeavesTheScreenUsable() {
        // Every submit to the AsyncTask executor now throws, so the download can't start. The
        // screen must show the failure toast, keep its label, stay open and store nothing.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            throw new RejectedExecutionException("pool full");
        });
        AddonDetailActivity a = open(new Intent().putExtra("ADDONID", "1002"));
        tapRow(a);
        TestUtil.waitFor(() -> "Failed to download".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Download", text(row(a), R.id.txt_ref_type));
        assertFalse(a.isFinishing());
        assertTrue(AddonUtils.getStoredAddons(a).isEmpty());
    }

    /** Records listener calls of one DownloadManager run and waits until it has ended. */
    static List<String> run(String url, String path, String md5) {
        // Synchronized because callbacks may arrive on a worker thread while the test thread reads
        // the list.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
            public void onResult(boolean status, String u, String filePath) {
                calls.add("result " + status);
            }

            public void onProgress(String u, Integer progress) {
                calls.add("progress " + progress);
            }
        };
        // Registers the listener for this URL and also passes it to startDownload, which must
        // return true to accept the job.
        DownloadManager.getInstance().setDownloadListener(Collections.singletonList(url), listener);
        assertTrue(DownloadManager.getInstance().startDownload(url, path, md5, listener));
        TestUtil.waitFor(() -> !DownloadManager.getInstance().isRunning(url));
        return calls;
    }

    @Test
    public void filesThatCannotBeVerifiedAreRefused() throws Exception {
        // A separate subdirectory of the app's external downloads folder; mkdirs is needed before
        // files can be written into it.
        String dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/t/";
        new File(dir).mkdirs();
        String url = "https://files.example/addons/1003/cars.mcpack";

        // With no checksum the file is refused as invalid, and the final callback is the failure
        // marker progress -1.
        List<String> calls = run(url, dir + "a.mcpack", null);
        assertEquals("The file is invalid or damaged.", ShadowToast.getTextOfLatestToast());
        assertEquals("progress -1", calls.get(calls.size() - 1));

        // A well-formed 32-digit hex checksum that doesn't match the file is also refused, and no
        // success result is ever sent.
        calls = run(url, dir + "b.mcpack", "0123456789abcdef0123456789abcdef");
        assertEquals("The file is invalid or damaged.", ShadowToast.getTextOfLatestToast());
        assertFalse(calls.contains("result true"));

        String missing = "https://files.example/addons/1003/missing.mcpack";
        calls = run(missing, dir + "c.mcpack", "PASS");
        assertEquals("The downloaded file was not found.", ShadowToast.getTextOfLatestToast());
        assertEquals("progress -1", calls.get(calls.size() - 1));

        // The target file exists but is empty before the run. With the missing URL this changes
        // the message to "Download failed.", and the only recorded call is the failure marker.
        new FileOutputStream(dir + "d.mcpack").close();
        calls = run(missing, dir + "d.mcpack", "PASS");
        assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("[progress -1]", calls.toString());

        // With the checksum text PASS and a URL that exists, the run is expected to end in a
        // successful result.
        calls = run(url, dir + "e.mcpack", "PASS");
        assertEquals("result true", calls.get(calls.size() - 1));
    }

    @Test
    public void aDownloadCutOffPartwayIsReportedAsFailed() throws Exception {
        String path = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/cut.mcpack";
        // Port 0 picks any free port; backlog 1 and the loopback address keep the listener local
        // to this test.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> { // the connection drops in the middle of the first 1 KB chunk
                try (Socket socket = server.accept()) {
                    // Reads and discards up to 8 KB of the request before answering.
                    socket.getInputStream().read(new byte[8192]);
                    OutputStream out = socket.getOutputStream();
                    // The chunk header 400 is hex for 1024 bytes, but only 512 bytes follow before
                    // try-with-resources closes the socket, so the body stops halfway through the
                    // first chunk.
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.write(new byte[512]);
                } catch (IOException ignored) {
                }
            }).start();
            List<String> calls = run("http://127.0.0.1:" + server.getLocalPort() + "/addons/cut.mcpack", path, "PASS");
            assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
            assertEquals("progress -1", calls.get(calls.size() - 1));
            assertFalse(calls.contains("result true"));
        }
    }
}
