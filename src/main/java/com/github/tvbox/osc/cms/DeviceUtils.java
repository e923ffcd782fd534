/*
 * Reads device identifiers for DeviceInfo: the Android ID from secure settings, brand plus build
 * ID, the Ethernet MAC from sysfs and the Wi-Fi MAC through a chain of fallbacks. getWifiMAC first
 * asks WifiManager. When that gives null or the placeholder constant, it walks the network
 * interfaces for wlan0, and only when no wlan0 is found does it read the wlan0 sysfs file while
 * temporarily switching Wi-Fi on. Every lookup takes its context from App's instance, and failures
 * end in empty strings rather than exceptions reaching the caller.
 */
package com.github.tvbox.osc.cms;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.github.tvbox.osc.base.App;
import com.github.tvbox.osc.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * @Description: 获取设备信息
 */
public class DeviceUtils {
    /**
     * fichier a partir duquel on lit l'adresse MAC
     */
    private static final String fileAddressMac = "/sys/class/net/wlan0/address";
    /**
     * valeur de l'adresse MAC vide
     */
    private static final String marshmallowMacAddress = "02:00:00:00:00:00";

    /**
     * 获取AndroidId
     *
     * @return AndroidId
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(App.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取设备品牌和构建ID
     * 格式："品牌 - 构建ID"
     *
     * @return "品牌 - 构建ID"
     */
    public static String getModel() {
        // Example: brand X with build ID Y gives "X - Y".
        return Build.BRAND + " - " + Build.ID;
    }

    /**
     * adresse MAC de l'interface eth0
     *
     * @return l'adresse MAC, ou une chaine vide en cas d'erreur
     */
    public static String getLanMac() {
        String addressMac = "";
        try {
            //adresse MAC du fichier
            String text = FileUtils.readFileToString("/sys/class/net/eth0/address", "UTF-8").toUpperCase();
            // Keeps the first 17 characters, the length of six two-digit octets joined by colons,
            // dropping anything after them such as a trailing newline. A shorter text throws and
            // leaves the empty default.
            addressMac = text.substring(0, 17);
        } catch (Exception ioException) {
            ioException.printStackTrace();
        }
        return addressMac;
    }

    /**
     * adresse MAC du WiFi
     *
     * @return l'adresse MAC, ou une chaine vide en cas d'erreur
     */
    public static String getWifiMAC() {
        String addressMac = "";

        Context context = App.getInstance().getApplicationContext();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Both a null result and the placeholder constant fall through to the interface and file
        // lookups below.
        addressMac = wifiManager.getConnectionInfo().getMacAddress();

        // testons si l'adresse MAC n'est pas nulle ou vide
        if (addressMac != null && !addressMac.equals(marshmallowMacAddress)) {
            return addressMac;
        } else {
            try {
                addressMac = getAdressMacByInterface();
                // Any non-null result ends the search here, including the empty string returned
                // when wlan0 has no hardware address. Only a missing wlan0 or an enumeration error
                // reaches the file read.
                if (addressMac != null) {
                    return addressMac;
                } else {
                    return getAddressMacByFile(wifiManager);
                }
            } catch (IOException e) {
                // Both catch branches only log, then fall through to the empty-string return.
                Log.e("WiFI", "Erreur lecture propriete Adresse MAC");
            } catch (Exception e) {
                Log.e("WiFI", "Erreur lecture propriete Adresse MAC ");
            }
        }
        return "";
    }

    /**
     * recuperer l'adresse MAC de l'interface wlan0
     *
     * @return l'adresse MAC, ou null si l'interface est introuvable
     */
    private static String getAdressMacByInterface() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {

                // Only the interface named wlan0 is considered, ignoring case, and the loop
                // returns on the first match.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X prints a negative byte as its unsigned value. Example: bytes 0x0A and
                    // -1 give "0A:FF:", and the trailing colon is removed below to give "0A:FF".
                    mac.append(String.format("%02X:", b));
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }

        } catch (Exception e) {
            Log.e("MobileAcces", "Erreur lecture propriete Adresse MAC ");
        }
        // null tells getWifiMAC that no wlan0 interface was found or enumeration failed, so it
        // moves on to the file.
        return null;
    }

    /**
     * recuperer l'addresse dans le fichier
     */
    private static String getAddressMacByFile(WifiManager wifiMan) throws Exception {
        String ret = "";
        // The state is captured before Wi-Fi is forced on so the finally block can restore it. A
        // previously enabled state stays enabled, while any other state, such as disabled,
        // enabling or unknown, ends as disabled.
        int wifistate = wifiMan.getWifiState();

        wifiMan.setWifiEnabled(true);
        try {
        File fl = new File(fileAddressMac);
        FileInputStream fin = new FileInputStream(fl);
        // Returns the file text unchanged, unlike getLanMac, which cuts it to 17 characters.
        ret = crunchifyGetStringFromStream(fin);
        fin.close();
        } finally {
        boolean enabled = WifiManager.WIFI_STATE_ENABLED == wifistate;
        wifiMan.setWifiEnabled(enabled);
        }
        return ret;
    }

    /**
     * transformer un fichier en chaine de caractere
     *
     * @param crunchifyStream le fichier
     * @return une chaine de caractere si reussi
     * @throws IOException
     */
    private static String crunchifyGetStringFromStream(InputStream crunchifyStream) throws IOException {
        // Copies the stream as UTF-8 text in 2048-character chunks into a StringWriter. A null
        // stream yields an empty string.
        String crunchifyResponse = "";
        if (crunchifyStream != null) {
            Writer crunchifyWriter = new StringWriter();
            char[] crunchifyBuffer = new char[2048];
            try {
                Reader crunchifyReader = new BufferedReader(new InputStreamReader(crunchifyStream, "UTF-8"));
                int counter;
                while ((counter = crunchifyReader.read(crunchifyBuffer)) != -1) {
                    crunchifyWriter.write(crunchifyBuffer, 0, counter);
                }
            } finally {
                // The stream is closed here even when a read throws.
                crunchifyStream.close();
            }
            crunchifyResponse = crunchifyWriter.toString();
        }
        return crunchifyResponse;
    }

}
