/*
 * Uploads the exported game data to a sync endpoint and applies the server's reply. start posts
 * startInGLThread onto the GL thread, which encodes the data and posts it with this object as the
 * handler. onSuccess reconciles coins and hands level data back on the GL thread, while parse or
 * HTTP failures go through loadFailed. The static isloading flag, shared by all instances, keeps
 * one upload in flight at a time.
 */
package com.evsara.snsutils;

import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONObject;

public class SNSSynchGameDataFBRequest extends AsyncHttpResponseHandler
{
	/**
	 * Set just before posting and cleared in onSuccess and onFailure.
	 */
	static boolean isloading = false;
	String respHash = null;

	public void start()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// startInGLThread must run on the GL thread, so the work is posted there rather than run
		// on the caller's thread.
		mgr.getGameDataListener().runOnGLThread(new Runnable() {
			@Override
			public void run()
			{
				startInGLThread();
			}});
	}

	/**
	 * 向服务器提交当前的游戏数据，调用要在GLThread中。
	 */
	public void startInGLThread()
	{
		if (!SNSFacebookHelper.getHelper().isLoggedIn() || isloading)
			return;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String gameData = mgr.getGameDataListener().exportToString1();
		if (gameData != null && gameData.length()!= 0)
		{
			String urlpath = "https://sync.example/master/facebook/syncdata";
			mgr.logErrorInfo("request url:" + urlpath);
			mgr.logErrorInfo("gaemData:" + gameData);
			byte[] bytes = null;
			try
			{
				bytes = gameData.getBytes("utf-8");

			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			// The threshold counts UTF-8 bytes, not characters: 1500 Chinese characters are 4500
			// bytes, so they are compressed, Base64-encoded and flagged usezip 1.
			boolean usezip = bytes.length > 2048;
			String data = null;
			if (usezip)
				data = Base64.encode(ZLibUtils.compress(bytes));
			else
				data = gameData;
			
			RequestParams params = new RequestParams();
			// Only the parameter name changes with the forever token; the value is always
			// getAccessToken().
			if (SNSFacebookHelper.getHelper().getAccessForeverToken() == null)
				params.put("access_token", SNSFacebookHelper.getHelper().getAccessToken());
			else
				params.put("token", SNSFacebookHelper.getHelper().getAccessToken());
			params.put("usezip", usezip ? "1" : "0");
			params.put("data", data);
			isloading = true;
			// Passing this routes the reply to onSuccess, onFailure and onReceiveHeaders below.
			SNSHttpHelper.post(urlpath, params, this, 30);
		}
	}

	private void showTip(String msg)
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		Toast.makeText(mgr.getContext().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	private void loadFailed()
	{
		SNSServerHelper.getHelper().loadFinished();
		showTip("Facebook data synchronization failed.");

	}

	@Override
	public void onSuccess(String content)
	{
		isloading = false;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		try
		{
			JSONObject resp = new JSONObject(content);
			String leveldata = resp.optString("leveldata");
			if (leveldata != null)
			{
				String str_data = null;
				// A missing usezip gives an empty string, which Integer.valueOf rejects; the catch
				// then reports failure through loadFailed.
				if (Integer.valueOf(resp.optString("usezip")) == 1)
				{
					byte[] decoded = Base64.decode(leveldata);
					byte[] bytes = ZLibUtils.decompress(decoded);
					// A null decompression result skips applying level data, but the goldbar
					// handling below still runs.
					if (bytes != null)
						str_data = new String(bytes);
				}
				else
				{
					str_data = leveldata;
				}

				if (!resp.isNull("goldbar"))
				{
					// A goldbar of -1 shows the first-time connect prize instead of touching
					// coins.
					if (resp.optInt("goldbar") != -1)
					{
						if (mgr.getNSDefaultInt("kFacebookLoginFlag") == 0)
						{
							int coins = mgr.getGameDataListener().getGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_COIN);
							// The add is the server count minus resource 1, applied to
							// resource 1; e.g. server 50, local 30 adds 20.
							int add = (resp.optInt("goldbar") != -1 ? resp.optInt("goldbar") : 0) - coins;
							mgr.getGameDataListener().addGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_COIN, add);
						}
					}
					else
					{
						SNSFacebookHelper.getHelper().showConnectFirstTimePrize();
					}

					// Once the flag is 1, later replies no longer overwrite the local coin count.
					if (mgr.getNSDefaultInt("kFacebookLoginFlag") == 0)
					{
						mgr.setNSDefaultInt("kFacebookLoginFlag", 1);
					}
				}
				mgr.logErrorInfo("Setting game data...");
				if (str_data != null)
				{
					final String s_data = str_data;
					mgr.getGameDataListener().runOnGLThread(new Runnable() {
						@Override
						public void run()
						{
							mgr.getGameDataListener().setGameDataFB(s_data);
						}});
				}
			}
		}
		catch (Exception e)
		{
			mgr.logErrorInfo("failed to parse response of syncdata: \n" + content);
			mgr.logException(e);
			loadFailed();
		}
	}

	@Override
	public void onFailure(Throwable e, String errorResponse)
	{
		isloading = false;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		mgr.logErrorInfo("Failed to request syncdata:" + errorResponse);
		loadFailed();
	}

	public void onReceiveHeaders(Header[] headers)
	{
		SNSConfigManager.getConfigManager();

		for (int i = 0; i < headers.length; ++i)
		{
			Header h = headers[i];
			// Exact, case-sensitive name match; if the header repeats, the last value wins.
			if (h.getName().compareTo("Sg-Hash-Info") == 0)
			{
				respHash = h.getValue();
			}
		}
	}
}
