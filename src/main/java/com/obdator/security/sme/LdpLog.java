/*
 * Keeps a persistent list of event records in a JSON array stored in the app-private file
 * "LDPLog"; each record holds a type, a millisecond timestamp, a phone field and an empty name.
 * Every public method is static and synchronized on the class. Each one first captures the
 * application context and lazily reads the file on first use, then reads or changes the in-memory
 * array. addEntry and clearEntries rewrite the whole file after each change, and readers address
 * entries by zero-based index, getting -1 or null when the index or field is missing.
 */
package com.obdator.security.sme;

import android.content.Context;

import com.obdator.security.logging.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LdpLog 
{
   /**
    * In-memory copy of the log. It is null until the first call loads it; after that it is only
    * ever replaced, by loadEntries or clearEntries, never set back to null.
    */
   private static JSONArray entries; 
   /**
    * Application context from the most recent call, used by loadEntries and saveEntries to open
    * the file.
    */
   private static Context context;

   /**
    * The static field keeps the application context, not the caller's. The file is read only once
    * per process, because entries stays non-null afterwards even when the file was missing or
    * corrupt.
    */
   private static void setContextAndLoad(Context cntxt)
   {
      context = cntxt.getApplicationContext();
      if(entries == null)
         loadEntries();
   }

   public static synchronized void addEntry(Context cntxt,int type,String phoneNumber)
   {
      // Append the entry to the log and save it
 
      setContextAndLoad(cntxt);
      JSONObject entry = new JSONObject();
      try
      {
         entry.put("type",type);
         entry.put("time",(new Date()).getTime());
         // There are three cases. The portal-initiated resource string is stored as given. A blank
         // or SIMCARDLOCK value is upper-cased, so "simcardlock" is stored as "SIMCARDLOCK". Any
         // other number is replaced by the PhoneNumbers helper's result. Mapping null to blank
         // first keeps the comparisons below from throwing.
         if(phoneNumber == null)
            phoneNumber = "";
         // Translate the phone number using our in-app obfuscation algorithm.
         if(phoneNumber.equalsIgnoreCase(context.getString(R.string.sms_receiver_message_portal_initiated)))
            entry.put("phone",phoneNumber);
         else if((phoneNumber.length() == 0)||(phoneNumber.equalsIgnoreCase("SIMCARDLOCK")))
            // Don't obfuscate if it's blank or a SIM card lock event.
            entry.put("phone",phoneNumber.toUpperCase());
         else               
            entry.put("phone",PhoneNumbers.obfuscatePhoneNumber(cntxt, phoneNumber));
         entry.put("name","");
         // New entries go at the end, so indexes follow insertion order with the oldest entry at
         // 0.
         entries.put(entry);
      }
      catch(JSONException e)
      {
         Logger.error("MobileGuard","Exception adding LDP log entry",e);
      }
      // The save runs even after a JSONException, and its result is ignored, so a failed write
      // leaves the in-memory array ahead of the file.
      saveEntries();
   }  

   public static synchronized void clearEntries(Context cntxt)
   {
      setContextAndLoad(cntxt);
      // The array is replaced by a new empty one, so the saved file holds "[]".
      entries = new JSONArray();
      saveEntries();
   }

   public static synchronized int getEntryCount(Context cntxt)
   {
      setContextAndLoad(cntxt);
      return entries.length();
   } 

   public static synchronized int getEntryType(Context cntxt,int index)
   {
      setContextAndLoad(cntxt);
      int entryType = -1;
      try
      {
         // getJSONObject throws JSONException for an out-of-range index, so a bad index is logged
         // and yields -1 instead of an exception; the time and phone readers behave the same,
         // returning -1 and null.
         JSONObject entry = entries.getJSONObject(index);
         entryType = entry.getInt("type");    
      }
      catch(JSONException e)
      {
         Logger.error("MobileGuard","Could not get type for LDP log entry",e);
      }
      return entryType;
   }

   public static synchronized long getEntryTime(Context cntxt,int index)
   {
      setContextAndLoad(cntxt);
      long entryTime = -1;
      try
      {
         JSONObject entry = entries.getJSONObject(index);
         entryTime = entry.getLong("time");    
      }
      catch(JSONException e)
      {
         Logger.error("MobileGuard","Could not get time for LDP log entry",e);
      }
      return entryTime;
   }

   public static synchronized String getEntryPhone(Context cntxt,int index)
   {
      setContextAndLoad(cntxt);
      String entryPhone = null;
      try
      {
         JSONObject entry = entries.getJSONObject(index);
         entryPhone =  entry.getString("phone");    
      }
      catch(JSONException e)
      {
         Logger.error("MobileGuard","Could not get phone number for LDP log entry",e);
      }
      return entryPhone;
   }
   
   private static synchronized void loadEntries()
   {
      // The method starts from an empty array, so a missing, unreadable or corrupt file still
      // leaves a usable log.
      entries = new JSONArray();
      try
      {
         byte[] buf;
         try (FileInputStream fis = context.openFileInput("LDPLog"))
         {
            // The buffer is sized by available() and filled with a single read call.
            buf = new byte[fis.available()];
            fis.read(buf);
         }
         // Decoded with the platform default charset, the same one getBytes uses in saveEntries.
         String fileEntries = new String(buf);
         try
         {
            entries = new JSONArray(fileEntries);
         }
         catch(JSONException e)
         {
            Logger.error("MobileGuard","Corrupt LDP log found",e);
         }
      }
      catch (FileNotFoundException e)
      {
         // No log has been saved yet
      }
      catch (IOException e)
      {
         Logger.error("MobileGuard","IOException loading LDP log",e);
      }         
   }

   private static synchronized boolean saveEntries()
   {
      boolean success = false;
      String fileEntries = entries.toString();
      FileOutputStream fos = null;
      try
      {
         // MODE_PRIVATE replaces the file's contents, so each save writes the whole log again.
         fos = context.openFileOutput("LDPLog",Context.MODE_PRIVATE);
         fos.write(fileEntries.getBytes());
         fos.close();
         success = true;
      }
      catch (FileNotFoundException e)
      {
         Logger.error("MobileGuard","FileNotFoundException writing LDP log",e);
      }
      catch (IOException e)
      {
         Logger.error("MobileGuard","IOException writing LDP log",e);
      }         
      finally
      {
         // Only the failure path closes the stream here, since the success path already closed it.
         if(!success && fos != null)
         {
            try
            {
               fos.close();
            }
            catch (IOException e)
            {
               Logger.error("MobileGuard","IOException closing LDP log",e);
            }
         }
      }
      return success;
   }
}
