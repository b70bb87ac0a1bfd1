/*
 * Sends a finished purchase to the game server's paySendAndroid.php and acts as its own HTTP
 * response handler. start records the SKU, transaction id and price, converts the price to cents,
 * and posts the parameters with the transaction under a platform-named field. It then calls
 * reportToStatPayment right away. onSuccess reads the JSON "success" field, and loadSuccess tells
 * the listener and, for a valid result, reports to the stat link a second time. Parse and network
 * failures go to loadFailed instead.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 付款成功后，将SKU等信息发送给PHP后端
 * */

@SuppressWarnings("deprecation")
public class SNSPaymentSendRequest extends AsyncHttpResponseHandler
{
	private final String apiFile = "paySendAndroid.php";
	private SNSPaymentSendListener listener = null;
	private String transactionInfo = null;	
	/**
	 * Kept from start so that reportToStatPayment can re-send the same fields to the stat link.
	 */
	private RequestParams reqParams = null;		// request parameter

	/**
	 * Set by onReceiveHeaders from the value of the Sg-Hash-Info header.
	 */
	String respHash = null;
	
	/**
	 * The converted price in cents, used for the price field and for revenue tracking.
	 */
	private int m_price = 0;
	private int report_price = 0;
	private String report_tid = "";
	private String report_iapID = "";		// item SKU
	
	// 子商店ID后缀，用来区分支付渠道
	private String subId_suffix = "";
	/**
	 * Used only on PLATFORM_MM_ALIPAY. The default "" matches neither "MM" nor "alipay", so the
	 * field stays otherOrder.
	 */
	private String iap_type = "";

	
	/**
	 * transactionInfo is sent as the order field and handed back to the listener in both
	 * callbacks.
	 */
	public SNSPaymentSendRequest(SNSPaymentSendListener listener, String transactionInfo)
	{
		this.listener = listener;
		this.transactionInfo = transactionInfo;
	}
	
	/**
	 * With this constructor the listener is null, so results are only logged, and the order field
	 * is sent with a null transaction.
	 */
	public SNSPaymentSendRequest()
	{
	}

	/**
	* 设置子商店ID后缀，用来区分支付渠道
	*/
	public void setSubAppIdSuffix(String subIdSuffix) 
	{
		// Null leaves the suffix as "".
		if (subIdSuffix != null) {
			this.subId_suffix = subIdSuffix;
		}
	}
	
	/**
	 * 特殊支付渠道的标识
	 */
	public void setIAPType(String iapType) {
		this.iap_type = iapType;
	}
	
	/**
	 * Builds and posts the verification request, then starts the stat report.
	 */
	public void start(String iapID, String tid, int price)
	{
		report_iapID = iapID;
		report_tid = tid;
		report_price = price;
		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		int level = mgr.getGameDataListener().getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_LEVEL);
		String userID = mgr.getCurrentUserID();
		String clientVer = mgr.getPackageVersion();
		// Debug is always reported as "0".
		String debug = "0";
		String country = SNSMiscUtil.getDeviceCountry();
		String subID = mgr.getSubAppID();
		String server = mgr.getGameServerURL();
		String urlpath = server + apiFile;

		// Price is converted to cents (priceUnit 1): platforms in this list use ×100, Changyou
		// passes it as is, others use ×100−1, e.g. 3 gives 299.
		if (SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_ALIPAY
				|| SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_MM
				|| SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_MM_TUYOO
				|| SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_MM_ALIPAY
				|| SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_MAXIS
				|| SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_PARBATTHAI
				|| SNSConfigManager.PLATFORM_CURRENT==SNSConfigManager.PLATFORM_MOL)
			m_price = price * 100; // 乘以100，统一元到分的单位
		else if (SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_CHANGYOU)
			m_price = price;
		else
			m_price = price * 100 - 1;

        RequestParams params = new RequestParams();
        params.put("iapID", iapID); 
        params.put("tid", tid); 
        params.put("priceUnit", "1");		////Price 以分为单位
        params.put("price", String.valueOf(m_price));
        params.put("userID", userID);
        params.put("ver", clientVer);
        params.put("debug", debug);
        params.put("level", String.valueOf(level));
        params.put("country", country);
        params.put("subID", subID);
        
        // The transaction goes under a field named for the platform; PLATFORM_MM_ALIPAY chooses by
        // iap_type, which must not be null.
        String order = "otherOrder";
        if (SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_AMAZON) 
        	order = "amazonOrder";
        else if (SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_GOOGLE)
        	order = "googleOrder";
        else if (SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_MM)
        	order = "mmOrder";
        else if (SNSConfigManager.PLATFORM_CURRENT == SNSConfigManager.PLATFORM_MM_ALIPAY)
        {
        	if (this.iap_type.equals("MM")) {
        		order = "mmOrder";
        	} else if (this.iap_type.equals("alipay")){
        		order = "alipayOrder";
        	}
        }
        
        params.put(order, transactionInfo);

        reqParams = params;
        mgr.logErrorInfo("request url:" + urlpath);
        mgr.logErrorInfo(params.toString());
        // This object receives the response. The stat report that follows is sent at once, without
        // waiting for it.
        SNSHttpHelper.post(urlpath, params, this);

        //// 上报付款统计
        reportToStatPayment();
	}
	
	/**
	 * Notifies the listener of a parse or network failure.
	 */
	private void loadFailed()
	{
		if (listener != null)
			listener.onVerifyFailed(transactionInfo);
	}
	
	
	/**
	 * Passes isValid to the listener and reports to the stat link only for a valid result; resp is
	 * not read here.
	 */
	private void loadSuccess(boolean isValid, JSONObject resp)
	{
		if (listener != null)
			listener.onVerifySuccess(isValid, this.transactionInfo);
		
		if (isValid) ////验证成功后上报统计
			reportToStatPayment();
	}
		
	@Override
	public void onSuccess(String content) 
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		try {
			JSONObject resp = new JSONObject(content);
			// success 0 and -1 are both invalid results (a missing field reads as 0); any other
			// value is valid.
			if (resp.optInt("success")==0) {
				mgr.logErrorInfo("invalid response of " + apiFile + ": \n" + content);
				loadSuccess(false, resp);
			} else if (resp.optInt("success")==(-1)) {
				mgr.logErrorInfo("request " + apiFile + " error: \n" + content);
				loadSuccess(false, resp);
			} else {
				mgr.logErrorInfo("request " + apiFile + " ok: \n" + content);
				loadSuccess(true, resp);
			}
 		} catch(Exception e) {
 			// A body that is not JSON lands here and becomes a failure, not an invalid result.
 			mgr.logErrorInfo("failed to parse response of " + apiFile + ": \n" + content);
 			mgr.logException(e);
			loadFailed();
		}
	}
	
	/**
	 * Called on a network or HTTP error; it logs the body and notifies the listener of the
	 * failure.
	 */
	@Override
	public void onFailure(Throwable e, String content) 
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		 mgr.logErrorInfo("Failed to request " + apiFile + ": " + content);
		 loadFailed();
	}

	/**
	 * Matches the header name exactly and case-sensitively. If the header repeats, the last value
	 * wins.
	 */
	public void onReceiveHeaders(Header[] headers)
	{
		SNSConfigManager.getConfigManager();
		
		for (int i=0; i<headers.length; i++) {
			Header h = headers[i];
			if (h.getName().compareTo("Sg-Hash-Info")==0)
				this.respHash = h.getValue();
		}
	}

	
	/**
	 * Posts the stored request parameters to the stat link and then sends revenue to two plugin
	 * helpers by name.
	 */
	private void reportToStatPayment()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String urlpath = mgr.getConfigValue("kTopStatLinkPayment");
		String appID = mgr.getKTopStatAppID();
		
		// Aborts when the link is missing or shorter than 10 characters, or when appID is missing
		// or empty.
		if (urlpath == null || urlpath.length() < 10 || appID == null || appID.length() == 0) {
			mgr.logErrorInfo("reportToStatPayment invalid link: " + urlpath + " appID:" + appID);
			return;
		}
		
		String subID = mgr.getSubAppID();
        reqParams.put("appID", appID); // 统计平台
        // Only otherOrder and googleOrder are removed; other order fields such as mmOrder stay in
        // the stat report.
        reqParams.remove("otherOrder");
        reqParams.remove("googleOrder");
        
        // 将不同支付渠道，添加后缀，以区分数据
        subID = subID + subId_suffix;
        // For example, subID "3" with suffix "a" is reported as "3a".
        reqParams.put("subID", subID);

		SNSHttpHelper.post(urlpath, reqParams, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				SNSConfigManager.getConfigManager().logErrorInfo("stat report success, response:" + content);
			}
			
			@Override
			public void onFailure(Throwable e, String content) {
				SNSConfigManager.getConfigManager().logErrorInfo("stat report failed, response:" + content);
			}
			
			public void onReceiveHeaders(Header[] headers) {
			}
		}, 15);
		
		// This helper receives the price in cents, for example 299.
		SNSConfigManager.callPluginMethod("SNSAdjustHelper", "getHelper", "trackRevenue", report_iapID, m_price);
		
		// Converts back to whole units, for example 299 becomes 2.99.
		double mm_price = m_price / 100.0;
		SNSConfigManager.callPluginMethod("SNSUMengHelper", "getHelper", "trackRevenue", mm_price);
	}
	
}
