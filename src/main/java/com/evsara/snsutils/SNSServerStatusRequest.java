/*
 * Requests status and remote configuration from getStatus3.php, sending device, locale and user
 * details with a signature, and handles the reply itself. start posts the request and schedules a
 * 4-second timer. Success, failure and timeout all call loadFinished only while isFinished is
 * false, so SNSServerHelper is notified once. A reply that carries a userID is applied with
 * setRemoteConfigInfo, even if it arrives after the timer has fired. The static reportToStatLogin
 * posts similar device details to a configured stat link, and its handler only logs the result.
 */
package com.evsara.snsutils;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONObject;

public class SNSServerStatusRequest extends AsyncHttpResponseHandler {
    
    /**
     * Used only in reportToStatLogin's signed text; start does not include it.
     */
    public static final String kStatusCheckSecret = "YOUR_STATUS_CHECK_SECRET";
    
    String respHash = null;
    /**
     * Keeps the parameters of the last request that start sent.
     */
    RequestParams reqParams = null;
    /**
     * Set on the first completion by reply, failure or timeout; every later path checks it before
     * calling loadFinished.
     */
    boolean isFinished = false;

    public void start() {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        
        String country = mgr.getUserCountryCode();
        String lang = SNSMiscUtil.getDeviceLanguage();
        String osVer = SNSMiscUtil.getOSVersion();
        String devModel = SNSMiscUtil.getDeviceModel();
        String devBrand = SNSMiscUtil.getDeviceBrand();
        String packageName = mgr.getPackageID();
        String ad_id = mgr.getIDFA();
        String udid = mgr.getIMEI();
        String emails = mgr.getEmailAccounts();
        // Encoding errors are swallowed; a null value makes URLEncoder.encode throw, and the
        // fields after it are then sent unencoded.
        try {
            devModel = URLEncoder.encode(devModel, "UTF-8");
            devBrand = URLEncoder.encode(devBrand, "UTF-8");
            packageName = URLEncoder.encode(packageName, "UTF-8");
            udid = URLEncoder.encode(udid, "UTF-8");
            emails = URLEncoder.encode(emails, "UTF-8");
        } catch (Exception e) {
        }
        String time = String.valueOf(mgr.getCurrentTime());
        String clientVer = mgr.getPackageVersion();
        String userID = mgr.getCurrentUserID();
        // Always sends "0" as the save ID here.
        String saveID = "0";
        String hmac = mgr.getLocalMacAddress();
        // Signed text joins the MAC address, time, user ID and client version with dashes, for
        // example "aa-100-7-1.0". It is MD5-hashed and then passed through the native hash helper.
        String text = String.format("%s-%s-%s-%s", hmac, time, userID, clientVer);
        
        String hash = MD5Util.getMD5String(text);
        String sig = SNSJNIHelper.getHelper().getHashOfString(hash);
        String subID = mgr.getSubAppID();
        String isTestUser = "0";
        // In debug builds the request marks the user as a test user.
        if (SNSConfigManager.DEBUG_MODE) {
            isTestUser = "1";
        }
        String server = mgr.getGameServerURL();
        String urlpath = server + "getStatus3.php";
        String tokenID = "";

        RequestParams params = new RequestParams();
        params.put("country", country);
        params.put("lang", lang);
        params.put("hmac", hmac);
        params.put("time", time);
        params.put("udid", udid);
        params.put("adid", ad_id);
        params.put("email", emails);
        params.put("devModel", devModel);
        params.put("isTestUser", isTestUser);
        params.put("userID", userID);
        params.put("saveID", saveID);
        params.put("clientVer", clientVer);
        params.put("subID", subID);
        params.put("osType", "1");
        params.put("tokenID", tokenID);
        params.put("osVer", osVer);
        params.put("brand", devBrand);
        params.put("sig", sig);
        params.put("package", packageName);
        params.put("serverKey", String.valueOf(SNSConfigManager.getConfigManager().getGameDataListener().getServerKey()));
        reqParams = params;

        mgr.logErrorInfo("request url:" + urlpath);
        // request parameters
        mgr.logErrorInfo(params.toString());
        // call server
        SNSHttpHelper.post(urlpath, params, this);
        
        // new Handler() binds to the calling thread's Looper, so start must run on a thread that
        // has one. The timer fires after 4000 ms whatever happened to the request; if the request
        // already finished, loadFailed does nothing, but the timeout message is still logged.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFailed();
                SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                mgr.logErrorInfo("getStatus timeout, continue");
            }
        }, 4000);
    }

    private void loadFailed() {
        if (isFinished == false) {
            isFinished = true;
            SNSServerHelper.getHelper().loadFinished();
        }
    }

    @Override
    public void onSuccess(String content) {
        // If save data was just fetched through the mail binding helper, the reply content is
        // ignored. That flag is cleared only if this is the first completion.
        if (SNSBindMailHelper.getHelper().isSaveDataJustGot()) {
            if (isFinished == false) {
                isFinished = true;
                SNSBindMailHelper.getHelper().setIsSaveDataJustGot(false);
                SNSServerHelper.getHelper().loadFinished();
            }
        } else {
            SNSConfigManager mgr = SNSConfigManager.getConfigManager();
            if (content == null) {
                mgr.logErrorInfo("Invalid response content:" + content);
                loadFailed();
            } else {
                try {
                    JSONObject resp = new JSONObject(content);
                    // isNull is true both when "userID" is absent and when it is JSON null.
                    if (resp.isNull("userID")) {
                        mgr.logErrorInfo("invalid response of getStatus3: \n" + content);
                        loadFailed();
                    } else {
                        mgr.logErrorInfo("request getStatus3 ok: \n" + content);
                        // update local config
                        mgr.setRemoteConfigInfo(resp);
                        // The remote config above is applied even after a timeout; only the
                        // loadFinished call is guarded.
                        if (isFinished == false) {
                            isFinished = true;
                            SNSServerHelper.getHelper().loadFinished();
                        }
                    }
                } catch (Exception e) {
                    mgr.logErrorInfo("failed to parse response of getStatus3: \n" + content);
                    mgr.logException(e);
                    loadFailed();
                }
            }
        }
    }

    @Override
    public void onFailure(Throwable e, String errorResponse) {
        SNSConfigManager.getConfigManager().logErrorInfo("Failed to request getStatus.php:" + errorResponse);
        loadFailed();
    }

    public void onReceiveHeaders(Header[] headers) {
        SNSConfigManager.getConfigManager();
        for (int i = 0; i < headers.length; i++) {
            Header h = headers[i];
            if (h.getName().compareTo("Sg-Hash-Info") == 0) {
                respHash = h.getValue();
            }
        }
    }

    /**
     * Unlike start, this method adds kStatusCheckSecret to the signed text, sends osType "0" and
     * an empty email field, and defaults a null subID to "0".
     */
    public static void reportToStatLogin(String userID) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        String urlpath = mgr.getConfigValue("kTopStatLinkLogin");
        String appID = mgr.getKTopStatAppID();
        // Skips the report when the link is null or shorter than 10 characters, or when the app ID
        // is missing.
        if (urlpath == null || urlpath.length() < 10 || appID == null || appID.length() == 0) {
            mgr.logErrorInfo("reportToStatLogin invalid link: " + urlpath + " appID:" + appID);
            return;
        }
        
        String country = SNSMiscUtil.getDeviceCountry();
        String tokenID = "";
        String time = Long.toString(mgr.getCurrentTime());
        String clientVer = mgr.getPackageVersion();
        String hmac = mgr.getLocalMacAddress();
        // For example, MAC "aa", time "100", user "7", version "1.0" give "aa-100-7-1.0-" followed
        // by the secret, which is MD5-hashed and then passed through the native helper.
        String secret = String.format("%s-%s-%s-%s-%s", hmac, time, userID, clientVer, kStatusCheckSecret);
        String md5 = MD5Util.getMD5String(secret);
        String sig = SNSJNIHelper.getHelper().getHashOfString(md5);

        String subID = mgr.getSubAppID();
        if (subID == null) {
            subID = "0";
        }
        String isTestUser = "0";

        String lang = SNSMiscUtil.getDeviceLanguage();
        String devModel = SNSMiscUtil.getDeviceModel();
        String osVer = SNSMiscUtil.getOSVersion();
        String devBrand = SNSMiscUtil.getDeviceBrand();
        String packageName = mgr.getPackageID();
        String ad_id = mgr.getIDFA();
        String udid = mgr.getIMEI();
        String emails = "";
        // emails is not encoded here because it is always empty in this method.
        try {
            devModel = URLEncoder.encode(devModel, "UTF-8");
            devBrand = URLEncoder.encode(devBrand, "UTF-8");
            packageName = URLEncoder.encode(packageName, "UTF-8");
            udid = URLEncoder.encode(udid, "UTF-8");
        } catch (Exception e) {
        }
        
        RequestParams params = new RequestParams();
        params.put("appID", appID);
        params.put("country", country);
        params.put("lang", lang);
        params.put("tokenID", tokenID);
        params.put("udid", udid);
        params.put("adid", ad_id);
        params.put("hmac", hmac);
        params.put("time", time);
        params.put("devModel", devModel);
        params.put("devBrand", devBrand);
        params.put("email", emails);
        params.put("isTestUser", isTestUser);
        params.put("userID", userID);
        params.put("clientVer", clientVer);
        params.put("subID", subID);
        params.put("osType", "0");
        params.put("osVer", osVer);
        params.put("sig", sig);
        params.put("package", packageName);

        mgr.logErrorInfo("request url:" + urlpath);
        // request parameters
        mgr.logErrorInfo(params.toString());
        // call server
        SNSHttpHelper.post(urlpath, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                mgr.logErrorInfo("stat report success, response:" + content);
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                mgr.logErrorInfo("stat report failed, response:" + errorResponse);
            }
            
            // Overridden as a no-op, so response headers are ignored for this report.
            public void onReceiveHeaders(Header[] headers) {
                
            }
        });
    }
}
