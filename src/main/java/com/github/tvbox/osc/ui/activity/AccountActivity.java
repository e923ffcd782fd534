/*
 * Shows the signed-in account and runs three account actions against the CMS: adding credit,
 * releasing the device and logging out. The values it shows are read from MyApp, where
 * LoginActivity stores them after a successful login. The credit button swaps the info panel for
 * the credit panel, and cancel swaps them back. Release and credit each send a GET request with
 * the stored session id in a "sessionId" header. The JSON reply carries a "status" field, where 1
 * means success; any other value puts the reply's "message" into txtError, which is the one
 * feedback line every outcome writes to.
 */
package com.github.tvbox.osc.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.tvbox.osc.R;
import com.github.tvbox.osc.base.BaseActivity;
import com.github.tvbox.osc.cms.MyApp;
import com.github.tvbox.osc.util.AppManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;

public class AccountActivity extends BaseActivity {

    /**
     * Each request passes this layout to setLoadSir before showLoading, so the loading state
     * covers the whole screen rather than one panel.
     */
    private LinearLayout mainLayout;
    private LinearLayout creditLayout;
    /**
     * infoLayout and creditLayout are toggled together by the credit and cancel buttons, so only
     * one of the two panels is visible at a time.
     */
    private LinearLayout infoLayout;
    private EditText etCreditCode;
    private TextView txtAppVersion;
    private TextView txtSN;
    private TextView txtPackage;
    private TextView txtRemain;
    private TextView txtExpiration;
    private TextView txtError;

    private TextView btnCredit;
    private TextView btnRelease;
    private TextView btnDoCredit;
    private TextView btnCancel;
    private TextView btnLogout;

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_account;
    }

    @Override
    protected void init() {
        initView();
        initData();
    }

    private void initView() {
        mainLayout = findViewById(R.id.mainLayout);
        creditLayout = findViewById(R.id.creditLayout);
        infoLayout = findViewById(R.id.infoLayout);
        etCreditCode = findViewById(R.id.etCreditCode);
        txtAppVersion = findViewById(R.id.txtAppVersion);
        txtSN = findViewById(R.id.txtSN);
        txtPackage = findViewById(R.id.txtPackage);
        txtRemain = findViewById(R.id.txtRemain);
        txtExpiration = findViewById(R.id.txtExpirationDate);
        txtError = findViewById(R.id.txtError);

        btnCredit = findViewById(R.id.tvCredit);
        btnCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set at login from the fourth entry of the server's permission array.
                // When it is false, the panels stay as they are and only an error message is
                // shown.
                boolean allowCredit = MyApp.getAllowUserToAddCredit();
                if (allowCredit) {
                    infoLayout.setVisibility(View.GONE);
                    creditLayout.setVisibility(View.VISIBLE);
                    etCreditCode.requestFocus();
                } else {
                    txtError.setText(R.string.not_allow_to_add_credit);
                }
            }
        });

        btnRelease = findViewById(R.id.tvRelease);
        btnRelease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = getLayoutInflater();
                // The view is inflated with no parent because the dialog becomes its container
                // through setView.
                View view = inflater.inflate(R.layout.dialog_confirm_release, null);
                new AlertDialog.Builder(AccountActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(view)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The release request is sent only from the positive button; the
                                // negative button just closes the dialog.
                                doRelease();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });

        btnDoCredit = findViewById(R.id.btnDoCredit);
        btnDoCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAddCredit();
            }
        });

        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                creditLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
            }
        });

        btnLogout = findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // LoginActivity.autoLogin only logs in when the stored code is non-empty, so
                // clearing it makes the next start show the keypad instead of logging in again.
                MyApp.setAuthCode("");
                AppManager.getInstance().finishAllActivity();
            }
        });
    }

    private void initData() {
        txtAppVersion.setText("App版本: " + MyApp.getDeviceInfo().getAppVersion());
        txtSN.setText(MyApp.getAuthCode());
        txtPackage.setText("套餐: " + MyApp.getPackageName());

        // Remaining days and expiration date are stored only when the login reply contained them,
        // so an empty value hides the row instead of showing a bare label.
        String remainDays = MyApp.getRemainDays();
        if (remainDays.length() > 0) {
            txtRemain.setText("剩余: " + remainDays);
        } else {
            txtRemain.setVisibility(View.GONE);
        }

        String expirationDate = MyApp.getExpirationDate();
        if (expirationDate.length() > 0) {
            txtExpiration.setText(expirationDate);
        } else {
            txtExpiration.setVisibility(View.GONE);
        }
    }

    private void doRelease() {
        setLoadSir(mainLayout);
        showLoading();
        // The release endpoint takes no device data in the path; the device is identified only by
        // the sessionId header.
        String url = MyApp.getCmsHost() + "/api/v1/tvbox/release";
        GetRequest request = OkGo.get(url)
                .headers("sessionId", MyApp.getSessionId());
        request.execute(new AbsCallback<String>() {
            @Override
            public void onSuccess(Response<String> response) {
                showSuccess();
                try {
                    // A body that is not a JSON object, or that has no "status", throws here and
                    // is only printed. The loading state was already dismissed above, so the
                    // screen is not left stuck.
                    JsonObject obj = new JsonParser().parse(response.body()).getAsJsonObject();
                    int status = obj.get("status").getAsInt();
                    if (status == 1) {
                        // On success every open activity is closed and the process is then killed,
                        // so nothing from the released session keeps running.
                        AppManager.getInstance().finishAllActivity();

                        // 释放运行
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        showSuccess();
                        txtError.setText(obj.get("message").getAsString());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(Response<String> response) {
                // Loading must be dismissed here too, because onSuccess never runs for a failed
                // request.
                showSuccess();
                txtError.setText(R.string.network_error);

                super.onError(response);
            }

            @Override
            public String convertResponse(okhttp3.Response response) throws Throwable {
                // The raw body is read as a single string, and the JSON is parsed from that string
                // in onSuccess.
                return response.body().string();
            }
        });
    }

    private void doAddCredit() {
        String creditCode = etCreditCode.getText().toString();
        // An empty code returns before any loading state is shown or any request is sent.
        if (creditCode.length() == 0) {
            return;
        }

        setLoadSir(mainLayout);
        showLoading();
        // The code is appended as it was typed, as the last segment of the path.
        String url = MyApp.getCmsHost() + "/api/v1/tvbox/credit/" + creditCode;
        GetRequest request = OkGo.get(url)
                .headers("sessionId", MyApp.getSessionId());
        request.execute(new AbsCallback<String>() {
            @Override
            public void onSuccess(Response<String> response) {
                showSuccess();
                try {
                    JsonObject obj = new JsonParser().parse(response.body()).getAsJsonObject();
                    int status = obj.get("status").getAsInt();
                    if(status == 1) {
                        // A successful credit leaves the credit panel open and does not refresh
                        // the remaining days or expiration shown on the info panel.
                        txtError.setText(R.string.add_credit_success);
                    } else {
                        showSuccess();
                        txtError.setText(obj.get("message").getAsString());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(Response<String> response) {
                showSuccess();
                txtError.setText(R.string.network_error);

                super.onError(response);
            }

            @Override
            public String convertResponse(okhttp3.Response response) throws Throwable {
                return response.body().string();
            }
        });
    }
}
