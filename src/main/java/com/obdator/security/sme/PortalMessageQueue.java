package com.obdator.security.sme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.obdator.engine.common.EngineOption;
import com.obdator.security.logging.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue of portal messages persisted to the private file "PortalProcessingQueue". One static
 * background thread drains it for all instances.
 */
public class PortalMessageQueue {

	/**
	 * Static, so only the first instance starts the processing thread. The handler is cached once
	 * the thread's Looper has created it.
	 */
	private static ProcessQueueThread processThread = null;
	private static Handler            handler       = null;
	private static boolean            alarmScheduled = false;
	
	private LinkedList<PortalMessage> messages      = null;
	private Queue<PortalMessage>      queue         = null;

	private Context                   context       = null;

	private boolean                   portalEnabled = true;
	private int                       retryDelayMs  = 0;
	

	PortalMessageQueue(Context ctx) {
		context   = ctx;
		messages  = new LinkedList<PortalMessage>();
		// Both fields refer to the same list: queue is the FIFO view, messages is used for indexed
		// iteration and removal.
		queue     = messages;

		if(processThread == null) {
			processThread   = new ProcessQueueThread(ctx);
			processThread   .setPriority(Thread.MIN_PRIORITY);
			processThread   .start();
		}

		loadQueue();
	}

	private synchronized void addToQueue(PortalMessage message) {
		// Messages are dropped unless the useWebrootPortal build option is on, both when enqueued
		// and when reloaded from disk.
		if (BuildOptions.getBooleanOption(context, "useWebrootPortal")) {
			queue.add(message);
		}
	}

	/**
	 * Leaves the head in place; it is removed only after processResult finishes with it. The alert
	 * id is attached on every peek, so a remove-alert picks up an id assigned after it was queued.
	 */
	private synchronized PortalMessage peekNext() {
		PortalMessage msg = queue.peek();

		if (msg != null) {
			msg.attachAlertId();
		}

		return msg;
	}

	private synchronized void removeMessage(PortalMessage item) {
		messages.remove(item);
	}

	private synchronized int queueSize() {
		return queue.size();
	}

	private synchronized boolean isQueueEmpty() {
		return queue.isEmpty();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	//	Portal Processing Queue Members
	/////////////////////////////////////////////////////////////////////////////////////
	
	//Public interface for adding an item to the MobileMessage queue
	public synchronized void enqueue(Context ctx, PortalMessage msg) {
		// A null message adds nothing but still wakes the processing thread.
		boolean isValid = true;

		if(msg != null) {
			if (msg.getType() == 0) {
				// verify setting change - should only be the last setting change in the queue, if multiple it should only be
				// the last setting change, and earlier settings for the same setting should be removed.

				isValid = shouldEnqueue(msg);
			} else if(msg.getType() == 2) {
				// always add
			} else if (msg.getType() == 3) {
				// always add
			} else {
				// always add
			}

			if(isValid == true) {
				addToQueue(msg);

				Logger.debug("ShieldApp", "Add to Portal Queue: " + queueSize());
				saveQueue();
			}
		}

		// The handler is created asynchronously in ProcessQueueThread.run, so this waits up to 500
		// ms, in 100 ms steps, for it to appear.
		long deadline = (new Date().getTime()) + 500;

		while (handler == null && (new Date().getTime()) < deadline) {
			//Spin until a handler becomes available for the processing thread being awakened for the first time,
			//Or until the deadline has passed as an emergency exit
			handler = processThread.getHandler();
			try { Thread.sleep(100); } catch (InterruptedException e) { break; }

			Logger.warn("ShieldApp", "Still no handler available.");
		}

		// While the portal is disabled, no wake-up is sent and queued messages stay until a later
		// wake-up.
		if (handler != null && isPortalEnabled()) {
			Message wakeUp = handler.obtainMessage();
			handler.sendMessage(wakeUp);
		}
	}

	/**
	 * Collects commandIds of type 8 messages still queued and not marked failed.
	 */
	public synchronized List<Long> getAcknowledgeCommandIds() {
		ArrayList<Long> ids = new ArrayList<Long>();

		for (PortalMessage msg : messages) {

			if (msg.isFailed() == false && msg.getType() == 8) {
				try {
					long id = new JSONObject(msg.getPayloadText()).getLong("commandId");
					ids.add(id);
				} catch (JSONException e) {
					Logger.error("ShieldApp", "Exception retrieving commandId for acknowledgement - this shouldn't happen", e);
				}
			}
		}

		return ids;
	}

	/**
	 * Only setting changes (type 0) reach here. Starts at index 1, so the head, which the
	 * processing thread may be sending, is never removed. Stops at the first match, so at most one
	 * older entry is dropped per call.
	 */
	private boolean shouldEnqueue(PortalMessage msg) {
		boolean enqueue = true;

		if (messages.size() > 1) {
			Iterator<PortalMessage> iter = messages.listIterator(1);
			while (iter.hasNext()) {
				PortalMessage candidate = iter.next();
				if (msg.getType() == candidate.getType()) {
					// found a setting change item in queue, see if it's the same setting id
					if (msg.isDuplicateSettingChange(candidate.getPayload())) {
						// Duplicate - don't queue the message
						enqueue = false;
						Logger.debug("ShieldApp", "addSetting - Found a duplicate setting change, not adding it to the queue");
						break;
					} else if (msg.isContradictorySettingChange(candidate.getPayload())) {
						// setting id is same, setting value is different - remove this older message from the queue
						Logger.debug("ShieldApp", "addSetting - Found a contradictory setting change, removing it from the queue");
						iter.remove();
						break;
					}
				}
			}
		}

		return enqueue;
	}

	//Persists the current portal queue to disk, this should be done whenever the queue
	//is modified. It is saved as a JSON array of the message payloads.
	private synchronized boolean saveQueue() {
		// Payloads are written in queue order. Each carries the "type" stamped by the
		// PortalMessage constructor.
		JSONArray        portalQueue = new JSONArray();
		ListIterator<PortalMessage> iter = messages.listIterator();

		//Pull out all PortalMessages from the queue and add their payloads to a new JSONArray
		while (iter.hasNext()) {
			portalQueue.put(iter.next().getPayload());
		}

		//Save the json array to the private app storage area
		PowerManager        pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU awake for the write and is released in finally.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobilePortalAlerts::Save");
		wl.acquire();

		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput("PortalProcessingQueue", Context.MODE_PRIVATE);
			fos.write(portalQueue.toString().getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			Logger.warn("ShieldApp", "MobilePortalProcessingQueue::save - FileNotFoundException " + e.getMessage(), e);
			// Always returns true, even when the write fails.
			return true;
		} catch (IOException e) {
			Logger.warn("ShieldApp", "MobilePortalProcessingQueue::save - IOException: " + e.getMessage(), e);
			return true;
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (IOException e) { }
			}
			wl.release();
		}

		return true;
	}

	//Loads the saved portal queue from disk into the current portalQueue object. The object should generally be empty
	//when loaded (the assumption is that it only gets modified after being loaded, otherwise there is a risk that the
	//saved values will be merged but the new ones never saved)
	private synchronized void loadQueue() {
		String jsonString     = null;

		FileInputStream fis = null;

		try {
			fis = context.openFileInput("PortalProcessingQueue");

			byte[] queueBytes = new byte[fis.available()];

			fis.read(queueBytes);

			fis.close();

			jsonString = new String(queueBytes);

		} catch (FileNotFoundException e) {
			// file doesn't exist, that's ok
		} catch (IOException e) {
			Logger.error("ShieldApp", "IOException loading portal queue", e);
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) { }
			}
		}

		if (jsonString != null) {
			JSONArray jsonQueue = null;

			try {
				//Construct a JSONArray from the jsonString representation
				jsonQueue = new JSONArray(jsonString);
				for(int i=0; i < jsonQueue.length(); i++) {
					try{
						JSONObject currentPayload = jsonQueue.getJSONObject(i);
						int enqueued = getMessageType(currentPayload);
						if ( enqueued != -1) {
							PortalMessage msg = new PortalMessage(enqueued, currentPayload);
							boolean enqueue = true;
							if (enqueued == 2 || enqueued == 3) {
								try {
									// ADD_ALERT OR REMOVE_ALERT PAYLOAD, ATTACH THE MATCHING ALERT
									//Look up the corresponding PortalAlert object from the PortalAlertManager
									int id = currentPayload.getInt("alertTypeId");
									enqueue = true;
									msg.setAlert(PortalAlertManager.getAlert(context, id - 1));

								} catch (JSONException e2) {
									//The alertTypeId member could not be found in the portal queue item, throw the item away
									//since it is unusable in its current state
									Logger.debug("ShieldApp", "Corrupt persisted alert: " + currentPayload.toString(), e2);
									enqueue = false;
								}
							} 

							if (enqueue) {
								addToQueue(msg);
							}						
						}
					} catch (JSONException e3) {
						Logger.warn("ShieldApp", "Corrupt item found in portal queue", e3);
					}
				}
				Logger.debug("ShieldApp", "Loaded (" + jsonQueue.length() + " items)");
			} catch (JSONException e4) {
				Logger.error("ShieldApp", "Corrupt portal queue found", e4);
			}
		} 
	}

	/**
	 * Returns -1 when "type" is absent or not an int.
	 */
	private static int getMessageType(JSONObject msg) {
		int type = -1;
		try {
			type = msg.getInt("type");
		} catch (JSONException e) {
			Logger.error("ShieldApp", "getMessageType: " + e.getMessage());
		}
		return type;
	}

	/**
	 * The alarm changes only on a transition: scheduled when going from enabled to disabled,
	 * cancelled when going from disabled to enabled.
	 */
	public synchronized void setPortalEnabled(boolean enable) {
		if(enable == false && portalEnabled == true) {
			scheduleRetryAlarm(context);
		} else if(enable == true && portalEnabled == false) {
			cancelRetryAlarm(context);
		}

		portalEnabled = enable;
	}

	public synchronized boolean isPortalEnabled() {
		return portalEnabled;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	//	Portal Retry Alarm Members
	/////////////////////////////////////////////////////////////////////////////////////
	
	private synchronized int nextRetryDelay() {
		// Backoff: 30000, 60000, 120000, 240000, 480000, then 960000 ms (16 minutes), where it
		// stays. A result of 0 resets it to 0.
		final int MAX_RETRY = 1000 * 60 * 16;

		if(retryDelayMs == 0) {
			retryDelayMs = 30000;
		} else if(retryDelayMs < MAX_RETRY){
			retryDelayMs *= 2;
		}

		Logger.debug("ShieldApp", "MobilePortalMessageQueue alarmRetry set to " + retryDelayMs + "ms");

		return retryDelayMs;
	}

	private synchronized void scheduleRetryAlarm(Context ctx) {
		this.context = ctx;

		Intent         intent      = new Intent("PROCESS_QUEUE_ALARM");
		// Same action and request code 0 as in cancelRetryAlarm, so that cancel matches this
		// PendingIntent.
		PendingIntent  pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager   am          = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

		//Stop any alarms with this pending intent, then start a new one - when successful, this should
		//be the only one active
		am.cancel(pendingIntent);
		Long curTime = (new Date().getTime());
		int  delay   = nextRetryDelay();

		// The repeat interval equals this first delay. Only a later reschedule advances it.
		am.setRepeating(AlarmManager.RTC_WAKEUP, 
				curTime + delay, 
				delay, 
				pendingIntent);

		alarmScheduled = true;
		Logger.debug("ShieldApp", "Set alarm to retry MobilePortal Queue: " + (new Date(curTime + delay)).toLocaleString());
	}

	private synchronized void cancelRetryAlarm(Context ctx) {
		this.context = ctx;

		AlarmManager   am  = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent  pi  = PendingIntent.getBroadcast(ctx, 0, new Intent("PROCESS_QUEUE_ALARM"), 0);

		alarmScheduled = false;
		am.cancel(pi);		
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	//	Portal Processing Thread
	/////////////////////////////////////////////////////////////////////////////////////

	private class ProcessQueueThread extends Thread {

		private Handler handler = null;
		private Context context = null;

		public ProcessQueueThread(Context ctx) {
			super("ProcessQueueThread");
			this.setDaemon(true);

			context = ctx;
		}

		public Handler getHandler() {
			return handler;
		}

		public void run() {
			Looper.prepare();

			handler  = new Handler() { // main processing loop iterates on queue from here
				public void handleMessage(Message msg) {
					PortalMessage  item   = peekNext();
					int            result = -1;

					while (item != null && isPortalEnabled()) {

						Logger.verbose("ShieldApp", "Process Portal Queue: " + queueSize());

						if (MobilePortal.isSetupComplete(context)) {

							if (item.getType() != -1 && item.getPayloadText() != null) {
								try {
	
									//Build the portal request and send it out synchronously, we are already on a background thread
									//These requests cannot be async because the result code determines whether or not we keep processing
	
									String portalResponse = MobilePortal.postToPortal(MobilePortal.buildPortalUrl(context, item.getTypeName ()),
																   					  item.getPayloadText()); 
	
									// A body containing "Request Error" becomes result 99, which
									// marks the message failed so it is removed.
									if (portalResponse.contains("Request Error")) {
										Logger.error("ShieldApp", "PortalResponse - payload = " + portalResponse);
										result = 99;
									}
									else {
										item.setResponse(MobilePortal.parseResponse(portalResponse));
	
										// A response that cannot be parsed gives -1 and is handled
										// as a connectivity failure.
										result = (item.getResponse() != null ? MobilePortal.getResultCode(context, item.getResponse())
																		     : -1);
									}
	
								} catch(MobilePortal.PortalRequestException e) {
									Logger.error("ShieldApp", "PostToPortalTask: ", e);
									result = -1;
								} catch (MobilePortal.PortalSetupException e) {
									Logger.error("ShieldApp", "PostToPortalTask: ", e);
									result = -1;
								}
							}

							processResult(result, item);
							item   = peekNext();

						} else {
							if (MobilePortal.isSetupComplete(context)) {
								Logger.verbose("ShieldApp", "Cannot process portal queue - no valid credentials");
							} else {
								Logger.verbose("ShieldApp", "Cannot process portal queue - accont setup not complete");
							}

							break;
						}
					}
				}
			};
			Looper.loop();
		}

		/**
		 * Here "failed" means finished and removable. It is set on 0 and on unlisted codes. It is
		 * cleared on -1 and 7, which keeps the message at the head.
		 */
		public void processResult(int result, PortalMessage msg) {
			if (result == 0) {
				// COMMAND WAS SUCCESSFUL - DO NOT RETRY OR REQUEUE
				msg.setFailed(true);
				retryDelayMs = 0;
				Logger.debug("ShieldApp", "PostToPortalTask - Success");

			} else if (result == -1) {
				// CONNECTION FAILED - RETRY AND RE-QUEUE
				Logger.error("ShieldApp", "PostToPortalTask - Connectivity Issues");
				msg.clearFailed();

				// Disabling ends the drain loop, since it checks isPortalEnabled, and schedules
				// the retry alarm.
				setPortalEnabled(false);
			} else if (result == 7) {
				if (msg.getResponse () != null && msg.getResponse().toString () != null) {
					Logger.error("ShieldApp", "PostToPortalTask - Error Code: " + result + " " + msg.getResponse().toString ());
				} else {
					Logger.error("ShieldApp", "PostToPortalTask - Error Code: " + result);
				}

				// The message stays at the head; pausing the portal ends the drain loop, and the
				// retry alarm sends it again.
				msg.clearFailed();
				setPortalEnabled(false);

			} else {
				// COMMAND FAILED FOR SOME OTHER REASON - DO NOT RETRY OR REQUEUE
				if (msg.getResponse () != null && msg.getResponse().toString () != null) {
					Logger.error("ShieldApp", "PostToPortalTask - Error Code: " + result + " " + msg.getResponse().toString ());
				} else {
					Logger.error("ShieldApp", "PostToPortalTask - Error Code: " + result);
				}

				msg.setFailed(true);
			}

			// Type-specific follow-up runs only for finished messages. A JSONException in it is
			// logged, and the message is still removed and the queue saved.
			if(result != -1 && msg.isFailed () == true) {
				try {
					if (msg.getType() == 2) {
						//If we're an ADD_ALERT PortalMessage then our new ID is the value of the alertId property in the update json
						PortalAlert alert = msg.getAlert ();

						if(alert != null) {
							JSONObject response = msg.getResponse ();
							if(response != null) {
								// Stores the portal-assigned id so a later remove-alert can carry
								// it through attachAlertId.
								alert.setAlertId(response.getLong("alertId"));

								Logger.debug("ShieldApp", "processResults (alert activated) - id: " + alert.getAlertId());
								
								//Persist the updated alert right away
								PortalAlertManager.saveAlerts(context);
							}
						}
					} else if (msg.getType() == 3) {
						PortalAlert alert = msg.getAlert ();

						if(alert != null) {
							Logger.debug("ShieldApp", "processResults (alert deactivated) - id: " + alert.getAlertId());

							// -1 marks the alert as having no portal id.
							alert.setAlertId(-1L);
							
							//Persist the removed alert right away
							PortalAlertManager.saveAlerts(context);
						}
					} else if (msg.getType() == 10 && msg.getResponse() != null) {
						JSONArray infoArray = msg.getResponse().getJSONArray("info");

						// process commands in the queue
						LostDeviceCommandProcessor processor = new LostDeviceCommandProcessor();

						for (int i = 0; i < infoArray.length (); ++i) {
							JSONObject item = infoArray.getJSONObject(i);
							processor.processCommand(context, item.getInt("commandSpecifier"), item.getLong("commandId"), item.getString("message"), "", handler);
						}
					} else if (msg.getType() == 12 && msg.getResponse() != null) {
						JSONArray infoArray = msg.getResponse().getJSONArray("info");

						MobilePolicyApplier applier = new MobilePolicyApplier(context);
						applier.applySettings (infoArray, msg.getPayload().getLong("deviceCommandID"));

					} else if(msg.getType() == 11) {
						// the device was checked in successfully
						// set last check in time to now
						AppPreferences.putLong(context, "PREF_LICENSE_LAST_LICENSE_CHECK", new Date().getTime());
						
						JSONObject response = msg.getResponse();
						
						if (response != null)
						{
							String keycode = response.getString ("keycode");

							if (keycode != null) {
								LicenseManager.updateLicense(context, keycode, EngineOption.ALL);
							}
						}									 
					}
				} catch (JSONException e2) {
					Logger.error("ShieldApp", "processResults - JSONException:", e2);
				}

				removeMessage(msg);
				saveQueue();
			}

			//Cancel any active retry alarm so it is not consuming CPU needlessly (a paused portal
			//keeps the one setPortalEnabled(false) scheduled)
			if (alarmScheduled && isPortalEnabled()) {
				cancelRetryAlarm(context);
			}

			//If the current Portal Processing Queue is not empty and we hit a connectivity issue we need to schedule the retry alarm
			if (result == -1 && alarmScheduled == false && isQueueEmpty() == false) {
				scheduleRetryAlarm(context);
			}
		}
	}


}
