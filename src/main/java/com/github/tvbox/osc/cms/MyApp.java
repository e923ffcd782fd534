/*
 * Process-wide static store for the CMS client. initParams loads the host and announcement URLs
 * from BuildConfig, writes two defaults into Hawk, maps negative login error codes to localized
 * messages and captures the DeviceInfo singleton. The setters store session, announcement, expiry
 * and feature flags, which the getters return unchanged. initParams must run before getLoginError,
 * which uses the saved context, and before the auth-code methods, which use deviceInfo for the
 * file name. The authorization code is kept both in Hawk and in a file on external storage, so it
 * can be recovered when Hawk has none.
 */
package com.github.tvbox.osc.cms;

import android.content.Context;
import android.os.Environment;

import com.github.tvbox.osc.BuildConfig;
import com.github.tvbox.osc.R;
import com.github.tvbox.osc.util.FileUtils;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.util.HashMap;

public class MyApp {
    private static DeviceInfo deviceInfo;
    private static String cmsHost;
    private static String sessionId = "";
    private static String announcementUrl;
    private static String announcement = "";
    private static String appUrl = "";
    private static String expirationDate = "";
    private static String packageName = "";
    private static String remainDays = "";
    private static Context mContext;

    private static boolean hasVod = false;
    private static boolean hasPlayBack = false;
    private static boolean allowUserToUnBind = false;
    private static boolean allowUserToAddCredit = false;

    /**
     * Keys are the codes registered in initParams. Any other code, for example -1 or -7, gets the
     * generic unknown-error text.
     */
    private static HashMap<Integer,String> loginError = new HashMap<Integer, String>();

    public static void initParams(Context context){
        cmsHost = BuildConfig.cms_host;
        announcementUrl = BuildConfig.announcement_url;

        // These writes run on every initParams call and overwrite whatever is already stored under
        // the two keys.
        Hawk.put("live_connect_timeout", 6);
        Hawk.put("home_rec_style", true);

        mContext = context;
        loginError.put(-2,context.getString(R.string.error_2));
        loginError.put(-3,context.getString(R.string.error_3));
        loginError.put(-4,context.getString(R.string.error_4));
        loginError.put(-5,context.getString(R.string.error_5));
        loginError.put(-6,context.getString(R.string.error_6));
        loginError.put(-8,context.getString(R.string.error_8));
        loginError.put(-9,context.getString(R.string.error_9));
        loginError.put(-10,context.getString(R.string.error_10));
        loginError.put(-11,context.getString(R.string.error_11));
        loginError.put(-12,context.getString(R.string.error_12));
        loginError.put(-13,context.getString(R.string.error_13));
        loginError.put(-14,context.getString(R.string.error_14));
        loginError.put(-15,context.getString(R.string.error_15));

        loginError.put(-9996,context.getString(R.string.error_9996));
        loginError.put(-9997,context.getString(R.string.error_9997));
        loginError.put(-19997,context.getString(R.string.error_19997));
        loginError.put(-9998,context.getString(R.string.error_9998));
        loginError.put(-19998,context.getString(R.string.error_19998));

        deviceInfo = DeviceInfo.getInstance();
    }

    public static void setSessionId(String sessionId){ MyApp.sessionId = sessionId; }
    public static void setAnnouncement(String announcement){ MyApp.announcement = announcement; }
    public static void setAppUrl(String appUrl){ MyApp.appUrl = appUrl; }
    public static void setExpirationDate(String expirationDate){ MyApp.expirationDate = expirationDate; }
    public static void setPackageName(String packageName){ MyApp.packageName = packageName; }
    public static void setRemainDays(String remainDays){ MyApp.remainDays = remainDays; }
    public static void setAuthCode(String authCode){
        Hawk.put("auth_code",authCode);
        // The file sits in the root of external storage, named after the package name DeviceInfo
        // read plus ".dat". getAuthCode reads the same path, and writeSimple stores the code's
        // platform-default bytes.
        File f = new File(Environment.getExternalStorageDirectory() + "/" + deviceInfo.getAppName() + ".dat");
        FileUtils.writeSimple(authCode.getBytes(), f);
    }

    public static void setHasVod(boolean state){ MyApp.hasVod = state; }
    public static void setHasPlayBack(boolean state){ MyApp.hasPlayBack = state; }
    public static void setAllowUserToUnBind(boolean state){ MyApp.allowUserToUnBind = state; }
    public static void setAllowUserToAddCredit(boolean state){ MyApp.allowUserToAddCredit = state; }

    public static DeviceInfo getDeviceInfo(){ return deviceInfo; }
    /**
     * Looks up the message in the table from initParams and falls back to the unknown-error
     * string, so it never returns null once initParams has run.
     */
    public static String getLoginError(int err){
        if(loginError.containsKey(err)){
            return loginError.get(err);
        }
        else
            return mContext.getString(R.string.error_unknown);
    }
    /**
     * The getters box the primitive fields, so they never return null.
     */
    public static Boolean getHasVod(){ return hasVod; }
    public static Boolean getHasPlayBack(){ return hasPlayBack; }
    public static Boolean getAllowUserToUnBind(){ return allowUserToUnBind; }
    public static Boolean getAllowUserToAddCredit(){ return allowUserToAddCredit; }
    public static String getAuthCode(){
        // Hawk takes priority, and the file is read only when Hawk holds an empty string. Newlines
        // are removed from the file text, the value is not written back to Hawk, and an empty
        // string is returned when neither source has a code.
        String authCode = Hawk.get("auth_code", "");
        if(authCode.length() == 0) {
            File f = new File(Environment.getExternalStorageDirectory() + "/" + deviceInfo.getAppName() + ".dat");
            if(f.exists()){
                authCode = FileUtils.read(f.toString()).replace("\n", "");
            }
        }
        return authCode;
    }
    public static String getCmsHost(){ return cmsHost; }
    public static String getAnnouncementUrl(){
        return announcementUrl;
    }
    public static String getSessionId(){ return sessionId; }
    public static String getAnnouncement(){ return announcement; }
    public static String getAppUrl(){ return appUrl; }
    public static String getExpirationDate(){ return expirationDate; }
    public static String getPackageName(){ return packageName; }
    public static String getRemainDays(){ return remainDays; }
}
