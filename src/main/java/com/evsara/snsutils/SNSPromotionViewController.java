/*
 * Keeps one shared, ordered list of promotion notices in static fields, with a count of unseen
 * ones and a cursor into the list, and saves the list as JSON text in a file under the document
 * root. loadNoticeList fills the list from that file, and addNotice adds or replaces a notice by
 * id. getCurrentNotice, nextNotice and previousNotice move the cursor, and setViewStatus marks a
 * notice seen. doNoticeAction acts on the notice last returned by getCurrentNotice, then removes
 * it.
 */
package com.evsara.snsutils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNSPromotionViewController {

	/**
	 * All state below is static, so every instance shares the same list, counter and cursor.
	 */
	private static SNSPromotionViewController controller = null;
	
	private static JSONArray _promotionNoticeList = new JSONArray();
	/**
	 * Set by getCurrentNotice and read by doNoticeAction, so getCurrentNotice must be called
	 * first.
	 */
	private static JSONObject noticeInfo = null;
	
	/**
	 * Counts notices whose "shown" flag is 0; each method that changes the list adjusts it by hand
	 * rather than recounting.
	 */
	static int _promotionNewNoticeCount = 0;
	static int _promotionCurrentNoticeIndex = 0;

	
	public static SNSPromotionViewController getController() {
		if (controller == null)
			controller = new SNSPromotionViewController();
		return controller;
	}

	public static SNSPromotionViewController createAndShow() {
		return getController();
	}

	public static boolean isShowing() {
		return true;
	}

	public static void closePromotionView() {

	}

	public static void addMessageNotice(String img, String action) {

	}
	
	
	public void addNotice(JSONObject notice) {
		int noticeID = notice.optInt("id");
		
		int noticeVer = notice.optInt("noticeVer");
		// Stores a per-id version marker: today's date when auto_update is 1, otherwise the
		// notice's noticeVer.
		String key = String.format("noticeVer-%d", noticeID);
		int autoUpdate = notice.optInt("auto_update");
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		if (autoUpdate==1){
			mgr.setNSDefaultInt(key, mgr.getTodayDate());
		}else{
			mgr.setNSDefaultInt(key, noticeVer);
		}
		
		if (_promotionNoticeList == null){
			_promotionNoticeList = new JSONArray();
		}
		// The new notice is counted as unseen up front; replacing an existing unseen notice takes
		// that back, so the count rises only for a new id or a replaced seen notice.
		_promotionNewNoticeCount++;
		
		// An id of 0 is never matched, so such notices are always appended.
		if (noticeID != 0){
			//update old.
			for(int i=0; i<_promotionNoticeList.length(); i++) {
				JSONObject anotice = _promotionNoticeList.optJSONObject(i);
				if (anotice.optInt("id") == noticeID){
					if (anotice.optInt("shown") == 0) {
						_promotionNewNoticeCount--;
					}
					try {
						_promotionNoticeList.put(i,notice);
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}
		_promotionNoticeList.put(notice);
		
	}
	
	public void deleteNotice(JSONObject notice) {
		// Removal compares object identity, not id, so only the exact instance held in the list is
		// dropped; an equal copy leaves the list unchanged.
		JSONArray array = new JSONArray();
		
		for(int i=0; i<_promotionNoticeList.length(); i++) {
			JSONObject anotice = _promotionNoticeList.optJSONObject(i);
			if (anotice != notice){
				array.put(anotice);
			} else if (anotice.optInt("shown") == 0) {
				_promotionNewNoticeCount--;
			}
		}
		_promotionNoticeList = array;
	}
	
	public void setViewStatus(JSONObject notice) {
		int viewed = notice.optInt("shown");
		// The notice goes into the slot under the cursor and is then marked shown; the list holds
		// the same object, so the saved file records the flag.
		if(viewed != 1) {
			try {
				_promotionNoticeList.put(_promotionCurrentNoticeIndex, notice);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				notice.put("shown", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			_promotionNewNoticeCount--;
			// Clamped at zero so repeated marking cannot drive the count negative.
			if(_promotionNewNoticeCount < 0) {
				_promotionNewNoticeCount = 0;
			}
			
			saveNoticeList();
		}

	}
	
	public int getNoticeCount() {
		return _promotionNoticeList==null?0:_promotionNoticeList.length();
	}
	
	public int getNewNoticeCount() {
		return _promotionNewNoticeCount;
	}
	
	public void saveNoticeList() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// A null list deletes the file; otherwise the whole list is rewritten each time.
		String path = mgr.getDocumentRootPath()+"/notice.plist";
		if(_promotionNoticeList == null) {
			File file = new File(path);
			if(file.exists()) {
				file.delete();
			}
		} else {
			SNSFileUtil.writeTextToFile(path, _promotionNoticeList.toString());
		}
		
	}
	
	public void loadNoticeList() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String path = mgr.getDocumentRootPath()+"/notice.plist";
		File file = new File(path);
		if(!file.exists()) {
			return;
		}
		
		String str = SNSFileUtil.readTextFromFile(path);
		if(str == null || str.length() == 0) {
			return;
		}
		
		JSONArray jsonAry = null;
		try {
			jsonAry = new JSONArray(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jsonAry == null) {
			return;
		}
		
		int skipCount = 0;
		// Loaded notices are appended to whatever the list already holds; a nonzero isNoticeValid
		// result drops the notice, and if any were dropped the file is rewritten without them.
		for(int i=0; i<jsonAry.length(); i++) {
			JSONObject noticeInfo = jsonAry.optJSONObject(i);
			int isInvalid = mgr.isNoticeValid(noticeInfo);
			 
			if(isInvalid != 0) {
				skipCount++;
			} else {
				int viewed = noticeInfo.optInt("shown");
				if(viewed == 0) {
					_promotionNewNoticeCount++;
				}
				_promotionNoticeList.put(noticeInfo);
			}
		}
		
		if(skipCount > 0) {
			saveNoticeList();
		}
			
		return;	
	}
	
	public JSONObject getCurrentNotice(boolean isReload) {
		
		if(_promotionNoticeList == null || _promotionNoticeList.length() == 0) {
			return null;
		}
		
		if(isReload) {
			// With unseen notices the cursor jumps to the first one; for example, shown flags
			// 1,0,0 put it at index 1. Otherwise the old cursor is kept, wrapping to 0 if the list
			// has shrunk below it.
			if(_promotionNewNoticeCount > 0) {
				//取第一条未阅读的公告
				int i=0;
				for(; i<_promotionNoticeList.length(); i++) {
					JSONObject itemInfo = _promotionNoticeList.optJSONObject(i);
					int viewed = itemInfo.optInt("shown");
					if(viewed == 0) {
						break;
					}
				}
				
				if(i < _promotionNoticeList.length()) {
					_promotionCurrentNoticeIndex = i;
				}
			}
			
			if(_promotionCurrentNoticeIndex >= _promotionNoticeList.length()) {
				_promotionCurrentNoticeIndex = 0;
			}
		}
		
		noticeInfo = _promotionNoticeList.optJSONObject(_promotionCurrentNoticeIndex);
		
		return noticeInfo;
		
	}
	
	public void nextNotice() {
		if(_promotionNoticeList == null || _promotionNoticeList.length() == 0) {
			return;
		}
		
		// Moves forward and wraps from the last index to 0; previousNotice wraps the other way.
		_promotionCurrentNoticeIndex++;
		if(_promotionCurrentNoticeIndex >= _promotionNoticeList.length()) {
			_promotionCurrentNoticeIndex = 0;
		}
	}
	
	public void previousNotice() {
		if(_promotionNoticeList == null || _promotionNoticeList.length() == 0) {
			return;
		}
		
		_promotionCurrentNoticeIndex--;
		if(_promotionCurrentNoticeIndex < 0) {
			_promotionCurrentNoticeIndex = _promotionNoticeList.length() - 1;
		}
	}
	
	
	public void doNoticeAction() {
		if(noticeInfo == null) {
			return;
		}
		
		String key;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		int prizeCoin = noticeInfo.optInt("prizeGold");
		int prizeLeaf = noticeInfo.optInt("prizeLeaf");
		int prizeExp  = noticeInfo.optInt("prizeExp");
		int setLevel  = noticeInfo.optInt("setLevel");
		int noticeID  = noticeInfo.optInt("id");
		
		String action = noticeInfo.optString("action");
		String prizeItems = noticeInfo.optString("prizeItem");
		String urlScheme = noticeInfo.optString("urlScheme");
		
		boolean hasPrize = false;
		// optString gives an empty string, not null, for a missing key, so an absent prizeItem is
		// not counted as a prize.
		if(prizeCoin > 0 || prizeLeaf > 0 || prizeExp > 0 || setLevel > 0 || (prizeItems != null && prizeItems.length() > 0)) {
			hasPrize = true;
		}
		
		boolean delayPrize = false;
		// With a URL scheme, coin, leaf and items are held back and the notice JSON is saved under
		// prizeNotice-<id>; experience and level are still granted at once below.
		if(hasPrize && urlScheme != null && urlScheme.length() > 0) {
			delayPrize = true;
			
			prizeCoin  = 0;
			prizeLeaf  = 0;
			prizeItems = null;
			
			key = String.format("prizeNotice-%s", noticeID);
			mgr.setNSDefaultValue(key, noticeInfo.toString());
		}
		
		if(prizeItems != null && prizeItems.length() > 0) {
			String[] items = prizeItems.split(",");
			for(int i=0; i<items.length; i++) {
				String info = items[i];
				String[] infos = info.split(":");
				// Unlike the dialog handler, an entry needs exactly two parts, so "101:2:x" is
				// skipped.
				if(infos.length == 2) {
					int itemID    = Integer.parseInt(infos[0]);
					int itemCount = Integer.parseInt(infos[1]);
					if(itemID > 0 && itemCount > 0) {
						mgr.getGameDataListener().addGameResource(itemID, itemCount);
					}
				}
			}
		}
		
		if(prizeCoin > 0) {
			mgr.getGameDataListener().addGameResource(SNSConfigManager.RESOURCE_TYPE_COIN, prizeCoin);
		}
		if(prizeLeaf > 0) {
			mgr.getGameDataListener().addGameResource(SNSConfigManager.RESOURCE_TYPE_LEAF, prizeLeaf);
		}
		if(prizeExp > 0) {
			mgr.getGameDataListener().addGameResource(SNSConfigManager.RESOURCE_TYPE_EXP, prizeExp);
		}
		if(setLevel > 0) {
			mgr.getGameDataListener().addGameResource(SNSConfigManager.RESOURCE_TYPE_LEVEL, setLevel);
		}
		
		boolean deferTask = false;
		if(delayPrize == true && noticeID > 0) {
			deferTask = true;
			
			String cond = noticeInfo.optString("prizeCond");
			
			// An install condition appends the id to the comma list pendingInstallPrize, e.g. "12"
			// then "12,15", and still opens the action. Any other condition records a click flag,
			// starts the cross-promo task and skips opening the action.
			if(cond != null && cond.equals("install")) {
				deferTask = false;
				
				key = "pendingInstallPrize";
				String str = mgr.getNSDefaultValue(key);
				if(str != null && str.length() > 0) {
					str = String.format("%s,%d", str, noticeID);
				} else {
					str = String.format("%d", noticeID);
				}
				
				mgr.setNSDefaultValue(key, str);
			} else {
				key = String.format("prizeClick_%d", noticeID);
				mgr.getGameDataListener().setExtraInfo(key, "1");
				SNSServerHelper.getHelper().startCrossPromoTask(noticeInfo);
			}
		}
		
		if( ! deferTask) {
			// Actions of three characters or fewer are not opened.
			if(action.length() > 3) {
				mgr.openURLByBrowser(action);
			}
		}
		
		if(noticeID > 0) {
			SNSNoticeInfoRequest.reportNoticeRequet(noticeID+"", "2");
		}
		
		// The notice is removed after reporting, but noticeInfo still refers to it until the next
		// getCurrentNotice call.
		deleteNotice(noticeInfo);
		
	}

}
