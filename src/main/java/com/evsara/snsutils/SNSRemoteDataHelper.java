/*
 * Builds signed HTTP requests for a remote data service that creates an auth record, updates
 * stored data and fetches it. Each public method fills a map of request fields, leaving out
 * optional ones that are null. It then passes the map to makeHMACParamsFromArray, which copies the
 * fields into RequestParams and adds an HMAC-MD5 "sig" computed over the values in sorted-key
 * order. The request goes to sRoot plus a fixed path through SNSHttpHelper, and the caller's
 * handler receives the response. getHelper lazily creates one shared instance, whose constructor
 * captures the config manager.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SNSRemoteDataHelper {

    /**
     * Result codes; the signature, token and entrance errors use the numbers 400, 401 and 404,
     * which coincide with HTTP status numbers, while the other errors are numbered from 1001.
     */
    public final static int kRemoteDataRequestSucceeded = 0;
    public final static int kRemoteDataRequestErrUnknow = 1;
    public final static int kRemoteDataRequestErrEntrance = 404;
    public final static int kRemoteDataRequestErrSig = 400;
    public final static int kRemoteDataRequestErrToken = 401;
    public final static int kRemoteDataRequestErrPassword = 1001;
    public final static int kRemoteDataRequestErrCAS = 1002;
    public final static int kRemoteDataRequestNeedKey = 1003;
    public final static int kRemoteDataRequestErrDeviceMax = 1004;
    
    public final static String kRemoteDataTypeEmail = "email";
    public final static String kRemoteDataTypeFacebook = "facebook";
    
    public final static String kRemoteDataKeyDefault = "default";
    public final static String kRemoteDataKeyFacebookRanking = "fb_ranking";
    
    public final static int kSaveDataTypeEmail = 1;
    public final static int kSaveDataTypeFacebook = 2;

    public final static String REMOTE_DATA_DEFAULT_SECRET = "default key";
    
    private SNSConfigManager mgr = null;
    private static SNSRemoteDataHelper sHelper = null;

    /**
     * Creates the shared instance on the first call and runs initHelper on it; later calls return
     * that same object.
     */
    public static SNSRemoteDataHelper getHelper() {
        if (sHelper == null) {
            sHelper = new SNSRemoteDataHelper();
            sHelper.initHelper();
        }
        return sHelper;
    }

    /**
     * Public, so callers can also build instances separate from the one getHelper shares.
     */
    public SNSRemoteDataHelper() {
        mgr = SNSConfigManager.getConfigManager();
    }
    
    public void initHelper() {
    }

    /**
     * Sends sdKey as "app_id". password goes out only when it is non-null, and the device id from
     * getIDFA goes out as "duid" only when enableDeviceLimit is true. uuid and type must be
     * non-null, because signing reads the bytes of every value.
     */
    public void createRemoteDataAuth(String uuid, String type, String password, String secret, 
            String sdKey, String sRoot, boolean enableDeviceLimit, AsyncHttpResponseHandler delegate) throws Exception {
        HashMap<String, String> hm_params = new HashMap<String, String>();

        String duid = mgr.getIDFA();
        hm_params.put("app_id", sdKey);
        hm_params.put("uuid", uuid);
        hm_params.put("type", type);
        
        if (password != null) {
            hm_params.put("password", password);
        }
        if (enableDeviceLimit) {
            hm_params.put("duid", duid);
        }
        
        RequestParams params = makeHMACParamsFromArray(hm_params, secret);
        String url = sRoot + "auth/create"; 
        
        SNSHttpHelper.post(url, params, delegate);
    }

    /**
     * cas and key are optional; data and token are always sent and must be non-null, or signing
     * fails with a NullPointerException.
     */
    public void updateRemoteData(String token, String data, String secret, String cas, String key, 
            String sRoot, AsyncHttpResponseHandler delegate) throws Exception {
        HashMap<String, String> hm_params = new HashMap<String, String>();

        if (cas != null) {
            hm_params.put("cas", cas);
        }
        hm_params.put("data", data);
        if (key != null) {
            hm_params.put("key", key);
        }
        hm_params.put("token", token);
        
        RequestParams params = makeHMACParamsFromArray(hm_params, secret);
        String url = sRoot + "data/update"; 
        
        SNSHttpHelper.post(url, params, delegate);
    }

    /**
     * Unlike the other two requests, this one is sent with GET. The uuids argument is sent as
     * "uuid" and keys as "key", and only the token is required.
     */
    public void getRemoteData(String token, String type, String secret, String uuids, String uid, String keys,
            String sRoot, AsyncHttpResponseHandler delegate) throws Exception {
        HashMap<String, String> hm_params = new HashMap<String, String>();

        hm_params.put("token", token);
        if (type != null) {
            hm_params.put("type", type);
        }
        if (uuids != null) {
            hm_params.put("uuid", uuids);
        }
        if (uid != null) {
            hm_params.put("uid", uid);
        }
        if (keys != null) {
            hm_params.put("key", keys);
        }
        
        RequestParams params = makeHMACParamsFromArray(hm_params, secret);
        String url = sRoot + "data/get";
        
        SNSHttpHelper.get(url, params, delegate);
    }
    
    /**
     * Every map entry is copied into the request. The MAC is fed only the values, not the keys, in
     * ascending key order, using the secret's bytes in the platform default charset as the HmacMD5
     * key. For example, {token:"t", data:"d"} sorts to data, token, so the MAC covers "d" then
     * "t". The digest is hex-encoded by MD5Util.bufferToHex.
     */
    private RequestParams makeHMACParamsFromArray(HashMap<String, String> params, String secret) throws Exception {
        RequestParams ret = new RequestParams();

        Set<String> keys = params.keySet(); 
        ArrayList<String> sortedKeys = new ArrayList<String>();
        for (String key :keys) {
            ret.put(key, params.get(key));
            sortedKeys.add(key);
        }
        // HashMap iteration order is unspecified, so sorting makes the signature depend only on
        // the field contents.
        Collections.sort(sortedKeys);

        SecretKey hmackey = new SecretKeySpec(secret.getBytes(), "HmacMD5");
        Mac mac = Mac.getInstance(hmackey.getAlgorithm());
        mac.init(hmackey);
        
        for (String key :sortedKeys) {
            String val = params.get(key);
            mac.update(val.getBytes()); 
        }
        byte[] bsig = mac.doFinal();
        String sig = MD5Util.bufferToHex(bsig);
        // "sig" is added after the MAC is computed, so it is never part of the signed data.
        ret.put("sig", sig);
        
        return ret;
    }
}
