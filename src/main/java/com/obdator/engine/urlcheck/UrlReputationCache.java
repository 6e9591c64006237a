package com.obdator.engine.urlcheck;

import android.content.Context;

import com.obdator.engine.common.CloudManager;
import com.obdator.engine.common.CloudObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages a cache of URL checks performed recently, so that they can be quickly re-checked.
 * A lookup goes through;
 * <ul>
 * <li>the temporary ignore list</li>
 * <li>the ignore list and the block list</li>
 * <li>the trusted domains</li>
 * <li>the result cache</li>
 * <li>a cloud lookup</li>
 * </ul>
 * The result of a cloud lookup is then stored in the cache.
 *
 */
public final class UrlReputationCache {
	/**
	 * Maps a host to its expiry time in epoch milliseconds, guarded by ignoreLock.
	 */
	private static HashMap<String, Long> ignoreList = new HashMap<String, Long>();
	private static final Object ignoreLock = new Object();
	
	/**
	 * These hosts are never looked up. They are compared against the host part before the first
	 * '/'.
	 */
	private static final List<String> trustedDomains = Arrays.asList("downloads.safe-browse.example", "www.safe-browse.example", "safe-browse.example");

	//The following keeps the same host from being checked twice at the same time.
	
	private String currentHost;
	/**
	 * Hosts with a lookup in progress, guarded by pendingLock. Waiters are woken by notifyAll when
	 * an entry is removed.
	 */
	private static ArrayList<String> pendingUrls = new ArrayList<String>();
    private static final Object pendingLock = new Object();
		
    /**
     * Status codes shared with UrlChecker. A LOOKUP_ERROR result is cached, but a cache hit on it
     * runs the lookup again.
     */
    class UrlResult {
		public static final int LOOKUP_ERROR = -1;
		public static final int UNRATED = 0;
		public static final int KNOWN_BAD_PAGE = 1;
		public static final int KNOWN_BAD_DOMAIN = 2;
		public static final int SUSPICIOUS = 3;
		public static final int KNOWN_UNKNOWN = 4;
		public static final int CLEAN = 5;
		public static final int PHISH = 6;
        public static final int IN_IGNORE_LIST = 8;
        public static final int IN_BLOCK_LIST = 9;
		
		//Represents the status of a lookup method
		public int status = CLEAN; //default to clean so that our outcome is not blocked on failure

		public ArrayList<UrlCategory> categories = new ArrayList<UrlCategory>();
		public int reputation = 100;
		public boolean flagged = false;
    }
    
    /**
     * Host to result and host to storage time, both guarded by cacheLock. Entries older than one
     * hour are ignored on read and later removed by the purge.
     */
    private static HashMap<String, UrlResult> resultCache = new HashMap<String, UrlResult>();
	private static final Object cacheLock = new Object();
	private static HashMap<String, Long> cacheTimestamps = new HashMap<String, Long>();
	/**
	 * Read and written only under purgeLock.
	 */
	private static Long lastPurgeTime = new Date().getTime();
	private static Object spareLock = new Object();
	private static final Object purgeLock = new Object();
	
	public UrlReputationCache() {
		super();
	}
	
	/**
	 * Performs an URL lookup by first checking the URL against the ignore and block lists, and finally by doing a cloud lookup.
	 * The result of the cloud lookup is stored in a cache.
	 *
	 * @param context The context that the URL check operation will run in.
	 * @param url The domain portion of a URL is extracted and looked up.
	 * @param timeout Passed on to the lookup strategy.
	 * @return Result of the URL check will be dependent on how far through the above sequence we make it.
	 */
	public UrlResult lookup(Context context, String url, int timeout) {
		int a1Category = 0;
		UrlResult result = new UrlResult();
		
		//Determine the host from the URL 
		if (url.contains("://")) {
			currentHost = url.substring(url.indexOf("://")+3);
		} else {
			currentHost = url;
		}
		
		//Get rid of any query params
		int trim = currentHost.indexOf('?');
		if (trim >= 0) {
			currentHost = currentHost.substring(0, trim);
		}
		
		//Clear any trailing slash
		if (currentHost.length() > 0 && currentHost.charAt(currentHost.length()-1) == '/') {
			currentHost = currentHost.substring(0, currentHost.length()-1);
		}
		
		//If we are looking up nothing, then we will get nothing, so save time and end the query.
		if (currentHost.length() == 0) {
			result.status = UrlResult.UNRATED;
			return result;
		}
		
		//Look in the ignore list first.  If it is there, save the result
		result = checkIgnoreList(currentHost, result);
		
		if (result.status != UrlResult.IN_IGNORE_LIST) {
			//Check the ignore list, then the block list
			a1Category = UrlIgnoreList.indexOf(context, url);
			if (a1Category >= 0) {
				result.status = UrlResult.IN_IGNORE_LIST;
			} else {
	            if (UrlBlockList.indexOf(context, url) >= 0) {
	                result.status = UrlResult.IN_BLOCK_LIST;
	            } else {
					
					String lookupUrl = currentHost;
					
					//Check whether it's a trusted domain
					int slash = currentHost.indexOf('/');
					// Example: "example.org/a" is compared as "example.org".
					if (slash > 0) {
						lookupUrl = currentHost.substring(0, slash);
					}
					
					if (!trustedDomains.contains(lookupUrl)) {
						
						//Set once a usable cached result is found
						boolean found = false;

						//Don't run the same lookup twice at once.
						synchronized(pendingLock) {
							// While another thread looks up the same host, this one waits. The
							// loop rechecks after each wake-up because notifyAll wakes waiters for
							// every host. An interrupt keeps the interrupt flag set and returns
							// LOOKUP_ERROR.
							int idx = pendingUrls.indexOf(currentHost);
							if (idx >= 0) {
                                Logger.logDebug("Already checking: " + currentHost);
								//Wait for the running lookup, then use its cached result.
								while (pendingUrls.contains(currentHost)) {
									try {
										pendingLock.wait();
									} catch (InterruptedException e) {
										Thread.currentThread().interrupt();
										result.status = UrlResult.LOOKUP_ERROR;
										return result;
									}
								}
							}
                            // Added only after any wait, so at most one thread per host gets past
                            // this point at a time.
                            pendingUrls.add(currentHost);
						}
						
						try {
							//Check the existing cache for results.
							synchronized(cacheLock) {
								//Excellent, we found the entry.
								if (resultCache.containsKey(currentHost) && cacheTimestamps.get(currentHost) >= new Date().getTime() - (60*60*1000) ) {
	                                Logger.logDebug("Result for " + currentHost + " found in cache");
									result = resultCache.get(currentHost);
									//Failed lookups are run again.
									if (result.status != UrlResult.LOOKUP_ERROR) {
										found = true;
									}
								}
							}
							
							//Didn't find it, go ahead and run the lookup using the remote lookup strategy.
							if (!found) {
								// fetch stores its result in the cache, errors included.
								result = lookupStrategy.fetch(context, timeout);
							}
						} finally {
							//always clear the pending entry
                            synchronized (pendingLock) {
                                // Runs even if fetch throws, so waiting threads are always
                                // released.
                                pendingUrls.remove(currentHost);
                                pendingLock.notifyAll();
                            }
						}
						
						//Perform a cache purge if it's been an hour since the last time
						//This is to prevent the cache from growing out of control
						//A call to .remove(key) may happen in another thread.  To combat this, we take a lock on cacheLock
						Date now = new Date();
						synchronized(purgeLock) {
							// The purge runs at most once an hour and drops entries stored more
							// than an hour ago. Locks are taken purgeLock first, then cacheLock.
							Long purgeTime = now.getTime() - (60*60*1000);
							if (lastPurgeTime < purgeTime) {
                                Logger.logDebug("purging URL result cache");
	
								synchronized(cacheLock) {
									ArrayList<String> purgeList = new ArrayList<String>();
									
									//Must iterate over the list of keys this way to prevent concurrent modification exceptions.
									for (String key : cacheTimestamps.keySet()) {
										if (cacheTimestamps.get(key) < purgeTime) {
											purgeList.add(key);
	                                        Logger.logDebug("purging URL cache result for: " + key);
										}
									}
									
									//Now purge them outside the loop.
									for (String key : purgeList) {
										cacheTimestamps.remove(key);
										resultCache.remove(key);
									}
								}
					
								lastPurgeTime = now.getTime();
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Check the temporary ignore list for the host, dropping expired entries.
	 */
	private UrlResult checkIgnoreList(String entry, UrlResult urlResult) {
		synchronized (ignoreLock) {
	
			Long value = ignoreList.get(entry);
			long now = new Date().getTime();
	
			if (value != null) {
                Logger.logDebug("URL present in temporary ignore list");
	
				// An entry whose expiry equals now is treated as expired here.
				if (now < value) {
                    Logger.logDebug("url on temporary ignore list.");
					urlResult.status = UrlResult.IN_IGNORE_LIST;
					return urlResult;
				}
	            
				else {
                    Logger.logDebug("temporary ignore expired, remove from list.");
					ignoreList.remove(entry);
				}
			}
			else {
                Logger.logDebug("URL not in temporary ignore list.");
			}
	
			Iterator<Map.Entry<String, Long>> iterator = ignoreList.entrySet().iterator();
	
			while (iterator.hasNext()) {
				if (now > iterator.next().getValue()) {
					iterator.remove();
				}
			}
	
			return urlResult;
		}
	}
	
	/**
	 * Adds a host to the temporary ignore list for the given number of milliseconds.
	 */
    public static void addToIgnoreList(String entry, Long ignoreDuration) {
		if (entry.charAt(entry.length() - 1) == '/') {
			entry = entry.substring(0, entry.length() - 1);
		}
		
        Logger.logDebug("adding " + entry + " to temporary ignore list");
		
		synchronized (ignoreLock) {
			Long value = ignoreList.get(entry);
			
			if (value == null){
				ignoreList.put(entry, new Date().getTime() + ignoreDuration);
			}
			else{
				ignoreList.put(entry, new Date().getTime() + ignoreDuration);
			}
		}
	}

	/**
	 * Performs the remote lookup for the current host.
	 */
	private Lookup lookupStrategy = new CloudLookup();
	

	private interface Lookup {
		UrlResult fetch(Context context, int timeout);
	}

	/**
	 * Reads currentHost of the enclosing instance, so it must run after lookup has set it.
	 */
	class CloudLookup implements Lookup {

		@Override
		public UrlResult fetch(Context context, int timeout) {
		    UrlResult result = queryCloud(context);
			
			synchronized(cacheLock) {
				resultCache.put(currentHost, result);
				cacheTimestamps.put(currentHost, new Date().getTime());
				return result;
			}
		}


        /**
         * A null response gives LOOKUP_ERROR, with default reputation 100 and no categories.
         */
        private UrlResult queryCloud(Context context) {	    
			int catid;
			int conf;
			
			UrlResult result = null;
			
			//do the lookup
		    CloudObjects.UrlLookupResponse classification = CloudManager.lookupUrl(context, currentHost);
			
			//bail with a failed result if we couldn't get a good answer
			if (classification == null) {
				result = unknownResult();
			} else {
				result = new UrlResult();
				
				result.reputation = classification.reputation;
				// flagged later decides KNOWN_BAD_DOMAIN over KNOWN_BAD_PAGE.
				result.flagged = classification.a1cat == 1;
				result.status = UrlResult.CLEAN;
				
				String catstring = "";
				StringBuilder sb = new StringBuilder("");
				
				if (classification.cats != null) {
					int i = 0;
					for (CloudObjects.StradaUrlCategory urlCategory : classification.cats) {
						catid = urlCategory.catid;
						conf = urlCategory.conf;
						result.categories.add(new UrlCategory(catid, conf));
						
						// The builder accumulates, so catstring ends up listing every category.
						catstring = sb.append("category=").append(result.categories.get(i).getCategoryId()).
								append(", confidence=").append(result.categories.get(i).getConfidence()).append(",").
								toString();
						i++;
					}
				}
				
				result.status = computeStatus(result);
				
                Logger.logDebug("UrlClassification: status=" + result.status + " a1cat=" + result.flagged + " " + catstring + " reputation=" + result.reputation +
						" url=" + currentHost);
			}
			
			return result;
        }
	        
        private UrlResult unknownResult() {
        	UrlResult errorResult = new UrlResult();
        	errorResult.status = UrlResult.LOOKUP_ERROR;
        	
        	return errorResult;
        }

        
        /**
         * Reputation bands are ≤20 bad, 21–40 SUSPICIOUS, 41–60 KNOWN_UNKNOWN and ≥61 CLEAN,
         * before category overrides. Example: 15 with flagged gives KNOWN_BAD_DOMAIN, and 50 gives
         * KNOWN_UNKNOWN.
         */
        private int computeStatus(UrlResult forFallback) {
        	int result;
        	int reputation = forFallback.reputation;
        	ArrayList<UrlCategory> categories = forFallback.categories;
        	boolean isA1 = forFallback.flagged;
        	
        	//A single default category without reputation means nothing was rated.
			if (categories != null && categories.size() == 1) {
				UrlCategory singleCategory = categories.get(0);
				
				// A single category (0, confidence 0) with reputation ≤0 means UNRATED.
				if(reputation <= 0 && singleCategory.getCategoryId() == 0 && singleCategory.getConfidence() == 0){
					return UrlResult.UNRATED;
				}
			}
			
        	
        	if (reputation <= 40) {
        		//moderately bad site, maybe, or may not be, depending on category
        		
        		if (reputation <= 20) {
        		
        			//really bad site, no doubt
            		if (isA1) {
            			result = UrlResult.KNOWN_BAD_DOMAIN;
            		} else {
            			result = UrlResult.KNOWN_BAD_PAGE;
            		}
        		} else {
        			//suspicious site by formula alone, bump down
        			result = UrlResult.SUSPICIOUS;
        		}
        		
        		//The phishing category wins; a default category at reputation 40 leaves the result unknown.
        		if (categories != null) {
        			Iterator<UrlCategory> i = categories.iterator();
        			
        			while (i.hasNext()) {
        				UrlCategory loopCat = i.next();
        				
        				// In the low band, category 56 gives PHISH and stops the loop. A (0, 0)
        				// category at exactly 40 gives KNOWN_UNKNOWN, but a later 56 still
        				// overrides it.
        				if (loopCat.getCategoryId() == 56) {
        					result = UrlResult.PHISH;
            				break;
        				} else if (loopCat.getCategoryId() == 0 && loopCat.getConfidence() == 0 && reputation == 40) {
        					result = UrlResult.KNOWN_UNKNOWN; 
        				}
        			}
        		}
        	} else {
        		
        		//This URL has at least ok reputation, meaning it is more or less okay.  A higher number is better.
        		if (reputation >= 61) {
        			result = UrlResult.CLEAN;
        		} else {
        			result = UrlResult.KNOWN_UNKNOWN;
        		}
        		
        		//Some categories mark the URL as bad or phishing whatever the reputation.
        		if (categories != null) {
        			Iterator<UrlCategory> i = categories.iterator();
        			
        			while (i.hasNext()) {
        				UrlCategory loopCat = i.next();
        				
        				// In the upper band, categories 56, 59 and 71 give bad page or domain, and
        				// 57 gives PHISH. The loop continues, so the last matching category
        				// decides. Example: [57, 59] ends as KNOWN_BAD_PAGE or KNOWN_BAD_DOMAIN.
        				if (loopCat.getCategoryId() == 56 || loopCat.getCategoryId() == 59 || loopCat.getCategoryId() == 71) {
        					if (isA1) {
        						result = UrlResult.KNOWN_BAD_DOMAIN;
        					} else {
        						result = UrlResult.KNOWN_BAD_PAGE;
        					}
        					
                			continue;
        				}
        				
        				if (loopCat.getCategoryId() == 57) {
        					result = UrlResult.PHISH;

        					continue;
        				}
        			}
        		}
        	}
        	
        	return result;
        }	    
	}
}
