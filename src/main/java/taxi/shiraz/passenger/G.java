/*
 * Application class that, on creation, starts Crashlytics, Hawk storage, the shared Helper and an
 * EventBus, and publishes itself and the bus through static fields for the rest of the app. It
 * also carries static helpers used app-wide: conversion between ASCII and Persian digits, grouping
 * numbers for display, reading raw resources and the app name, and the API base URL. formatNumber
 * builds on toPersianDigits, so ASCII digits in its output come out as Persian digits.
 */
package taxi.shiraz.passenger;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.orhanobut.hawk.Hawk;
import com.crashlytics.android.Crashlytics;
import com.orm.SugarApp;
import io.fabric.sdk.android.Fabric;

import ir.randoapp.passenger.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.greenrobot.eventbus.EventBus;

import preferences.LocationShortcutInfo;

import taxi.shiraz.passenger.mqtt.MqttConnection;
import taxi.shiraz.shared_module.Helper;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class G extends SugarApp {

    public static G instance;
    public Helper sharedModule;
    public static EventBus eventBus;

    public static boolean isReady = false;
    public static Activity currentActivity;

    private static int digitIndex = 0;

    public static MqttConnection mqttConnection;

    public static LocationShortcutInfo savedLocation;

    public static String[] persianDigits = {"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};

    public static void logDebug(String message) {
        Log.d("4M", "log: " + message);
    }

    public static String toEnglishDigits(String input) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            int c = input.charAt(i);
            // Subtracting 1728, the gap between '۰' and '0' in Unicode, maps each Persian digit to
            // its ASCII digit, e.g. '۵' becomes '5'; every other character passes through
            // unchanged.
            if (c <= '۹' && c >= '۰') {
                c -= 1728;
                sb.append((char) c);
            }
            else {
                sb.append((char) c);
            }
        }

        return String.valueOf(sb);
    }

    public static String toPersianDigits(String input) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            int c = input.charAt(i);
            if (c <= '9' && c >= '0') {
                // After subtracting '0' the value is 0 to 9 and indexes persianDigits, e.g. '7'
                // picks index 7.
                c -= '0';
                sb.append(persianDigits[c]);
            }
            else {
                sb.append((char) c);
            }
        }

        return String.valueOf(sb);
    }

    // Groups the digits in threes with the Arabic thousands separator and converts them to Persian digits
    public static String formatNumber(String input) {
        String tmp = "";

        if (input.length() <= 3) {
            return toPersianDigits(input);
        }

        // The minus one keeps a full leading group without a separator in front: for "123456"
        // pieces is 1, giving 123,456 rather than ,123,456; for "1234567" pieces is 2, the loop
        // prepends 567 then 234, and the leading 1 is added after the loop.
        int pieces = (input.length() - 1) / 3;

        for (int i = 0; i < pieces; i++) {
            tmp = "\u066c" + input.substring(input.length() - ((i+1) * 3), input.length() - (i * 3)) + tmp;
        }

        tmp = input.substring(0, input.length() - (pieces * 3)) + tmp;

        return toPersianDigits(tmp);
    }

    public static String getBaseUrl() {
        // A passenger.baseUrl system property overrides the built-in default.
        return System.getProperty("passenger.baseUrl", "https://api.rides.example/v1/passenger");
    }

    public static String getAppName(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no app_name string exists in this package, and getText then
        // throws Resources.NotFoundException.
        int appNameId = resources.getIdentifier("app_name", "string", context.getPackageName());
        return (String) resources.getText(appNameId);
    }

    public static String readRawResource(Context context, int resId) {
        Resources res = context.getResources();
        InputStream inputStream = res.openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        // Try-with-resources closes the reader, and the stream beneath it, on both normal end and
        // error; a read failure yields null instead of partial text, and each line gets a trailing
        // newline.
        try (BufferedReader closing = buffreader) {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        }

        return text.toString();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Hawk.init(this).build();
        sharedModule = Helper.getInstance(this);
        // instance and eventBus are set only here, so code reading them before the application is
        // created sees null.
        instance = this;
        eventBus = EventBus.builder().build();

        File dbDir = getFilesDir();
        dbDir.mkdirs();

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
            .setDefaultFontPath(getString(R.string.app_font))
            .setFontAttrId(R.attr.fontPath)
            .build()
        );
    }

}
