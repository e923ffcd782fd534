/*
 * Handles the login screen: it shows the device's MAC addresses and a server announcement, and
 * takes an auth code from an on-screen number keypad. The auth request uses a session id built
 * from DeviceInfo and the code. A status of 1 stores the returned package, dates, session id,
 * announcement, app URL and four permission flags in MyApp, then opens HomeActivity. init must run
 * initData before autoLogin, because doLogin reads deviceInfo, and a stored auth code starts a
 * login at once without any key being pressed.
 */
package com.github.tvbox.osc.ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.tvbox.osc.R;
import com.github.tvbox.osc.base.BaseActivity;
import com.github.tvbox.osc.cms.DeviceInfo;
import com.github.tvbox.osc.cms.MyApp;
import com.github.tvbox.osc.ui.tv.widget.NumberKeyboard;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.request.GetRequest;

import java.net.UnknownHostException;

import okhttp3.Response;

public class LoginActivity extends BaseActivity {

    private LinearLayout mainLayout;
    private LinearLayout contentLayout;
    private TextView deviceMAC;
    private TextView appVersion;
    private EditText etAuthCode;
    private TextView txtError;
    private TextView txtAnnouncement;
    private NumberKeyboard keyboard;
    /**
     * This is assigned in initData and used by doLogin to build the session id, so it must be set
     * before any login starts.
     */
    private DeviceInfo deviceInfo;

    private Handler mHandler = new Handler();

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_login;
    }

    @Override
    protected void init() {
        initView();
        initData();
        autoLogin();
    }

    private void initView() {
        mainLayout = findViewById(R.id.mainLayout);
        contentLayout = findViewById(R.id.contentLayout);
        // This registers contentLayout as the area that doLogin's showLoading and showSuccess
        // switch between.
        setLoadSir(contentLayout);
        deviceMAC = findViewById(R.id.deviceMAC);
        appVersion = findViewById(R.id.appVersion);
        txtError = findViewById(R.id.txtError);
        txtAnnouncement = findViewById(R.id.txtAnnouncement);

        etAuthCode = findViewById(R.id.etAuthCode);
        // With TYPE_NULL no system keyboard opens, so the field changes only through the
        // NumberKeyboard listener below.
        etAuthCode.setInputType(InputType.TYPE_NULL);

        // Only onSuccess is overridden, so the announcement text changes only when the fetch
        // succeeds.
        OkGo.<String>get(MyApp.getAnnouncementUrl()).execute(new AbsCallback<String>() {
            @Override
            public String convertResponse(Response response) throws Throwable {
                return response.body().string();
            }

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                txtAnnouncement.setText(response.body());
            }
        });

        keyboard = findViewById(R.id.keyBoardRoot);
        keyboard.setOnSearchKeyListener(new NumberKeyboard.OnSearchKeyListener() {
            @Override
            public void onSearchKey(int pos, String text) {
                // Key positions 0 to 9 append their text. For example, "12" followed by the key
                // with text "3" gives "123".
                if (pos < 10) {
                    String code = etAuthCode.getText().toString().trim() + text;
                    etAuthCode.setText(code);
                } else if (pos == 10) {
                    String code = etAuthCode.getText().toString().trim();
                    if (code.length() > 0) {
                        etAuthCode.setText(code.substring(0, code.length() - 1));
                    }
                } else if (pos == 11) {
                    String code = etAuthCode.getText().toString().trim();
                    if (code.length() == 0) {
                        // Submitting an empty field logs in with the literal code "free".
                        code = "free";
                    }

                    doLogin(code);
                }
            }
        });
    }

    private void autoLogin() {
        String code = MyApp.getAuthCode();
        if (code.length() > 0) {
            etAuthCode.setText(code);
            doLogin(code);
        }
    }

    private void doLogin(String code) {
        showLoading();
        // The session id is derived from the device data together with the code, so a different
        // code gives a different header.
        String sessionId = deviceInfo.toString(code);
        // The code becomes a path segment of the auth URL, and the session id is sent as a header.
        String url = MyApp.getCmsHost() + "/api/v1/box/iptv/" + code + "/auth";
        GetRequest request = OkGo.get(url)
                .headers("sessionId", sessionId);

        request.execute(new AbsCallback<String>() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                showSuccess();

                try {
                    JsonObject obj = new JsonParser().parse(response.body()).getAsJsonObject();
                    int status = obj.get("status").getAsInt();
                    if (status == 1) {
                        // The reply must contain "packageName", "sessionId", "announcement",
                        // "appUrl" and a permission array of at least four entries; a missing one
                        // throws, and the catch block below reports a server response error.
                        String packageName = obj.get("packageName").getAsString();

                        MyApp.setPackageName(packageName);

                        if (obj.has("remainDays")) {
                            MyApp.setRemainDays(obj.get("remainDays").getAsString());
                        }

                        if (obj.has("expirationDate")) {
                            MyApp.setExpirationDate(obj.get("expirationDate").getAsString());
                        }

                        MyApp.setSessionId(obj.get("sessionId").getAsString());

                        MyApp.setAnnouncement(obj.get("announcement").getAsString());

                        String appUrl = obj.get("appUrl").getAsString();

                        if (appUrl.length() > 0) {
                            // relative paths are resolved against the CMS host
                            if (appUrl.startsWith("http://") || appUrl.startsWith("https://")) {
                                MyApp.setAppUrl(obj.get("appUrl").getAsString());
                            } else {
                                MyApp.setAppUrl(MyApp.getCmsHost() + obj.get("appUrl").getAsString());
                            }
                        }

                        // The entries map by position: 0 grants VOD, 1 grants playback, 2 allows
                        // unbinding and 3 allows adding credit. Only a value of 1 turns a flag on.
                        JsonArray permission = obj.get("permission").getAsJsonArray();
                        if (permission.get(0).getAsInt() == 1) {
                            MyApp.setHasVod(true);
                        } else {
                            MyApp.setHasVod(false);
                        }

                        if (permission.get(1).getAsInt() == 1) {
                            MyApp.setHasPlayBack(true);
                        } else {
                            MyApp.setHasPlayBack(false);
                        }

                        if (permission.get(2).getAsInt() == 1) {
                            MyApp.setAllowUserToUnBind(true);
                        } else {
                            MyApp.setAllowUserToUnBind(false);
                        }

                        if (permission.get(3).getAsInt() == 1) {
                            MyApp.setAllowUserToAddCredit(true);
                        } else {
                            MyApp.setAllowUserToAddCredit(false);
                        }

                        // The code is saved only after every field has parsed, so a failed parse
                        // never leaves a code stored for autoLogin.
                        MyApp.setAuthCode(code);
                        startActivity(new Intent(getApplication(), HomeActivity.class));
                        finish();
                    } else {
                        showSuccess();
                        String errTemplate = getResources().getString(R.string.login_error);
                        // The message joins the template, the numeric status and MyApp's text for
                        // that status. For status 3, for example, it reads template + "3 " + the
                        // looked-up text.
                        String msg = errTemplate + String.valueOf(status) + " " + MyApp.getLoginError(status);
                        txtError.setText(msg);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    String msg = getResources().getString(R.string.server_response_error);
                    txtError.setText(msg);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<String> response) {
                showSuccess();

                // The exception's class is compared exactly, so only a plain UnknownHostException,
                // not a subclass of it, is reported as a DNS error.
                if (response.getException().getClass() == UnknownHostException.class) {
                    txtError.setText(R.string.dns_error);
                } else {
                    txtError.setText(R.string.network_error);
                }

                super.onError(response);
            }

            @Override
            public String convertResponse(Response response) throws Throwable {
                return response.body().string();
            }
        });
    }

    private void initData() {
        deviceInfo = MyApp.getDeviceInfo();
        appVersion.setText(deviceInfo.getAppVersion());
        String wifi = "";
        boolean hasWifi = false;
        // Each address gets a label only when it is non-empty. With both present the line reads
        // "Wifi: A   Lan: B", joined by three spaces.
        if (deviceInfo.getWifi().length() > 0) {
            wifi = "Wifi: " + deviceInfo.getWifi();
            hasWifi = true;
        }

        String lan = "";
        boolean hasLan = false;
        if (deviceInfo.getLan().length() > 0) {
            lan = "Lan: " + deviceInfo.getLan();
            hasLan = true;
        }

        if (hasWifi && hasLan) {
            deviceMAC.setText(wifi + "   " + lan);
        } else if (hasWifi) {
            deviceMAC.setText(wifi);
        } else if (hasLan) {
            deviceMAC.setText(lan);
        } else {
            deviceMAC.setText(R.string.no_mac);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes through exit, which finishes the activity before the default back
        // handling runs.
        exit();
    }

    private void exit() {
        finish();

        super.onBackPressed();
    }
}
