package com.galvano.android.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

/**
 * What the SDK's requests tell of the device: its id, country, language and address.
 */
public class DeviceUtilsManager {

    /**
     * API level 11 is Honeycomb.
     */
    public static final boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= 11;

    private Context context;

    private static final class DeviceUtilsManagerHolder {
        /**
         * Created once, on the first getInstance, by class initialization.
         */
        public static final DeviceUtilsManager instance = new DeviceUtilsManager();
    }

    public static DeviceUtilsManager getInstance() {
        return DeviceUtilsManagerHolder.instance;
    }

    public void initialize(Context context) {
        // The application context is kept so that this singleton doesn't hold on to an activity.
        // initialize must run before the getters, which use it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The device's Android id.
     */
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The country of the SIM as an ISO code ("kr"); the locale's country on a device without one.
     */
    public String getMcc() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service falls back like a missing SIM.
        String country = telephony != null ? telephony.getSimCountryIso() : null;
        if (country == null || country.length() == 0) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the lowercasing independent of the user's locale (in Turkish, "I" would
        // become a dotless i). The result is "" when the locale has no country.
        return country.toLowerCase(Locale.US);
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The first IPv4 address of the device that is not a loopback one, or null.
     */
    public String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 and loopback addresses are passed over, in the system's order of
                    // interfaces.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Logger.d("[DeviceUtilsManager]getLocalIpAddress: %s", e);
        }
        return null;
    }
}
