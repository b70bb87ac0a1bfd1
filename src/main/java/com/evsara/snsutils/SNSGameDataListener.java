/*
 * Contract that the game implements for the Java utilities: it answers queries for resources, the
 * IAP catalogue and prices, user, save and config data, and it receives event callbacks. The
 * billing helper reaches it through SNSConfigManager.getGameDataListener. It relies on
 * getGoogleLicenseKey, getIAPItemIDList, getIAPItemPriceInt, getGameConfigParam,
 * getStoredTransactionIDList and onBuyIAPItem.
 */
package com.evsara.snsutils;

import java.util.ArrayList;

import org.json.JSONObject;

public interface SNSGameDataListener 
{
	/**
	 * Named resource type codes 1 through 8. Both constant groups start at 1 and overlap in value,
	 * so a code from one group cannot be told apart from the other by value alone.
	 */
	public static final int GAME_RESOURCE_TYPE_COIN=1;
	public static final int GAME_RESOURCE_TYPE_LEAF=2;
	public static final int GAME_RESOURCE_TYPE_EXP=3;
	public static final int GAME_RESOURCE_TYPE_LEVEL=4;
	public static final int GAME_RESOURCE_TYPE_IAP_COIN=5;
	public static final int GAME_RESOURCE_TYPE_IAP_LEAF=6;
	public static final int GAME_RESOURCE_TYPE_IAP_PROMO=7;
	public static final int GAME_RESOURCE_TYPE_LIFE_NUM=8;
	
	
	/**
	 * Parameter type codes 1 through 7 for getGameConfigParam. The billing helper asks for
	 * PARAMTYPE_GOOGLEBILLINGPREFIX to get the prefix it compares with the part of an order ID
	 * before its first dot.
	 */
	public static final int PARAMTYPE_GOOGLEBILLINGPREFIX=1;
	public static final int PARAMTYPE_SUB_APP_ID=2;
	public static final int PARAMTYPE_APPSCHEME=3;
	public static final int PARAMTYPE_GAME_GROUP=4;
	public static final int PARAMTYPE_APP_KEYWORD=5;
	public static final int PARAMTYPE_FACEBOOK_SYCH_FLAG=6;
	public static final int PARAMTYPE_SAVEDATA_KEY=7;
	
	
	/**
	 * The billing helper calls this with the SKU, error code 0 and the serialized purchase. It
	 * does so after a purchase, again after a successful verification, and on every pending-order
	 * replay. An implementation can therefore see one order several times and must tell repeats
	 * apart by order ID.
	 */
	public void onBuyIAPItem(String itemID,int errorCode,String orderInfo);
	public void onFacebookEachLoginFinished(boolean success);
	public void onFacebookLoginFinished();
	public void onFacebookPublishFeedSuccess(boolean success);
	public void onReceivedFrdRequest(String fromFrd,String message);

	
	
	public int getWorldIndexNative();
	public int getNewPlayChargeCount();
	public int getUserIcon();
	public int getServerKey();
	public int getTopFarmCurAPIVersion();
	public int getKakaoMessageStampNative();
	/**
	 * Passed as the base64 public key when the billing helper creates its IabHelper.
	 */
	public String getGoogleLicenseKey();
	public String getSavedDataKeyForType(int gameSavedDataKeyType);
	public String getIAPItemName(String itemID);
	public String getIAPItemPrice(String itemID);
	/**
	 * Sent as the price along with a payment verification request.
	 */
	public int getIAPItemPriceInt(String itemID);
	public String getUID();
	public String getGameConfigParam(int paraType);
	public int getIAPItemType(String itemID);
	public String getUserName();
	public int getIAPCoinCount(int level);
	public int getIAPLeafCount(int level);
	/**
	 * SKU list for the inventory query; a null result is accepted and only logged.
	 */
	public ArrayList<String> getIAPItemIDList();
	
	public void onExitChannel(boolean isSuccess);
	public void onJoinVoiChannel(boolean isSuccess);
	public void onVoiMuteStateChanged(boolean isMute);
	public void runOnUIThread(Runnable run);
	public void runOnGLThread(Runnable run);
	public void onAddFreeCoins(int count);
	public void onAddItem(String itemID,int count);
	public int getIAPItemCount(String itemID);
	
	///////////////////////////////////////save loading relatives////////////////////////////////
	public String loadSaveFileData();
	public boolean saveToLocalFile(String strData);
	public boolean verifySaveData(String strData);
	public String exportToString();
	public String exportToString1();
	public boolean importFromString(String strData);
	
	
	public String getResolutionDir();
	
	public void onGameCenterSignIn(final String playerId);
	public void requestFriendDataFromMainScene();
	
	public void buyIAPItem(final String itemID);

	public void showDialog(String title,String message);
	public void postRequestNative(final int requestFlag);
	public void receiveVoiceNative(final String filePath,final String dstPath,final int time);
	public void sendVoiceNative(final String strReceiverId,final int time);
	public void voiceTooShortNative();
	public boolean isGameLoaded();
	
	public void updateUnlimitlifDataAndUI(int index,int num, String msg1,String msg2);
	public void saveGame();
	/**
	 * Order IDs already handled. The billing helper matches them by exact string comparison to
	 * drop pending orders, and a null list counts as no match.
	 */
	public ArrayList<String> getStoredTransactionIDList();
	public String getLanguageCode();
	
	//facebook relative function
	public void setGameDataFB(String data);
	public boolean setGameDataStr(String data);
	public void setFacebookUserInfo(boolean sended,String fb_uid,String name,String iconURL);
	public void addFBMessage(String messID,String content,String image,String link,String tagKey);
	public void clearFBMessage();
	public void addGameResource(int resType,int count);
	
	public void updateWorldMapUI();
	public void updateMessageUI(boolean updateTabNotice);
	public void updateGooglePlayButtons(int tag);
	public void updateConfigUI();
	public void purchaseAlipay(final String itemID);
	public JSONObject getCustomInfoForFacebookRanking();
	public void postNotificationTo2dx(String obj);
	public int recordPurchaseEvents(String iapID,String type,String info);
	
	void addKakaoFriend(String kakaoID,String name,int gender,int level);
	int getKakaoInviteCount();
	
	public int getGameResource(int type);
	void updateWorldMapNodeUI(String obj);
	public void removeAllKakaoFriend();
	public String getSavedDataCasValueForType(int type);
	
	public Object getExtraInfo(String key);
	public void setExtraInfo(String key,Object value);
	public int getExtraInfoInt(String key);
	public void setExtraInfoInt(String key,int value);
	
	public void kakaoLogoutFinishedFile();
	public JSONObject getIAPItems();
	
	public void loadSaveData();
}
