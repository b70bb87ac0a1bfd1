/*
 * Launcher screen that loads the native cocos2dlua library, then branches on whether the game
 * activity's static instance exists. If it does not, the SNS sessions start after three seconds.
 * If it does, invite request ids from the launching link are stored and the splash closes at once.
 * startGameScene opens SlotsCasino and finishes the splash.
 */
package com.evsara.apphelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import selleren.RoyalCasino.SlotsCasino;

import com.kochava.android.tracker.R;
import com.evsara.snsutils.SNSFacebookHelper;
import com.evsara.snsutils.SNSServerHelper;

public class SplashActivity extends Activity {
    static {
        // Runs once when the class loads, before any onCreate.
        System.loadLibrary("cocos2dlua");
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if(SlotsCasino.slotsCasino == null) {
			Handler mHandle = new Handler();
			mHandle.postDelayed(new Runnable() {
				@Override
				public void run() {
					// a splash recreated meanwhile (e.g. rotated) starts the session from its own callback
					if(!isDestroyed()) startCheckingGameStatus();
				}
			},1000*3);	
		}else {
			// the game runs: the link's requests are fetched on its return (checkIncomingNotification)
			if(uri != null) SNSFacebookHelper.getHelper().setInviteRequestIdParam(uri.getQueryParameter("request_ids"));
			Handler mHandle = new Handler();
			// Posting finish with zero delay defers it until onCreate has returned.
			mHandle.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			},0);	
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(selleren.RoyalCasino.R.menu.activity_splash, menu);
		return true;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
        // Only the first press counts, not auto-repeats, and it ends the app by killing its own
        // process, so the lines after killProcess normally never run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)  
        {  
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            return true;  
        }  
        return super.onKeyDown(keyCode, event);  
    }
	
	private void startCheckingGameStatus() {
		SNSGameHelper.getHelper().initSession(this);
		SNSServerHelper.getHelper().initSession(this);
		// getQueryParameter gives null when the link carries no request_ids.
		Uri uri = getIntent().getData();
		if(uri != null) SNSFacebookHelper.getHelper().setInviteRequestIdParam(uri.getQueryParameter("request_ids"));
	}
	
	public void startGameScene() {
		Intent intent = new Intent();
        intent.setClass(this, SlotsCasino.class);  
        intent.putExtra("fromActivity","logo");  
        startActivity(intent);
        // finish drops the splash from the back stack, so Back in the game does not return here.
        finish();
	}
	
}
