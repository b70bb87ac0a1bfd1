/*
 * Callback given a result object and an extra object on completion.
 */
package com.evsara.snsutils;

public interface SNSFBFuncCallback 
{
  public void onFuncCompleted(final Object result,final Object extra);

}
