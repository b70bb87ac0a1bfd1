/*
 * Keeps a local set of game levels in step with a level server and downloads each level's archive
 * into a save folder under the document root. One shared instance loads the level index from disk
 * or from a bundled raw resource and groups the levels by block. On startSyncWithServer it posts
 * the local id:etime list, merges the JSON reply into the index and per-level files, and queues
 * missing archives for one-at-a-time download. The sync ends once, through the shared isFinished
 * flag, on success, failure or an 8-second timeout. Two more methods post level-finish and
 * episode-unlock statistics to a configured endpoint.
 */
package com.evsara.snsutils;

import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own response handler for a status request and as the callback for archive
 * downloads, so fileLoaded drives the download queue.
 */
public class BubbleServiceHelper extends AsyncHttpResponseHandler implements
        AsyncFileLoader.FileLoaderCallback {

    private static final int API_VERSION = 1;
    static final String TAG = "BubbleServiceHelper";
    public static final String kStatusCheckSecret = "YOUR_STATUS_CHECK_SECRET";
    String stServiceRoot;

    String respHash = null;
    RequestParams reqParams = null;

    /**
     * Sync states. A new sync may start only from kSyncStatusNone, and syncFinished always returns
     * to it.
     */
    private static final int kSyncStatusNone = 0;
    private static final int kSyncStatusLoadingLevels = 1;
    private static final int kSyncStatusLoadingLevelFiles = 2;
    private static final int kSyncStatusUploadingSubLevel = 3;
    private int syncStatus = kSyncStatusNone;
    private boolean syncSuccess = false;
    /**
     * Text that syncFinished shows when no level exists locally. It is cleared at each sync start,
     * set to a fixed text on an empty reply, or set to the raw reply when that is not a JSON
     * array.
     */
    String strSyncMessage = null;

    String uploadFailedMessage = null;
    boolean uploadSubLevelSuccess = false;
    /**
     * dictLevels caches full level objects by id; getLevelByID fills it lazily and reloadBlocks
     * empties it.
     */
    JSONObject dictLevels = null;
    /**
     * Maps a block id string to the array of index entries in that block; reloadBlocks rebuilds it
     * from arrLevelList.
     */
    JSONObject dictBlocks = null;
    /**
     * Ordered level index, persisted as index.plist. It holds full objects for plain entries and
     * id/etime/blockID summaries for entries that have sub-levels.
     */
    JSONArray arrLevelList;

    String stLocalSavePath;
    /**
     * Counts the archives queued during the current loadLevelsComplete pass, including those
     * queued by its saveLevelData call.
     */
    int pendingFileCount = 0;

    boolean hasUnsupportLevel = false;
    String defaultBlockIDs; // set by startSyncWithServer

    /**
     * Shared by the sync success, failure and timeout callbacks so that only the first of them to
     * run finishes the sync.
     */
    boolean isFinished = false;

    private static BubbleServiceHelper helper = null;

    /**
     * The first call builds the instance and runs init, which reads the disk; every later call
     * returns that same instance.
     */
    public static BubbleServiceHelper getBubbleServiceHelper() {
        if (helper == null) {
            helper = new BubbleServiceHelper();
            helper.init();
        }
        return helper;
    }

    public void init() {
        hasUnsupportLevel = false;
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        stServiceRoot = getServiceRoot();

        String savePath = mgr.getSystemInfoValue("kLocalSavePath");
        stLocalSavePath = String.format("%s/%s/%s", mgr.getDocumentRootPath(),
                "Documents", savePath);
        dictLevels = new JSONObject();
        dictBlocks = new JSONObject();
        loadLocalLevels();
        reloadBlocks();
    }

    /**
     * With no save folder, it creates the folder and seeds it from the bundled resource. Otherwise
     * it reads index.plist and falls back to the bundled levels when the index is missing or
     * unreadable, or when a newer client version is installed.
     */
    public void loadLocalLevels() {
        File dir = new File(stLocalSavePath);
        if (!dir.exists()) {
            dir.mkdirs();
            loadCachedLevelInPackage();
        } else {
            String path = String.format("%s/index.plist", stLocalSavePath);

            File file = new File(path);
            if (!file.exists()) {
                loadCachedLevelInPackage();
            } else {

                try {
                    FileInputStream fis = new FileInputStream(path);
                    String text = SNSFileUtil.readTextFromInputStream(fis);
                    // An index of two characters or fewer leaves arrLevelList null, so the bundled
                    // levels are loaded below. The empty file that saveLevelData writes when it
                    // keeps no entries is one such case.
                    if (text != null && text.length() > 2) {
                        arrLevelList = new JSONArray(text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                String ver = mgr.getNSDefaultValue("kBubbleLevelClientVersion");
                String cver = mgr.getPackageVersion();
                // Versions are compared as strings with compareTo, so the order is lexicographic,
                // and a missing stored version counts as a new install. The bundled levels are
                // then merged over the index read above.
                if (ver == null || ver.compareTo(cver) < 0) {
                    //认为安装了新的客户端包，需要重新加载一次
                    mgr.setNSDefaultValue("kBubbleLevelClientVersion", cver);
                    loadCachedLevelInPackage();
                }
                if (arrLevelList == null) {
                    loadCachedLevelInPackage();
                }
            }
        }
    }

    /**
     * Reads the raw resource "topbubbleinfo" as a JSON array and passes it to saveLevelData. That
     * call rewrites index.plist, writes per-level files and may queue archive downloads.
     */
    public void loadCachedLevelInPackage() {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        int resID = mgr.getResourceID("topbubbleinfo", "raw");
        InputStream in = mgr.getContext().getResources().openRawResource(resID);
        String text = SNSFileUtil.readTextFromInputStream(in);
        JSONArray arr = null;
        if (text != null) {
            try {
                arr = new JSONArray(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        saveLevelData(arr);
    }

    public void startSyncWithServer() {
        startSyncWithServer("1");
    }

    /**
     * Starts one sync round trip. blockIDs is sent as the "bid" parameter and remembered in
     * defaultBlockIDs.
     */
    public void startSyncWithServer(String blockIDs) {
        // The stored ids are replaced unless they already end with the new ones. For example, "1"
        // then "2" gives "2", but "11" then "1" stays "11".
        if (defaultBlockIDs == null || (!defaultBlockIDs.endsWith(blockIDs))) {
            defaultBlockIDs = blockIDs;
        }
        // While a sync is running, a new call is ignored, apart from the defaultBlockIDs update
        // above.
        if (syncStatus != kSyncStatusNone) {
            return;
        }
        syncStatus = kSyncStatusLoadingLevels;
        isFinished = false;
        syncSuccess = false;
        strSyncMessage = null;

        // Builds a comma-separated id:etime list from the index. Entries {id 5, etime 100} and {id
        // 7, etime 200} give "5:100,7:200". An entry with a missing field prints "null" in its
        // place.
        StringBuffer levels = new StringBuffer();
        JSONObject info;
        for (int i = 0; i < arrLevelList.length(); i++) {
            try {
                info = arrLevelList.getJSONObject(i);
                if (i > 0) {
                    levels.append(",");
                }
                String s = String.format("%s:%s", info.opt("id"),
                        info.opt("etime"));
                levels.append(s);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        String time = String.valueOf(mgr.getCurrentTime());
        String hmac = mgr.getLocalMacAddress();
        // Time, the device MAC text and the levels list are joined with a fixed salt and hashed
        // with sha1. The same time, hmac and levels values are also sent as separate parameters.
        String text = String.format("%s-YOUR_SYNC_SALT-%s-%s", time, hmac,
                levels.toString());
        String hash = SNSConfigManager.sha1(text);
        String debug = SNSConfigManager.DEBUG_MODE ? "1" : "0";
        String link = String.format("%s%s", stServiceRoot, "level/sync");

        RequestParams params = new RequestParams();
        params.put("time", time);
        params.put("hmac", hmac);
        params.put("debug", debug);
        params.put("hash", hash);
        params.put("levels", levels.toString());

        params.put("bid", blockIDs);
        params.put("country", mgr.getOriginalCountryCode());
        params.put("lang", SNSMiscUtil.getDeviceLanguage());
        params.put("ver", mgr.getPackageVersion());
        params.put("model", SNSMiscUtil.getDeviceModel());

        Log.d(TAG, "URL: " + link);
        Log.d(TAG, "POST: " + params.toString());

        // These callbacks set isFinished before doing any work, so a late reply after the timeout,
        // or a timeout after a reply, does nothing.
        SNSHttpHelper.post(link, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                if (!isFinished) {
                    isFinished = true;
                    loadLevelsComplete(content);
                    // sendServerHandler runs after each outcome (success, failure or timeout) so
                    // the server helper can go on either way.
                    SNSServerHelper.getHelper().sendServerHandler();
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                Log.d(TAG, "Failed: " + errorResponse);

                if (!isFinished) {
                    isFinished = true;
                    SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                    mgr.logErrorInfo("SyncWithServer failed, response:"
                            + errorResponse);
                    syncFinished();
                    SNSServerHelper.getHelper().sendServerHandler();
                }
            }

            public void onReceiveHeaders(Header[] headers) {
            }
        });

        // give up waiting for the sync response after 8 seconds
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one. The runnable is not cancelled after a reply; isFinished turns it into a
        // no-op then.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!isFinished) {
                    isFinished = true;
                    syncFinished();
                    SNSServerHelper.getHelper().sendServerHandler();
                    SNSConfigManager.getConfigManager().logErrorInfo("SyncWithServer timeout, continue");
                }
            }
        }, 8000);

    }

    /**
     * Handles a sync reply. An empty or non-array reply ends the sync with a message. A valid
     * array is merged into the index, the blocks are regrouped, and missing archives are queued
     * before syncFinished runs.
     */
    public void loadLevelsComplete(String respText) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();

        if (respText == null || respText.length() == 0) {
            mgr.logErrorInfo("Invalid response content:" + respText);
            strSyncMessage = "Empty response from server!";
            syncFinished();
            return;
        }

        JSONArray arr;
        try {
            arr = new JSONArray(respText);
        } catch (Exception e) {
            e.printStackTrace();
            strSyncMessage = respText;
            syncFinished();
            return;
        }

        // Reset before saveLevelData so that the count covers only the archives this reply queues.
        pendingFileCount = 0;
        saveLevelData(arr);
        // Regroups the blocks from the merged index. It also empties dictLevels, so later
        // getLevelByID calls read the level files that were just written.
        reloadBlocks();
        syncSuccess = true;

        // Runs only when the reply queued nothing. For each index entry with no file at
        // <save>/<id>, the level's iPhone archive is queued if absent. For example, level 12 with
        // neither <save>/12 nor its archive on disk is queued.
        if (pendingFileCount == 0) {
            JSONObject info;
            for (int i = 0; i < arrLevelList.length(); i++) {
                try {
                    info = arrLevelList.getJSONObject(i);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    continue;
                }
                String levelID = info.optString("id");

                String path = getLevelImagePath(levelID);

                File f = new File(path);
                if (!f.exists()) {
                    info = getLevelByID(levelID);
                    if (info != null) {
                        String zipFile = info.optString("iPhone");
                        path = String
                                .format("%s/%s", stLocalSavePath, zipFile);
                        File file = new File(path);
                        if (!file.exists()) {
                            addLoadFileTask(zipFile, info.optString("linkPath"));
                            pendingFileCount++;
                        }
                    }
                }
            }
        }

        if (pendingFileCount > 0) {
            syncStatus = kSyncStatusLoadingLevelFiles;
        }

        syncFinished();
    }

    /**
     * Merges a level array into the index and writes index.plist. Each entry with sub-levels gets
     * its own <id>.plist, and its archive is queued when missing.
     */
    public void saveLevelData(JSONArray arr) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        JSONArray arrLevelNew = new JSONArray();
        String levelID;

        JSONObject info;
        Object tmpinfo;
        for (int i = 0; i < arr.length(); i++) {
            try {
                tmpinfo = arr.get(i);
            } catch (JSONException e1) {
                e1.printStackTrace();
                continue;
            }
            if (tmpinfo == null || (!(tmpinfo instanceof JSONObject))) {
                continue;
            }

            info = (JSONObject) tmpinfo;

            // optInt gives 0 when apiVer is absent, so such entries always pass. The first entry
            // above the supported version stops the loop, leaving every later entry of arr
            // unsaved.
            int apiVer = info.optInt("apiVer");
            if (apiVer > mgr.getGameDataListener().getTopFarmCurAPIVersion()){
                mgr.logErrorInfo("saveLevelData unsupport level:" + info.optString("id"));
                hasUnsupportLevel = true;
                break;
            }

            // An entry with a non-empty subLevel1 is a full level definition: it is written to its
            // own file and only a summary goes into the index. Any other entry is kept in the
            // index as given.
            String sublevel = info.optString("subLevel1");
            if (sublevel != null && sublevel.length() > 0) {
                String levelID2;
                levelID = info.optString("id");
                // The level id becomes a file name, so an id that resolves outside the save folder
                // is skipped and logged.
                if (!isInSaveFolder(getLevelFile(levelID))) {
                    mgr.logErrorInfo("saveLevelData invalid level:" + levelID);
                    continue;
                }
                levelID2 = dictLevels.optString(levelID);

                if (levelID2 != null && levelID2.length() > 0) {
                    try {
                        dictLevels.put(levelID2, info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String path = getLevelFile(levelID);
                try {
                    OutputStream out = new FileOutputStream(path);
                    SNSFileUtil.writeTextToOutputStream(out, info.toString());
                    out.close();
                } catch (Exception e) {
                    mgr.logException(e);
                }

                // The iPhone field names the level's archive. It is queued only when not already
                // on disk, so saving the same entry twice downloads it once.
                String zipFile = info.optString("iPhone");
                path = String.format("%s/%s", stLocalSavePath, zipFile);
                File file = new File(path);
                if (!file.exists()) {
                    addLoadFileTask(zipFile, info.optString("linkPath"));
                    pendingFileCount++;
                }
                try {
                    JSONObject summary = new JSONObject();
                    summary.put("id", levelID);
                    summary.put("etime", info.optString("etime"));
                    summary.put("blockID", info.optString("blockID"));
                    summary.put("apiVer", info.optString("apiVer"));
                    summary.put("subLevelCount", info.optString("subLevelCount"));
                    summary.put("unlockLevelCount", info.optString("unlockLevelCount"));
                    arrLevelNew.put(summary);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                arrLevelNew.put(info);
            }
        }

        // The index is written before older entries are appended below, so index.plist holds only
        // this call's entries. When none are kept, the file is left empty.
        String indexFile = String.format("%s/index.plist", stLocalSavePath);
        try {
            OutputStream out = new FileOutputStream(indexFile);
            if (arrLevelNew.length() > 0) {
                SNSFileUtil.writeTextToOutputStream(out,
                        arrLevelNew.toString());
            }
            out.close();
        } catch (Exception e) {
            mgr.logException(e);
        }

        // Entries of the previous list beyond the new length are carried over by position. With 5
        // old and 3 new entries, old entries 3 and 4 are appended, while old entries 0 to 2 are
        // replaced regardless of their ids.
        if (arrLevelList != null && arrLevelNew.length() < arrLevelList.length()) {
            for (int i = arrLevelNew.length(); i < arrLevelList.length(); i++) {
                try {
                    arrLevelNew.put(arrLevelList.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        arrLevelList = arrLevelNew;
    }

    public boolean hasUnsupportLevels(){
        return hasUnsupportLevel;
    }

    /**
     * Regroups arrLevelList into dictBlocks, keeping index order within each block, and drops the
     * dictLevels cache.
     */
    public void reloadBlocks() {
        dictLevels = new JSONObject();
        dictBlocks = new JSONObject();

        String bid;
        JSONArray lvs;
        JSONObject obj;
        JSONObject levelInfo;
        boolean has;

        try {
            for (int i = 0; i < arrLevelList.length(); i++) {
                levelInfo = arrLevelList.getJSONObject(i);
                int blockID = levelInfo.optInt("blockID");
                // optInt yields 0 for a missing blockID, so a level without one, or with zero or a
                // negative value, goes to block 1.
                if (blockID <= 0) {
                    blockID = 1;
                }

                bid = String.valueOf(blockID);
                lvs = dictBlocks.optJSONArray(bid);
                if (lvs == null) {
                    lvs = new JSONArray();
                    dictBlocks.putOpt(bid, lvs);
                }

                has = false;
                for (int k = 0; k < lvs.length(); k++) {
                    obj = lvs.getJSONObject(k);
                    // An entry already present in the block's array by equals is not added a
                    // second time.
                    if (obj.equals(levelInfo)) {
                        has = true;
                        break;
                    }
                }

                if (!has) {
                    lvs.put(levelInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        checkApiVersion();
    }

    public void checkApiVersion(){
        JSONArray blockKeyArray = dictBlocks.names();
        if(blockKeyArray != null){
            for(int i = 0; i < blockKeyArray.length(); i++){
                String blockKey = blockKeyArray.optString(i);
                JSONArray blockAry = dictBlocks.optJSONArray(blockKey);

                //去除更高版本的api
                JSONArray retAry = new JSONArray();
                for(int j = 0; j < blockAry.length(); j++){
                    Object objLevel = blockAry.opt(j);
                    if(objLevel instanceof JSONObject){
                        int apiVersion = ((JSONObject)objLevel).optInt("apiVer");
                        if(apiVersion <= SNSConfigManager.getConfigManager().getGameDataListener().getTopFarmCurAPIVersion()){
                            retAry.put(objLevel);
                        }
                    }
                }
            }
        }
    }

    /**
     * The file whose presence loadLevelsComplete checks to judge whether a level's content is on
     * disk: the bare level id inside the save folder.
     */
    public String getLevelImagePath(String levelID) {
        return String.format("%s/%s", stLocalSavePath, levelID);
    }

    /**
     * Full definition file for a level, written by saveLevelData and read by getLevelByID.
     */
    public String getLevelFile(String levelID) {
        return String.format("%s/%s.plist", stLocalSavePath, levelID);
    }

    /**
     * Looks in the cache first, then reads and parses <id>.plist and caches the result. A missing
     * or unparsable file returns null and is not cached, so the next call tries the file again.
     */
    public JSONObject getLevelByID(String levelID) {
        JSONObject info = dictLevels.optJSONObject(levelID);
        if (info == null) {
            String text = SNSFileUtil.readTextFromFile(getLevelFile(levelID));
            if (text == null) {
                return null;
            }
            try {
                info = new JSONObject(text);
                dictLevels.putOpt(levelID, info);
            } catch (Exception e) {
                e.printStackTrace();
                info = null;
            }
        }
        return info;
    }

    /**
     * Shorthand for block 1 that returns the level as JSON text, or null.
     */
    public String getLevelAtIndex(int idx) {
        JSONObject obj = getLevelAtIndex(idx, 1);
        return obj == null ? null : obj.toString();
    }

    /**
     * idx indexes the block's array as reloadBlocks built it. An unknown block, an index out of
     * range or an entry without an id gives null.
     */
    public JSONObject getLevelAtIndex(int idx, int blockID) {
        JSONObject object = null;
        String bid = String.valueOf(blockID);
        JSONArray lvs = dictBlocks.optJSONArray(bid);
        if (lvs != null && idx >= 0 && idx < lvs.length()) {
            JSONObject info = null;
            try {
                info = lvs.getJSONObject(idx);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String levelID = info.optString("id");
            if (levelID == null || levelID.length() == 0) {
                return null;
            }

            object = getLevelByID(levelID);
        }
        return object;
    }

    /**
     * The link is the download root, then linkPath, then fileName. For example, root ".../level/",
     * linkPath "a/" and file "x.zip" give ".../level/a/x.zip". A name already queued has its link
     * overwritten, so each file sits in the queue once.
     */
    public void addLoadFileTask(String fileName, String linkPath) {
        String linkRoot = getDownloadLinkRoot();
        String link = String.format("%s%s%s", linkRoot, linkPath, fileName);
        if (fileName != null) {
            // Archive names come from server data, so a name that resolves outside the save folder
            // is refused and logged.
            if (!isInSaveFolder(String.format("%s/%s", stLocalSavePath, fileName))) {
                SNSConfigManager.getConfigManager().logErrorInfo(
                        "addLoadFileTask invalid file:" + fileName);
                return;
            }
            if (downloadTask == null) {
                downloadTask = new JSONObject();
            }
            try {
                downloadTask.put(fileName, link);
                // startDownload returns at once while another download runs, so adding tasks never
                // starts parallel loads.
                startDownload();
            } catch (Exception e) {
            }
        }
    }

    /**
     * True from the start of one download until its fileLoaded callback; it keeps downloads
     * serial.
     */
    private boolean isLoading = false;

    /**
     * Compares canonical paths with a separator added to the base. With base <save>, a path
     * <save>/a.zip passes, while <save>2/a.zip, <save>/../a.zip and <save> itself return false. An
     * I/O error also returns false.
     */
    private boolean isInSaveFolder(String path) {
        try {
            String base = new File(stLocalSavePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // downloads the queued files one at a time
    private void startDownload() {
        if (isLoading) {
            return;
        }
        if (downloadTask == null || downloadTask.length() == 0) {
            return;
        }
        isLoading = true;
        // Takes the first name that names() reports. The entry stays in downloadTask until
        // fileLoaded removes it, and the name rides along as user data so the callback knows which
        // entry to drop.
        String file = downloadTask.names().optString(0);
        String url = downloadTask.optString(file);
        String localFile = String.format("%s/%s", stLocalSavePath, file);
        AsyncFileLoader loader = new AsyncFileLoader(url, localFile, this);
        loader.setUserData(file);
        loader.load();
    }

    @Override
    public void fileLoaded(AsyncFileLoader loader, boolean isSuccess) {
        String fileName = (String) loader.getUserData();
        downloadTask.remove(fileName);
        isLoading = false;
        startDownload();
    }

    @Override
    public void fileLoadingPercent(AsyncFileLoader loader, int percent) {

    }

    /**
     * The backup key is used only when kUseBackupBubbleServer is 1 and that key has a value;
     * otherwise the primary key is used. For country CN, the China keys are tried first, and the
     * method falls through to the global keys when neither has a value. The result may be null.
     */
    public String getServiceRoot() {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        int useBackupServer = mgr.getNSDefaultInt("kUseBackupBubbleServer");
        String key1, key2;
        String val = null;
        if (mgr.getOriginalCountryCode().equals("CN")) {
            key1 = "kServiceRootChina";
            key2 = "kServiceRootChinaBackup";
            if (useBackupServer == 1) {
                val = mgr.getConfigValue(key2);
            }
            if (val == null) {
                val = mgr.getConfigValue(key1);
            }
            if (val != null) {
                return val;
            }
        }
        key1 = "kServiceRoot";
        key2 = "kServiceRootBackup";
        if (useBackupServer == 1) {
            val = mgr.getConfigValue(key2);
        }
        if (val == null) {
            val = mgr.getConfigValue(key1);
        }
        return val;
    }

    /**
     * Pending downloads, keyed by file name, each mapped to its full URL; created on first use.
     */
    private JSONObject downloadTask = null;

    /**
     * Picks the base URL for level archives. A server list longer than five characters is
     * preferred, using the CN list for country CN when it is longer than three. Otherwise it falls
     * back to configured roots with the same backup and China rules as getServiceRoot.
     */
    public String getDownloadLinkRoot() {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();
        String serverList = mgr.getConfigValue("kLevelDownloadServerList");
        String country = mgr.getOriginalCountryCode();
        if (country.equals("CN")) {
            String svr2 = mgr
                    .getConfigValue("kLevelDownloadServerListCN");
            if (svr2 != null && svr2.length() > 3) {
                serverList = svr2;
            }
        }

        String val;
        if (serverList == null || serverList.length() <= 5) {
            int useBackupServer = mgr.getNSDefaultInt("kUseBackupBubbleServer");
            String key1, key2;
            if (country.equals("CN")) {
                key1 = "kDownloadLinkRootChina";
                key2 = "kDownloadLinkRootChinaBackup";
                val = null;
                if (useBackupServer == 1) {
                    val = mgr.getConfigValue(key2);
                }
                if (val == null) {
                    val = mgr.getConfigValue(key1);
                }
                if (val != null) {
                    return val;
                }
            }

            key1 = "kDownloadLinkRoot";
            key2 = "kDownloadLinkRootBackup";
            val = null;
            if (useBackupServer == 1) {
                val = mgr.getConfigValue(key2);
            }
            if (val == null) {
                val = mgr.getConfigValue(key1);
            }
        } else {
            // pick a random server from the comma separated list
            String[] arr = serverList.split(",");
            // A single list entry is returned as given, without being wrapped in the URL template
            // below.
            if (arr.length == 1) {
                val = arr[0];
            } else {
                // Math.random() lies in [0, 1), so with a two-entry list the product lies in [0,
                // 2) and truncates to index 0 or 1. Each host gets roughly equal use.
                int idx = (int) (arr.length * Math.random());
                val = String.format("http://%s/static/upload/level/", arr[idx]);
            }
        }
        return val;
    }

    /**
     * Always clears syncStatus so a later startSyncWithServer can run. With no local levels it
     * shows the network alert, using strSyncMessage when set; otherwise it calls the native
     * completion hook.
     */
    public void syncFinished() {
        syncStatus = kSyncStatusNone;

        String mesg = "Bubble Dash requires Internet access.";
        if (strSyncMessage != null) {
            mesg = strSyncMessage;
        }

        if (!hasLocalLevels()) {
            SNSDialogListener handle = new SNSDialogListener() {
                public void onButtonClick(int idx) {
                }
            };
            SNSConfigManager.getConfigManager().showAlertDialog("Network Required", mesg,
                    new String[] { "ok" }, handle);
        } else {
            this.onLoadLevelComplete();
        }
    }

    /**
     * True when the index holds at least one entry, whether from disk, the bundled resource or the
     * server.
     */
    private boolean hasLocalLevels() {
        return arrLevelList != null && arrLevelList.length() != 0;
    }

    /**
     * Number of levels grouped under blockID by the last reloadBlocks; an unknown block gives 0.
     */
    public int getLevelCount(int blockID) {
        String bid = String.valueOf(blockID);
        JSONArray lvs = dictBlocks.optJSONArray(bid);
        return lvs == null ? 0 : lvs.length();
    }

    /**
     * Implemented in native code; syncFinished calls it whenever local levels exist, including
     * after a failed or timed-out sync.
     */
    private native void onLoadLevelComplete();

    private void loadFailed() {
        SNSServerHelper.getHelper().loadFinished();
    }

    @Override
    public void onSuccess(String content) {
    }

    @Override
    public void onFailure(Throwable e, String errorResponse) {
        SNSConfigManager.getConfigManager()
                .logErrorInfo(
                        "Failed to request getStatus.php:"
                                + errorResponse);
        loadFailed();
    }

    // 上报通关数据
    public void reportToStatLevel(String infoStr) {
        // Posts level-finish data; the response is only logged, and a failure is not retried.
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();

        final String statLink = mgr.getConfigValue("kTopStatLinkRoot");
        final String appID = mgr.getConfigValue("kTopStatAppID");
        // Statistics are skipped, with a log, unless the link root has at least 10 characters and
        // the app id at least 2.
        if (statLink == null || statLink.length() < 10 || appID == null
                || appID.length() < 2) {
            mgr.logErrorInfo("sendLevelStats invalid link: " + statLink
                    + " appID:" + appID);
            return;
        }
        final String finalUrl = String.format("%s%s", statLink,
                "statFinishLevel.php");
        final String country = SNSMiscUtil.getDeviceCountry();
        final String clientVer = mgr.getPackageVersion();
        String userID = mgr.getCurrentUserID();
        String subID = mgr.getSubAppID();
        // A missing sub-app id is sent as "0"; isTestUser is "1" only in debug mode.
        if (subID == null) {
            subID = "0";
        }
        String isTestUser = "0";
        if (SNSConfigManager.DEBUG_MODE) {
            isTestUser = "1";
        }

        RequestParams params = new RequestParams();
        params.put("appID", appID);
        params.put("country", country);
        params.put("isTestUser", isTestUser);
        params.put("userID", userID);
        params.put("clientVer", clientVer);
        params.put("subID", subID);
        params.put("osType", "0");
        params.put("data", infoStr);

        Log.d(TAG, "URL: " + finalUrl);
        Log.d(TAG, "POST: " + params.toString());
        SNSHttpHelper.post(finalUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                Log.d(TAG, "Success: " + content);
                SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                mgr.logErrorInfo("sendLevelStats report success, response:"
                        + content);
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {

                Log.d(TAG, "Failed: " + errorResponse);
                SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                mgr.logErrorInfo("sendLevelStats report failed, response:"
                        + errorResponse);

            }

            public void onReceiveHeaders(Header[] headers) {
            }
        });
    }

    /**
     * Sends the same fields as reportToStatLevel, with infoStr as data, to the episode-unlock
     * endpoint. An invalid configuration is skipped and logged in the same way.
     */
    public void reportToStatUnlockEpisode(String infoStr) {
        SNSConfigManager mgr = SNSConfigManager.getConfigManager();

        final String statLink = mgr.getConfigValue("kTopStatLinkRoot");
        final String appID = mgr.getConfigValue("kTopStatAppID");
        if (statLink == null || statLink.length() < 10 || appID == null
                || appID.length() < 2) {
            mgr.logErrorInfo("sendLevelStats invalid link: " + statLink
                    + " appID:" + appID);
            return;
        }
        final String finalUrl = String.format("%s%s", statLink,
                "statUnlockEpisode.php");
        final String country = SNSMiscUtil.getDeviceCountry();
        final String clientVer = mgr.getPackageVersion();
        String userID = mgr.getCurrentUserID();
        String subID = mgr.getSubAppID();
        if (subID == null) {
            subID = "0";
        }
        String isTestUser = "0";
        if (SNSConfigManager.DEBUG_MODE) {
            isTestUser = "1";
        }

        RequestParams params = new RequestParams();
        params.put("appID", appID);
        params.put("country", country);
        params.put("isTestUser", isTestUser);
        params.put("userID", userID);
        params.put("clientVer", clientVer);
        params.put("subID", subID);
        params.put("osType", "0");
        params.put("data", infoStr);

        Log.d(TAG, "URL: " + finalUrl);
        Log.d(TAG, "POST: " + params.toString());
        // Outcomes are only logged, under the same log texts that reportToStatLevel uses.
        SNSHttpHelper.post(finalUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String content) {
                Log.d(TAG, "Success: " + content);
                SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                mgr.logErrorInfo("sendLevelStats report success, response:"
                        + content);
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {

                Log.d(TAG, "Failed: " + errorResponse);
                SNSConfigManager mgr = SNSConfigManager.getConfigManager();
                mgr.logErrorInfo("sendLevelStats report failed, response:"
                        + errorResponse);

            }

            public void onReceiveHeaders(Header[] headers) {
            }
        });
    }

}
