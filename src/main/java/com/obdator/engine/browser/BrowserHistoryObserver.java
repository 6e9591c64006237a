package com.obdator.engine.browser;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.util.Date;

/**
 * Watches the bookmark and history providers of installed browsers and starts a UrlCheckTask for
 * each newly visited URL.
 */
public class BrowserHistoryObserver
  implements BrowserMonitor
{
  private static final Uri chromeBookmarksUri;
  private static final Uri chromeHistoryUri;
  private static final Uri sbrowserBookmarksUri;
  private static final Uri sbrowserHistoryUri;
  private static final Uri htcBookmarksUri;
  private static final Uri htcHistoryUri;
  private final Context context;
  private final Handler handler;
  private final BrowserWatcher.UrlHandler urlCallback;
  private final ContentResolver contentResolver;
  private ContentObserver stockBrowserObserver;
  private ContentObserver htcBookmarksObserver;
  private ContentObserver htcHistoryObserver;
  private ContentObserver sbrowserBookmarksObserver;
  private ContentObserver sbrowserHistoryObserver;
  private ContentObserver chromeBookmarksObserver;
  private ContentObserver chromeHistoryObserver;
  
  static
  {
    // These authorities are only registered if the matching browser is installed; start() checks
    // installation before observing them.
    chromeBookmarksUri = Uri.parse("content://com.android.chrome.browser/bookmarks");
    chromeHistoryUri = Uri.parse("content://com.android.chrome.browser/history");
    sbrowserBookmarksUri = Uri.parse("content://com.sec.android.app.sbrowser.browser/bookmarks");
    sbrowserHistoryUri = Uri.parse("content://com.sec.android.app.sbrowser.browser/history");
    htcBookmarksUri = Uri.parse("content://com.htc.sense.browser/bookmarks");
    htcHistoryUri = Uri.parse("content://com.htc.sense.browser/history");
  }
  
  public BrowserHistoryObserver(Context context, Handler handler, BrowserWatcher.UrlHandler urlCallback)
  {
    this.context = context;
    this.handler = handler;
    this.urlCallback = urlCallback;
    contentResolver = context.getContentResolver();
    stockBrowserObserver = null;
    htcBookmarksObserver = null;
    htcHistoryObserver = null;
    sbrowserBookmarksObserver = null;
    sbrowserHistoryObserver = null;
    chromeBookmarksObserver = null;
    chromeHistoryObserver = null;
  }
  
  /**
   * Stops first, so calling start() twice does not register a second observer per URI.
   */
  @Override
  public void start()
  {
    stop();
    // BrowserProvider and its BookmarkColumns throw UnsupportedOperationException from static init
    // above API 22, so nothing may touch them on newer releases.
    if (Build.VERSION.SDK_INT <= 22)
    {
      BrowserResolver localBrowserResolver = new BrowserResolver();
      BrowserAction localBrowserAction = localBrowserResolver.getStockBrowser(context);
      Object localObject;
      if (localBrowserAction != null)
      {
        // Registered for deletion before observing, so a URL seen through this URI can also be
        // removed from it.
        HistoryDeleter.addPendingUri(BrowserProvider.bookmarksUri);
        // The stock browser is observed through one URI only; visited pages show up there with a
        // visit count and date.
        stockBrowserObserver = registerObserver(BrowserProvider.bookmarksUri, localBrowserAction);
        Logger.info("Observing stock browser...");
      }
      localObject = localBrowserResolver.getHtcBrowser(context);
      if (localObject != null)
      {
        HistoryDeleter.addPendingUri(htcBookmarksUri);
        HistoryDeleter.addPendingUri(htcHistoryUri);
        htcBookmarksObserver = registerObserver(htcBookmarksUri, (BrowserAction)localObject);
        htcHistoryObserver = registerObserver(htcHistoryUri, (BrowserAction)localObject);
        Logger.info("Observing htc stock browser...");
      }
      localObject = localBrowserResolver.getSamsungBrowser(context);
      if (localObject != null)
      {
        HistoryDeleter.addPendingUri(sbrowserBookmarksUri);
        HistoryDeleter.addPendingUri(sbrowserHistoryUri);
        sbrowserBookmarksObserver = registerObserver(sbrowserBookmarksUri, (BrowserAction)localObject);
        sbrowserHistoryObserver = registerObserver(sbrowserHistoryUri, (BrowserAction)localObject);
        Logger.info("Observing samsung stock browser...");
      }
      localObject = localBrowserResolver.getChromeBrowser(context);
      if (localObject != null)
      {
        HistoryDeleter.addPendingUri(chromeBookmarksUri);
        HistoryDeleter.addPendingUri(chromeHistoryUri);
        chromeBookmarksObserver = registerObserver(chromeBookmarksUri, (BrowserAction)localObject);
        chromeHistoryObserver = registerObserver(chromeHistoryUri, (BrowserAction)localObject);
        Logger.info("Observing chrome browser...");
      }
    }
  }
  
  @Override
  public void stop()
  {
    if (stockBrowserObserver != null)
    {
      contentResolver.unregisterContentObserver(stockBrowserObserver);
      stockBrowserObserver = null;
    }
    if (sbrowserBookmarksObserver != null)
    {
      contentResolver.unregisterContentObserver(sbrowserBookmarksObserver);
      sbrowserBookmarksObserver = null;
    }
    if (htcBookmarksObserver != null)
    {
      contentResolver.unregisterContentObserver(htcBookmarksObserver);
      htcBookmarksObserver = null;
    }
    if (htcHistoryObserver != null)
    {
      contentResolver.unregisterContentObserver(htcHistoryObserver);
      htcHistoryObserver = null;
    }
    if (sbrowserHistoryObserver != null)
    {
      contentResolver.unregisterContentObserver(sbrowserHistoryObserver);
      sbrowserHistoryObserver = null;
    }
    if (chromeBookmarksObserver != null)
    {
      contentResolver.unregisterContentObserver(chromeBookmarksObserver);
      chromeBookmarksObserver = null;
    }
    if (chromeHistoryObserver != null)
    {
      contentResolver.unregisterContentObserver(chromeHistoryObserver);
      chromeHistoryObserver = null;
    }
  }
  
  /**
   * notifyForDescendants is true, so changes reported on row URIs below this one also trigger
   * onChange.
   */
  private ContentObserver registerObserver(Uri uri, BrowserAction launcher)
  {
    ContentChangeObserver observer = new ContentChangeObserver(context, handler, uri, launcher, urlCallback);
    contentResolver.registerContentObserver(uri, true, observer);
    return observer;
  }
  
  /**
   * Keeps per-URI state (columns, last visit seen), so one instance must serve exactly one URI.
   */
  private static class ContentChangeObserver
    extends ContentObserver
  {
    private final Context context;
    private final Uri uri;
    private final BrowserAction launcher;
    private final BrowserWatcher.UrlHandler urlCallback;
    private String[] projection;
    private String dateColumn;
    private String columnsInfo = null;
    private String selection;
    private String lastUrl = null;
    private Date lastDate = null;
    private boolean columnsInitialized = false;
    
    public ContentChangeObserver(Context context, Handler handler, Uri uri, BrowserAction launcher, BrowserWatcher.UrlHandler called)
    {
      super(handler);
      this.context = context;
      this.uri = uri;
      this.launcher = launcher;
      this.urlCallback = called;
    }
    
    /**
     * Changes made through this observer's own resolver calls are not reported back to it.
     */
    @Override
    public boolean deliverSelfNotifications()
    {
      return false;
    }
    
    /**
     * Runs on the Handler's thread when one was given; column setup happens lazily on the first
     * change.
     */
    @Override
    public void onChange(boolean selfChange)
    {
      super.onChange(selfChange);
      initColumns();
      queryNewVisits();
    }
    
    // Builds the projection and selection once, depending on which date/visit columns the provider offers
    private void initColumns()
    {
      // The flag is set before querying, so a failed probe is not retried and the created-date
      // fallback is used from then on.
      if (!columnsInitialized)
      {
        columnsInitialized = true;
        boolean hasDateColumn = false;
        boolean hasVisitsColumn = false;
        try
        {
          // A null projection returns every column, which is how the date and visits columns are
          // detected.
          Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
          if (cursor != null)
          {
            StringBuilder localStringBuilder = new StringBuilder(" (Fields=");
            for (int i = 0; i < cursor.getColumnCount(); i++)
            {
              String str = cursor.getColumnName(i);
              if (BrowserProvider.BookmarkColumns.dateColumn.equalsIgnoreCase(str)) {
                hasDateColumn = true;
              }
              if (BrowserProvider.BookmarkColumns.visitsColumn.equalsIgnoreCase(str)) {
                hasVisitsColumn = true;
              }
              localStringBuilder.append(str).append(",");
            }
            // Kept only for error messages; it stays null if the probe failed or returned no
            // cursor.
            localStringBuilder.append("Uri=").append(uri.toString()).append(")");
            columnsInfo = localStringBuilder.toString();
            cursor.close();
          }
        }
        catch (Exception ex) {}
        // Falls back to the created column when the provider has no date column.
        dateColumn = BrowserProvider.BookmarkColumns.createdColumn;
        StringBuilder selectionBuilder = new StringBuilder();
        if (hasDateColumn)
        {
          dateColumn = BrowserProvider.BookmarkColumns.dateColumn;
          if (hasVisitsColumn)
          {
            selectionBuilder.append("(").append(BrowserProvider.BookmarkColumns.visitsColumn).append(" > 0)");
            selectionBuilder.append(" AND ");
          }
        }
        // With both date and visits columns the selection reads "(VISITS > 0) AND (DATE<?) AND
        // (DATE>?)"; without a date column it is just the two range checks on CREATED.
        projection = new String[] { BrowserProvider.BookmarkColumns.idColumn, BrowserProvider.BookmarkColumns.urlColumn, dateColumn };
        selectionBuilder.append("(").append(dateColumn).append("<?)");
        selectionBuilder.append(" AND ");
        selectionBuilder.append("(").append(dateColumn).append(">?)");
        selection = selectionBuilder.toString();
      }
    }
    
    private void queryNewVisits()
    {
      // Arguments fill the selection in order: upper bound now, lower bound now minus 24 hours.
      // E.g. now=100000000 gives "100000000" and "13600000".
      long now = System.currentTimeMillis();
      String[] arrayOfString = {
        Long.toString(now), 
        Long.toString(now - 86400000L) };
      Cursor cursor = null;
      try
      {
        cursor = context.getContentResolver().query(uri, projection, selection, arrayOfString, dateColumn + " DESC");
      }
      catch (SQLiteException ex)
      {
        if (columnsInfo == null) {
          throw ex;
        }
        // The column list and URI are appended so a failing selection can be traced to the
        // provider layout.
        throw new SQLiteException(ex.getMessage() + columnsInfo);
      }
      if (cursor != null)
      {
        // Sorted newest first, so only the most recent visit in the window is checked.
        if (cursor.moveToFirst())
        {
          Date date = new Date(cursor.getLong(cursor.getColumnIndex(dateColumn)));
          // A visit is only handled if it is strictly newer than the last one handled, so
          // re-notifications for the same row do nothing.
          if ((lastDate == null) || (date.after(lastDate)))
          {
            String str = cursor.getString(cursor.getColumnIndex(BrowserProvider.BookmarkColumns.urlColumn));
            lastDate = date;
            String visitKey = str + date.getTime();
            if (!visitKey.equals(lastUrl))
            {
              lastUrl = visitKey;
              // Each check runs on its own thread, because UrlCheckTask can sleep and start
              // activities.
              new Thread(new UrlCheckTask(str, context, launcher, urlCallback)).start();
            }
          }
        }
        cursor.close();
      }
    }
  }
}
