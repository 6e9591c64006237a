package com.obdator.engine.browser;

import com.obdator.engine.logging.SafeTaggedLogger;

/**
 * Process-wide logger tag holder; every Logger call goes through this one instance.
 */
public final class SecureWebLibrary
  extends SafeTaggedLogger
{
  /**
   * Created eagerly at class load, so getInstance() never returns null.
   */
  private static final SecureWebLibrary instance = new SecureWebLibrary();
  
  private SecureWebLibrary()
  {
    super("SecureWebLib");
  }
  
  public static SecureWebLibrary getInstance()
  {
    return instance;
  }
}
