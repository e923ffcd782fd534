package com.github.tvbox.osc.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import com.github.tvbox.osc.Idle;
import com.github.tvbox.osc.R;
import com.github.tvbox.osc.cms.MyApp;
import com.github.tvbox.osc.ui.tv.widget.NumberKeyboard;
import com.github.tvbox.osc.util.MD5;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The login screen against its servers: the announcement on :80, the CMS on :13000. */
@RunWith(RobolectricTestRunner.class)
public class LoginServerTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private void serve(int port, MockResponse... responses) throws Exception {
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        // The ports are fixed, so each test starts a single server and stop frees it.
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    private static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static String text(LoginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String submit(String digits) {
        LoginActivity activity = launch();
        NumberKeyboard keyboard = activity.findViewById(R.id.keyBoardRoot);
        for (char digit : digits.toCharArray()) {
            // '1' to '9' click children 0 to 8, and '0' clicks child 9.
            keyboard.getChildAt(digit == '0' ? 9 : digit - '1').performClick();
        }
        keyboard.getChildAt(11).performClick();
        Idle.until(() -> text(activity, R.id.txtError).length() > 0);
        return text(activity, R.id.txtError);
    }

    @Test
    public void servedAnnouncementShowsAndAFailedOneLeavesTheText() throws Exception {
        // The first launch gets the 404 and the second gets the announcement text.
        serve(80, new MockResponse().setResponseCode(404).setBody("gone"), new MockResponse().setBody("今日公告"));
        LoginActivity refused = launch();
        // Waiting for the first request before the second launch keeps the replies in order, so
        // the 404 goes to refused.
        Idle.until(() -> server.getRequestCount() == 1);
        LoginActivity shown = launch();
        Idle.until(() -> text(shown, R.id.txtAnnouncement).equals("今日公告"));
        // A failed fetch leaves the announcement empty.
        assertEquals("", text(refused, R.id.txtAnnouncement));
    }

    @Test
    public void refusedLoginCarriesCodeAndEncryptedDeviceInfo() throws Exception {
        serve(13000, new MockResponse().setBody("{\"status\":-3}"));
        String error = submit("12");

        // A negative status shows login_error, then the status, a space and MyApp's text for that
        // status.
        assertEquals(string(R.string.login_error) + "-3 " + MyApp.getLoginError(-3), error);
        RecordedRequest request = server.takeRequest();
        // The typed code is placed in the path.
        assertEquals("/api/v1/box/iptv/12/auth", request.getPath());
        String md5 = MD5.string2MD5("12");
        // The sessionId header holds the device info as JSON, AES/CBC/PKCS5-encrypted and then
        // Base64-encoded. The key is the first 16 hex characters of the code's MD5 and the IV the
        // last 16, and the test reverses this to read it.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5.substring(0, 16).getBytes(), "AES"),
                new IvParameterSpec(md5.substring(16).getBytes()));
        String json = new String(cipher.doFinal(Base64.getDecoder().decode(request.getHeader("sessionId"))),
                StandardCharsets.UTF_8);
        JsonObject info = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("1.0.1.4", info.get("AppVersion").getAsString());
        assertEquals("tv.example.iptv", info.get("AppName").getAsString());
        // The ANDROID_ID is the one TestApp puts in place.
        assertEquals(MyApp.getDeviceInfo().getAndroidId(), info.get("AndroidId").getAsString());
    }

    @Test
    public void emptyCodeLogsInAsFreeAndABadBodyIsAServerError() throws Exception {
        serve(13000, new MockResponse().setBody("<html>busy</html>"));
        // A body that is not JSON shows server_response_error, and an empty code is sent as "free"
        // in the path.
        assertEquals(string(R.string.server_response_error), submit(""));
        assertEquals("/api/v1/box/iptv/free/auth", server.takeRequest().getPath());
    }

    @Test
    public void noServerIsANetworkError() {
        // No server is started, so the connection fails and network_error shows.
        assertEquals(string(R.string.network_error), submit("5"));
    }

    @Test
    public void storedCodeIsSubmittedAtLaunchFromHawkOrTheDatFile() throws Exception {
        // Two replies are queued, one for each launch.
        serve(13000, new MockResponse().setBody("{\"status\":-4}"), new MockResponse().setBody("{\"status\":-4}"));
        Hawk.put("auth_code", "777");
        // A code stored in Hawk is submitted at launch without any key press.
        launch();
        assertEquals("/api/v1/box/iptv/777/auth", server.takeRequest().getPath());

        // With Hawk empty, the .dat file on external storage is read instead, and its trailing
        // newline is not part of the code sent.
        Hawk.delete("auth_code");
        File dat = new File(Environment.getExternalStorageDirectory(), MyApp.getDeviceInfo().getAppName() + ".dat");
        dat.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(dat)) {
            out.write("888\n".getBytes(StandardCharsets.UTF_8));
        }
        launch();
        assertEquals("/api/v1/box/iptv/888/auth", server.takeRequest().getPath());
        // The file is removed so that later launches do not log in with it.
        assertTrue(dat.delete());
    }
}
