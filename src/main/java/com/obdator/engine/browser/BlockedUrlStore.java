package com.obdator.engine.browser;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Decides whether a seen URL is the library's own redirect or the configured block page, so it is
 * erased instead of handled again.
 */
public class BlockedUrlStore
{
    private static final ConcurrentLinkedQueue<String> recentUrls = new ConcurrentLinkedQueue();

    private static boolean isRecent(String url)
    {
        return recentUrls.contains(url);
    }

    /**
     * Holds at most 5 URLs; when full, the oldest is dropped before adding. A URL already present
     * is not added twice.
     */
    static void rememberUrl(String url)
    {
        if (!isRecent(url))
        {
            if (recentUrls.size() >= 5) {
                recentUrls.poll();
            }
            recentUrls.add(url);
        }
    }

    private static boolean containsUrl(String url, String block)
    {
        // A null or empty block string never matches.
        return (url != null) && (block != null) && (block.length() > 0) && (url.contains(block));
    }

    /**
     * Recent URLs are pages this library opened itself; matching them stops a redirect from
     * triggering another redirect.
     */
    static boolean isBlocked(Context context, String url)
    {
        return isRecent(url) || containsUrl(url, readBlockUrl(context));
    }

    public static String getBlockUrl(Context context)
    {
        return readBlockUrl(context);
    }

    public static void setBlockUrl(Context context, String url)
    {
        writeBlockUrl(context, url);
    }

    public static String stripQuery(String url)
    {
        if (url != null)
        {
            if (url.startsWith("http"))
            {
                int index = url.indexOf("://");
                if (index > 0) {
                    url = url.substring(index + 3);
                }
            }
            int index = url.indexOf('?');
            if (index >= 0) {
                url = url.substring(0, index);
            }
        }
        else
        {
            url = "";
        }
        return url;
    }

    static String getDefaultUrl()
    {
        return "http://www.protect-mobile.example/protect/";
    }

    private static String readBlockUrl(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_SECURE_BROWSING_BLOCK_URL", "http://www.vendor-site.example/blank.htm");
    }

    private static void writeBlockUrl(Context context, String url)
    {
        // commit() writes synchronously, so the new value is visible to the next isBlocked call.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_SECURE_BROWSING_BLOCK_URL", url).commit();
    }
}
