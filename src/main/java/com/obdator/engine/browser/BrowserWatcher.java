package com.obdator.engine.browser;

import android.content.Context;
import android.os.Handler;

/**
 * Thin wrapper that owns one BrowserMonitor and forwards start and stop to it.
 */
public final class BrowserWatcher
{
  private final BrowserMonitor observer;
  
  public BrowserWatcher(Context context, Handler handler, UrlHandler urlCallback)
  {
    observer = new BrowserHistoryObserver(context, handler, urlCallback);
  }
  
  public BrowserWatcher start()
  {
    observer.start();
    return this;
  }
  
  public void stop()
  {
    observer.stop();
  }
  
  /**
   * Unregisters the observers if the watcher is collected without stop(); any error is swallowed
   * so finalization still completes.
   */
  @Override
  protected void finalize()
    throws Throwable
  {
    try
    {
      stop();
    }
    catch (Throwable localThrowable) {}
    super.finalize();
  }
  
  /**
   * A null redirect URL lets the page stand, "use_default" shows only the default page, and any
   * other value is opened after it.
   */
  public static abstract interface UrlHandler
  {
    public static final String defaultUrl = null;
    
    public abstract void onUrlBlocked(String paramString);
    
    public abstract String getRedirectUrl(Context paramContext, String paramString);
  }
}
