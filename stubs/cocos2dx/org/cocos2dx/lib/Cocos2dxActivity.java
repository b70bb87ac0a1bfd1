package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity: a plain Activity whose content is an
 * empty black FrameLayout standing for the engine's GL surface. It binds Cocos2dxHelper to itself.
 */
public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
		FrameLayout glView = new FrameLayout(this);
		glView.setBackgroundColor(Color.BLACK);
		setContentView(glView);
	}
}
