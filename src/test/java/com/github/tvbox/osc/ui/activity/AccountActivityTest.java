package com.github.tvbox.osc.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.tvbox.osc.Idle;
import com.github.tvbox.osc.R;
import com.github.tvbox.osc.cms.MyApp;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Account screen, started from behind the login as a login would leave MyApp. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    private final MockWebServer server = new MockWebServer();
    private AccountActivity activity;

    @Before
    public void loggedIn() {
        // External storage reports as mounted because logout empties the .dat file kept there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MyApp.setAuthCode("1234");
        MyApp.setSessionId("session-7");
        MyApp.setPackageName("标准套餐");
        MyApp.setRemainDays("30");
        MyApp.setExpirationDate("2027-01-14");
        MyApp.setAllowUserToAddCredit(true);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private void serve(MockResponse... responses) throws Exception {
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        // The port is fixed, so a test may start the server only once; stop frees it for the next
        // test.
        server.start(InetAddress.getByName("127.0.0.1"), 13000);
    }

    private AccountActivity start() {
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String errorAfter(int buttonId) {
        ((TextView) activity.findViewById(R.id.txtError)).setText("");
        activity.findViewById(buttonId).performClick();
        Idle.until(() -> text(R.id.txtError).length() > 0);
        return text(R.id.txtError);
    }

    @Test
    public void showsTheLicenceAndHidesEmptyRows() {
        start();
        // Each row carries its label in front, while the serial row shows the bare code.
        assertEquals("App版本: 1.0.1.4", text(R.id.txtAppVersion));
        assertEquals("1234", text(R.id.txtSN));
        assertEquals("套餐: 标准套餐", text(R.id.txtPackage));
        assertEquals("剩余: 30", text(R.id.txtRemain));
        assertEquals("2027-01-14", text(R.id.txtExpirationDate));

        // Empty remaining days and expiry hide both rows. A new activity is built because the rows
        // are filled when the screen is set up.
        MyApp.setRemainDays("");
        MyApp.setExpirationDate("");
        start();
        assertEquals(View.GONE, visibility(R.id.txtRemain));
        assertEquals(View.GONE, visibility(R.id.txtExpirationDate));
    }

    @Test
    public void creditFormOpensOnlyWhenAllowedAndCancelReturns() {
        // With credit not allowed, a tap only shows the refusal and the form stays hidden. The
        // same activity opens the form once the flag is true, so the flag is read on every tap.
        MyApp.setAllowUserToAddCredit(false);
        start().findViewById(R.id.tvCredit).performClick();
        assertEquals(activity.getString(R.string.not_allow_to_add_credit), text(R.id.txtError));
        assertEquals(View.GONE, visibility(R.id.creditLayout));

        MyApp.setAllowUserToAddCredit(true);
        activity.findViewById(R.id.tvCredit).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.creditLayout));
        assertEquals(View.GONE, visibility(R.id.infoLayout));
        // Cancel swaps the two layouts back.
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(View.GONE, visibility(R.id.creditLayout));
        assertEquals(View.VISIBLE, visibility(R.id.infoLayout));
    }

    @Test
    public void creditCodeIsSentWithTheSessionAndItsAnswerShown() throws Exception {
        // The two queued answers are used in order: a success, then a refusal with its message.
        serve(new MockResponse().setBody("{\"status\":1}"),
                new MockResponse().setBody("{\"status\":-1,\"message\":\"充值码无效\"}"));
        start().findViewById(R.id.tvCredit).performClick();
        EditText code = activity.findViewById(R.id.etCreditCode);
        // With no code typed, pressing the button sends nothing.
        activity.findViewById(R.id.btnDoCredit).performClick();
        assertEquals(0, server.getRequestCount());

        code.setText("C88");
        // Success shows add_credit_success. The code goes into the path and the session goes into
        // a sessionId header.
        assertEquals(activity.getString(R.string.add_credit_success), errorAfter(R.id.btnDoCredit));
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/v1/tvbox/credit/C88", request.getPath());
        assertEquals("session-7", request.getHeader("sessionId"));
        // A negative status shows the server's message exactly as sent.
        assertEquals("充值码无效", errorAfter(R.id.btnDoCredit));

        // With the server gone the connection fails and network_error shows.
        server.shutdown();
        assertEquals(activity.getString(R.string.network_error), errorAfter(R.id.btnDoCredit));
    }

    private void confirmRelease() {
        start().findViewById(R.id.tvRelease).performClick();
        // Release asks for confirmation first, and only the positive button sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void releaseRefusedShowsTheMessage() throws Exception {
        // Status 0 counts as a refusal, and its message shows in txtError.
        serve(new MockResponse().setBody("{\"status\":0,\"message\":\"不允许解绑\"}"));
        confirmRelease();
        Idle.until(() -> text(R.id.txtError).length() > 0);
        assertEquals("不允许解绑", text(R.id.txtError));
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/v1/tvbox/release", request.getPath());
        assertEquals("session-7", request.getHeader("sessionId"));
    }

    @Test
    public void releaseGrantedClosesEveryActivityAndKillsTheProcess() throws Exception {
        serve(new MockResponse().setBody("{\"status\":1}"));
        // A home activity is open as well, so the test shows release closes every screen, not just
        // its own, before ending the process.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        confirmRelease();
        // Robolectric records the kill instead of performing it, so the activities can still be
        // inspected afterwards.
        Idle.until(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(activity.isFinishing());
        assertTrue(home.isFinishing());
    }

    @Test
    public void logoutClearsTheCodeSoTheNextLaunchDoesNotLogIn() {
        // Logout needs no server: it finishes both screens, empties the stored auth_code and
        // empties the .dat file.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        start().findViewById(R.id.btnLogout).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(home.isFinishing());
        assertEquals("", Hawk.get("auth_code", ""));
        File dat = new File(Environment.getExternalStorageDirectory(), MyApp.getDeviceInfo().getAppName() + ".dat");
        // length() returns 0 for an empty file and for a missing one alike, so either result
        // passes.
        assertEquals(0, dat.length());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The new login screen's code field is empty, so a next launch has nothing to submit.
        assertEquals("", ((TextView) login.findViewById(R.id.etAuthCode)).getText().toString());
    }
}
