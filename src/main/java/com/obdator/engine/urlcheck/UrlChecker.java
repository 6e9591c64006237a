package com.obdator.engine.urlcheck;

import android.content.Context;

import java.net.MalformedURLException;

import com.obdator.engine.browser.BrowserWatcher;
import com.obdator.engine.browser.BlockedUrlStore;

/**
 * Main entry point for URL reputation lookups. {@link #classify} returns the
 * reputation status for a URL, while {@link #getRedirectUrl} also applies
 * the result and notifies the registered listeners.
 *
 * <p>This class also implements {@code UrlHandler} so it can be used to
 * check URLs prior to allowing the browser to afford the user this URL.
 */
public class UrlChecker implements BrowserWatcher.UrlHandler {
    /** When true, blocked URLs are reported to listeners instead of being handed back to the caller. */
	private final boolean strict;
	
	/**
	 * Holds the status from the last applyResult on this instance, and onUrlBlocked reports it.
	 */
	private UrlStatus status = UrlStatus.Unknown;
	
    /**
     * Creates a URL checker, with strict or non-strict semantics.
	 *
	 * @param strict True if listeners should be told of a blocked URL right
	 * away. False if the block should be handed back to the caller.
     */
	public UrlChecker(final boolean strict) {
		super();
		
		this.strict = strict;
	}
	
    /**
     * The logic to check a particular URL attempt. You can call this yourself to check URLs that you choose.
     *
     * @param context The context in which we're running.
     * @param url A URL to check. 
     * @return "use_default" if the caller should handle the blocked URL itself, otherwise null.
     */
    @Override
    public String getRedirectUrl(Context context, String url) {
    	// Look the URL up, from the local lists and cache first, then the cloud.
    	UrlReputationCache urlReputationCache = new UrlReputationCache();
        // Waits at most 30000 ms (30 s) for the lookup.
        UrlReputationCache.UrlResult urlResult = urlReputationCache.lookup(context, url, 30000);
        
    	// Apply the lookup's result.
        String redirectUrl = applyResult(url, urlResult);

        return redirectUrl;
    }
 
    /**
     * Called when a URL is blocked, to notify the listeners.
     *
     * @param url A URL that has been blocked.
     */
    @Override
    public void onUrlBlocked(String url) {
 	   // notify API client
       ListenerRegistry.notifyResult(url, status);
    }

    /**
     * The logic to check reputation and category of a particular URL attempt. <br/>
     * Unlike {@link #getRedirectUrl(Context, String)}, this method does not
     * apply the result or notify any listeners.
     *
     * @param context The context in which we're running.
     * @param url A URL to check.
     * @param timeout The number of milliseconds to wait before giving up on a query.
     * @return Returns an enum indicating the result of this lookup.
     * @throws MalformedURLException declared for callers that treat a bad URL apart.
     */
    public static UrlStatus classify(Context context, String url, int timeout) throws MalformedURLException {
    	// This mapping differs from applyResult: UNRATED is Clean here, while IN_BLOCK_LIST,
    	// KNOWN_UNKNOWN and LOOKUP_ERROR fall to Unknown.
    	UrlStatus result;
    	
    	UrlReputationCache urlReputationCache = new UrlReputationCache();
        UrlReputationCache.UrlResult urlResult = urlReputationCache.lookup(context, url, timeout);

        switch (urlResult.status) {
	        case UrlReputationCache.UrlResult.UNRATED:
	        case UrlReputationCache.UrlResult.CLEAN:
	        	result = UrlStatus.Clean;	
	        	break;
	        case UrlReputationCache.UrlResult.KNOWN_BAD_PAGE:
            	result = UrlStatus.KnownBadPage;
            	break;
	        case UrlReputationCache.UrlResult.KNOWN_BAD_DOMAIN:
            	result = UrlStatus.KnownBadDomain;
	        	break;
	        case UrlReputationCache.UrlResult.SUSPICIOUS:
            	result = UrlStatus.Suspicious;
	        	break;
	        case UrlReputationCache.UrlResult.PHISH:
            	result = UrlStatus.Phishing;
	        	break;
            case UrlReputationCache.UrlResult.IN_IGNORE_LIST:
                result = UrlStatus.InIgnoreList;
                break;
            case UrlReputationCache.UrlResult.KNOWN_UNKNOWN:
            case UrlReputationCache.UrlResult.IN_BLOCK_LIST:
	        default:
            	result = UrlStatus.Unknown;
	        	break;
        }

    	return result;
    }
    
    /**
     * Given a result from our URL category lookup, and URL to be checked, determines what to do with that URL.
     *
     * @param url The URL being checked.
     * @param urlResult The result of the URL fetch.
     * @return "use_default" if the caller should handle the blocked URL itself, otherwise null.
     */
    private String applyResult(String url, UrlReputationCache.UrlResult urlResult) {
    	// Null means the URL is allowed. "use_default" means it is treated as blocked.
    	String action = null;
    	
        Logger.logInfo("URLCheck result: " + urlResult.status);

        // Reset the status left from the previous check.
        status = UrlStatus.Unknown;

        switch (urlResult.status) {
        case UrlReputationCache.UrlResult.LOOKUP_ERROR:
        case UrlReputationCache.UrlResult.UNRATED:
        case UrlReputationCache.UrlResult.KNOWN_UNKNOWN:
        	status = UrlStatus.Unknown;
        	action = null;
        	break;
    
        case UrlReputationCache.UrlResult.KNOWN_BAD_PAGE:
        	status = UrlStatus.KnownBadPage;
        	action = "use_default";
        	break;
        case UrlReputationCache.UrlResult.KNOWN_BAD_DOMAIN:
        	status = UrlStatus.KnownBadDomain;
        	action = "use_default";
        	break;
        case UrlReputationCache.UrlResult.SUSPICIOUS:
        	status = UrlStatus.Suspicious;
        	action = "use_default";
        	break;
        case UrlReputationCache.UrlResult.PHISH:
        	status = UrlStatus.Phishing;
        	action = "use_default";
        	break;

        case UrlReputationCache.UrlResult.CLEAN:
        	status = UrlStatus.Clean;
        	action = null;
        	break;

        case UrlReputationCache.UrlResult.IN_BLOCK_LIST:
            status = UrlStatus.InBlockList;
            action = "use_default";
            break;
        case UrlReputationCache.UrlResult.IN_IGNORE_LIST:
        	status = UrlStatus.InIgnoreList;
        	action = null;
            break;

        }

        // If a listener overrules the default action, skip applying it.
       
        // Listeners get the categories of every rated URL not blocked by default, clean ones included.
        if (action == null && urlResult.status != UrlReputationCache.UrlResult.UNRATED) {
        	
        	// Rated results not blocked so far reach listeners as an array, with the URL stripped
        	// of its query. This includes LOOKUP_ERROR and KNOWN_UNKNOWN, both with status
        	// Unknown. A false from the listeners turns the result into a block.
        	UrlCategory[] cats = new UrlCategory[urlResult.categories.size()];
        	urlResult.categories.toArray(cats);
        	if(!ListenerRegistry.notifyClassified(BlockedUrlStore.stripQuery(url), status, cats, urlResult.reputation)){
        		action = "use_default";
        	}
        }
        if (action !=  null) {
            
            // The strict mode is recorded before listeners are asked whether to block.
            BlockSettings.setStrict(strict);
            
            // Unless a listener abandons the block, hand it back to the
            // caller or, in strict mode, notify the listeners of it.
            if (ListenerRegistry.notifyCheck(url, status)) {
            	// In non-strict mode onBlocked listeners are not called here. The caller gets
            	// "use_default" and handles the block.
            	if(!strict){
            		return "use_default"; // let the caller handle the block
            	}
            	
            	// In strict mode listeners are told of the block and null is still returned.
            	onUrlBlocked(url);
            }
        }

        // If everything went OK and we're not just blocking, return quietly.
        return null;

    }
    
}
