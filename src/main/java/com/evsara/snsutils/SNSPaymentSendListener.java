/*
 * Receives the result of sending a payment record to the backend.
 */
package com.evsara.snsutils;

public interface SNSPaymentSendListener 
{
	/**
	 * Payment信息传递成功. param1: true表示信息有效
	 */
	public void onVerifySuccess(boolean valid_status, String orderInfo);
	
	/**
	 * Payment信息传递失败
	 */
	public void onVerifyFailed(String orderInfo);
}
