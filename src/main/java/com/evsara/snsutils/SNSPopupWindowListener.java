/*
 * Callbacks to show a titled selector built from key-value rows and to start a popup.
 */
package com.evsara.snsutils;

import java.util.ArrayList;
import java.util.HashMap;

public interface SNSPopupWindowListener 
{
	public void showSelectorTemplet(String title,  ArrayList<HashMap<String, Object>> data_list);
	public void startPopupWindow();
}
