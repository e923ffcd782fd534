/*
 * Robolectric tests of HomeActivity's announcement, account button and upgrade. Each test starts a
 * MockWebServer on a free port. MyApp's app URL points at it only when an upgrade is wanted;
 * @Before and @After keep it empty otherwise, which means no dialog. signedWith sets the
 * signatures of the installed app and of the downloaded tv.apk to steer the upgrade's signature
 * check. upgradeFrom queues the apk body, throttled on request, and builds the screen.
 */
package com.github.tvbox.osc.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.tvbox.osc.Idle;
import com.github.tvbox.osc.R;
import com.github.tvbox.osc.cms.MarqueeView;
import com.github.tvbox.osc.cms.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Home screen, started from behind the login as a login would leave MyApp. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * The upgrade writes its download to this file, as the assertions below read it back from
     * there.
     */
    private final File apk = new File(Environment.getExternalStorageDirectory(), "tv.apk");

    @Before
    public void loggedIn() throws Exception {
        MyApp.setAnnouncement("本周新增频道");
        MyApp.setAppUrl("");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes any free port, and getPort later gives the one chosen.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws Exception {
        MyApp.setAppUrl("");
        server.shutdown();
    }

    @Test
    public void showsTheAnnouncementAndOpensTheAccount() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        MarqueeView marquee = activity.findViewById(R.id.txtAnnouncement);
        // Only the end is compared, so anything the marquee shows before the announcement does not
        // matter.
        assertTrue(marquee.getText().toString().endsWith("本周新增频道"));
        assertEquals(View.VISIBLE, marquee.getVisibility());
        // With the empty URL from @Before, no upgrade dialog opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.findViewById(R.id.btnAccount).performClick();
        assertEquals(AccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signs the app with appKey and lets the package parser read the download as signed with downloadKey. */
    private void signedWith(String appKey, String downloadKey) {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The installed package's signatures are replaced through the shadow's mutable
        // PackageInfo.
        pm.getInternalMutablePackageInfo(name).signatures = new Signature[] {new Signature(appKey)};
        PackageInfo download = new PackageInfo();
        download.packageName = name;
        download.signatures = new Signature[] {new Signature(downloadKey)};
        // Archive info is registered for the apk path, so parsing the download reports downloadKey
        // as its signer.
        pm.setPackageArchiveInfo(apk.getPath(), download);
    }

    private HomeActivity upgradeFrom(byte[] body, boolean slow) {
        MockResponse response = new MockResponse().setBody(new Buffer().write(body));
        // throttleBody sends 1024 bytes every 50 ms, so a 20 KB body takes about 20 × 50 = 1000
        // ms, long enough to cancel in the middle.
        server.enqueue(slow ? response.throttleBody(1024, 50, java.util.concurrent.TimeUnit.MILLISECONDS) : response);
        // The URL is set before the activity is built because init reads it there.
        MyApp.setAppUrl("http://127.0.0.1:" + server.getPort() + "/tv.apk");
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void upgradeDownloadsTheApkAndInstallsItThroughTheFileProvider() throws Exception {
        // A 5000-byte body whose last byte is non-zero shows the file was written all the way to
        // its end.
        byte[] body = new byte[5000];
        body[4999] = 7;
        // Matching keys let the download pass the signature check.
        signedWith("0a0b", "0a0b");
        HomeActivity activity = upgradeFrom(body, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.upgrade_description),
                ((TextView) dialog.findViewById(R.id.upgrade_description)).getText().toString());
        ProgressBar progress = dialog.findViewById(R.id.upgrade_progressBar);

        // The install intent is started only once the download has finished.
        Idle.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is handed over as a content URI through the app's FileProvider, not as a file
        // path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("tv.example.iptv.fileProvider", install.getData().getAuthority());
        assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
        // The progress bar moved during the download.
        assertTrue(progress.getProgress() > 0);
        Idle.until(() -> !dialog.isShowing());
    }

    @Test
    public void aPackageSignedWithAnotherKeyIsNotInstalled() throws Exception {
        // With differing keys the download still completes and the dialog closes, but no install
        // intent is started.
        signedWith("0a0b", "0c0d");
        HomeActivity activity = upgradeFrom(new byte[5000], false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Idle.until(() -> !dialog.isShowing());
        // Waiting for all 5000 bytes on disk shows the missing intent is not just a download still
        // under way.
        Idle.until(() -> apk.length() == 5000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        byte[] body = new byte[20 * 1024];
        HomeActivity activity = upgradeFrom(body, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancels once the first bytes have arrived, so the download is stopped partway.
        Idle.until(() -> apk.length() > 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        long[] since = {System.currentTimeMillis()};
        // Waits 2 s of real time, beyond the roughly 1 s the throttled body needs. A download that
        // kept going would have finished and started the install by then.
        Idle.until(() -> System.currentTimeMillis() - since[0] > 2000);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The file stays shorter than the body, so the transfer did stop.
        assertTrue(apk.length() < body.length);
    }
}
