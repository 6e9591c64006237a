package com.obdator.engine.browser;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads android.provider.Browser members by reflection; any first use on API 23 and above fails
 * with ExceptionInInitializerError.
 */
class BrowserProvider
{
  public static final Uri bookmarksUri;
  public static final int historyProjectionIdIndex;
  
  static
  {
    if (Build.VERSION.SDK_INT > 22) {
      throw new UnsupportedOperationException("android.provider.Browser|API 23+");
    }
    bookmarksUri = getConstant("android.provider.Browser", Uri.class, "BOOKMARKS_URI");
    // getConstant returns null on failure, so a missing field here makes unboxing throw and class
    // initialization fail.
    historyProjectionIdIndex = getConstant("android.provider.Browser", Integer.class, "HISTORY_PROJECTION_ID_INDEX").intValue();
  }
  
  /**
   * Returns null on any lookup, access or cast failure instead of throwing.
   */
  private static <T> T getConstant(String className, Class<T> returnType, String name)
  {
    try
    {
      Class localClass = Class.forName(className);
      if (localClass != null) {
        return returnType.cast(localClass.getField(name).get(null));
      }
    }
    catch (ClassNotFoundException|ClassCastException|IllegalAccessException|NoSuchFieldException ex)
    {
      ex.printStackTrace();
    }
    return null;
  }
  
  /**
   * Returns null if the class or a public method with these parameter types is missing.
   */
  private static Method getBrowserMethod(String method, Class<?>... parameterTypes)
  {
    Method m = null;
    Class localClass = null;
    try
    {
      localClass = Class.forName("android.provider.Browser");
    }
    catch (ClassNotFoundException ex)
    {
      ex.printStackTrace();
    }
    if (localClass != null) {
      try
      {
        m = localClass.getMethod(method, parameterTypes);
      }
      catch (NoSuchMethodException ex)
      {
        ex.printStackTrace();
      }
    }
    return m;
  }
  
  /**
   * Returns only after a successful reflective call; a missing method or a failed invoke falls
   * through to the UnsupportedOperationException, not just API 23 and above.
   */
  public static void deleteFromHistory(ContentResolver cr, String url)
  {
    if (Build.VERSION.SDK_INT <= 22) {
      try
      {
        Method m = getBrowserMethod("deleteFromHistory", new Class[] { ContentResolver.class, String.class });
        if (m != null)
        {
          m.invoke(null, new Object[] { cr, url });
          return;
        }
      }
      catch (IllegalAccessException ex)
      {
        ex.printStackTrace();
      }
      catch (InvocationTargetException ex)
      {
        ex.printStackTrace();
      }
    }
    throw new UnsupportedOperationException("android.provider.Browser|API 23+");
  }
  
  public static final class BookmarkColumns
  {
    public static final String dateColumn;
    public static final String visitsColumn;
    public static final String createdColumn;
    public static final String urlColumn;
    public static final String idColumn;
    
    static
    {
      if (Build.VERSION.SDK_INT > 22) {
        throw new UnsupportedOperationException("android.provider.Browser|API 23+");
      }
      dateColumn = BrowserProvider.getConstant("android.provider.Browser$BookmarkColumns", String.class, "DATE");
      visitsColumn = BrowserProvider.getConstant("android.provider.Browser$BookmarkColumns", String.class, "VISITS");
      createdColumn = BrowserProvider.getConstant("android.provider.Browser$BookmarkColumns", String.class, "CREATED");
      urlColumn = BrowserProvider.getConstant("android.provider.Browser$BookmarkColumns", String.class, "URL");
      idColumn = BrowserProvider.getConstant("android.provider.Browser$BookmarkColumns", String.class, "_ID");
    }
  }
}
