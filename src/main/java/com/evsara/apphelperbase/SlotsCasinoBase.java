/*
 * Runs the game activity: onCreate stores this instance in the static slotsCasino, registers it
 * with the game, server and config helpers, and starts push messaging, ads and a crash report
 * request. Later lifecycle callbacks, activity results and saved state are passed on to
 * SNSGameHelper and SNSServerHelper. The helpers call back into it to show a loading dialog, a
 * selector list, an image pop-up and a paged notice pop-up, each built as a Dialog from layout
 * resources. Images are read from a file when that path exists, otherwise from the app's assets.
 * It also keeps the current user and a map of purchase request IDs to skus for the purchase
 * listener interface.
 */
package com.evsara.apphelperbase;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

import selleren.RoyalCasino.R;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.AdHelperAdMob;
import com.evsara.snsutils.PackageType;
import com.evsara.snsutils.SNSAmazonPurchaseListener;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSCrashReportRequest;
import com.evsara.snsutils.SNSGoogleCloudMessagingHelper;
import com.evsara.snsutils.SNSPopupWindowListener;
import com.evsara.snsutils.SNSPromotionViewController;
import com.evsara.snsutils.SNSPushService;
import com.evsara.snsutils.SNSPushServiceListener;
import com.evsara.snsutils.SNSServerHelper;

/**
 * The game activity: starts the helpers when the game scene is created, forwards its lifecycle to
 * SNSGameHelper, and shows the dialogs and pop-ups that the helpers ask for.
 */
public class SlotsCasinoBase extends Cocos2dxActivity implements SNSPopupWindowListener, SNSAmazonPurchaseListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null while no instance is alive; with two
	 * instances it points at the last one created until either is destroyed.
	 */
	public static SlotsCasinoBase slotsCasino = null;

	/**
	 * Built on the first showLoadingDialog and reused by every later show.
	 */
	private Dialog loadingDialog = null;
	private String currentUser = null;
	/**
	 * Request ID to sku, filled by storeRequestId; getRequestIDs returns this same map, so changes
	 * made through it show up here.
	 */
	private Map<String, String> requestIDs = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slotsCasino = this;
		PackageType.instance().initSession(this);
		SNSGameHelper helper = SNSGameHelper.getHelper();
		helper.setSlotsCasino(this);
		// Gets the saved state here, which pairs with onSaveInstanceState handing the outgoing
		// Bundle to the same helper.
		SNSServerHelper.getHelper().onGameSceneLoaded(this, savedInstanceState);
		// Registers this activity so the config manager can ask it for the selector and pop-up
		// windows below.
		SNSConfigManager.getConfigManager().registerPopupWindowlistener(this);
		helper.onGameSceneLoaded();

		SNSGoogleCloudMessagingHelper.getHelper().initSession(this);
		// Each getter asks the config manager when it is called, so the push service sees current
		// values rather than ones captured at registration.
		SNSPushService.registPushServiceListener(new SNSPushServiceListener() {
			public String getPackageID() {
				return SNSConfigManager.getConfigManager().getPackageID();
			}
			public String getAppID() {
				return SNSConfigManager.getConfigManager().getKTopStatAppID();
			}
			public String getUserID() {
				return SNSConfigManager.getConfigManager().getCurrentUserID();
			}
			public String getKHMACPrefix() {
				return SNSConfigManager.getConfigManager().getKHMACPrefix();
			}
			public Class getIntentClass() {
				// Uses the runtime class, so a subclass of this activity is the one named, not
				// SlotsCasinoBase itself.
				return SlotsCasinoBase.this.getClass();
			}
		});
		// Started only after the listener above is registered, so the service can already query
		// it.
		SNSPushService.actionStart(this);
		AdHelperAdMob.getHelper().initialize(this);
		new SNSCrashReportRequest().start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		SNSGameHelper.getHelper().onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On a return from stopped, Android calls onRestart and then onStart, so the helper gets
		// onGoesForground before onStart.
		SNSGameHelper.getHelper().onGoesForground();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SNSGameHelper.getHelper().onResume();
		SNSGoogleCloudMessagingHelper.getHelper().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SNSGameHelper.getHelper().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SNSGameHelper.getHelper().onGoesBackground();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SNSGameHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SNSServerHelper.getHelper().onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// The helper is told before the static reference is cleared and before the framework tears
		// the activity down.
		SNSGameHelper.getHelper().onDestroy();
		slotsCasino = null;
		super.onDestroy();
	}

	public void showLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new Dialog(this);
			loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Not cancelable, so the back key cannot close it; only hideLoadingDialog does.
			loadingDialog.setCancelable(false);
			loadingDialog.setContentView(R.layout.loading_dialog);
			((TextView) loadingDialog.findViewById(R.id.dialog_tipTextView)).setText(R.string.loading_hint);
		}
		loadingDialog.show();
	}

	public void hideLoadingDialog() {
		// Calling this before any showLoadingDialog does nothing.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * A path that exists as a file is read from storage; any other text is opened as an asset
	 * name. An exception, such as a missing asset, is printed and leaves the view's image as it
	 * was.
	 */
	private void setImage(ImageView view, String assetOrFile) {
		try {
			InputStream in = new File(assetOrFile).exists() ? new java.io.FileInputStream(assetOrFile) : getAssets().open(assetOrFile);
			view.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each map in data_list supplies ItemImage (file path or asset name), ItemTitle and ItemId for
	 * one row.
	 */
	@Override
	public void showSelectorTemplet(String title, final ArrayList<HashMap<String, Object>> data_list) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(title);
		ListView list = new ListView(this);
		list.setId(R.id.vip_info_items);
		dialog.setContentView(list);
		SimpleAdapter adapter = new SimpleAdapter(this, data_list, R.layout.vip_info_items,
				new String[] { "ItemImage", "ItemTitle", "ItemId" },
				new int[] { R.id.vip_info_items_ItemImage, R.id.vip_info_items_ItemTitle, R.id.vip_info_items_ItemId });
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			// Image values go through setImage using their text form; returning false lets
			// SimpleAdapter bind the title and ID views its usual way.
			public boolean setViewValue(View view, Object data, String text) {
				if (view instanceof ImageView) {
					setImage((ImageView) view, text);
					return true;
				}
				return false;
			}
		});
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// position indexes data_list directly because the adapter shows the list in its
				// order; the row's ItemId goes to the game helper after the dialog closes.
				SNSGameHelper.getHelper().dealSelectorItem((String) data_list.get(position).get("ItemId"));
			}
		});
		dialog.show();
	}

	@Override
	public void startPopupWindow() {
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_popup);
		setImage((ImageView) dialog.findViewById(R.id.popup_pic), mgr.getPopupWindowImagePath());
		// Without a close image path the close button keeps the image from the layout.
		if (mgr.getPopupWindowCloseImagePath() != null) {
			setImage((ImageView) dialog.findViewById(R.id.popup_close), mgr.getPopupWindowCloseImagePath());
		}
		dialog.findViewById(R.id.popup_pic).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog is dismissed first; for the special purchase type the tap buys, for
				// every other type it opens the configured link in a browser.
				if (SNSConfigManager.popupWindowType == SNSConfigManager.POPUP_WINDOW_TYPE_SPECIALIAP) {
					mgr.buySpecialIAP();
				} else {
					mgr.openURLByBrowser(mgr.getPopupWindowImageLink());
				}
			}
		});
		dialog.findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void startPromptPopupWindow() {
		final SNSPromotionViewController controller = SNSPromotionViewController.getController();
		// With no current notice nothing is shown.
		if (controller.getCurrentNotice(true) == null) {
			return;
		}
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_prompt_popup);
		showNotice(dialog, controller.getCurrentNotice(false));
		// Previous and next move through the notices and redraw the same dialog; close and OK
		// dismiss it, OK also runs the notice's action, and the return skips redrawing a dismissed
		// dialog.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.sns_promo_previous) {
					controller.previousNotice();
				} else if (id == R.id.sns_promo_next) {
					controller.nextNotice();
				} else {
					dialog.dismiss();
					if (id == R.id.sns_promo_ok) {
						controller.doNoticeAction();
					}
					return;
				}
				showNotice(dialog, controller.getCurrentNotice(false));
			}
		};
		// All four buttons share the one listener, which tells them apart by view ID.
		int[] buttons = { R.id.sns_promo_close, R.id.sns_promo_previous, R.id.sns_promo_next, R.id.sns_promo_ok };
		for (int id : buttons) {
			dialog.findViewById(id).setOnClickListener(listener);
		}
		dialog.show();
	}

	private void showNotice(Dialog dialog, JSONObject notice) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// optInt gives 0 when "shown" is missing, so such a notice is marked new.
		dialog.findViewById(R.id.sns_promo_new).setVisibility(notice.optInt("shown") == 0 ? View.VISIBLE : View.INVISIBLE);
		((TextView) dialog.findViewById(R.id.sns_promp_content)).setText(notice.optString("message"));
		ImageView image = (ImageView) dialog.findViewById(R.id.sns_promo_imgcontent);
		// The local image file is the notice image folder plus a name built from the notice's id,
		// picture version and country code.
		String file = mgr.getNoticeImagePath() + "/" + mgr.getLocalNoticeImageFileName(notice.optInt("id"),
				notice.optInt("picVer"), mgr.getNoticeCountryCode(notice.optString("country")));
		// Cleared first so a previous notice's picture never stays when the next has none.
		image.setImageDrawable(null);
		// A picture is shown only for type 4 notices whose file is already on the device.
		if (notice.optInt("type") == 4 && new File(file).exists()) {
			setImage(image, file);
		}
		SNSPromotionViewController.getController().setViewStatus(notice);
	}

	public void storeRequestId(String requestId, String sku) {
		requestIDs.put(requestId, sku);
	}

	@Override
	public String getIAPPrefix() {
		// The package name with a dot appended, so a package "a.b" gives "a.b.".
		return getPackageName() + ".";
	}

	@Override
	public void setCurrentUser(String cuser) {
		currentUser = cuser;
	}

	@Override
	public String getCurrentUser() {
		return currentUser;
	}

	@Override
	public Map<String, String> getRequestIDs() {
		return requestIDs;
	}
}
