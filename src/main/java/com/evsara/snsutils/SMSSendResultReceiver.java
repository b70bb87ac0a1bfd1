/*
 * Handles the broadcast for action MAXIS_SENT_SMS_ACTION, reading the destination number from the
 * KEY_PHONENUM extra and reporting success or failure according to the broadcast's result code.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

class SMSSendResultReceiver extends BroadcastReceiver implements SNSPaymentSendListener {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action!=null && action.equals("MAXIS_SENT_SMS_ACTION"))
		{
			String phonenum = intent.getStringExtra("KEY_PHONENUM");
			// Only RESULT_OK can lead to a toast; every other result code is just logged to
			// standard error as a failure.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				// A successful send to any number other than 23110 is shown as an address error
				// instead of a success.
				if(!phonenum.equals("23110"))
				{
					Toast.makeText(context, "address error." , Toast.LENGTH_SHORT).show();
					break;
				}
				
				System.out.println("Send Message to "+ phonenum +" success!");
				Toast.makeText(context, "send msg success." , Toast.LENGTH_SHORT).show();
				break;
				
			default:
				System.err.println("Send Message to "+phonenum + " fail!");
				break;
			}
		}
	}

	@Override
	public void onVerifySuccess(boolean isSucceed, String receipt) {
		
	}

	@Override
	public void onVerifyFailed(String result) {
		
	}
}
