/*
 * Funnels every portal message through one shared PortalMessageQueue, created lazily under a
 * static lock. Each entry point calls ensureManager, turns portal posting on, and then enqueues
 * either a new PortalMessage or null. The broadcast receiver and flushMessages both enqueue null.
 * getMessageIds reads the queue's acknowledgement command ids.
 */
package com.obdator.security.sme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdator.security.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MobilePortalMessages extends BroadcastReceiver 
{
	/**
	 * Created from the first context passed in and reused afterwards; later contexts are only
	 * handed to enqueue.
	 */
	private static PortalMessageQueue portalManager = null;
	private static Object lock = new Object();
	
	public static boolean ensureManager(Context context)
	{
		synchronized(lock) 
		{
			if (portalManager == null) 
			{
				portalManager = new PortalMessageQueue(context);
			}
			// Returns true in every case, so the early returns in the callers are never taken as
			// written.
			return true;
		}
	}
	
	/**
	 * 
	 * Flush the queued portal messages.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (ensureManager(context)) 
		{
			Logger.debug("WebrootSecurity", "MobilePortalMessage::OnReceive");
			portalManager.setPortalEnabled(true);
			portalManager.enqueue(context, null);
		}
			
	}
	
	

	/**
	 * Queue a message to be posted to the portal.
	 * @param msgType The message type.
	 * @param msgData The message data.
	 */
	public static void sendMessage(Context mContext, int msgType, JSONObject msgData)  
	{
		if(ensureManager(mContext) == false)
			return;

		PortalMessage msg = new PortalMessage(msgType, msgData);
		portalManager.setPortalEnabled(true);
		portalManager.enqueue(mContext, msg);
	}
	

	public static void sendMessageWithCallback(Context context, int mResponseMessageType, JSONObject json, PortalAlert mAlert)  
	{
		
		if(!ensureManager(context)){
			return;
		}
		PortalMessage msg = new PortalMessage(mResponseMessageType, json);
		portalManager.setPortalEnabled(true);
		// The alert is attached before enqueueing, so it is present when the queue handles the
		// message; postMessageWithCallback performs the same steps.
		msg.setAlert(mAlert);
		portalManager.enqueue(context, msg);
	
	}
	public static void postMessageWithCallback(Context context, int mResponseMessageType, JSONObject json, PortalAlert mAlert)  {

		if(!ensureManager(context)){
			return;
		}
		PortalMessage msg = new PortalMessage(mResponseMessageType, json);
		portalManager.setPortalEnabled(true);
		msg.setAlert(mAlert);
		portalManager.enqueue(context, msg);
	
	}
	
	public static List<Long> getMessageIds(Context context)
	{
		// This empty list is returned only if ensureManager reports failure.
		List<Long> ids = new ArrayList<Long>();
		if (ensureManager(context)) 
		{
			ids = portalManager.getAcknowledgeCommandIds();
		}
		return ids;
	}
	
	public static void flushMessages(Context context)
	{
		if(!ensureManager(context))
			return;
		
		portalManager.setPortalEnabled(true);
		portalManager.enqueue(context, null);		
	}
}
