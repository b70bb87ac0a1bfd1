package com.evsara.snsutils;

/**
 * Implemented by code that reacts to the button a user picks in a dialog.
 */
public interface SNSDialogListener
{
	/**
	 * Called when a dialog button is clicked.
	 * @param index   index of the clicked button.
	 */
	public void onButtonClick(int index);
	
	

}
