/*
 * Serves as the process-wide hub a game uses for settings, localized text, a clock that resists
 * device time changes, stored state and alert dialogs. getConfigManager hands out one lazily built
 * instance, and setContext then loads the local CSV strings, installs the crash handler, merges
 * the bundled raw JSON into config and restores remoteConfig from the hashed config.dat file.
 * setRemoteConfigInfo later merges server data into remoteConfig and rewrites that file. Lookups
 * prefer remoteConfig over config, and text prefers server strings over local ones. Dialogs, image
 * popups and offers are posted through Handlers onto the Activity's UI thread, and game-side
 * values come from the SNSGameDataListener.
 */
package com.evsara.snsutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SNSConfigManager {
    /**
     * Bundled settings parsed from the raw snssystemconfig resource, with the block named after
     * the package's last segment merged in; it stays null until setContext runs loadSystemInfo.
     */
    private JSONObject config = null;
    private Activity context = null;
    /**
     * Server-supplied settings plus the persisted clock fields; loadConfigInfo replaces it with
     * the content of config.dat or a new empty object, so it is non-null once setContext has
     * finished.
     */
    public JSONObject remoteConfig = null;  //info from TopGameServer
    /**
     * Install time in seconds, taken from the first positive value passed to setCurrentTime or
     * restored from insTime; once nonzero it is not overwritten by later setCurrentTime calls.
     */
    private long _gInstallTime = 0;
    /**
     * The string "0" stands for no signed-in user; setCurrentUserID skips saving stats for it.
     */
    private String currentUserID = "0";
    private SNSGameDataListener gameDataListener = null;
    private JSONObject langInfo = null;     //language info from server
    private JSONObject localLangInfo = null;     //language info from local
    /**
     * Maps each dialog that showAlertDialogInternal has shown to its listener, so one shared click
     * handler can find the right callback; an entry is removed once a button or back press has
     * been dispatched.
     */
    private HashMap<AlertDialog, SNSDialogListener> dialogListeners = null;
    /**
     * Mutable selector compared against the PLATFORM_ constants below; it picks download links,
     * version keys, stat IDs, the platform flag and which promotions are shown.
     */
    public static int PLATFORM_CURRENT = 0;
    public static final int PLATFORM_GOOGLE = 0;
    public static final int PLATFORM_AMAZON = 1;
    public static final int PLATFORM_ALIPAY = 2;
    public static final int PLATFORM_MM = 3;
    public static final int PLATFORM_MAXIS = 4;
    public static final int PLATFORM_CHANGYOU = 5;
    public static final int PLATFORM_MM_ALIPAY = 6;

    public static final int PLATFORM_MOL = 7;
    public static final int PLATFORM_PARBATFTM = 8;
    public static final int PLATFORM_PARBATTHAI = 9;
    public static final int PLATFORM_MM_TUYOO = 10;
    public static final int PLATFORM_ITUNES = 99;
    public static final int PLATFORM_PAYPAL = 11;
    public static boolean AMAZON_GAMECIRCLE_USE = true;
    /**
     * Read only by isUseHDResource, where DEVICE_KINDLE_HD_1920 on PLATFORM_AMAZON turns on HD
     * resources for non-farm games.
     */
    public static int DEVICE_KINDLE_HD_CURRENT = 0;
    public static final int DEVICE_KINDLE_HD_1280 = 0;
    public static final int DEVICE_KINDLE_HD_1920 = 1;

    public static final int FEATURE_AD_VISIBLE = 1;
    public static final int FEATURE_FLURRY = 2;
    public static final int FEATURE_TINYMOBI = 3;
    public static final int FEATURE_TAPJOY = 4;
    public static final int FEATURE_CHARTBOOST = 5;
    public static final int FEATURE_PLAYHAVEN = 6;

    public static final int GAMEGROUP_FARM = 1;
    public static final int GAMEGROUP_SLOTS = 2;
    public static final int GAMEGROUP_BINGO = 3;

    public static final int kFacebookNotificationOnReceiveTicket = 0;

    public static final int kResChannelNone = 0;
    public static final int kResChannelIAP = 1;
    public static final int kResChannelTapjoy = 2;
    public static final int kResChannelFlurry = 3;
    public static final int kResChannelLiMei = 4;
    public static final int kResChannelAppDriver = 5;
    public static final int kResChannelEmailGift = 6;

    /**
     * When true, exceptions are logged, the version string gets a "D" suffix, getCurrentTime uses
     * the wall clock plus offset, and the special IAP offer skips its cooldown and date checks.
     */
    public static Boolean DEBUG_MODE = false;

    private static SNSConfigManager gManager = null;
    /**
     * Static, so the digest table is read from the raw resource once and then shared by every
     * instance, including one rebuilt after onDestroy.
     */
    private static JSONObject configFileHash = null;
    /**
     * Tells the registered popup listener which content to show: showSpecialIapOffer sets the
     * special IAP type, image notices in showInGameNotice set the image notice type.
     */
    public static int popupWindowType = 0;  //0--special iap, 1--imagenotice
    public final static int POPUP_WINDOW_TYPE_SPECIALIAP = 0;
    public final static int POPUP_WINDOW_TYPE_IMAGENOTICE = 1;
    public static String kFlurryRewardsSigKey = "FLURRY_REWARDS_SIG_KEY";

    /**
     * Runs before any context or remoteConfig exists, so this call only seeds the clock base from
     * the wall clock with a zero offset and persists nothing.
     */
    public SNSConfigManager() {
        setCurrentTime(0);
    }

    /**
     * Builds the instance on first use; after onDestroy clears gManager the next call returns a
     * new instance with no context, which needs setContext again.
     */
    public static SNSConfigManager getConfigManager() {
        if (gManager == null) {
            gManager = new SNSConfigManager();
        }
        return gManager;
    }

    /**
     * The order matters: the local string table is loaded first, then the crash handler, then
     * config, and loadConfigInfo comes last because verifying config.dat calls getGameGroup, which
     * reads the game data listener; if that listener is not set yet the exception is caught and
     * remoteConfig starts empty.
     */
    public void setContext(Activity ct) {
        context = ct;
        loadDefaultLanguageInfo();
        Thread.setDefaultUncaughtExceptionHandler(new SNSExceptionHandler(ct));
        loadSystemInfo();
        loadConfigInfo();
    }

    public Activity getContext() {
        return context;
    }

    /**
     * Looks the name up in the app's own package; returns 0 both when no context is set and when
     * the resource does not exist, and callers treat 0 as missing.
     */
    public int getResourceID(String name, String type) {
        int id = 0;
        if (context != null) {
            id = context.getResources().getIdentifier(name, type, context.getPackageName());
        }
        return id;
    }

    public String getResourceString(String name, String defValue) {
        // Falls back to defValue when no string resource with that name exists.
        int id = getResourceID(name, "string");
        if (id != 0) {
            defValue = context.getResources().getString(id);
        }
        return defValue;
    }

    /**
     * Reads the whole raw snssystemconfig resource as text; if that resource is absent
     * getResourceID gives 0 and openRawResource throws before the try block, so this method
     * expects the resource to ship with the app.
     */
    private void loadSystemInfo() {
        int resID = getResourceID("snssystemconfig", "raw");
        InputStream in = context.getResources().openRawResource(resID);
        String text = SNSFileUtil.readTextFromInputStream(in);
        try {
            if (text != null) {
                config = new JSONObject(text);
                String pid = getPackageID();
                logErrorInfo("loadSystemInfo: pid="+pid);
                // For a package ID with segments a.b.farm the parts are [a, b, farm], and the
                // block looked up below is "farmConfig".
                String[] parts = pid.split("\\.");
                logErrorInfo("loadSystemInfo: parts.length="+parts.length);
                pid = parts[parts.length-1]+"Config";
                logErrorInfo("loadSystemInfo: pid2="+pid);
                JSONObject obj = config.optJSONObject(pid);
                if (obj != null) {
                    // Merges the per-package block into config so its keys can be read at the top
                    // level by getSystemInfoValue and friends.
                    SNSMiscUtil.joinJSONObjects(config, obj);
                    logErrorInfo("config:"+obj.toString());
                }
            }
            in.close();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Returns null only while config is not loaded; a missing key gives the empty string from
     * optString, and only the Flurry app ID key logs the whole config when missing.
     */
    public String getSystemInfoValue(String key) {
        String res = null;
        if (config == null) {
            logErrorInfo("empty systemInfo:");
        }
        else {
            res = config.optString(key);
            if (res == null || res.length() == 0) {
                if (key.equals("kFlurryAppIdKeyAndroid"))
                    logErrorInfo("kFlurryAppIdKeyAndroid not found:"+config.toString());
            }
        }
        return res;
    }

    /**
     * Gives 0 both for a missing key and while config is not loaded.
     */
    public int getSystemInfoInt(String key) {
        int res = 0;
        if (config != null) {
            res = config.optInt(key);
        }
        return res;
    }

    public JSONObject getSystemInfoDict(String key) {
        JSONObject res = null;
        if (config != null) {
            res = config.optJSONObject(key);
        }
        return res;
    }

    public String getSubAppID() {
        // Null when no listener is registered; otherwise the listener's sub-app-ID parameter.
        return gameDataListener == null ? null : gameDataListener.getGameConfigParam(SNSGameDataListener.PARAMTYPE_SUB_APP_ID);
    }

    public int getGameGroup() {
        // The group parameter must be a decimal string: Integer.valueOf throws on null or
        // non-numeric text, and a null listener throws before that.
        String intVal = getGameDataListener().getGameConfigParam(SNSGameDataListener.PARAMTYPE_GAME_GROUP);
        return Integer.valueOf(intVal);
    }

    /**
     * A non-empty remote value wins; an empty or missing remote value falls through to the bundled
     * config, so the server can override but not blank out a bundled setting.
     */
    public String getConfigValue(String key) {
        String s = null;
        if (remoteConfig != null) {
            s = remoteConfig.optString(key);
            if (s != null && s.length() > 0)
                return s;
        }
        s = getSystemInfoValue(key);
        return s;
    }

    /**
     * Same precedence as the one-argument form, but with checkSystemInfo false a value absent from
     * remoteConfig yields null instead of the bundled setting.
     */
    public String getConfigValue(String key, boolean checkSystemInfo) {
        String s = null;
        if (remoteConfig != null) {
            s = remoteConfig.optString(key);
            if (s != null && s.length() > 0)
                return s;
        }
        if (checkSystemInfo)
            s = getSystemInfoValue(key);
        else
            s = null;
        return s;
    }

    /**
     * Unlike getConfigValue there is no fallback once remoteConfig exists: a key missing there
     * gives 0 even when config has it, and config is consulted only while remoteConfig is null.
     */
    public int getConfigInt(String key) {
        if (remoteConfig != null) {
            return remoteConfig.optInt(key);
        }
        return getSystemInfoInt(key);
    }

    /**
     * Changes only the in-memory remoteConfig and is silently ignored while it is null; the value
     * reaches config.dat only on the next saveConfigInfo.
     */
    public void setConfigValue(String key, Object val) {
        if (remoteConfig != null) {
            try {
                remoteConfig.put(key, val);
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    public void setConfigInt(String key, int val) {
        if (remoteConfig != null) {
            try {
                remoteConfig.put(key, val);
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    /**
     * Preferences come first; when they hold nothing the key is taken from remoteConfig or config
     * and copied into preferences.
     */
    public String getSessionKey() {
        String sessionKey = getNSDefaultValue("sessionKey");
        if (sessionKey == null || sessionKey.length() == 0) {
            sessionKey = getConfigValue("sessionKey");
            // If getConfigValue found nothing, val is null and setNSDefaultValue removes the key,
            // so the lookup is repeated on the next call.
            setNSDefaultValue("sessionKey", sessionKey);
        }
        return sessionKey;
    }

    /**
     * Clears the key in both remoteConfig and preferences and writes config.dat, so a restart
     * cannot restore the old key from either store.
     */
    public void clearSessionKey() {
        setConfigValue("sessionKey", "");
        setNSDefaultValue("sessionKey", null);
        saveConfigInfo();
    }

    /**
     * All NSDefault helpers share the preferences file "SNSGame" opened with mode 0, the private
     * mode; a null key returns null without touching preferences.
     */
    public String getNSDefaultValue(String key) {
        String s = null;
        if (key != null)
            s = context.getSharedPreferences("SNSGame", 0).getString(key, null);
        return s;
    }

    /**
     * Returns 0 for a null key or a key never stored, so callers cannot tell a stored 0 from an
     * absent one.
     */
    public int getNSDefaultInt(String key) {
        int i = 0;
        if (key != null)
            i = context.getSharedPreferences("SNSGame", 0).getInt(key, 0);
        return i;
    }

    /**
     * A null val removes the key instead of storing it; commit writes synchronously, and the call
     * does nothing when key or context is null.
     */
    public void setNSDefaultValue(String key, String val) {
        if (key != null && context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences("SNSGame", 0);
            SharedPreferences.Editor editor = sharedPref.edit();
            if (val == null)
                editor.remove(key);
            else
                editor.putString(key, val);
            editor.commit();
        }
    }

    public void setNSDefaultInt(String key, int val) {
        if (key != null && context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences("SNSGame", 0);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(key, val);
            editor.commit();
        }
    }


    /**
     * Returns null without a context; in DEBUG_MODE a failed lookup still gets the suffix, giving
     * "nullD".
     */
    public String getPackageVersion() {
        String ver = null;
        if (context != null) {
            try {
                ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                logException(e);
            }
            if (DEBUG_MODE) {
                ver = ver + "D";
            }
        }
        return ver;
    }

    public String getPackageID() {
        String pid = null;
        if (context != null) {
            pid = context.getPackageName();
        }
        return pid;
    }

    /**
     * The SIM country is upper-cased with the US locale; any exception (for example no telephony
     * service) is swallowed, and an empty result falls back to the device locale's country.
     */
    public String getUserCountryCode() {
        String s = null;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            s = tm.getSimCountryIso().toUpperCase(Locale.US);
            logErrorInfo("getUserCountryCode ok from TelephonyManager:" + s);
        } catch (Exception e) {}

        if (s == null || s.length() == 0) {
            s = SNSMiscUtil.getDeviceCountry();
        }

        return s;
    }

    /**
     * Always returns the empty string.
     */
    public String getIMEI() {
        String imei = null;
        if (imei == null) {
            imei = "";
        }

        return imei;
    }

    /**
     * Always returns the empty string.
     */
    public String getPhoneNumber() {
        String pnum = null;

        if (pnum == null) {
            pnum = "";
        }

        return pnum;
    }

    /**
     * Only accounts whose names match the platform's e-mail pattern are kept; two matches give
     * "first|second", and none gives the empty string.
     */
    public String getEmailAccounts() {
        // collect all account names that look like e-mail addresses
        StringBuffer emails = new StringBuffer();

        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (final Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                if (emails.length() > 0) {
                    emails.append("|");
                }
                emails.append(possibleEmail);
            }
        }
        return emails.length() > 0 ? emails.toString() : "";
    }

    /**
     * Serves the ID from memory, then from preferences; only when both are empty does it start a
     * background fetch, and that fetch's result reaches callers on a later call.
     */
    public String getIDFA() {
        if (googleAdID != null && googleAdID.length() > 0) {
            return googleAdID;
        }

        String adid = getNSDefaultValue("kGoogleAdvertisingID");
        if (adid != null && adid.length() > 0) {
            googleAdID = adid;
            return googleAdID;
        }
        
        if (context == null)
            return "";
        // The advertising ID lookup blocks, so it runs on a plain thread; the result is stored in
        // preferences with the limit-ad-tracking flag as 1 or 0.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The flag skips a fetch while another one is in progress; it is cleared after
                    // either outcome.
                    if (!isGetingADID){
                        isGetingADID = true;
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        String id = adInfo.getId();

                        boolean isLAT = adInfo.isLimitAdTrackingEnabled();

                        setNSDefaultValue("kGoogleAdvertisingID", id);
                        setNSDefaultInt("kGoogleAdvertisingLT", isLAT ? 1 : 0);

                        googleAdID = id;
                        Log.i("getgoogleadid", "success adid=" + googleAdID);
                    }

                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                    // On any failure the cached ID becomes empty, so the next call tries
                    // preferences and then a new fetch.
                    googleAdID = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    googleAdID = "";
                }
                isGetingADID = false;
            }
        }.start();

        // Returns whatever googleAdID holds right after the thread starts, which on a first call
        // is normally the initial empty string.
        if (googleAdID != null) {
            return googleAdID;
        } else {
            return "";
        }
    }
    /**
     * Starts as the empty string, which getIDFA treats the same as unknown.
     */
    private String googleAdID ="";
    boolean isGetingADID = false;

    /**
     * State for the one-time check that switches getCurrentTime to the wall clock:
     * checkUseDateTime marks the check as started, elapsedRealtimeStart is the uptime when it
     * started, and useDateTime is its result.
     */
    private boolean checkUseDateTime = false;
    private long elapsedRealtimeStart = 0;
    private boolean useDateTime = false;
    /**
     * Order of sources: the remembered origCountry, then the bundled kUseSingleCountry override,
     * then the SIM or locale country, and "US" as the last resort.
     */
    public String getOriginalCountryCode() {
        String country = getConfigValue("origCountry");
        if (country == null || country.length() == 0) {
            country = getSystemInfoValue("kUseSingleCountry");
        }
        if (country == null || country.length() == 0) {
            country = getUserCountryCode().toUpperCase(Locale.US);
            if (country == null || country.length() == 0) {
                country = "US";
            }
            // Only the in-memory remoteConfig is updated, so the choice survives restarts only
            // after a later saveConfigInfo.
            setConfigValue("origCountry", country);
        }
        return country;
    }

    /**
     * Any exception stops filling the object and the partly filled object is returned; hmac is
     * always the empty string from getLocalMacAddress.
     */
    public JSONObject getDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("model", SNSMiscUtil.getDeviceModel());
            info.put("brand", SNSMiscUtil.getDeviceBrand());
            info.put("osVer", SNSMiscUtil.getOSVersion());
            info.put("country", getUserCountryCode());
            info.put("lang", SNSMiscUtil.getDeviceLanguage());
            info.put("hmac", getLocalMacAddress());
            info.put("type", "android");
            info.put("clientVer", getPackageVersion());

        } catch (Exception e) {}
        return info;
    }

    public String getCurrentUserID() {
        return currentUserID;
    }

    /**
     * The new ID is written into remoteConfig but not saved; stats are saved first for a real user
     * (not "0"), then the stats helper is switched to the new ID and its game stats are reset.
     */
    public void setCurrentUserID(String userid) {
        currentUserID = userid;
        if (remoteConfig != null) {
            try {
                remoteConfig.put("userID", currentUserID);
            } catch (Exception e) {
                logException(e);
            }
        }

        if (currentUserID != null && !currentUserID.equals("0")) {
            SNSStatsHelper.getHelper().saveStats();
        }

        SNSStatsHelper.getHelper().setCurrentUID(currentUserID);
        SNSStatsHelper.getHelper().resetGameStats();
    }

    /**
     * Logs only in DEBUG_MODE, tagged with the package ID.
     */
    public void logException(Exception e) {
        if (DEBUG_MODE)
            Log.e(getPackageID(), "Got Exception", e);
    }

    /**
     * Logs at debug level in every mode, despite the method name.
     */
    public void logErrorInfo(String mesg) {
        Log.d(getPackageID(), mesg);
    }

    /**
     * Always returns the empty string.
     */
    public String getLocalMacAddress() {
        return "";
    }


    /**
     * Expects remoteConfig to be non-null, which setContext ensures; the nested adInfo object is
     * flattened into the top level and then dropped from remoteConfig.
     */
    public void setRemoteConfigInfo(JSONObject info) {
        try {
            SNSMiscUtil.joinJSONObjects(remoteConfig, info);
            JSONObject adInfo = info.optJSONObject("adInfo");
            if (adInfo != null) {
                SNSMiscUtil.joinJSONObjects(remoteConfig, adInfo);
                remoteConfig.remove("adInfo");
            }
            long serverTime = info.optLong("serverTime");
            // Values up to 1000000 are treated as absent; a real server time in seconds re-bases
            // the clock through setCurrentTime.
            if (serverTime > 1000000) {
                setCurrentTime(serverTime);
            }
            // A missing userID gives the empty string here, which setCurrentUserID treats as a
            // real user ID.
            setCurrentUserID(info.optString("userID"));
            saveConfigInfo();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * File layout is "|1|", a 32-character hash, "|" and the JSON text; stripHashFromSaveData and
     * verifySaveDataWithHash depend on these fixed positions.
     */
    public void saveConfigInfo() {
        String text = addHashToSaveData(remoteConfig.toString());
        try {
            FileOutputStream fos = context.openFileOutput("config.dat", Context.MODE_PRIVATE);
            SNSFileUtil.writeTextToOutputStream(fos, text);
            fos.close();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Any read, hash or JSON failure leaves remoteConfig as it was, and a still-null remoteConfig
     * becomes an empty object at the end.
     */
    public void loadConfigInfo() {
        String fileName = "config.dat";
        if (isUserFileExists(fileName)) {
            try {
                FileInputStream fis = context.openFileInput(fileName);
                String text = SNSFileUtil.readTextFromInputStream(fis);
                fis.close();
                JSONObject info = null;
                boolean isValid = true;
                if (text == null)
                    isValid = false;
                if (isValid) {
                    // A hash mismatch discards the whole file, so edited config data falls back to
                    // an empty remoteConfig.
                    if (verifySaveDataWithHash(text)) {
                        text = stripHashFromSaveData(text);
                    }
                    else
                        isValid = false;
                }
                if (isValid) {
                    info = new JSONObject(text);
                    if (info == null || info.optString("userID") == null)
                        isValid = false;
                }
                if (isValid) {
                    remoteConfig = info;
                    // Restores the saved server offset and the wall/uptime pair that
                    // getCurrentTime counts from.
                    timeDelay = remoteConfig.optLong("timeDelay");
                    baseTimeSinceBoot = remoteConfig.optLong("bootTime");
                    baseTimestamp = remoteConfig.optLong("baseTime");
                    // The saved base is dropped when missing, not a plausible timestamp, or taken
                    // after more uptime than the device now has; for example a bootTime of 5000
                    // with a current uptime of 300 s means a reboot, and setCurrentTime(0)
                    // re-bases on the wall clock with a zero offset.
                    if (baseTimeSinceBoot <= 0 || baseTimestamp <= 1000000 || baseTimeSinceBoot > SystemClock.elapsedRealtime() / 1000) {
                        setCurrentTime(0);
                    }
                    long time = remoteConfig.optLong("insTime");
                    if(time > 0){
                        _gInstallTime = time;
                    }
                    logErrorInfo("loadConfigInfo: currentTime:"+SNSMiscUtil.convertTimestampToString(getCurrentTime(), "yyyy-MM-dd HH:mm:ss"));
                    // Restores the user and, through setCurrentUserID, points the stats helper at
                    // that user.
                    setCurrentUserID(remoteConfig.optString("userID"));
                }
            } catch (Exception e) {
                logException(e);
            }
        }
        if (remoteConfig == null) {
            remoteConfig = new JSONObject();
        }
    }

    /**
     * Parses in the default time zone and returns epoch seconds, or 0 when the text does not match
     * "yyyy-MM-dd HH:mm".
     */
    public int getTimeForValue(String val) {
        int time = 0;
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date dt = format.parse(val);
            time = (int)(dt.getTime()/1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Server-minus-device offset in seconds, added to every getCurrentTime result.
     */
    private long timeDelay = 0;
    /**
     * Wall-clock seconds at the moment the base was taken.
     */
    private long baseTimestamp = 0;
    /**
     * Uptime seconds (elapsedRealtime) at that same moment, so uptime deltas can be added to
     * baseTimestamp.
     */
    private long baseTimeSinceBoot = 0;

    /**
     * Shifts the offset by time seconds in memory only; it reaches config.dat only when a later
     * setCurrentTime writes timeDelay and saveConfigInfo runs.
     */
    public void addCurrentTime(int time) {
        timeDelay += time;
    }

    /**
     * Returns epoch seconds shifted by timeDelay; outside debug, until the delay check below has
     * set useDateTime, it counts from uptime rather than the changeable wall clock.
     */
    public long getCurrentTime() {
        long res = 0;
        if (DEBUG_MODE) {
            res = new Date().getTime() / 1000 + timeDelay;
        }
        else if (useDateTime) {
            res = new Date().getTime() / 1000;
            res += timeDelay;
        }
        else {
            // Example: base taken at 1000 s uptime; at 1300 s uptime runTime is 300, so the result
            // is baseTimestamp + 300 + timeDelay.
            long runTime = SystemClock.elapsedRealtime() / 1000 - baseTimeSinceBoot;
            res = runTime + baseTimestamp;
            // Uptime is trusted for at most 600 s from the base; past that, or when uptime runs
            // backwards after a reboot, the base is re-taken from the wall clock, so any clock
            // change counts only after that window.
            if (runTime > 600 || runTime < 0) {
                res = new Date().getTime() / 1000;
                baseTimestamp = res;
                baseTimeSinceBoot = SystemClock.elapsedRealtime() / 1000;
            }
            res += timeDelay;
        }
        return res;
    }

    /**
     * Sets the base to the current wall clock and uptime and stores the server offset, then
     * mirrors all four clock values into remoteConfig for the next saveConfigInfo.
     */
    public void setCurrentTime(long now) {
        if( _gInstallTime == 0 && now > 0 ){
            _gInstallTime = now;
        }
        baseTimestamp = new Date().getTime() / 1000;
        // Values below 10000000 count as no server time: now becomes the wall clock and the offset
        // is 0; otherwise with a wall time of 50000000 and a server time of 50000060 timeDelay
        // becomes 60.
        if( now < 10000000L ){
            now = baseTimestamp;
        }
        baseTimeSinceBoot = SystemClock.elapsedRealtime() / 1000;
        timeDelay = now - baseTimestamp;
        if (remoteConfig != null) {
            try {
                remoteConfig.put("timeDelay", timeDelay);
                remoteConfig.put("baseTime", baseTimestamp);
                remoteConfig.put("bootTime", baseTimeSinceBoot);
                remoteConfig.put("insTime", _gInstallTime);
            } catch (Exception e) {
                logException(e);
            }
        }

        // The delay check is armed at most once per instance; checkUseDateTime is set even when no
        // context was available to post it.
        if (!checkUseDateTime) {
            useDateTime = false;
            elapsedRealtimeStart = SystemClock.elapsedRealtime() / 1000;
            if (context != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //在主線程執行,等待指定的時間再執行
                        new Handler().postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                //需要延時執行的代码
                                long delay = SystemClock.elapsedRealtime() / 1000 - elapsedRealtimeStart;
                                if (delay != 9 && delay != 10 && delay != 11) { //延遲約這個，應該就是被修改了
                                    useDateTime = true;
                                }
                            }
                        }, 10000);//延時指定時間
                    }
                });
            }
            checkUseDateTime = true;
        }

        logErrorInfo("setCurrentTime: currentTime:"+SNSMiscUtil.convertTimestampToString(getCurrentTime(), "yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Returns the values (not the keys) of kRemoteConfigFileDict, or null when the entry is
     * missing; config must already be loaded.
     */
    public JSONArray getRemoteConfigFileNames() {
        JSONArray files = null;
        JSONObject obj = config.optJSONObject("kRemoteConfigFileDict");
        if (obj != null) {
            try {
                files = obj.toJSONArray(obj.names());
            } catch (Exception e) {
                logException(e);
            }
        }
        return files;
    }

    /**
     * Returns 2 when kGameOrientation is "portrait" in any letter case and 1 for anything else,
     * including a missing key.
     */
    public int getGameOrientation() {
        String direction = getSystemInfoValue("kGameOrientation");
        int dir = 1;
        if (direction != null && direction.toLowerCase(Locale.US).compareTo("portrait") == 0) {
            dir = 2;
        }
        return dir;
    }

    /**
     * The China key is used when the original country is CN, and the key with "Backup" appended
     * replaces it only when the preference kUseBackupServer is 1 and config has that key.
     */
    public String getGameServerName() {
        String key = "kGameServerGlobal";
        if (getOriginalCountryCode().compareTo("CN") == 0)
            key = "kGameServerChina";
        if (getNSDefaultInt("kUseBackupServer") == 1) {
            String backupKey = key.concat("Backup");
            if (config.has(backupKey))
                key = backupKey;
        }
        return config.optString(key);
    }

    /**
     * A remote server list longer than 5 characters wins; for CN users a CN list longer than 3
     * characters replaces it.
     */
    public String getImageServerName() {
        String serverList = getConfigValue("kDownloadServerList");
        String country = getOriginalCountryCode();

        if (country.equals("CN")) {
            String cnServerList = getConfigValue("kDownloadServerListCN");
            if (cnServerList != null && cnServerList.length() > 3)
                serverList = cnServerList;
        }

        String s;
        if (serverList != null && serverList.length() > 5) {
            String[] arr = serverList.split(",");
            if (arr.length == 1)
                s = arr[0];
            else {
                // Picks one comma-separated entry at random, from index 0 to length-1, so load
                // spreads over the listed servers; entries are used untrimmed.
                int idx = (int)(arr.length*Math.random());
                s = arr[idx];
            }
        }
        else {
            // Without a usable list the bundled image server is chosen by country and backup
            // preference, like getGameServerName.
            String key = "kImageServerGlobal";
            if (country.compareTo("CN") == 0)
                key = "kImageServerChina";
            int useBackup = getNSDefaultInt("kUseBackupServer");
            if (useBackup == 1) {
                String backupKey = key.concat("Backup");
                if (config.has(backupKey))
                    key = backupKey;
            }
            s = config.optString(key);
        }
        return s;
    }

    /**
     * Starts from the server-provided kAndroidDownloadLink, and each platform either keeps it,
     * replaces it, or fills in a fixed default when it is shorter than 5 characters.
     */
    public String getDownloadLink() {
        String link = remoteConfig.optString("kAndroidDownloadLink");

        // The store link for PLATFORM_AMAZON is always built from the package ID, ignoring the
        // server link.
        if (PLATFORM_CURRENT == PLATFORM_AMAZON) {
            link = "http://www.amazon.com/gp/mas/dl/android?p="+getPackageID();
        }
        else if (PLATFORM_CURRENT == PLATFORM_GOOGLE) {
            if (link == null || link.length() < 5) {
                link = "https://play.google.com/store/apps/details?id="+getPackageID();
            }
        }
        else if (PLATFORM_CURRENT == PLATFORM_ALIPAY) {
            link = remoteConfig.optString("kAlipayDownloadLink");
            if (link == null || link.length() < 5) {
                link = "http://dl.example:8001/farmfamily.html?v=1";
            }
        }
        else if (PLATFORM_CURRENT == PLATFORM_MM || PLATFORM_CURRENT == PLATFORM_MM_ALIPAY) {
            if (link == null || link.length() < 5) {
                link = "http://dl.example:8001/jellymania.html?v=1";
            }
        }
        else if (PLATFORM_CURRENT == PLATFORM_MM_TUYOO) {
            // keep kAndroidDownloadLink as it is
        }
        else if (PLATFORM_CURRENT == PLATFORM_MAXIS) {
            // A server link for this platform wins; without one the link is built from the
            // listener's app keyword, and one keyword has its own fixed value.
            link = remoteConfig.optString("kMaxisDownloadLink");
            if (link == null || link.length() < 5) {
                if (gameDataListener == null) {
                    link = "";
                }
                else {
                    String appKeyword = getGameDataListener().getGameConfigParam(SNSGameDataListener.PARAMTYPE_APP_KEYWORD);
                    link = "http://mobile.example/games/download.php?file="+appKeyword;
                    if (appKeyword.equals("titanslot")) {
                        link = "http://mobile.example/games/download.php?file=titanslots";
                    }
                }
            }
        }
        return link;
    }

    /**
     * Builds the store link for another package: the Google Play form by default and the Amazon
     * form only on PLATFORM_AMAZON.
     */
    public String getDownloadLink(String packageName) {
        String link = "https://play.google.com/store/apps/details?id="+packageName;
        if (PLATFORM_CURRENT == PLATFORM_AMAZON) {
            link = "http://www.amazon.com/gp/mas/dl/android?p="+packageName;
        }
        return link;
    }

    /**
     * Returns null when the bundled config has no ID for type; each known type builds its store's
     * link, and unknown types use the Google Play form.
     */
    public String getDownloadLinkForType(String type) {

        String appid = getSystemInfoValue(type);
        if(appid == null || appid.length() == 0){
            return null;
        }

        String link = appid;
        if (type.equals("kiTunesAppID") || type.equals("kiTunesAppID_HD")) {
            link = "http://itunes.apple.com/us/app/id" + appid + "?ls=1&amp;mt=8";
        } else if(type.equals("kGoogleAppID") || type.equals("kGoogleAppID_HD")) {
            link = "https://play.google.com/store/apps/details?id="+appid;
        } else if(type.equals("kAmazonAppID") || type.equals("kAmazonAppID_HD")) {
            link = "http://www.amazon.com/gp/mas/dl/android?p="+appid;
        } else {
            link = "https://play.google.com/store/apps/details?id="+appid;
        }

        return link;
    }

    /**
     * Rating and downloading use the same link.
     */
    public String getAppRateLink() {
        return getDownloadLink();
    }

    public String getGameServerURL() {
        // Plain-HTTP API root built from the chosen game server host.
        String url = "http://"+getGameServerName()+"/api/";
        return url;
    }

    public String getImageServerURL() {
        String url = "http://"+getImageServerName()+"/item_files/";
        return url;
    }

    /**
     * App-private internal storage; config.dat and the language files live here.
     */
    public String getDocumentRootPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * getDir creates the private directory when needed, so the path is always usable.
     */
    public String getConfigPath() {
        File f = context.getDir("Conf", Context.MODE_PRIVATE);
        return f.getAbsolutePath();
    }


    public String getItemImagePath() {
        File f = context.getDir("Items", Context.MODE_PRIVATE);
        return f.getAbsolutePath();
    }
    
    /**
     * Builds a path under external storage and creates missing directories; the result of mkdirs
     * is not checked.
     */
    public String getItemImageSDCardPath(){
        File sdDir = null;
        sdDir = Environment.getExternalStorageDirectory();//获取根目录
        String path = sdDir.toString()+"/data/"+context.getPackageName()+"/app_Items";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        return path;
    }


    public String getReportPath() {
        File f = context.getDir("Report", Context.MODE_PRIVATE);
        return f.getAbsolutePath();
    }


    /**
     * A Notice folder under the cache directory, created on first use; notice images are looked up
     * here by the names from getLocalNoticeImageFileName.
     */
    public String getNoticeImagePath() {
        File path = new File(context.getCacheDir(),"Notice");
        
        if (!path.exists()) {
        	path.mkdir();
        }
                
        return path.getAbsolutePath();
    }


    /**
     * Names the file "<id>-<ver>.png"; id 12 with ver 3 gives "12-3.png".
     */
    public String getLocalNoticeImageFileName(int noticeID, int ver) {
        String path = "" + noticeID;
        path = path + "-"+ ver + ".png";
        return path;
    }

    /**
     * Adds the country when given: id 12, ver 3 and "US" give "12-US-3.png", and a null country
     * gives "12-3.png".
     */
    public String getLocalNoticeImageFileName(int noticeID, int ver, String country) {
        String path = "" + noticeID;
        if (country != null)
            path = path + "-"+ country;
        path = path + "-"+ ver + ".png";
        return path;
    }

    public boolean isRemoteFileUpdated(String file, int ver) {
        String path = getItemImagePath();
        File fp = new File(path, file);
        if (fp.exists()) {
            int savedVer = getNSDefaultInt("remoteFile-"+file);
            if (savedVer == ver)
                return true;
        }
        return false;
    }

    /**
     * Checks only the app's internal files directory, not other paths.
     */
    public boolean isUserFileExists(String fileName) {
        File fp = new File(context.getFilesDir(), fileName);
        boolean res = fp.exists();
        return res;
    }

    /**
     * Deletes a single file or empty directory; a missing path is ignored.
     */
    public void removeUserFileAtPath(String filePath) {
        File fp = new File(filePath);
        if (fp.exists()) {
            fp.delete();
        }
    }

    //-------------------- language info operations --------------------------------//
    private void loadLanguageInfo() {
        // Loads the server strings saved by setLanguageInfo for the current device language, only
        // while none are in memory; a missing or bad file leaves langInfo null.
        if (langInfo == null) {
            String fileName = "lang."+SNSMiscUtil.getDeviceLanguage();
            if (isUserFileExists(fileName)) {
                try {
                    FileInputStream fis = context.openFileInput(fileName);
                    String text = SNSFileUtil.readTextFromInputStream(fis);
                    fis.close();
                    if (text != null) {
                        langInfo = new JSONObject(text);
                    }
                } catch (Exception e) {
                    logException(e);
                }
            }
        }
    }

    /**
     * Each CSV row is keyed in localLangInfo; the table is then reduced to a flat map from the
     * row's ID column to the text for the current language.
     */
    private void loadDefaultLanguageInfo() {
        if (localLangInfo == null && context!= null) {
            int resID = getResourceID("snslocalize", "raw");
            
            InputStream in = context.getResources().openRawResource(resID);
            try {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                localLangInfo = CSVReader.readCSVFileIntoDictionary(reader, ';');
                reader.close();
                in.close();
            } catch (Exception e) {}
            if (localLangInfo != null) {
                JSONObject info2 = new JSONObject();
                Iterator<String> it = localLangInfo.keys();
                // For "zh-TW" the second choice is the two-letter column "zh", and "en" is the
                // last fallback.
                String lang = getLanguageEnv();
                String lang2 = lang.substring(0,2);
                while (it.hasNext()) {
                    String key = it.next();
                    JSONObject rec = localLangInfo.optJSONObject(key);
                    String val = rec.optString(lang);
                    if (val == null || val.length() == 0) {
                        val = rec.optString(lang2);
                    }
                    if (val == null || val.length() == 0) {
                        val = rec.optString("en");
                    }
                    try {
                        // Rows with the same ID overwrite each other, so the last row wins.
                        info2.put(rec.optString("ID"), val);
                    } catch (Exception e) {

                    }
                }
                localLangInfo = info2;
            }
            else {
                // An unreadable CSV still leaves an empty object, so later lookups never meet null
                // here.
                localLangInfo = new JSONObject();
            }
        }
    }
    /**
     * Replaces the in-memory strings at once and saves them as "lang.<deviceLanguage>" so
     * loadLanguageInfo can restore them next time.
     */
    public void setLanguageInfo(JSONObject info) {
        langInfo = info;
        String fileName = "lang."+SNSMiscUtil.getDeviceLanguage();
        try {
            FileOutputStream f = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            SNSFileUtil.writeTextToOutputStream(f, info.toString());
            f.close();
        } catch (Exception e) {
            logException(e);
        }
    }

    public String getLocalizedString(String key) {
        return getLocalizedString(key, null);
    }

    /**
     * Lookup order: server strings, the local CSV table, an Android string resource named key,
     * then defVal, which defaults to the key itself, so a missing key shows up as its own name.
     */
    public String getLocalizedString(String key, String defVal) {
        if (langInfo == null)
            loadLanguageInfo();
        if (defVal == null)
            defVal = key;
        String val = null;
        if (langInfo != null) {
            val = langInfo.optString(key);
        }
        if (val == null || val.length() == 0) {
            if (localLangInfo != null) {
                val = localLangInfo.optString(key);
            }
        }
        if (val == null || val.length() == 0) {
            int id = getResourceID(key, "string");
            if (id > 0) {
                val = context.getResources().getString(id);
            }
        }

        if (val == null || val.length() == 0) {
            val = defVal;
        }
        return val;
    }
    //-------------------- end language info operations --------------------------------//


    public String getLanguageEnv() {
        // Returns the locale's language code, except that Chinese with country CN or TW becomes
        // "zh-CN" or "zh-TW" to match the localization columns.
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                language = "zh-CN";
            } else if ("tw".equals(country)){
                language = "zh-TW";
            }
        }

        String appName = getResourceString("app_name", null);
        // Two specific app_name values force "zh-TW" whatever the device locale; the lookup
        // assumes an app_name string resource exists.
        if (appName.equals("幸運農場") || appName.equals("泰坦角子機")) {
            language = "zh-TW";
        }

        return language;
    }

    /**
     * Returns true only when the file has an entry in the digest table and its content hashes to
     * the stored Hash value; a missing entry, a missing file or a mismatch gives false.
     */
    public boolean checkConfigFileDigest(String file) {
        boolean res = false;
        if (configFileHash == null) {
            int resID = getResourceID("digest", "raw");
            InputStream in = context.getResources().openRawResource(resID);
            try {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                configFileHash = CSVReader.readCSVFileIntoDictionary(reader, ';');
                reader.close();
                in.close();
            } catch (Exception e) {}
        }
        if (configFileHash != null) {
            JSONObject hashInfo = configFileHash.optJSONObject(file);
            if (hashInfo != null) {
                String hashCode = hashInfo.optString("Hash");
                if (hashCode != null) {
                    String text = null;
                    // Paths starting with "assets/" (7 characters) are read from the APK assets
                    // with that prefix cut off; other names are raw resources.
                    if (file.startsWith("assets/")) {
                        text = getFromAssets(file.substring( 7));
                    } else {
                        int fileResID = getResourceID(file, "raw");
                        InputStream fileIn = context.getResources().openRawResource(fileResID);
                        text = SNSFileUtil.readTextFromInputStream(fileIn);
                        try {
                            fileIn.close();
                        } catch (Exception e) {}
                    }
                    if (text != null) {
                        // The hash is the MD5 of the text passed through the native helper; asset
                        // text comes from getFromAssets without line breaks, so the stored digest
                        // must be computed the same way.
                        String localHash = SNSJNIHelper.getHelper().getHashOfString(MD5Util.getMD5String(text));
                        if (localHash.compareTo(hashCode) != 0) {
                            logErrorInfo("invalid hash of" + file+"\ncorrect:"+localHash+"\nsave:"+hashCode);
                        }
                        else {
                            res = true;
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Every entry of protectedFiles is checked without stopping early, so all failures get logged;
     * config must list protectedFiles or the loop cannot run.
     */
    public boolean verifyAllConfigFiles() {
        JSONArray files = config.optJSONArray("protectedFiles");
        boolean res = true;
        for (int i = 0; i < files.length(); i++) {
            if (!checkConfigFileDigest(files.optString(i))) {
                Log.d("digest", "AAA save/correct file digest failed:" + files.optString(i));
                res = false;
            }
        }
        return res;
    }

    /**
     * Concatenates the lines without their line breaks, so "a\nb" comes back as "ab"; null on any
     * read error.
     */
    public String getFromAssets(String fileName){
        String result = "";
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line="";
            while((line = bufReader.readLine()) != null) {
                result += line;
            }
            bufReader.close();
        } catch (Exception e) {
            if (DEBUG_MODE) {
                e.printStackTrace();
            }
            return null;
        }
        return result;
    }
    // Helper methods

    public boolean isNetworkRequired() {
        // Network is required when the server sets a positive hackTime.
        int hack = getConfigInt("hackTime");
        return hack > 0;
    }

    public boolean checkFeature(int type) {
        // Always false for every feature type.
        return false;
    }

    /**
     * Ads show only with a listener present, no noAds flag of 1, a level at least
     * kMinLevelToShowBonus and no payments.
     */
    public boolean isAdVisible() {
        boolean res = false;
        SNSGameDataListener lsn = getGameDataListener();
        if (lsn != null) {
            if (lsn.getExtraInfoInt("noAds") != 1) {
                int minLevel = getConfigInt("kMinLevelToShowBonus");
                if (minLevel <= lsn.getGameResource(SNSConfigManager.RESOURCE_TYPE_LEVEL)) {
                    int totalPayment = lsn.getExtraInfoInt("totalPay");
                    if (totalPayment <= 0) {
                        res = true;
                    }
                }
            }
        }
        return res;
    }

    public boolean isFreeCoinsVisible() {
        boolean res = false;
        // Outside the listed platforms free coins are never shown; zh-TW users always see them on
        // those platforms.
        if (PLATFORM_CURRENT == PLATFORM_GOOGLE
                || PLATFORM_CURRENT == PLATFORM_MAXIS
                || PLATFORM_CURRENT == PLATFORM_CHANGYOU
                || PLATFORM_CURRENT == PLATFORM_PARBATFTM
                || PLATFORM_CURRENT == PLATFORM_PARBATTHAI || PLATFORM_CURRENT == PLATFORM_MOL || PLATFORM_CURRENT == PLATFORM_PAYPAL) {
            if ("zh-TW".equals(getLanguageEnv())) {
                res = true;
            } else {
                // kMaxPayForFreeCoins is scaled by 100 before comparing with totalPay, so a
                // setting of 5 hides free coins once totalPay reaches 500.
                int maxPay = getConfigInt("kMaxPayForFreeCoins")*100;
                int totalPay = getGameDataListener().getExtraInfoInt("totalPay");
                if (totalPay < maxPay) {
                    res = true;
                }
            }
        } else{
            res = false;
        }
        return res;
    }

    /**
     * Formats the adjusted clock as yyMMdd and returns it as a six-digit number; notices with
     * auto_update store it to limit showing to once a day.
     */
    public int getTodayDate() {
        String date = SNSMiscUtil.convertTimestampToString(getCurrentTime(), "yyMMdd");
        return Integer.valueOf(date);
    }

    public int getCurrentMinute() {
        String minute = SNSMiscUtil.convertTimestampToString(getCurrentTime(), "mm");
        return Integer.valueOf(minute);
    }

    public int getCurrentHour() {
        String hour = SNSMiscUtil.convertTimestampToString(getCurrentTime(), "HH");
        return Integer.valueOf(hour);
    }

    public int getCurrentSecond() {
        String second = SNSMiscUtil.convertTimestampToString(getCurrentTime(), "ss");
        return Integer.valueOf(second);
    }

    /**
     * With Monday as first day and 7 minimal days, week 1 is the first full Monday-to-Sunday week,
     * and days before it count as the previous year's last week.
     */
    public int getCurrentWeekIndexInYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(1000 * getCurrentTime());
        calendar.setMinimalDaysInFirstWeek(7);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        return(calendar.get(Calendar.WEEK_OF_YEAR));
    }

    public int getCurrentWeekDay() {
        Calendar calendar = Calendar.getInstance();
        // Uses the adjusted clock, not the device time; the result follows Calendar's numbering
        // where Sunday is 1.
        calendar.setTimeInMillis(1000 * getCurrentTime());
        return(calendar.get(Calendar.DAY_OF_WEEK));
    }

    public void runCommand(String cmd) {
        if ((cmd.length() > 7) && (cmd.substring(0, 7).equalsIgnoreCase("http://") || cmd.substring(0, 7).equalsIgnoreCase("https:/"))) {
            openURLByBrowser(cmd);
        }
    }

    public void showInGameLoadingView() {

    }

    public void hideInGameLoadingView() {

    }

    public String parseMultiLangStrForCurrentLang(String text) {
        // Returns the text unchanged.
        return text;
    }

    public int getSaveID() {
        // 0 when no save ID was ever stored.
        int ID = getNSDefaultInt("saveID");
        return ID;
    }

    public void setSaveID(int id) {
        setNSDefaultInt("saveID", id);
    }

    public String getUserSaveFile() {
        // One save file per user ID in the internal files directory; user "0" gets "0.save".
        return getDocumentRootPath()+"/"+currentUserID+".save";
    }
    public String getSaveFileName() {return "save.dat";}
    /**
     * Legacy hash form: MD5 of the text passed through the native helper; verifySaveDataWithHash
     * still accepts it.
     */
    public String getHashOfSaveData(String text) {
        return SNSJNIHelper.getHelper().getHashOfString(MD5Util.getMD5String(text));
    }

    /**
     * Current hash form: the native helper's output hashed with SHA-1, whose 40 hex characters are
     * cut to the 32 that fit the header slot.
     */
    public String getHashOfSaveDataCommon(String text) {
        String str_sha = SNSStringUtil.SHA1(SNSJNIHelper.getHelper().getHashOfStringCommon(text));
        if(str_sha.length()>=32){
            str_sha = str_sha.substring(0, 32);
        }
        return str_sha;
    }

    /**
     * Removes the 36-character header only when '|' sits at positions 0, 2 and 35 and data
     * follows; other text is returned unchanged.
     */
    public String stripHashFromSaveData(String text) {
        if (text.length() > 36 && text.charAt(0) == '|' && text.charAt(2) == '|' && text.charAt(35) == '|') {
            text = text.substring(36);
        }
        return text;
    }

    /**
     * Header positions: '|' at 0, version digit at 1, '|' at 2, the hash at 3 through 34, '|' at
     * 35, and the data from 36 on.
     */
    public String addHashToSaveData(String text) {
        String hash = getHashOfSaveDataCommon(text);
        return "|1|"+hash+"|"+text;
    }

    public boolean verifySaveDataWithHash(String text) {
        boolean ok = true;
        // For the slots game group any text is accepted, so a missing or wrong header still passes
        // and stripHashFromSaveData leaves it as is.
        if (getGameGroup() == GAMEGROUP_SLOTS)
            ok = true;
        else {
            // Text of 36 characters or fewer cannot hold both header and data, so it fails.
            if (text.length() <= 36) {
                ok = false;
            }
            else {
                String data = stripHashFromSaveData(text);
                String hash = getHashOfSaveData(data);
                // Characters 3 to 34 must equal either the legacy or the current hash of the data
                // after the header.
                if (!hash.equals(text.substring(3, 35))) {
                    hash = getHashOfSaveDataCommon(data);
                    if (!hash.equals(text.substring(3, 35))) {
                        ok = false;
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Returns the data without its header, or null when the file is missing or fails verification.
     */
    public String readHashedSaveData(String file) {
        String text = SNSFileUtil.readTextFromFile(file);
        if (text != null) {
            if (verifySaveDataWithHash(text)) {
                text = stripHashFromSaveData(text);
            }
            else {
                text = null;
            }
        }
        return text;
    }


    /**
     * Reads repeated "|key|length|value" records; because values are length-prefixed they may
     * contain '|'. For "|a|3|xyz|b|2|hi" the result is {a: "xyz", b: "hi"}. Parsing stops quietly
     * at the first malformed or truncated record, keeping what was read before.
     */
    public JSONObject parseSaveDataFromServer(String saveData) {
        int lastPos = 0, pos, len;
        int saveLen = saveData.length();
        JSONObject info = new JSONObject();
        while (lastPos < saveLen) {
            if (saveData.charAt(lastPos) == '|') {
                lastPos++;
                pos = lastPos;
                while (pos < saveLen && saveData.charAt(pos) != '|') pos++;
                if (pos >= saveLen) break;
                String key = saveData.substring(lastPos, pos);     //get key
                pos++;
                lastPos = pos;
                while (pos < saveLen && saveData.charAt(pos) != '|') pos++;
                if (pos >= saveLen) break;
                // A length field that is not a decimal number throws NumberFormatException out of
                // this method.
                len = Integer.valueOf(saveData.substring(lastPos, pos));
                pos++;
                if (pos+len > saveLen) break;
                lastPos = pos;
                String val = saveData.substring(lastPos, lastPos+len);
                try {
                    info.put(key, val);
                } catch (Exception e) {
                    logException(e);
                }
                lastPos = lastPos+len;
            }
            else {
                break;
            }
        }
        return info;
    }

    /**
     * Returns 0 when the notice may be shown and otherwise the first failing check: 1 no data, 2
     * not the Android OS code, 3 outside its time window, 4 or 5 already seen, 6 level too low, 7
     * country not targeted, 8 and 9 payment bounds, 10 to 12 install-prize conditions.
     */
    public int isNoticeValid(JSONObject info) {
        if (info == null)
            return 1;   //invalid format
        int os = info.optInt("os");
        if (os != 1)
            return 2;
        long now = getCurrentTime();
        long sTime = info.optLong("startTime");
        long eTime = info.optLong("endTime");
        if (sTime > now || eTime < now) {
            return 3;
        }
        int noticeID = info.optInt("id");
        int noticeVer = info.optInt("noticeVer");
        String key = "noticeVer-"+noticeID;
        int oldVer = getNSDefaultInt(key);
        int autoUpdate = info.optInt("auto_update");

        // Notices without auto_update are suppressed once their version was stored; auto_update
        // ones store the day instead, so they come back the next day.
        if (autoUpdate == 0) {
            if (oldVer == noticeVer)
                return 4;
        }
        else {
            if (oldVer == getTodayDate())
                return 5;
        }

        int level = info.optInt("level");
        int userLevel = 0;
        if (gameDataListener != null)
            userLevel = gameDataListener.getGameResource(RESOURCE_TYPE_LEVEL);
        if (level > userLevel)
            return 6;
        int type = info.optInt("type");
        // Only text, image and type 5 notices are filtered by country.
        if (type == 3 || type == 4 || type == 5) {
            String country = getNoticeCountryCode(info.optString("country"));
            if (country == null) {
                return 7;
            }
        }

        int maxPayment = info.optInt("maxMoney");
        int minPayment = info.optInt("minMoney");
        int userMoney = getGameDataListener().getExtraInfoInt("totalPay");

        // A bound of 0 or less disables that payment check.
        if (maxPayment > 0 && userMoney > maxPayment)
            return 8;
        if (minPayment > 0 && userMoney < minPayment)
            return 9;

        String prizeCond = info.optString("prizeCond");
        String urlScheme = info.optString("urlScheme");
        // Prize notices need a URL scheme whose part before "://" is a package name; install
        // prizes skip users who have it, others skip users who do not.
        if (prizeCond != null && prizeCond.length() > 0 && (urlScheme != null & urlScheme.length() > 0)) {
            boolean installed = checkAppIsInstalled(context, urlScheme);
            if (prizeCond.equals("install")) {
                if (installed)
                    return 10; // Installed already. Skip.
            } else {
                if (!installed)
                    return 11; // Not installed. Skip.
            }
            // A recorded click time for this notice means its reward was already taken.
            String clickKey = "prizeClick_" + noticeID;
            int clickTime = getGameDataListener().getExtraInfoInt(clickKey);
            if (clickTime > 0)
                return 12; //Rewards already claimed. Skip.
        }

        return 0; // valid
    }

    // package related: the part before "://" is taken as the package name
    public boolean checkAppIsInstalled(Context context, String packageName) {
        if (packageName != null && packageName.length() != 0) {
            int idx = packageName.indexOf("://");
            if (idx > -1) {
                packageName = packageName.substring(0, idx);
            }
            if(packageName == null||packageName.length() == 0){
                return false;
            }
            // Scans every installed package and compares names without case.
            final PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
            for ( int i = 0; i < pinfo.size(); i++ ) {
                if(pinfo.get(i).packageName.equalsIgnoreCase(packageName)) return true;
            }
            return false;

        } else {
            return false;
        }
    }

    /**
     * Returns the user's country when listed, "GENERAL" when only that wildcard matches, or null;
     * with "US,GENERAL" a DE user gets "GENERAL" and with "US" alone gets null.
     */
    public String getNoticeCountryCode(String countryList) {
        logErrorInfo("countryList:"+countryList);
        if (countryList == null)
            return null;
        String country = getUserCountryCode();
        logErrorInfo("country:"+country);
        String[] arr = countryList.split(",");
        boolean hasCountry = false;
        boolean isGeneral = false;
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                String ch = arr[i];
                if (ch.equals(country))
                    hasCountry = true;
                else if (ch.equals("GENERAL"))
                    isGeneral = true;
            }
            if (hasCountry == false) {
                if (isGeneral) {
                    country = "GENERAL";
                }
                else
                    country = null;
            }
        } else {
            if (!country.equals(countryList)) {
                if (countryList.equals("GENERAL"))
                    country = "GENERAL";
                else
                    country = null;
            }
        }
        return country;
    }

    public void showRatingHint() {
        // Only store platforms show the dialog, and one package type is excluded.
        if (PLATFORM_CURRENT == PLATFORM_GOOGLE || PLATFORM_CURRENT == PLATFORM_AMAZON ){
            if (PackageType.instance().getPackageType() == PackageType.PT_GOOGLE_KR_KAKAO) {
                return;
            }
            String title = getLocalizedString("rate_hint_title", "Are you enjoying this game?");
            String mesg = getLocalizedString("rate_hint_content", "Greetings, if you enjoy this game, Please take a minute to rate us!");
            String[] buttons = { getLocalizedString("rate_now", "Rate now"), getLocalizedString("no_thanks", "No thanks") };
            SNSDialogListener handle = new SNSDialogListener() {
                @Override
                public void onButtonClick(int idx) {	//0 - rate now
                    // Button 0 opens the store link; the other button and back (-1) just close the
                    // dialog.
                    if (idx == 0){
                        openDownloadLink();
                    }
                }
            };
            showAlertDialog(title, mesg, buttons, handle);
        }
    }

    /**
     * Negative so this notice cannot share an ID with server notices.
     */
    private static final int RESERVE_NOTICE_ID_RATE_HINT = -100;
    /**
     * Puts the rating prompt into the promotion list instead of a dialog, with the download link
     * as its action.
     */
    public void addReviewHintNotice() {
        String title = getLocalizedString("rate_hint_title", "Are you enjoying this game?");
        String mesg = getLocalizedString("rate_hint_content", "Greetings, if you enjoy this game, Please take a minute to rate us!");
        String noticeMesg = title+"\n"+mesg;
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", getDownloadLink());
            obj.put("message", noticeMesg);
            obj.put("id", RESERVE_NOTICE_ID_RATE_HINT);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SNSPromotionViewController.getController().addNotice(obj);

    }

    /**
     * Runs each game start with a listener set; at most one of these is shown: a pending developer
     * prize, the rating hint, an update notice, one server notice, or a delayed popup offer.
     */
    public void showInGameNotice() {
        if (gameDataListener != null) {
            JSONObject gmPrize = remoteConfig.optJSONObject("gmPrize");
            if (gmPrize != null) {
                int coin = gmPrize.optInt("coin");
                int leaf = gmPrize.optInt("leaf");
                int exp = gmPrize.optInt("exp");
                int level = gmPrize.optInt("level");
                String mesg = gmPrize.optString("hint");
                String items = gmPrize.optString("items");
                // A prize needs a hint longer than 5 characters and some reward; otherwise it is
                // dropped, and in both cases it is removed and saved so it appears once.
                if (mesg != null && mesg.length() > 5 && (coin > 0 || leaf > 0 || exp > 0 || items.length() > 0)) {
                    String title = getLocalizedString("bonus_from_developer", "You Receive A Bonus");
                    String[] buttons = { getLocalizedString("ok", "OK") };
                    SNSDialogListener handle = new SNSPrizeDialogHandler(coin, leaf, exp, null, items, level);
                    showAlertDialog(title, mesg, buttons, handle);
                    remoteConfig.remove("gmPrize");
                    saveConfigInfo();
                    return;
                }
                else {
                    remoteConfig.remove("gmPrize");
                    saveConfigInfo();
                }
            }

            // review hint
            int rateTimes = getNSDefaultInt("rateTimes");
            // show review hint at the 8th game start
            if (rateTimes == 8) {
                logErrorInfo("show rate hint:"+rateTimes);

                if (getGameGroup() == GAMEGROUP_FARM) {
                    showRatingHint();
                }else {
                    addReviewHintNotice();
                }
            }
            // The counter stops at 10, so 8 is reached once per install and the rating hint
            // appears once.
            if (rateTimes < 10) {
                rateTimes++;
                setNSDefaultInt("rateTimes", rateTimes);
            }

            // show leaf / in feed notice dialog
            if (rateTimes != 8) {
                // Skipped on the start that showed the rating hint so two prompts never appear
                // together.
                boolean showNotice = false;

                //real check version
                String rVer = getConfigValue("kAndroidOnlineVersion");
                // The online version key depends on the platform, with kAndroidOnlineVersion as
                // the default.
                String cVer = getPackageVersion();
                if (PLATFORM_CURRENT == PLATFORM_AMAZON) {
                    rVer = getConfigValue("kAmazonOnlineVersion");
                }
                else if (PLATFORM_CURRENT == PLATFORM_MAXIS) {
                    rVer = getConfigValue("kMaxisOnlineVersion");
                }
                else if (PLATFORM_CURRENT == PLATFORM_MOL) {
                    rVer = getConfigValue("kMolOnlineVersion");
                }
                else if (PLATFORM_CURRENT == PLATFORM_CHANGYOU) {
                    rVer = getConfigValue("kChangYouOnlineVersion");
                }
                else if (PLATFORM_CURRENT == PLATFORM_PARBATFTM) {
                    rVer = getConfigValue("kParbatFtmOnlineVersion");
                }
                else if (PLATFORM_CURRENT == PLATFORM_PARBATTHAI) {
                    rVer = getConfigValue("kParbatThaiOnlineVersion");
                }
                else if (PLATFORM_CURRENT == PLATFORM_ALIPAY) {
                    rVer = getConfigValue("kAlipayOnlineVersion");
                }else if (PLATFORM_CURRENT == PLATFORM_PAYPAL) {
                    rVer = getConfigValue("kPaypalOnlineVersion");
                }
                String lastVer = getNSDefaultValue("kLatestVer");
                if ( rVer != null && rVer.length() > 0 && (SNSServerHelper.compareVersions(rVer, cVer) > 0) ) {
                    // An update notice is shown once per newer remote version: kLatestVer
                    // remembers the version already announced.
                    if (lastVer == null || lastVer.length() == 0 || SNSServerHelper.compareVersions(lastVer, rVer) < 0) {
                        showNotice = true;
                        setNSDefaultValue("kLatestVer", rVer);
                    }
                }

                if (showNotice) {
                    // show new version dialog
                    String title = getLocalizedString("new_version_available", "New Version Available");
                    String mesg = getLocalizedString("new_version_hint", "Please upgrade to play with new features!");
                    // { update now, no, thanks}
                    String[] buttons = { getLocalizedString("update_now", "Update Now"),
                            getLocalizedString("no_thanks", "No, Thanks") };

                    SNSDialogListener handle = new SNSDialogListener() {
                        @Override
                        public void onButtonClick(int idx) {	//0 - update
                            if (idx == 0) {
                                openDownloadLink();
                            }
                        }
                    };
                    showAlertDialog(title, mesg, buttons, handle);
                }
                else {
                    // Walks the server's notice list in order and stops at the first one shown.
                    JSONArray noticeList = remoteConfig.optJSONArray("noticeInfo");
                    if (noticeList != null) {
                        for (int i = 0; i < noticeList.length(); i++) {
                            JSONObject notice = noticeList.optJSONObject(i);
                            if (notice != null) {
                                int noticeID = notice.optInt("id");
                                // Invalid notices are logged with their isNoticeValid code and
                                // skipped.
                                int res = isNoticeValid(notice);
                                if (res != 0) {
                                    logErrorInfo("invalid notice #"+noticeID+", error="+res);
                                    continue;
                                }
                                int noticeVer = notice.optInt("noticeVer");
                                String verKey = "noticeVer-"+noticeID;
                                String mesg = notice.optString("message");
                                int type = notice.optInt("type");
                                String action = notice.optString("action");
                                int prizeGold = notice.optInt("prizeGold");
                                int prizeLeaf = notice.optInt("prizeLeaf");

                                if (type == 3) {
                                    int showPopup = notice.optInt("popup");
                                    // Farm games always show text and image notices as popups,
                                    // whatever the popup flag says.
                                    if (getGameGroup() == GAMEGROUP_FARM) {
                                        showPopup = 1;
                                    }
                                    if (showPopup == 0) {
                                        // Non-popup notices go to the promotion list, which does
                                        // not set showNotice, so the loop keeps looking.
                                        SNSPromotionViewController.getController().addNotice(notice);
                                    }
                                    if (showPopup == 1) {
                                        String title = getLocalizedString( "system_notice", "System Notice");
                                        String[] buttons = { getLocalizedString("ok", "OK"),
                                                getLocalizedString("no_thanks", "No, Thanks") };
                                        SNSDialogListener handle = new SNSPrizeDialogHandler(prizeGold, prizeLeaf, 0, action, null, 0);
                                        showAlertDialog(title, mesg, buttons, handle);
                                        // Remembers which text notice was shown and reports the
                                        // display for positive IDs.
                                        setNSDefaultInt("kPopupWindowTextNoticeID", noticeID);
                                        showNotice = true;
                                        if (noticeID > 0)
                                            SNSNoticeInfoRequest.reportNoticeRequet(""+noticeID, "1");

                                    }

                                    logErrorInfo("show notice "+noticeID);
                                } //type == 3:text


                                if (type == 4) {
                                    int picVer = notice.optInt("picVer");
                                    String countryCode = getNoticeCountryCode(notice.optString("country"));
                                    String imageFileName = getLocalNoticeImageFileName(noticeID, picVer, countryCode);
                                    String imageFilePath = getNoticeImagePath()+"/"+imageFileName;
                                    File f = new File(imageFilePath);
                                    // An image notice is skipped until its image file has been
                                    // downloaded to the notice folder.
                                    if (!f.exists())
                                        continue;
                                    int showPopup = notice.optInt("popup");
                                    if (getGameGroup() == GAMEGROUP_FARM) {
                                        showPopup = 1;
                                    }
                                    if (showPopup == 0) {
                                        SNSPromotionViewController.getController().addNotice(notice);
                                    }
                                    if (showPopup == 1) {
                                        popupWindowImagePath = imageFilePath;
                                        popupWindowType = POPUP_WINDOW_TYPE_IMAGENOTICE;
                                        popupWindowImageLink = action;
                                        // The popup fires 10000 ms later through popupHandler,
                                        // which registerPopupWindowlistener must have created; the
                                        // image path, type and link are set first so the listener
                                        // reads them then.
                                        new Handler().postDelayed(new Runnable(){
                                            public void run() {
                                                popupHandler.sendEmptyMessage(0);
                                            }
                                        }, 10000);
                                        setNSDefaultInt("kPopupWindowImageNoticeID", noticeID);
                                        showNotice = true;
                                        if (noticeID > 0)
                                            SNSNoticeInfoRequest.reportNoticeRequet(""+noticeID, "1");

                                    }
                                } //type == 4:image

                                // Stores today's date or the notice version under "noticeVer-<id>"
                                // so isNoticeValid rejects it next time, then ends the loop.
                                if (showNotice) {
                                    int autoUpdate = notice.optInt("auto_update");
                                    if (autoUpdate == 1) {
                                        setNSDefaultInt(verKey, getTodayDate());
                                    }
                                    else {
                                        setNSDefaultInt(verKey, noticeVer);
                                    }
                                    break;
                                }

                            }
                        }
                    }

                    if (!showNotice) {
                        // Popup offers are only for users with no payments.
                        int totalPay = getGameDataListener().getExtraInfoInt("totalPay");
                        if (totalPay <= 0) {	//never pay
                            String offerList = getConfigValue("kPopupOfferList");
                            String offer2 = getConfigValue("kPopupOfferList2");
                            // A second offer list longer than 2 characters replaces the first.
                            if (offer2 != null && offer2.length() > 2)
                                offerList = offer2;
                            int offerEnable = 0;
                            String enable = getConfigValue("kPopupOfferEnable");
                            if (enable != null && enable.length() > 0) {
                                offerEnable = Integer.parseInt(enable);
                            }
                            int lastOfferTime = getNSDefaultInt("lastShowOfferTime");
                            int nowTime = (int)getCurrentTime();
                            boolean adEnabled = isAdVisible();
                            // At most one offer per hour: an offer time within the last 3600 s
                            // blanks the list.
                            if (lastOfferTime > nowTime-3600) {
                                offerList = null;
                            }
                            if (adEnabled && offerList != null && offerEnable == 1 && totalPay == 0) {
                                // The offer time is stored only when the delayed task runs, 15000
                                // ms later.
                                new Handler().postDelayed(new Runnable(){
                                    public void run() {
                                        setNSDefaultInt("lastShowOfferTime", nowTime);
                                        SNSServerHelper.getHelper().showPopupOffer();
                                    }
                                }, 15000);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The button opens the store and then ends the whole process through exitApplication.
     */
    public void showConfigFileCorrupt() {
        String title = getLocalizedString("package_corrupt", "Package Corrupt");
        String mesg = getLocalizedString("data_file_is_corrupt", "The data file is corrupt, please re-install this application.");
        String ok = getLocalizedString("ok", "OK");
        SNSDialogListener handle = new SNSDialogListener() {
            @Override
            public void onButtonClick(int idx) {
                openDownloadLink();
                exitApplication();
            }
        };
        String[] buttons = { ok };
        showAlertDialog(title, mesg, buttons, handle);
    }

    /**
     * Created with the looper of the thread that built this instance; each message carries title,
     * text, button labels and listener in that order, and the dialog is built on the Activity's UI
     * thread.
     */
    private Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message t) {
            final Object[] dlg = (Object[]) t.obj;
            if (context != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlertDialogInternal((String) dlg[0], (String) dlg[1], (String[]) dlg[2], (SNSDialogListener) dlg[3]);
                    }
                });
            }
        }
    };
    /**
     * Callable from any thread; nothing is shown if context is null when the message is handled.
     */
    public void showAlertDialog(String title, String content, String[] buttonText, SNSDialogListener handler) {
        // each dialog's own texts and listener go with its message: a second call before it runs keeps both
        dialogHandler.obtainMessage(0, new Object[] { title, content, buttonText, handler }).sendToTarget();
    }

    /**
     * Counts dialogs whose listener has not fired yet.
     */
    public int getDialogListenerCount() {
        return dialogListeners == null? 0 : dialogListeners.size();
    }

    /**
     * Needs at least one label; labels 2 and 3 add negative and neutral buttons, and clicks report
     * indexes 0, 1 and 2 to the listener.
     */
    public void showAlertDialogInternal(String title, String content, String[] buttonText, SNSDialogListener handler) {
        if (dialogListeners== null) {
            dialogListeners = new HashMap<AlertDialog, SNSDialogListener>();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(content);
        builder.setTitle(title);
        // Back presses count only once the adjusted clock has moved past the second the dialog was
        // built, so a press in that same second is ignored.
        final long curtime = getCurrentTime();
        builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    if (getCurrentTime() > curtime) {
                        dialog.dismiss();
                        SNSDialogListener hand = dialogListeners.get(dialog);
                        if (hand != null) {
                            hand.onButtonClick(-1);
                            dialogListeners.remove(dialog);
                        }
                    }
                }
                // Returning false leaves the key to the dialog's own handling, which does nothing
                // because the dialog is not cancelable.
                return false;
            }
        });
        builder.setPositiveButton(buttonText[0],
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SNSDialogListener hand = dialogListeners.get(dialog);
                        if (hand != null) {
                            hand.onButtonClick(0);
                            dialogListeners.remove(dialog);
                        }
                    }
                }
        );
        if (buttonText.length > 1) {
            builder.setNegativeButton(buttonText[1],
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SNSDialogListener hand = dialogListeners.get(dialog);
                            if (hand != null) {
                                hand.onButtonClick(1);
                                dialogListeners.remove(dialog);
                            }
                        }
                    }
            );
        }
        if (buttonText.length > 2) {
            builder.setNeutralButton(buttonText[2],
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SNSDialogListener hand = dialogListeners.get(dialog);
                            if (hand != null) {
                                hand.onButtonClick(2);
                                dialogListeners.remove(dialog);
                            }
                        }
                    }
            );
        }
        try {
            AlertDialog dlg = builder.create();
            // The user must pick a button; touching outside or the plain back cancel cannot close
            // it.
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();

            // The listener is registered after show, and dialogs without one are not tracked.
            if (handler != null) {
                dialogListeners.put(dlg, handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The offer is JSON stored as a string value in remoteConfig; empty or unparsable text gives
     * null.
     */
    public JSONObject getSpecialIAPInfo() {
        String text = remoteConfig.optString("kSpecialIAPOffer");
        if (text == null || text.length() == 0)
            return null;
        JSONObject res = null;
        try {
            res = new JSONObject(text);
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Pays a bonus only for the purchase buySpecialIAP started: the pending item must exist and
     * the offer's item name must equal iapID.
     */
    public int getSpecialIapBonusAmount(String iapID, int count) {
        if (iapID == null || iapID.length() == 0)
            return 0;
        String iapItem = getNSDefaultValue("kSpecialIapItem");
        if (iapItem == null || iapItem.length() == 0)
            return 0;
        JSONObject info = getSpecialIAPInfo();
        if (info == null)
            return 0;
        String itemName = info.optString("iapAndroid");
        if (itemName == null || itemName.length() == 0) {
            itemName = info.optString("iap");
        }
        if (itemName == null || itemName.length() == 0) {
            return 0;
        }
        if (!itemName.equals(iapID)) {
            return 0;
        }

        double rate = info.optDouble("bonusRate");

        // Bonus is truncated: a bonusRate of 0.5 on 100 gives 50, and 0.25 on 3 gives 0.
        int res = (int)(rate*count);
        // Clears the pending item so the bonus is granted once per purchase.
        setNSDefaultValue("kSpecialIapItem", "");

        return res;
    }
    /**
     * Must run before showSpecialIapOffer or an image notice popup, since both send to
     * popupHandler; the handler uses the looper of the calling thread.
     */
    public void registerPopupWindowlistener(SNSPopupWindowListener listener) {
        popupWindowlistener = listener;
        popupHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                popupWindowlistener.startPopupWindow();
            }
        };
    }
    public SNSPopupWindowListener getPopupWindowListener() {
        return popupWindowlistener;
    }

    public String getPopupWindowImagePath() {
        return popupWindowImagePath;
    }
    public String getPopupWindowCloseImagePath() {
        return popupWindowCloseImagePath;
    }
    public String getPopupWindowImageLink() {
        return popupWindowImageLink;
    }

    private SNSPopupWindowListener popupWindowlistener= null;
    private Handler popupHandler = null;
    private String popupWindowImagePath = null;
    private String popupWindowCloseImagePath = null;
    private String popupWindowImageLink = null;

    //About facebook notification
    SNSFacebookListener facebookListener = null;
    public SNSFacebookListener getSNSFacebookListener() {
        return facebookListener;
    }
    public void registerSNSFacebookListener(SNSFacebookListener listener) {
        facebookListener = listener;
    }
    /**
     * Flags kept in data.dat under external storage, so they can outlive an uninstall; null until
     * readSDFlags succeeds.
     */
    JSONObject sdcardFlags = null;
    /**
     * Loads the flags once; without mounted storage it returns false and leaves them null, and a
     * missing file gives an empty set.
     */
    private boolean readSDFlags() {
        if (sdcardFlags == null) {
            boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);//判断sd卡是否存在
            if (sdCardExist) {
                File sdDir = null;
                sdDir = Environment.getExternalStorageDirectory();//获取根目录
                String path = sdDir.toString()+"/data/"+context.getPackageName();
                File folder = new File(path);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                try {
                    String json = SNSFileUtil.readTextFromFile(path+"/data.dat");
                    if (json != null) {
                        sdcardFlags = new JSONObject(json);
                        return true;
                    }
                    else {
                        sdcardFlags = new JSONObject();
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        return true;
    }
    /**
     * Returns true whenever storage is mounted, even when there are no flags to write.
     */
    private boolean writeSDFlags() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);//判断sd卡是否存在
        if (sdCardExist) {
            File sdDir = null;
            sdDir = Environment.getExternalStorageDirectory();//获取根目录
            String path = sdDir.toString()+"/data/"+context.getPackageName();
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            path += "/data.dat";
            if (sdcardFlags != null) {
                SNSFileUtil.writeTextToFile(path, sdcardFlags.toString());
            }
            return true;
        }
        return false;
    }
    /**
     * Returns false until readSDFlags has loaded the flags; otherwise sets name to true and
     * rewrites the file.
     */
    public boolean setSDFlag(String name) {
        if (sdcardFlags != null) {
            try {
                sdcardFlags.put(name, true);
                writeSDFlags();
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
    /**
     * A missing or non-boolean flag makes getBoolean throw, which is logged and gives false.
     */
    public boolean getSDFlag(String name) {
        if (sdcardFlags != null) {
            try {
                return sdcardFlags.getBoolean(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    ////////////////////////
    // package: popupWindow
    ////////////////////////
    public boolean showSpecialIapOffer() {
        boolean res = false;
        // Only store platforms show this offer.
        if (PLATFORM_CURRENT != PLATFORM_GOOGLE && PLATFORM_CURRENT != PLATFORM_AMAZON) {
            return false;
        }
        logErrorInfo("start showSpecialIapOffer");
        JSONObject offerInfo = getSpecialIAPInfo();
        if (offerInfo == null){
            return false;
        }

        long now = getCurrentTime();
        if (!DEBUG_MODE) {
            // Cooldown in hours: with delay 24 the offer is shown at most once every 86400 s.
            int delayHours = offerInfo.optInt("delay");
            int lastTime = getNSDefaultInt("kSpecialIapOfferTime");
            if (lastTime > now - delayHours*3600) {
                return false;
            }
        }

        String startStr = offerInfo.optString("start");
        String endStr = offerInfo.optString("end");
        // Both dates must parse; the offer is shown only while the adjusted clock is inside them.
        Date stDate = SNSStringUtil.convertStringToDate(startStr);
        Date edDate = SNSStringUtil.convertStringToDate(endStr);
        if (stDate == null || edDate == null) {
            logErrorInfo("invalid date: stDate:"+startStr+" edDate:"+edDate);
            return false;
        }
        if (!DEBUG_MODE) {
            if (stDate.getTime() > 1000*now || edDate.getTime() < 1000*now) {
                logErrorInfo("iapOffer expired: stDate:"+startStr+" edDate:"+edDate);
                return false;
            }
        }
        String imgName = offerInfo.optString("imageName");
        if (imgName == null || imgName.length() < 1) {
            logErrorInfo("invalid image:"+imgName);
            return false;
        }

        // The offer image is "<imageName>@2x.png" in the Items folder and must already be
        // downloaded.
        String imageFile = getItemImagePath()+"/"+imgName+"@2x.png";
        File f = new File(imageFile);
        if (!f.exists()) {
            logErrorInfo("image not found:"+imageFile);
            return false;
        }
        logErrorInfo("call startPopupWindow");

        popupWindowImagePath = imageFile;
        // The close-button image is optional; null tells the listener to use its own.
        String closeBtnImage = getItemImagePath()+"/"+imgName+"-close@2x.png";
        f = new File(closeBtnImage);
        if (!f.exists()) closeBtnImage = null;
        popupWindowCloseImagePath = closeBtnImage;
        popupWindowType = POPUP_WINDOW_TYPE_SPECIALIAP;
        // Records the show time for the cooldown only once the popup is requested.
        popupHandler.sendEmptyMessage(0);
        setNSDefaultInt("kSpecialIapOfferTime", (int) now);
        res = true;

        return res;
    }

    /**
     * Records the item as pending before buying, so getSpecialIapBonusAmount can pay the bonus
     * when the purchase comes back; an offer must exist.
     */
    public void buySpecialIAP() {
        if (gameDataListener != null) {
            JSONObject info = getSpecialIAPInfo();
            String itemName = info.optString("iapAndroid");
            if (itemName == null || itemName.length() == 0) {
                itemName = info.optString("iap");
            }
            setNSDefaultValue("kSpecialIapItem", itemName);
            gameDataListener.buyIAPItem(itemName);
        }
    }

    public void showFacebookLikePopup() {

    }

    /**
     * Opens the link with ACTION_VIEW; a null link is ignored.
     */
    public void openURLByBrowser(String link) {
        if (link != null) {
            logErrorInfo("openURLByBrowser: "+link);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(i);
        }
    }
    public void openDownloadLink() {
        String link = getDownloadLink();
        openURLByBrowser(link);
    }

    /**
     * Tapping OK opens the platform's forced-update link and then exits the app.
     */
    public void showForceUpdateDialog() {
        String title = getLocalizedString("update_required", "Update Required");
        String mesg = getLocalizedString("version_too_old", "This version is too old, you must update to the latest version.");
        String ok = getLocalizedString("ok", "OK");
        SNSDialogListener handle = new SNSDialogListener() {
            @Override
            public void onButtonClick(int idx) {
                //ok
                String updateLink = getConfigValue("kForceUpdateLinkGoogle");
                if (PLATFORM_CURRENT == PLATFORM_AMAZON) {
                    updateLink = getConfigValue("kForceUpdateLinkAmazon");
                }
                openURLByBrowser(updateLink);
                exitApplication();
            }
        };
        String[] buttons = { ok };
        showAlertDialog(title, mesg, buttons, handle);
    }

    /**
     * Resource type codes passed to the listener; RESOURCE_TYPE_LEAF and RESOURCE_TYPE_GEM share
     * the value 2.
     */
    public static final int RESOURCE_TYPE_COIN = 1;
    public static final int RESOURCE_TYPE_LEAF = 2;
    public static final int RESOURCE_TYPE_GEM = 2;
    public static final int RESOURCE_TYPE_EXP = 3;
    public static final int RESOURCE_TYPE_LEVEL = 4;

    public void setGameDataListener(SNSGameDataListener l) {
        gameDataListener = l;
    }
    public SNSGameDataListener getGameDataListener() {
        return gameDataListener;
    }
    public void addGameResource(int type, int count) {
        if (gameDataListener != null) {
            gameDataListener.addGameResource(type, count);
        }
    }
    /**
     * Credits an IAP item to the game with price 0 and the given transaction ID.
     */
    public void addIapItem(String itemName, String tid) {
        if (gameDataListener != null) {
            gameDataListener.onBuyIAPItem(itemName, 0, tid);
        }
    }
    public void addGameItem(String itemID, int count) {
        if (gameDataListener != null) {
            gameDataListener.onAddItem(itemID, count);
        }
    }


    public void logPaymentInfo(int cost, String iapID) {

    }
    public void addUpResource(int type, int method, int count) {

    }
    public void logResourceChange(int type, int method, String itemID, int count) {

    }
    public void logPlayTimeStart() {
        SNSStatsHelper.getHelper().logStartTime("main");
    }
    public void logPlayTimeEnd() {
        SNSStatsHelper.getHelper().logStopTime("main");
    }
    public void logItemBuy(int type, String id) {

    }
    /**
     * Logs one bought item with its cost and resource type.
     */
    public void logItemBuy(int type, String id, int cost, int resType) {
        SNSStatsHelper.getHelper().logBuyItem(id, 1, cost, resType, type);
    }
    /**
     * Logged as an achievement named "lv_<level>", for example "lv_5".
     */
    public void logLevelUp(int level) {
        String achievement = "lv_"+level;
        SNSStatsHelper.getHelper().logAchievement(achievement);
    }
    public void logPlayMiniGame(int gameID, int seconds) {}

    /**
     * Several platforms share the "paypal" flag; the MM variants and unknown values give the empty
     * string.
     */
    public String getPlatformFlag() {
        String flag = "";
        switch (PLATFORM_CURRENT) {
            case PLATFORM_AMAZON:
                flag = "amazon";
                break;
            case PLATFORM_ALIPAY:
                flag = "alipay";
                break;
            case PLATFORM_GOOGLE:
                flag = "google";
                break;
            case PLATFORM_MAXIS:
            case PLATFORM_CHANGYOU:
            case PLATFORM_MOL:
            case PLATFORM_PARBATFTM:
            case PLATFORM_PARBATTHAI:
            case PLATFORM_PAYPAL:
                flag = "paypal";
                break;
            default:
                break;
        }

        return flag;
    }

    public void writeEmailToSupport() {
        String exStr = "";
        String fmt = getLocalizedString("support_email_title", getSystemInfoValue("kSupportEmailTitle"));
        String gameName = getLocalizedString("GameName", "Royal Casino");
        // The subject adds user, country, OS, platform flag with version, model and brand; fmt
        // must contain a %s for the game name.
        String title = String.format(fmt, gameName) + " - UID:" + currentUserID + exStr +
                " country:" + getUserCountryCode() + " android:" + SNSMiscUtil.getOSVersion() +
                " ver:" + getPlatformFlag() + "_" + getPackageVersion() +
                " model:" + SNSMiscUtil.getDeviceModel() + " brand:" + SNSMiscUtil.getDeviceBrand() +
                " udid:" + getLocalMacAddress();
        String email = getSystemInfoValue("kSupportEmail");
        String[] recipients = new String[]{ email};
        String dlgTitle = getLocalizedString("send_email", "Send Email");
        String body = "";

        // Tries a mailto intent first; when no app handles it, falls back to a plain ACTION_SEND
        // share with the same recipient and subject.
        Intent send = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:" + Uri.encode(recipients[0]) +
                "?subject=" + Uri.encode(title) +
                "&body=" + Uri.encode(body);
        Uri uri = Uri.parse(uriText);

        send.setData(uri);
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(send, 0);
        if (!resolveInfos.isEmpty()){
            context.startActivity(Intent.createChooser(send, dlgTitle));
        } else {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            sendIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(sendIntent, dlgTitle));
        }

    }

    /**
     * Same two-step mailto then ACTION_SEND fallback as writeEmailToSupport, with caller-given
     * address, subject and body.
     */
    public void sendEmail(String email, String title, String body) {
        String[] recipients = { email };
        String dlgTitle = getLocalizedString("send_email", "Send Email");
            Intent send = new Intent(Intent.ACTION_SENDTO);
            String uriText = "mailto:" + Uri.encode(recipients[0]) +
                    "?subject=" + Uri.encode(title) +
                    "&body=" + Uri.encode(body);
            Uri uri = Uri.parse(uriText);

            send.setData(uri);
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(send, 0);
            if (!resolveInfos.isEmpty()){
                context.startActivity(Intent.createChooser(send, dlgTitle));
            } else {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                sendIntent.setType("text/plain");
                context.startActivity(Intent.createChooser(sendIntent, dlgTitle));
            }
    }

    /**
     * Recipients come from the JSON array; with none, the chooser opens with no addresses filled
     * in.
     */
    public void writeInviteEmailToFriends(JSONArray email) {
        String awardCount = getConfigValue("kGiftEmailPrizeCount");
        String kGiftEmailPrizeItunesAppID = getConfigValue("kGiftEmailPrizeItunesAppID");
        String coinName = getConfigValue("kGiftEmailPrizeType");
        String title = getLocalizedString(getSystemInfoValue("kGiftEmailTitle"), "Free coins in Royal Casino! Don't miss out!");
        String gameName = getConfigValue("kGiftEmailPrizeGameName");
        String imageUrl = getConfigValue("kGiftEmailPrizeImageUrl");
        String[] recipients = null;
        if (email != null && email.length() > 0) {
            recipients = new String[email.length()];
            for ( int i = 0; i < recipients.length; i++ ) {
                recipients[i] = email.optString(i);
            }
        }
        String dlgTitle = getLocalizedString("send_email", "Send Email");
        // The templates use positional arguments: %1$s award count, %3$s gift link, %4$s game name
        // and %6$s image URL.
        String body = "<HTML><HEAD><META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html;charset=UTF-8\"><TITLE>%4$s</TITLE></HEAD><BODY>";
        if (getLanguageEnv().equals("zh-TW")) {
            body += "<p>嗨，你好，</p>" +
                    "<p>沒金幣玩%4$s了嗎? 這裡為你準備了<strong>%1$s</strong>個免費金幣, 繼續享受這個精彩刺激的遊戲吧!</p>" +
                    "<p><a href=\"%3$s\">點擊獲得%1$s金幣!</a></p>" +
                    "<p>如果沒有下載%4$s,請點擊下方的連結進行下載:</p>";
        } else {
            body += "<p>Hi, there,</p>" +
                    "<p>Running out of coins in %4$s? %1$s, for free! Come join me in this super luxurious slots game!</p>" +
                    "<p><img src=\"%6$s\"/></p>" +
                    "<p>Please click on the link below to receive your rewards!</p>" +
                    "<p><a href=\"%3$s\">%3$s</a></p>" +
                    "<p>If you haven't installed %4$s, please download it now:</p>";
        }
        // Each store line is added only when the bundled config has that store's app ID.
        body += getDownloadLinkForType("kiTunesAppID") == null? "":"<p>iPhone/iPod Touch: <a href=\""+getDownloadLinkForType("kiTunesAppID")+"\">"+getDownloadLinkForType("kiTunesAppID")+"</a></p>" ;
        body += getDownloadLinkForType("kiTunesAppID_HD") == null? "":"<p>iPad: <a href=\""+getDownloadLinkForType("kiTunesAppID_HD")+"\">"+getDownloadLinkForType("kiTunesAppID_HD")+"</a></p>";
        body += getDownloadLinkForType("kGoogleAppID") == null? "":"<p>Google Play for Android: <a href=\""+getDownloadLinkForType("kGoogleAppID")+"\">"+getDownloadLinkForType("kGoogleAppID")+"</a></p>";
        body += getDownloadLinkForType("kGoogleAppID_HD") == null? "":"<p>Google Play for Android HD: <a href=\""+getDownloadLinkForType("kGoogleAppID_HD")+"\">"+getDownloadLinkForType("kGoogleAppID_HD")+"</a></p>";
        body += getDownloadLinkForType("kAmazonAppID") == null? "":"<p>Amazon Appstore for Android: <a href=\""+getDownloadLinkForType("kAmazonAppID")+"\">"+getDownloadLinkForType("kAmazonAppID")+"</a></p>";
        body += getDownloadLinkForType("kAmazonAppID_HD") == null? "":"<p>Amazon Appstore for Android HD: <a href=\""+getDownloadLinkForType("kAmazonAppID_HD")+"\">"+getDownloadLinkForType("kAmazonAppID_HD")+"</a></p>";
        body += "</BODY>" +
                "</HTML>";
        // "__APP_NAME__" is replaced before format runs, so the game name may not contain format
        // specifiers.
        body = body.replaceAll("__APP_NAME__", gameName);
        String giftLink = kGiftEmailPrizeItunesAppID;

        body = String.format(body, awardCount, coinName, giftLink, gameName, getDownloadLink(), imageUrl);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        intent.setType("text/html");
        // The second setType overrides the first, so the intent goes out as "message/rfc822" with
        // the HTML rendered into styled text.
        intent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(intent, dlgTitle));
    }

    /**
     * Appends a fixed suffix to info and keeps the first 10 hex characters of its MD5.
     */
    public String getGiftHash(String info) {
        String formatted = String.format("%s-GIFT_HASH_SALT", info);
        return MD5Util.getMD5String(formatted).substring(0, 10);
    }

    /**
     * Swaps "Android" in the configured ID for a platform tag; the package type check comes before
     * the platform checks.
     */
    public String getKTopStatAppID() {
        String appID = getConfigValue("kTopStatAppID");

        if (appID == null) {
            appID = null;
        }
        else if (PackageType.instance().getPackageType() == PackageType.PT_GOOGLE_KR_KAKAO) {
            appID = appID.replace("Android", "Kakao");
        }
        else if (PLATFORM_CURRENT == PLATFORM_AMAZON) {
            appID = appID.replace("Android", "Amazon");
        }
        else if (PLATFORM_CURRENT == PLATFORM_ALIPAY) {
            appID = appID.replace("Android", "Top");
        }
        else if (PLATFORM_CURRENT == PLATFORM_MM || PLATFORM_CURRENT == PLATFORM_MM_ALIPAY) {
            // For the MM platforms the sub-app ID from the billing plugin picks between two tags;
            // channel "47" gets its own.
            String subId = (String) getPlugin("SNSMMBillingHelper", "getHelper").callObjectMethod("getSubAppIDByChannelId");
            if(subId != null && subId.equals("47")){
                appID = appID.replace("Android", "MTXX");
            }else{
                appID = appID.replace("Android", "MM");
            }
        }
        else if (PLATFORM_CURRENT == PLATFORM_MM_TUYOO) {
            appID = appID.replace("Android", "Tuyoo");
        }
        else if (PLATFORM_CURRENT == PLATFORM_MAXIS) {
            appID = appID.replace("Android", "Maxis");
        }
        else if (PLATFORM_CURRENT == PLATFORM_CHANGYOU) {
            appID = appID.replace("Android", "Mobo");
        }
        else if (PLATFORM_CURRENT == PLATFORM_PARBATFTM) {
            appID = appID.replace("Android", "ParbatFtm");
        }
        else if (PLATFORM_CURRENT == PLATFORM_PARBATTHAI) {
            appID = appID.replace("Android", "ParbatThai");
        }
        else if (PLATFORM_CURRENT == PLATFORM_MOL) {
            appID = appID.replace("Android", "Mol");
        }else if (PLATFORM_CURRENT == PLATFORM_PAYPAL) {
            appID = appID.replace("Android", "Paypal");
        }
        return appID;
    }

    /**
     * A comma-separated prefix gives index 1 on PLATFORM_AMAZON and index 0 otherwise; a single
     * value is used as is.
     */
    public String getKHMACPrefix() {
        String prefix = getConfigValue("kHMACPrefix");
        if (prefix == null) {
            prefix = null;
        }
        else if (prefix.indexOf(",") >= 0) {
            String[] prefixs = prefix.split(",");
            if (prefixs.length <= 0) {
                prefix = "";
            }
            else if (prefixs.length == 1) {
                prefix = prefixs[0];
            }
            else {
                //android: 0 amazon: 1
                if (PLATFORM_CURRENT == PLATFORM_AMAZON) {
                    prefix = prefixs[1];
                }
                else {
                    prefix = prefixs[0];
                }
            }
        }
        return prefix;
    }

    public boolean m_bIsGrowMobileEnabled = false;
    public boolean isGrowMobileEnabled() {
        return m_bIsGrowMobileEnabled;
    }

    /**
     * Extra activities to finish on exit; nothing in this class adds to the list.
     */
    private List<Activity> activities = new ArrayList<Activity>();
    /**
     * Finishes the main and listed activities, then ends the process with System.exit(0).
     */
    public void exitApplication() {
        if (context != null)
            context.finish();
        for (Activity act: activities) {
            act.finish();
        }
        System.exit(0);
    }

    /**
     * Launches the installed app, or opens its store page when there is no launch intent or
     * starting it throws.
     */
    public void startAppOrDownloadIt(String packageName) {
        boolean start = false;
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                context.startActivity(intent);
                start = true;
            }
        } catch (Exception e) {}
        if (!start) {
            openURLByBrowser(getDownloadLink(packageName));
        }
    }

    /**
     * Splits on "&" and "=" and URL-decodes each value; a pair without "=" throws, which stops
     * parsing but keeps the earlier pairs.
     */
    public static JSONObject parseURLParams(String query) {
        String[] pairs = query.split("&");
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i++) {
                String[] kv = pairs[i].split("=");
                String val = URLDecoder.decode(kv[1], "UTF-8");
                params.put(kv[0], val);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    public static String sha1(String text) {
        return hashAlgorithm("SHA-1", text);
    }

    /**
     * Returns the lower-case hex digest, or "unknown" when the algorithm or encoding is
     * unavailable.
     */
    private static String hashAlgorithm(String algorithm, String text) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);

            // ISO-8859-1 gives one byte per char, so text.length() matches the byte count.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] hash = md.digest();

            StringBuffer buf = new StringBuffer();

            // Each byte becomes two hex digits, high nibble first: 0xA5 gives "a5".
            for (int i = 0; i < hash.length; ++i) {
                int halfbyte = (hash[i] >>> 4) & 0x0F;
                int two_halfs = 0;
                do {
                    if ((0 <= halfbyte) && (halfbyte <= 9))
                        buf.append((char)('0' + halfbyte));
                    else
                        buf.append((char)('a' + (halfbyte - 10)));
                    halfbyte = hash[i] & 0x0F;
                } while(two_halfs++ < 1);
            }

            return buf.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    /**
     * Ignores entries without uid or with uid "0", duplicates by uid, and new entries once the
     * list holds 100.
     */
    public void addFriend(JSONObject info) {
        String uid = info.optString("uid");
        if (uid == null || uid.equals("0"))
            return;
        JSONArray arr = getFriends();
        if (arr == null) {
            arr = new JSONArray();
        }
        if (arr.length() >= 100) {
            return;
        }
        for (int i = 0; i < arr.length(); i++) try {
            String uid2 = arr.getJSONObject(i).optString("uid");
            if (uid2 != null && uid.equals(uid2))
                return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        arr.put(info);
        setNSDefaultValue("kFriendList", arr.toString());
    }

    /**
     * Reads the stored list; without one it copies kFriendList from the listener into preferences.
     * Returns null when neither exists or the stored text is not a JSON array.
     */
    public JSONArray getFriends() {
        JSONArray arr;
        String arrstr = getNSDefaultValue("kFriendList");
        if (arrstr == null) {
            arr = (JSONArray) getGameDataListener().getExtraInfo("kFriendList");
            if (arr != null) {
                setNSDefaultValue("kFriendList", arr.toString());
                return arr;
            }
        }
        else try {
            arr = new JSONArray(arrstr);
            return arr;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    public String getTopgameServiceRoot() {
        return getConfigValue("kTopgameServiceRoot");
    }

    /**
     * getSystemInfoValue gives "" for a missing key once config is loaded, so this fallback
     * applies only while config is null.
     */
    public String getFlurryRewardServerName() {
        String server = getSystemInfoValue("kFlurryCallbackServer");
        if (server == null) {
            server = getSystemInfoValue("kGameServerGlobal");
        }
        return server;
    }

    /**
     * Routes kFacebookNotificationOnReceiveTicket messages to the Facebook listener, which must be
     * registered.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == kFacebookNotificationOnReceiveTicket) {
                facebookListener.onReceiveFBTicket(msg);
            }
        }
    };
    /**
     * Delivers on the looper of the thread that built this instance.
     */
    public void sendNotification(Message msg) {
        messageHandler.sendMessage(msg);
    }

    public void onDestroy() {
        // Drops only the singleton reference; the next getConfigManager builds a new instance.
        gManager = null;
    }

    public boolean isUseHDResource() {
        // Farm games use HD resources with the "4x" resolution folder; other games only on
        // PLATFORM_AMAZON with the 1920 Kindle HD device.
        String groupType = getGameDataListener().getGameConfigParam(SNSGameDataListener.PARAMTYPE_GAME_GROUP);
        boolean res = false;
        if (groupType != null && groupType.equals("1")) {// farm mode
            if (getGameDataListener().getResolutionDir().equals("4x"))
                res = true;
        } else {
            if (PLATFORM_CURRENT == PLATFORM_AMAZON) { // amazon kindle hd device
                if (DEVICE_KINDLE_HD_CURRENT == DEVICE_KINDLE_HD_1920)
                    res = true;
            }
        }

        return res;
    }

    public void showDialog(String title, String content, String cancel, String other,
                           DialogInterface.OnClickListener listner){
        AlertDialog dialog;
        // With other set there are neutral and negative buttons, otherwise a single negative
        // button; both report to the same listener, told apart by which.
        if(other !=null ){

            dialog = new AlertDialog.Builder(getContext())
                    .setTitle(title==null?"":title)
                    .setMessage(content==null?"":content)
                    .setNeutralButton(other==null?"Yes":other, listner)
                    .setNegativeButton(cancel==null?"No":cancel, listner)
                    .create();
        } else{
            dialog=new AlertDialog.Builder(getContext())
                    .setTitle(title==null?"":title)
                    .setMessage(content==null?"":content)
                    .setNegativeButton(cancel==null?"Ok":cancel, listner)
                    .create();
        }
        dialog.show();
    }

    ///////////////////////////////
    // class func to call a plugin//
    ///////////////////////////////
    public static SNSPluginInterface getPlugin(String className, String instanceMethodName) {
        // Calls instanceMethodName as a static method on the named class in this package and casts
        // the result to the plugin interface.
        SNSPluginInterface plugin = (SNSPluginInterface)SNSClassCaller.callStaticMethod("com.evsara.snsutils."+className, instanceMethodName);
        return plugin;
    }

    public static Object callPluginMethod(String className, String instanceMethodName, String methodName, Object... args) {
        SNSPluginInterface plugin = getPlugin(className, instanceMethodName);
        // Returns null when the plugin cannot be obtained.
        return plugin == null ? null : plugin.callObjectMethod(methodName, args);
    }
}
