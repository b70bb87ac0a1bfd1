/*
 * Chooses a payment channel for an item and hands the purchase to it. Channels come from the list
 * passed to init, each map holding a platform_type integer and a title, and
 * callHelperPurchaseProduct turns types 3, 2 and 10 into calls to other billing plugins or to the
 * game listener. A purchase is routed either automatically by SIM provider type or through a
 * dialog with one button per channel, whose clicks read the paycode and count kept in fields. init
 * must run before any purchase method.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SNSMultiIAPBillingHelper {
	private static SNSMultiIAPBillingHelper helper = null;
	private Activity activity;
	private String mPaycode = null;
	private int mProductNum = 0;
	private Dialog mDialog = null;
	private SIMCardInfo mSimCardInfo = null;
	/**
	 * Channel list from init, kept in display and search order; each entry needs an Integer under
	 * platform_type and, for the dialog, a String under title.
	 */
	private ArrayList<HashMap<String, Object>> mData = null; // 选择列表里面的内容
	
	public static SNSMultiIAPBillingHelper getHelper()
	{
		if(helper == null)
		{		
			helper = new SNSMultiIAPBillingHelper();
		}
		return helper;
	}
	
	public void init(Activity mainView, ArrayList<HashMap<String, Object>> data)
	{
		activity = mainView;
		mData = data;
		mSimCardInfo = new SIMCardInfo(activity);
	}
	
	public boolean isVisible()
	{
		// False both when no dialog has been built and after closePopupView cleared it.
		return mDialog == null ? false : mDialog.isShowing();
	}
	
	public void closePopupView()
	{
		if (null != mDialog) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	//获取指定计费点的某个字段值
	private String getKeyValue(String paycode, String key) {
		// Gives null when the paycode has no entry and an empty string when the entry lacks the
		// key, so callers have to check both.
		JSONObject iapList = SNSConfigManager.getConfigManager()
				.getGameDataListener().getIAPItems();
		JSONObject iap = iapList.optJSONObject(paycode);

		return iap != null ? iap.optString(key) : null;
	}
	
	public void purchaseProductByMultiIAPId(String paycode, int productNum) {
		// An empty MMID is treated as absent; type 3 is chosen only when the SIM provider type is
		// 1 and an MMID exists.
		String mmid = getKeyValue(paycode, "MMID");
		if (null != mmid && 0 == mmid.length()) {
			mmid = null;
		}
		
		//有卡的就走mm
		if (1 == mSimCardInfo.getProviderType()
				&& null != mmid) {
			callHelperPurchaseProduct(3, paycode, productNum);
			return;
		}
		
		//找一个不是mm的支付方式
		int platform_type = -1;
		// Otherwise the first listed channel that is not type 3 is used, so types [3, 2, 10] pick
		// 2; if every channel is type 3, nothing is bought.
		for (int i = 0; i < mData.size(); i++) {
			HashMap<String, Object> map = mData.get(i);
			int type = (Integer)map.get("platform_type");
			if (3 != type) {
				platform_type = (Integer)map.get("platform_type");
				break;
			}
		}
		
		if (-1 != platform_type)
			callHelperPurchaseProduct(platform_type, paycode, productNum);
	}
	
	public void purchaseProductAuto(String paycode, int productNum) {
		//非移动卡，选一个不是mm的支付方式
		if (1 != mSimCardInfo.getProviderType()) {
			// Provider types other than 1 take the first channel that is not type 3, or nothing if
			// there is none; provider type 1 always goes to type 3 below, with no item field
			// checked.
			int platform_type = -1;
			for (int i = 0; i < mData.size(); i++) {
				HashMap<String, Object> map = mData.get(i);
				int type = (Integer)map.get("platform_type");
				if (3 != type) {
					platform_type = (Integer)map.get("platform_type");
					break;
				}
			}
			
			if (-1 != platform_type)
				callHelperPurchaseProduct(platform_type, paycode, productNum);
		} else {
			callHelperPurchaseProduct(3, paycode, productNum);
		}
	}
	
	//显示iap列表，自己选择支付点
	public void purchaseProductWithIAPList(String paycode, int productNum) {
		// Stored for the button listeners, which run after this method returns; a later call
		// replaces them.
		mPaycode = paycode;
		mProductNum = productNum;
		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		Activity act = mgr.getContext();
		
		LinearLayout listLayout = new LinearLayout(activity); 
		listLayout.setGravity(Gravity.CENTER); 
        listLayout.setOrientation(LinearLayout.VERTICAL); 
		for (int i = 0; i < mData.size(); i++) {
			HashMap<String, Object> map = mData.get(i);
			String title = (String)map.get("title");
			// Buttons are tagged with 1-based positions, and the click listener subtracts 1 to
			// find the channel in mData.
			addItem(title, i + 1, listLayout);
		}
		
		Dialog dialog = new Dialog(activity);
		mDialog = dialog;
		dialog.setContentView(listLayout);
		dialog.setTitle("请选择支付方式");
		
		//layout params
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		WindowManager m = act.getWindowManager();
		Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
		DisplayMetrics dm = new DisplayMetrics();
	    d.getMetrics(dm);
		// Height allows 40 dp per channel plus four more rows; density 2 with 3 channels gives 2 *
		// 40 * 7 = 560 px. Width is the full screen width.
		params.height = (int) ( dm.density * 40 * (mData.size() + 4)); 
		params.width = (int)(dm.widthPixels * 1.0);
		window.setAttributes(params);
		
		mDialog.show();
	}
	
	/**
	 * Any type other than 3, 2 or 10 is ignored with no feedback.
	 */
	private void callHelperPurchaseProduct(int platform_type, String paycode, int num) {
		if (platform_type == 3) {
			SNSConfigManager.callPluginMethod("SNSMMBillingHelper", "getHelper", "purchaseProduct", paycode, num);
		} else if (platform_type == 2) {
			SNSConfigManager.getConfigManager().getGameDataListener().purchaseAlipay(paycode); 
		} else if (platform_type == 10) {
			SNSConfigManager.callPluginMethod("SNSTuyooBillingHelper", "getHelper", "purchaseProduct", paycode, num);
		}
	}
	
	private void addItem(String title, int index, LinearLayout listLayout) {
		 
		 SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		 Activity act = mgr.getContext();
		 
		 DisplayMetrics metric = new DisplayMetrics();
		 act.getWindowManager().getDefaultDisplay().getMetrics(metric);
		 float density = metric.density;
		 
		 LayoutParams lp;
	     // Each button fills the width, stands 40 dp tall and has 10 dp side margins, converted to
	     // pixels with the screen density.
	     lp = new LayoutParams(LayoutParams.FILL_PARENT, (int) (40 * density)); 
	     lp.leftMargin = (int) (10 * density);
	     lp.rightMargin = lp.leftMargin;
		 Button btn = new Button(activity);
		 btn.setText(title);
		 btn.setTag(Integer.valueOf(index));
		 btn.setOnClickListener(new OnClickListener() {
			public void onClick(View btn) {
				int index = (Integer)btn.getTag();
				HashMap<String, Object> map = mData.get(index - 1);
				int platform_type = (Integer)map.get("platform_type");
				callHelperPurchaseProduct(platform_type, mPaycode, mProductNum);
			}
		 });
		 listLayout.addView(btn, lp);
	}
}
