/*
 * Two callbacks: one reports a successful feed, one returns a thumbnail Bitmap for a file.
 */
package com.evsara.snsutils;

import android.graphics.Bitmap;

public interface WeiXinListener
{
	void onWeixinFeedSucceed();
	Bitmap getNativeThumbBitmap(String file);
}
