package com.obdator.engine.browser;

/**
 * Per-browser operations used when a visited URL must be replaced or erased.
 */
public interface BrowserAction
{
  public abstract void openUrl(String paramString);
  
  public abstract void deleteFromHistory(String paramString);
}
