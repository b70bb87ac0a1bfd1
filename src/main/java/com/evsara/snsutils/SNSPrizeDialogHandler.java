/*
 * Grants a prize when the dialog's first button is pressed. Each positive coin, leaf, experience
 * and level amount goes to the game data listener, then each item in a comma list of id:count
 * pairs. Last, a stored action command is run and any pending popup notice is reported and
 * cleared.
 */
package com.evsara.snsutils;

public class SNSPrizeDialogHandler implements SNSDialogListener {
	
	private int prizeCoin;
	private int prizeLeaf;
	private int prizeEXP;
	private int nSetLevel;
	private String finishAction;
	private String prizeItems;
	
	public SNSPrizeDialogHandler(int _prizeCoin, int _prizeLeaf, int _prizeEXP, String _actionURL, String _prizeItems, int _setLevel) {
		prizeCoin = 0;
		prizeLeaf = 0;
		prizeEXP = 0;
		nSetLevel = 0;
		finishAction = null;
		prizeItems = null;
		
		prizeCoin = _prizeCoin;
		prizeLeaf = _prizeLeaf;
		prizeEXP = _prizeEXP;
		finishAction = _actionURL;
		prizeItems = _prizeItems;
		nSetLevel = _setLevel;
	}

	@Override
	public void onButtonClick(int idx) {
		
		// Only button index 0 grants anything; any other index does nothing here.
		if(idx == 0) {
			SNSGameDataListener data = SNSConfigManager.getConfigManager().getGameDataListener();
			
			if(prizeCoin > 0) {
				data.addGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_COIN, prizeCoin);
			}
			if(prizeLeaf > 0) {
				data.addGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_LEAF, prizeLeaf);
			}
			if(prizeEXP > 0) {
				data.addGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_EXP, prizeEXP);
			}
			
			if(nSetLevel > 0) {
				data.addGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_LEVEL, nSetLevel);
			}
			
			if(prizeItems != null && prizeItems.length() > 0) {
				// For example "101:2,205:1" grants two of item 101 and one of item 205; entries
				// with fewer than two parts or a non-positive id or count are skipped.
				String[] items = prizeItems.split(",");
				for(int i=0; i<items.length; i++) {
					String itemInfo = items[i];
					String[] infos = itemInfo.split(":");
					if(infos.length >= 2) {
						// A non-numeric part makes Integer.valueOf throw NumberFormatException,
						// which is not caught here.
						int itemID = Integer.valueOf(infos[0]);
						int itemCount = Integer.valueOf(infos[1]);
						if(itemID > 0 && itemCount > 0) {
							data.addGameResource(itemID, itemCount);
						}
					}
				}
			}
			
			if(finishAction != null && finishAction.length() > 0) {
				SNSConfigManager mgr = SNSConfigManager.getConfigManager();
				mgr.runCommand(finishAction);
				
				// report task
				int noticeID = mgr.getNSDefaultInt("kPopupWindowTextNoticeID");
				// The stored id is cleared before reporting, so each stored notice id is reported
				// once.
				if(noticeID > 0) {
					mgr.setNSDefaultValue("kPopupWindowTextNoticeID", null);
					SNSNoticeInfoRequest.reportNoticeRequet(""+noticeID, "2");
				}
			}
		
		}
		
	}

}
