/*
 * Collects a device fingerprint once, in a lazily created singleton: MAC addresses, Android ID,
 * brand and build ID, API level and the app's own package data. It can serialise that fingerprint
 * as JSON encrypted with AES under a key derived from an authorization code. getInstance fills
 * every field on its first call and returns the same object afterwards. toString(authCode) reads
 * those fields, builds the JSON, hashes the code with MD5 and splits the digest into key and IV
 * before handing the text to AES.
 */
package com.github.tvbox.osc.cms;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.github.tvbox.osc.base.App;
import com.github.tvbox.osc.util.MD5;
import com.google.gson.JsonObject;

public class DeviceInfo{

    private String lan = "",wifi = "",androidId = "" ,model = "";
    private String appVersion = "";
    private int appCode = 0;
    private String appName = "";
    private int androidAPI = 0;

    private static DeviceInfo instance = null;

    public String getLan() { return lan; }
    public String getWifi() { return wifi; }
    public String getAndroidId() { return androidId; }
    public String getModel() { return model; }
    public String getAppVersion() { return appVersion; }
    public int getAppCode() { return appCode; }
    public String getAppName() { return appName; }
    public int getAndroidAPI() { return androidAPI; }

    public String toString(String authCode){
        //创建Json
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("Lan",lan);
        jsonObj.addProperty("Wifi",wifi);
        jsonObj.addProperty("AndroidId",androidId);
        jsonObj.addProperty("Model",model);
        jsonObj.addProperty("AppVersion",appVersion);
        jsonObj.addProperty("AppCode",appCode);
        jsonObj.addProperty("AppName",appName);
        jsonObj.addProperty("AndroidAPI",androidAPI);

        String jsonValue = jsonObj.toString();

        //计算Key and IV
        String md5 = MD5.string2MD5(authCode);
        // The first 16 characters of the digest string become the key and the next 16 the IV. The
        // digest must therefore be at least 32 characters long, and for single-byte characters
        // each half gives the 16 bytes that AES-128 and the CBC IV need.
        String key = md5.substring(0, 16);
        String iv = md5.substring(16, 32);
        String encrypted = AES.encrypt(jsonValue, key, iv);

        // Removes the line breaks that Base64.DEFAULT inserts, so the result is one continuous
        // string.
        return encrypted.replace("\n","");
    }

    public static DeviceInfo getInstance(){
        // Fields are filled only on this first creation, so later changes to MACs or the app
        // version are not picked up during the process lifetime.
        if(instance == null){
            instance = new DeviceInfo();
            // Identifiers are lowercased so the JSON carries one case whatever the source returns.
            // getLanMac, for example, uppercases, and it yields an empty string when the sysfs
            // read fails.
            instance.lan = DeviceUtils.getLanMac().toLowerCase();
            instance.wifi = DeviceUtils.getWifiMAC().toLowerCase();
            instance.androidId = DeviceUtils.getAndroidId().toLowerCase();
            instance.model = DeviceUtils.getModel();
            instance.androidAPI = Build.VERSION.SDK_INT;

            // If the package lookup fails, appVersion, appCode and appName keep their defaults of
            // empty string and zero, while the device fields stay set.
            try{
                Context ctx = App.getInstance().getApplicationContext();
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0);
                instance.appVersion = pi.versionName;
                instance.appCode = pi.versionCode;
                instance.appName = pi.packageName;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return instance;
    }
}
