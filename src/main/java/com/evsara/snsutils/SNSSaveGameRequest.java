/*
 * Uploads the current game save to the game server's syncSave2.php and handles the server's reply
 * itself. start returns early through loadFailed, which tells SNSServerHelper that loading
 * finished, when uploads are disabled, the session key is empty, or a recovered save has too
 * little exp. Otherwise it packs a JSON user summary and the exported game data into one
 * length-prefixed string and signs it. It records the save ID and upload time locally, then posts
 * with a timeout argument of 30. A successful reply stores the server's saveID and today's date
 * and clears the recovered-save flag; any failure ends in loadFailed.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class SNSSaveGameRequest extends AsyncHttpResponseHandler {

    /**
     * Holds the value of the most recent Sg-Hash-Info response header.
     */
    String respHash = null;

    public void start() {
        this.start(null);
    }

    /**
     * The config checks run before anything is read from the game data listener, so a disabled or
     * signed-out state never exports data.
     */
    public void start(Runnable run) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        int disableUploadSave = mgr.getConfigInt("kDisableUploadSave");
        if (disableUploadSave == 1) {
            loadFailed();
            return;
        }
        String sessionKey = mgr.getConfigValue("sessionKey");
        if (sessionKey == null || sessionKey.length() == 0) {
            loadFailed();
            return;
        }
        
        SNSGameDataListener data = mgr.getGameDataListener();
        int exp = data.getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_EXP);
        int level = data.getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_LEVEL);
        int leaf = data.getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_LEAF);
        int gold = data.getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_COIN);
        String gameData = data.exportToString();
        // Unlike the other early exits, this return skips loadFailed, so no loadFinished
        // notification follows on this path.
        if (gameData == null || gameData.length() == 0) {
            return;
        }
        int saveTime = (int) mgr.getCurrentTime();
        mgr.getTodayDate();
        String uid = mgr.getCurrentUserID();
        String apiVersion = "3";
        
        JSONObject userInfo = new JSONObject();
        // Exceptions from JSONObject.put are swallowed, so the summary may lack fields but the
        // upload still proceeds.
        try{
            userInfo.put("UID", uid);
            userInfo.put("Exp", exp);
            userInfo.put("Level", level);
            userInfo.put("Leaf", leaf);
            userInfo.put("Gold", gold);
            userInfo.put("SaveTime", saveTime);
            userInfo.put("deviceInfo", mgr.getDeviceInfo());
        } catch (Exception e) {
        }
        String userStr = userInfo.toString();
        // Format is "|SNSUserInfo|<len>|<json>|SAVEDATA|<len>|<data>", with lengths counted in
        // Java chars; for example, gameData "abc" gives the tail "|SAVEDATA|3|abc".
        String saveStr = "|SNSUserInfo|" + userStr.length() + "|" + userStr + "|SAVEDATA|" + gameData.length()
                + "|" + gameData;
    
        // check recovered save file's exp
        int isUsingRecover = mgr.getConfigInt("kIsRecoveredSaveFile");
        int minSaveID = mgr.getConfigInt("kMinUploadSaveID");
        // exp doubles as the save ID, so a recovered save whose exp is below kMinUploadSaveID is
        // refused rather than uploaded.
        if (isUsingRecover == 1 && exp < minSaveID) {
            loadFailed();
            return;
        }
        
        // update local save id
        mgr.setSaveID(exp);
        
        // This value and the local save ID are both written before the request is sent, so they
        // are updated even if the upload later fails.
        mgr.setNSDefaultInt("kLastUploadTimeKey", saveTime);
        // get request url
        String action = "save";
        // Signed text is "save-<time>-<sessionKey>-<saveStr>"; its MD5 hex is passed through the
        // native hash helper to produce "sig".
        String text = String.format("%s-%d-%s-%s", action, saveTime, sessionKey, saveStr);

        String hash = MD5Util.getMD5String(text);
        String sig = SNSJNIHelper.getHelper().getHashOfString(hash);

        String server = mgr.getGameServerURL();
        String urlpath = server + "syncSave2.php";
        mgr.logErrorInfo("request url:" + urlpath);
        RequestParams params = new RequestParams();
        params.put("action", action);
        params.put("time", String.valueOf(saveTime));
        params.put("saveID", String.valueOf(exp));
        params.put("loadOldSave", "0");
        params.put("sVer", apiVersion);
        params.put("sessionKey", sessionKey);
        params.put("saveInfo", saveStr);
        params.put("userZip", "0");
        params.put("osType", "1");
        params.put("sig", sig);
        params.put("level", String.valueOf(level));
        
        // request parameters, without the session key
        mgr.logErrorInfo(params.toString().replace(sessionKey, "***"));
        // call server
        SNSHttpHelper.post(urlpath, params, this, 30);
    }

    /**
     * Has no once-only guard, so every failure path that reaches it notifies SNSServerHelper
     * again.
     */
    private void loadFailed() {
        SNSServerHelper.getHelper().loadFinished();
    }
    
    @Override
    public void onSuccess(String content) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        try {
            JSONObject resp = new JSONObject(content);
            // optInt yields 0 when "success" is missing or not numeric, so a reply without that
            // field counts as a failure.
            if (resp.optInt("success") == 0) {
                    mgr.logErrorInfo("invalid response of syncSave2: \n" + content);
                    loadFailed();
            } else {
                mgr.logErrorInfo("request syncSave2 ok: \n" + content);
                // update last uploaded save id
                int saveID = resp.optInt("saveID");
                mgr.setConfigInt("kLastUploadSaveID", saveID);
                mgr.setConfigInt("kLastUploadSaveDate", mgr.getTodayDate());
                if (mgr.getConfigInt("kIsRecoveredSaveFile") == 1) {
                    mgr.setConfigInt("kIsRecoveredSaveFile", 0);
                }
            }
        } catch (Exception e) {
            mgr.logErrorInfo("failed to parse response of getStatus3: \n" + content);
            mgr.logException(e);
            loadFailed();
        }
    }

    @Override
    public void onFailure(Throwable e, String errorResponse) {
        SNSConfigManager.getConfigManager().logErrorInfo("Failed to request getStatus.php:" + errorResponse);
        loadFailed();
    }
    
    /**
     * Scans every header with an exact, case-sensitive name match; if the header repeats, the last
     * value wins.
     */
    public void onReceiveHeaders(Header[] headers) {
        SNSConfigManager.getConfigManager();
        for (int i = 0; i < headers.length; i++) {
            Header h = headers[i];
            if (h.getName().compareTo("Sg-Hash-Info") == 0) {
                respHash = h.getValue();
            }
        }
    }
}
