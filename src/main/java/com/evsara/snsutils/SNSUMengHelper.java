/*
 * Thin wrapper over the UMeng analytics agents, kept as a lazily created singleton. init records
 * the activity and starts UMGameAgent once. The session and event methods are no-ops until then,
 * while the revenue methods and the static onEvent call the agents directly. Each event overload
 * maps onto the matching MobclickAgent call with the stored activity.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.util.HashMap;

public class SNSUMengHelper extends SNSPluginBase
{

	static SNSUMengHelper helper = null;

	/**
	 * Guards init so repeated calls keep the first activity and start the agent only once.
	 */
	private boolean m_bInitialized = false;
	Activity activity = null;

	public static SNSUMengHelper getHelper()
	{
		if (helper == null)
			helper = new SNSUMengHelper();
		return helper;
	}

	public void init(Activity context)
	{

		if (m_bInitialized == false)
		{
			activity = context;
			m_bInitialized = true;

			// Agent debug logging follows SNSConfigManager.DEBUG_MODE.
			if (SNSConfigManager.DEBUG_MODE)
			{
				UMGameAgent.setDebugMode(true);
			}
			else
			{
				UMGameAgent.setDebugMode(false);
			}

			UMGameAgent.init(activity);

		}
	}

	/**
	 * Pause and resume are reported against the stored activity, not whichever activity is
	 * current.
	 */
	public void onPause()
	{
		if (m_bInitialized && activity != null)
		{
			UMGameAgent.onPause(activity);
		}
	}

	public void onResume()
	{
		if (m_bInitialized && activity != null)
		{
			UMGameAgent.onResume(activity);
		}
	}

	/**
	 * Unlike the event methods, revenue tracking has no init check.
	 */
	public void trackRevenue(double dollars, String item, int number, double price, int source)
	{
		UMGameAgent.pay(dollars, item, number, price, source);
	}

	public void trackRevenue(double dollars)
	{
		// Only the amount varies; the other two arguments are fixed.
		UMGameAgent.pay(dollars, 1.0, 9);
	}

	public void event(String eventId)
	{
		if (m_bInitialized && activity != null)
		{
			MobclickAgent.onEvent(activity, eventId);
		}
	}

	public void event(String eventId, String label)
	{
		if (m_bInitialized && activity != null)
		{
			MobclickAgent.onEvent(activity, eventId, label);
		}
	}

	public void event(String eventId, String label, int acc)
	{
		if (m_bInitialized && activity != null)
		{
			MobclickAgent.onEvent(activity, eventId, label, acc);
		}
	}

	/**
	 * 统计事件，并把计数值附加到属性中
	 * 
	 * @param context
	 *            Context
	 * @param id
	 *            String 事件ID
	 * @param m
	 *            HashMap<String, String> 当前事件的属性和取值(键值对)
	 * @param value
	 *            long 计数值，以"__ct__"为键写入属性中
	 */
	public static void onEvent(Context context, String id, HashMap<String, String> m, long value)
	{
		// The counter is written into the caller's map, so the map keeps the __ct__ entry after
		// the call; e.g. value 5 stores "5".
		m.put("__ct__", String.valueOf(value));
		MobclickAgent.onEvent(context, id, m);
	}

	/**
	 * Pair with endEvent using the same id, and the same label if one is given.
	 */
	public void beginEvent(String eventId)
	{
		if (m_bInitialized && activity != null)
		{
			MobclickAgent.onEventBegin(activity, eventId);
		}
	}

	public void beginEvent(String eventId, String label)
	{
		if (m_bInitialized && activity != null)
		{
			MobclickAgent.onEventBegin(activity, eventId, label);
		}
	}

	public void endEvent(String eventId)
	{
		if (m_bInitialized && activity != null)
		{
			MobclickAgent.onEventEnd(activity, eventId);
		}
	}

	public void endEvent(String eventId, String label)
	{
		if (m_bInitialized && activity != null)
		{
			MobclickAgent.onEventEnd(activity, eventId, label);
		}
	}

	/**
	 * 统计点击行为各属性被触发的次数.
	 * 
	 * @param eventId
	 *            String 为当前统计的事件ID
	 * @param attributes
	 *            HashMap<String, String> 为当前事件的属性和取值(键值对)
	 */
	public void attrEvent(String eventId, HashMap<String, String> attributes)
	{
		if (m_bInitialized && activity != null)
		{
			MobclickAgent.onEvent(activity, eventId, attributes);
		}
	}

	/**
	 * 统计点击行为各属性被触发的次数，并附带计数值
	 * 
	 * @param eventId
	 *            String 为当前统计的事件ID
	 * @param attributes
	 *            HashMap<String, String> 为当前事件的属性和取值（键值对）
	 * @param counter
	 *            int 计数值
	 */
	public void attrEvent(String eventId, HashMap<String, String> attributes, int counter)
	{
		if (m_bInitialized && activity != null)
		{
			// Goes through the static onEvent, so attributes gains a __ct__ entry holding counter.
			onEvent(activity, eventId, attributes, counter);
		}
	}
}
