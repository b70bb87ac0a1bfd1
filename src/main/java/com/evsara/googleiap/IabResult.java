package com.evsara.googleiap;

/**
 * Outcome of an in-app billing operation: a response code (0 = success, as the billing service answers,
 * or one of IabHelper's own negative codes) and a message.
 */
public class IabResult
{
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		// The code is added to the message. For example, (6, "Purchase not completed") reads
		// "Purchase not completed (response: 6)".
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse()
	{
		return mResponse;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String toString()
	{
		return "IabResult: " + mMessage;
	}
}
