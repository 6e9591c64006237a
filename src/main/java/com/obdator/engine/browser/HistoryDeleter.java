package com.obdator.engine.browser;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Deletes URLs from every browser URI the observer has registered.
 */
public final class HistoryDeleter
{
  /**
   * A set, so repeated start() calls keep one entry per URI; it stays empty until start()
   * registers something.
   */
  private static final HashSet<Uri> pendingUris = new HashSet();
  
  static void addPendingUri(Uri uri)
  {
    synchronized (pendingUris)
    {
      pendingUris.add(uri);
    }
  }
  
  static void deleteUrlFromHistory(ContentResolver resolver, String url)
  {
    if (!TextUtils.isEmpty(url))
    {
      String[] selectionArgs = { "%" + url + "%" };
      // The lock is held for all deletes, so addPendingUri waits until they finish.
      synchronized (pendingUris)
      {
        for (Uri uri : pendingUris) {
          try
          {
            // Failures are ignored per URI so one provider that rejects the delete does not stop
            // the others.
            resolver.delete(uri, "url LIKE ?", selectionArgs);
          }
          catch (Exception e) {}
        }
      }
    }
  }
  
  /**
   * Runs synchronously on the caller's thread and covers only URIs already registered.
   */
  public static void removeUrl(Context context, Handler handler, String url)
  {
    new HistoryDeleter.HistoryDeleteTask(context.getContentResolver(), handler).deleteUrl(url);
  }
  
  private static class HistoryDeleteTask
  {
    private final ContentResolver resolver;
    private final Handler handler;
    private final ArrayList<String> urlQueue = new ArrayList();
    private final Runnable deleteRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        for (int i = 0; i < urlQueue.size(); i++)
        {
          boolean success = false;
          for (int j = 0; j < 5; j++) {
            try
            {
              String url = urlQueue.get(i);
              if ((resolver != null) && (url != null)) {
                try
                {
                  BrowserProvider.deleteFromHistory(resolver, url);
                  success = true;
                  break;
                }
                catch (Exception ex) {}
                break;
              }
            }
            catch (SQLiteException ex)
            {
              try
              {
                Thread.sleep(10L);
              }
              catch (InterruptedException iex) {}
            }
          }
          if (!success) {
            Logger.error("Could not delete URL from history due to SQLite exceptions");
          }
        }
        urlQueue.clear();
      }
    };
    
    public HistoryDeleteTask(ContentResolver resolver, Handler handler)
    {
      this.resolver = resolver;
      this.handler = handler;
    }
    
    /**
     * Delegates straight to deleteUrlFromHistory; the handler is not used on this path.
     */
    public void deleteUrl(String url)
    {
      HistoryDeleter.deleteUrlFromHistory(resolver, url);
    }
  }
}
