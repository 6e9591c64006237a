package com.obdator.engine.browser;

import android.content.Context;

/**
 * Checks one visited URL on its own thread and either erases it or redirects the browser away from
 * it.
 */
public final class UrlCheckTask
        implements Runnable
{
    private final String url;
    private final String host;
    private final Context context;
    private final BrowserAction launcher;
    private final BrowserWatcher.UrlHandler urlCallback;

    public UrlCheckTask(String url, Context context, BrowserAction launcher, BrowserWatcher.UrlHandler urlCallback)
    {
        this.url = url;
        // Without scheme and query, the history delete also matches other schemes and query
        // variants of the page.
        this.host = BlockedUrlStore.stripQuery(url);
        this.context = context;
        this.launcher = launcher;
        this.urlCallback = urlCallback;
    }

    @Override
    public void run()
    {
        if (this.url != null) {
            // URLs this library opened, or the block page itself, are only erased so they are not
            // redirected again.
            if (BlockedUrlStore.isBlocked(this.context, this.url))
            {
                removeFromHistory();
            }
            else
            {
                String target = resolveUrl(this.context, this.url);
                redirect(target);
            }
        }
    }

    private String resolveUrl(Context context, String url)
    {
        // With no callback the result is defaultUrl, which is null, so redirect does nothing.
        String xrpl = this.urlCallback == null ? BrowserWatcher.UrlHandler.defaultUrl : this.urlCallback.getRedirectUrl(context, url);

        return xrpl;
    }

    private void removeFromHistory()
    {
        this.launcher.deleteFromHistory(this.host);
        this.launcher.deleteFromHistory(this.url);
    }

    private void pause()
    {
        try
        {
            Thread.sleep(2000L);
        }
        catch (InterruptedException localInterruptedException) {}
    }

    private void redirect(String target)
    {
        if (target != null)
        {
            // The millisecond query makes each redirect URL distinct, e.g. "?a=1234"; it is
            // remembered before opening so the observer will only erase it.
            String blockedUrl = String.format("%s?a=%d", BlockedUrlStore.getDefaultUrl(), System.currentTimeMillis());
            BlockedUrlStore.rememberUrl(blockedUrl);
            this.launcher.openUrl(blockedUrl);
            // "use_default" shows the default page only; any other target follows after a 2 second
            // pause.
            if (!target.equals("use_default"))
            {
                pause();

                BlockedUrlStore.rememberUrl(target);
                this.launcher.openUrl(target);
            }
            // onUrlBlocked is reached only with a non-null target, which needs a non-null
            // urlCallback.
            removeFromHistory();
            this.urlCallback.onUrlBlocked(this.url);
        }
    }
}
