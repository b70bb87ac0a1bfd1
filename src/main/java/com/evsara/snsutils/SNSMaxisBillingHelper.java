/*
 * Runs an SMS-based purchase flow: buyItem checks the price and SIM provider, asks for
 * confirmation, texts a fixed short number, and after a delay polls a charge server to learn
 * whether the charge went through. The server reply carries running coin and gem totals. These are
 * compared with totals stored per user, so only the new amount is credited, announced and reported
 * item by item. init must run first, because it sets the activity, SIM info and SMS result
 * receiver that the other methods use. The isDialogShowing flag stops a second purchase dialog
 * from opening until the current one is answered.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNSMaxisBillingHelper extends SNSPluginBase implements SNSPaymentSendListener {
	public static final String PHONENUM = "23110";
	/**
	 * Starting retry budget for requestServerBuyResult: the first poll gets 30 and each retry
	 * passes one less, so at most 31 polls run, 10 seconds apart.
	 */
	public static final int REQUEST_COUNT = 30;
	public static final String KEY_PHONENUM = "KEY_PHONENUM";
	public static final String KEY_ITEMID = "KEY_ITEMID";
	/**
	 * Action of the broadcast fired when an SMS send finishes; the filter built from it registers
	 * mSMSReceiver in init, and the KEY_PHONENUM and KEY_ITEMID extras travel with it.
	 */
	public static final String SENT_SMS_ACTION = "MAXIS_SENT_SMS_ACTION";
	/**
	 * Created lazily on the first getHelper call and shared by every later caller.
	 */
	private static SNSMaxisBillingHelper smsHelper = null;
	private Activity activity = null;
	private String urlPath = "http://charge-server.example/mo/charge";
	private SMSSendResultReceiver mSMSReceiver = new SMSSendResultReceiver();
	private IntentFilter mSMSResultFilter = new IntentFilter(SENT_SMS_ACTION);
	
	/**
	 * Null until init; buyItem rejects any SIM whose provider type is not 4.
	 */
	SIMCardInfo simCardInfo = null;
	
	/**
	 * Set when buyItem opens a dialog and cleared in each dialog's button callback; while it is
	 * set, further buyItem calls do nothing.
	 */
	private boolean isDialogShowing = false;
	
	public static SNSMaxisBillingHelper getHelper()
	{
		if(smsHelper == null)
		{		
			smsHelper = new SNSMaxisBillingHelper();
		}
		return smsHelper;
	}
	
	/**
	 * Must run before buyItem or sendSMS: it stores the activity used for broadcasts and toasts,
	 * reads SIM info and registers the SMS result receiver.
	 */
	public void init(Activity act)
	{
		activity = act;
		simCardInfo = new SIMCardInfo(act);

		activity.registerReceiver(mSMSReceiver, mSMSResultFilter);
	}
	
	/**
	 * Returns true once the message has been handed to SmsManager without an exception, which says
	 * nothing about delivery; the outcome arrives later as the SENT_SMS_ACTION broadcast carrying
	 * address and itemId. Any exception is printed and gives false.
	 */
	public boolean sendSMS(String itemId, String address, String content) {
		boolean result = false;
		try {
			SmsManager smsManager = SmsManager.getDefault();

			Intent itSend = new Intent(SENT_SMS_ACTION);
			itSend.putExtra(KEY_PHONENUM, address);
			itSend.putExtra(KEY_ITEMID, itemId);
			PendingIntent mSendPI = PendingIntent.getBroadcast(activity, 0,
					itSend, PendingIntent.FLAG_ONE_SHOT); // 创建SENT_SMS_ACTION信息

			// 发送短信
			smsManager.sendTextMessage(address, null, content, mSendPI, null);
			result = true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Polls the charge server for the current user's purchase state. requestCount is the remaining
	 * budget: when the server reports no charge yet, or the request fails, a poll with
	 * requestCount - 1 is posted 10 seconds later, and at 0 polling stops. Empty replies and
	 * parse, decode or decrypt failures end polling without a retry.
	 */
	public void requestServerBuyResult(final int requestCount)
	{
		RequestParams params = new RequestParams();
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		final SNSGameDataListener lsn = mgr.getGameDataListener();
		final String userID = mgr.getCurrentUserID();
		final String keyword = lsn.getGameConfigParam(SNSGameDataListener.PARAMTYPE_APP_KEYWORD);
		JSONObject paramJsn = new JSONObject();
		try {
			// The user ID is sent both as uid and as mobile; type carries the same app keyword
			// that buyItem puts first in the SMS.
			paramJsn.put("uid", userID);
			paramJsn.put("type", keyword);
			paramJsn.put("mobile", userID);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		
		final byte[] key = "YOUR_KEY".getBytes();
		final byte[] iv = "YOUR_KEY".getBytes();
		// The request body is the JSON text, DES-CBC encrypted and then Base64 encoded; usezip 0
		// marks it as uncompressed. The same key and iv decrypt the reply below.
		byte[] paramData = DESUtil.CBCEncrypt(paramJsn.toString().getBytes(), key, iv);
		params.put("data", Base64.encode(paramData));
		params.put("usezip", "0");
		
		SNSHttpHelper.get(urlPath, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				// An empty reply is only logged and does not schedule a retry.
				if(content == null || content.length() == 0)
				{
					mgr.logErrorInfo("content error.");
					return;
				}
				
				String data;
				int usezip;
				JSONObject contentJSN = null;
				try {
					// The reply wraps Base64 text in data; usezip 1 means the decrypted bytes are
					// zlib-compressed, and a missing usezip reads as 0 (plain).
					contentJSN = new JSONObject(content);
					data = contentJSN.optString("data");
					usezip = contentJSN.optInt("usezip");
					
					if(contentJSN == null)
						return;
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				byte[] dataBase64 = null;
				try {
					dataBase64 = Base64.decode(data);
					
					if(dataBase64 == null)
						return;
				} catch (Base64DecoderException e) {
					e.printStackTrace();
					return;
				}
				
				// Decrypt first, then inflate only when the wrapper asked for it.
				byte[] b = DESUtil.CBCDecrypt(dataBase64, key, iv);
				if(1 == usezip)
				{
					b = ZLibUtils.decompress(b);
				}
				
				String info = new String(b);
				JSONObject dataJSN = null;
				try {
					dataJSN = new JSONObject(info);
					if(dataJSN == null)
					{
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				// Decrypted payload: charged says whether the charge is done, items holds the
				// server's running coin and gem totals for the user, and keys lists the charged
				// items.
				JSONObject itemJSN = dataJSN.optJSONObject("items");
				int charged = dataJSN.optInt("charged");
				// A charged value of 0, or a missing one, means the charge is not confirmed yet,
				// so the poll repeats after 10 seconds while budget remains.
				if(charged == 0)
				{
					//retry
					if(requestCount > 0)
					{
						new Handler().postDelayed(new Runnable() { 							
							   @Override 
							   public void run() { 
								   requestServerBuyResult(requestCount - 1);
							   } 
							  }, 10 * 1000);
					}
				}
				else
				{
					//success 
					int coin_total_server = itemJSN.optInt("coin");
					int gem_total_server = itemJSN.optInt("gem");
					int coin_add = 0;
					int gem_add = 0;
					String msg = "You just get";
					// Server totals are cumulative, so only the part above the total stored for
					// this user is credited. Example: stored 100 and server 150 give coin_add 50
					// and store 150, while a server value of 90 adds nothing and keeps 100. Saving
					// the new total stops a later poll from crediting the same coins twice.
					String kMaxisChargeCoinTotal = "kMaxisChargeCoinTotal" + userID;
					int coin_total = lsn.getExtraInfoInt(kMaxisChargeCoinTotal);
					if(coin_total_server > coin_total)
					{
						coin_add = coin_total_server - coin_total;
						coin_total = coin_total_server;
					}
					lsn.setExtraInfoInt(kMaxisChargeCoinTotal, coin_total);
						
					String kMaxisChargeGemTotal = "kMaxisChargeGemTotal" + userID;
					int gem_total = lsn.getExtraInfoInt(kMaxisChargeGemTotal);
					if(gem_total_server > gem_total)
					{
						gem_add = gem_total_server - gem_total;
						gem_total = gem_total_server;
					}
					lsn.setExtraInfoInt(kMaxisChargeGemTotal, gem_total);
						
					// The charge is confirmed but neither total grew, so only a short toast
					// appears, with no resources, dialog or reports.
					if(coin_add <= 0 && gem_add <= 0)
					{
						Toast.makeText(SNSMaxisBillingHelper.this.activity.getApplicationContext(), "val:0.", Toast.LENGTH_SHORT).show();
					}
					else
					{
						if(coin_add > 0)
						{
							mgr.getGameDataListener().addGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_COIN, coin_add);
							String coinName = mgr.getLocalizedString("CoinName1", "coin");  
							// The plural name is used only above 1, so a gain of 1 keeps the
							// singular; each resource adds one " N name!" part to the message.
							if(coin_add > 1)
							{
							    coinName = SNSStringUtil.getPluralWord(coinName, coin_add);
							}
							msg = msg + " " + coin_add + " " + coinName + "!";
						}
						
						if(gem_add > 0)
						{
							String coinName = mgr.getLocalizedString("CoinName2", "gem");
							if(gem_add > 1)
							{
							    coinName = SNSStringUtil.getPluralWord(coinName, gem_add);
							}
							
							// Gems are credited as the LEAF resource type, the same mapping
							// buyItem uses to pick the gem name.
							mgr.getGameDataListener().addGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_LEAF, gem_add);
							msg = msg + " " + gem_add + " " + coinName + "!";
						}
						
						// The button index is ignored because the dialog only informs.
						SNSDialogListener handle = new SNSDialogListener() {
					    	
							@Override
							public void onButtonClick(int idx) {
							}
						};
				        SNSConfigManager.getConfigManager().showAlertDialog("Promotion", msg, new String[]{"OK"}, handle);
				        
				        // Each key has its spaces turned into commas and its second field taken as
				        // the item ID; for example "A coin_1 B" yields "coin_1". Reports are
				        // staggered one second apart by index, and the first one runs at once.
				        JSONArray keysArray = dataJSN.optJSONArray("keys");
				        if(keysArray != null)
				        {
				        	for(int i = 0; i < keysArray.length(); i++)
					        {
					        	String keys = keysArray.optString(i);
					        	String keys_convert  = keys.replace(" ", ",");
					        	final String itemid = keys_convert.split(",")[1];
					        	new Handler().postDelayed(new Runnable() { 							
								   @Override 
								   public void run() { 
									   String id = itemid;
										   String groupid = mgr.getGameDataListener().getGameConfigParam(SNSGameDataListener.PARAMTYPE_GAME_GROUP);
										    
										   // For game group "1", coin in the ID becomes gold, the
										   // reverse of the gold-to-coin rename that buyItem
										   // applies to the SMS text.
										   if(groupid != null && groupid.equals("1"))
										   {
											   id = id.replace("coin", "gold");
										   }
										    
										   reportToStatPayment(id);
									   } 
									  }, i * 1000);
					        }
				        }
				        
						        
				        mgr.logErrorInfo("maxis billing verify success.");
					}
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				// A transport failure is retried on the same 10-second schedule as an unconfirmed
				// charge.
				mgr.logErrorInfo("maxis billing verify fail.");
				if(requestCount > 0)
				{
					new Handler().postDelayed(new Runnable() { 							
						   @Override 
						   public void run() { 
							   requestServerBuyResult(requestCount - 1);
						   } 
					  }, 10 * 1000);
				}
			}
		});
	}
	
	/**
	 * Entry point for a purchase. Items priced above 50 and SIMs whose provider type is not 4 get
	 * an info dialog only. Otherwise an OK/Cancel confirmation opens; OK with a usable user ID
	 * sends the purchase SMS and, if sending did not throw, starts polling 10 seconds later with
	 * the full retry budget.
	 */
	public void buyItem(final String itemID)
	{
		if(!isDialogShowing)
		{
			isDialogShowing = true;
			
			final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			final SNSGameDataListener lsn = mgr.getGameDataListener();
			
			int price = lsn.getIAPItemPriceInt(itemID);
			//不让买价格50以上的
			if(price > 50)
			{
				//not alow
				SNSConfigManager.getConfigManager().showAlertDialog("Promotion", "Coming soon!", new String[]{"OK"}, new SNSDialogListener() {
					  
					@Override
					public void onButtonClick(int idx) {
						isDialogShowing = false;
					}
				 });
			}
			else
			{
				 //not maxis
				if(4 != simCardInfo.getProviderType())
				{
					
					SNSConfigManager.getConfigManager().showAlertDialog("Promotion", "Reload is only allowed for Maxis User!", new String[]{"OK"}, new SNSDialogListener() {
					  
						@Override
						public void onButtonClick(int idx) {
							isDialogShowing = false;
						}
					 });
					
				}
				else
				{
					 final String itemName = lsn.getIAPItemName(itemID);
					 // The type is looked up by the item's name, not its ID, and decides whether
					 // the confirmation names coins or gems.
					 final int type = lsn.getIAPItemType(itemName);
					 final int count = lsn.getIAPItemCount(itemID);
					 
					 SNSDialogListener handle = new SNSDialogListener() {
									 	
								 	@Override
								 	public void onButtonClick(int idx) {
								 		// Cleared on either button so the next buyItem can open a
								 		// dialog; index 0 is OK and index 1 is Cancel.
								 		isDialogShowing = false;
								 		if(idx == 0)
								 		{
								 			String keyword = lsn.getGameConfigParam(SNSGameDataListener.PARAMTYPE_APP_KEYWORD);
								 			final String userID = mgr.getCurrentUserID();
								 			// A null, empty or "0" user ID stops the purchase with
								 			// a toast before any SMS is sent.
								 			if(userID == null || userID.length() == 0 || "0".equals(userID))
								 			{
								 				Toast.makeText(SNSMaxisBillingHelper.this.activity.getApplicationContext(), "userid: 0.", Toast.LENGTH_SHORT).show();
								 				return;
								 			}
								 			
								 			// The body is keyword, item ID with gold renamed to
								 			// coin, and user ID, separated by spaces; keyword K,
								 			// item gold_5 and user 42 give "K coin_5 42".
								 			boolean result = sendSMS(itemID, PHONENUM, keyword + " " + itemID.replace("gold", "coin") + " " + userID);
								 			
								 			if(result)
								 			{
								 				// The first poll runs 10 seconds after the send and
								 				// starts with REQUEST_COUNT retries.
								 				new Handler().postDelayed(new Runnable() { 					
								 					   @Override 
								 					   public void run() { 
								 						   requestServerBuyResult(REQUEST_COUNT);
								 					   } 
								 					  }, 10 * 1000);
								 			}
								 		}
								 	}
					 };
					 
					 String coinName = mgr.getLocalizedString("CoinName1", "coin");
						 
					 if(type == SNSGameDataListener.GAME_RESOURCE_TYPE_LEAF)
					 {
					    coinName = mgr.getLocalizedString("CoinName2", "gem");  
					 }
						 
					 if(count > 1)
					 {
						coinName = SNSStringUtil.getPluralWord(coinName, count);
					 }
							
					 // The integer price follows RM; price 5 and count 100 read "You will purchase
					 // RM5 for 100 <name>!".
					 SNSConfigManager.getConfigManager().showAlertDialog("Promotion", String.format("You will purchase RM%s for %s %s!", price, count, coinName), new String[]{"OK", "Cancel"}, handle);
				}
			}
				
		}
	}
	
	/**
	 * Looks up the item's integer price and starts a payment report for it, with this helper as
	 * the request's listener.
	 */
	private void reportToStatPayment(String itemId)
	{
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		final SNSGameDataListener lsn = mgr.getGameDataListener();
		
		int price = lsn.getIAPItemPriceInt(itemId);
		SNSPaymentSendRequest paymentRequest = new SNSPaymentSendRequest(this, "");
		paymentRequest.start(itemId, "", price);
	}
	
	@Override
	public void onVerifySuccess(boolean isValid, String transaction) {
		
	}

	@Override
	public void onVerifyFailed(String transaction) {
		
	}

}
