package com.evsara.snsutils;

/**
 * The application side of the start-up: SNSServerHelper and SNSLoadItemsRequest call it to load
 * the config files and the save data, and to start the game scene.
 */
public interface SNSApplicationListener {
	/**
	 * This interface sets no order for these calls; the start-up callers decide it.
	 */
	public void loadConfigFiles();
	public void loadSaveData();
	public void startGameScene();
	public void startMainActivity();
}
