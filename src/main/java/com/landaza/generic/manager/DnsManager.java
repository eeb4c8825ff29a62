/*
 * Keeps one process-wide map from configuration keys to URLs, seeded with built-in defaults and
 * refreshed from the TXT records of a single DNS name. findUrlFromDns answers from the map at once
 * when it holds a non-empty value, then starts a background task that queries the TXT records and
 * parses each "key|value" record into a new map. That map goes back on the main thread to a
 * callback that merges it into the shared map and, if no answer was given yet, reports the URL or
 * an error. Defaults load only when getInstance first creates the instance, and that is the only
 * way to obtain one.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * This component is in charge of retrieving the differents urls available for this webce
 * through TXT records in DNS.
 * <p>
 * This uses a static cache and a Singleton so multiple components can share the data.
 */
public class DnsManager {

    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    private static DnsManager instance;

    /**
     * Number of extra attempts after the first empty lookup, so one refresh makes at most 11
     * queries (retry values 10 down to 0).
     */
    private static final int retryCount = 10;

    /**
     * Static, so every caller of the singleton reads and updates the same entries; entries are
     * only added or overwritten, never removed.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager() {
    }

    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * This method will find url from the DNS for the given key. If the key is already in the cache,
     * the cached url is returned right away and the DNS is only used to refresh the cache.
     *
     * @param context    context for global system resources
     * @param urlKey     the key on the TXT we are looking for
     * @param onComplete callback on completion when the url has been found and error or not
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback onComplete) {
        // Records whether the cached value was already delivered; the refresh callback checks it
        // so onComplete fires at most once per request.
        final boolean completionCalled = !TextUtils.isEmpty(cache.get(urlKey));
        if (completionCalled) {
            onComplete.onUrlFound(cache.get(urlKey));
        }
        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> map) {
                // An absent key and a key mapped to an empty string both count as missing; the
                // error code is -2 when the device is connected and -1 when it is offline.
                if (!map.containsKey(urlKey) || TextUtils.isEmpty(map.get(urlKey))) {
                    if (!completionCalled) {
                        if (NetworkUtils.isConnected(context)) {
                            onComplete.onError(context.getString(R.string.dns_missing_url, urlKey, "config.webce-dns.example"), -2);
                        } else {
                            onComplete.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                } else {
                    // The fetched map is merged only when it holds the requested key, so a failed
                    // or empty lookup leaves the cache unchanged; other fetched keys are merged
                    // too, including ones with empty values.
                    updateCache(map);
                    if (!completionCalled) {
                        onComplete.onUrlFound(map.get(urlKey));
                    }
                }
            }
        };
        // AsyncTask instances can execute only once, so each request builds its own task.
        DnsSpotifyAsyncTask dnsAsync = new DnsSpotifyAsyncTask(refreshCallback);
        dnsAsync.execute(new Pair<Context, String>(context, "config.webce-dns.example"));
    }

    /**
     * Puts a built-in URL under each of the seven key constants, so lookups can be answered before
     * any DNS reply arrives.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty("https://www.customer-portal.example/login_site.php#creation?webViewMode=1")) {
            map.put(ACCOUNT_CREATION_URL, "https://www.customer-portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.customer-portal.example/gestion/api/v1")) {
            map.put(SERVER_API_URL, "https://www.customer-portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.customer-portal.example/")) {
            map.put(SERVER_URL, "https://www.customer-portal.example/");
        }
        if (!TextUtils.isEmpty("https://www.customer-portal.example/gestion/api/v1.1")) {
            map.put(SERVER_API_URL_ANONYMOUS, "https://www.customer-portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.customer-portal.example/oublie_login.php?webViewMode=1")) {
            map.put(FORGET_PASSWORD_URL, "https://www.customer-portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.customer-portal.example/meyclub_autoconnect.php")) {
            map.put(MEY_CLUB_URL, "https://www.customer-portal.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.customer-portal.example/page.php?id=-200")) {
            map.put(MY_ACCOUNT_URL, "https://www.customer-portal.example/page.php?id=-200");
        }
        updateCache(map);
    }

    /**
     * Later values overwrite earlier ones for the same key.
     */
    private static void updateCache(Map<String, String> map) {
        cache.putAll(map);
    }

    /**
     * Asynchronously call the url retrieval from the DNS
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(final RefreshDnsCallback callback) {
            this.mRefreshDnsCallback = callback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... pairs) {
            // Only the first pair is read; a null name yields an empty map, which the refresh
            // callback treats as a missing key.
            Context context = pairs[0].first;
            String domainName = pairs[0].second;
            if (domainName == null) {
                return new HashMap<>();
            }
            List<String> lookup = lookupForTXT(context, domainName, retryCount);

            if (lookup == null) {
                return new HashMap<>();
            }
            Map<String, String> result = new HashMap<>();
            for (String record : lookup) {
                String formattedRecord = record.replace("\"", "");
                String[] split = formattedRecord.split("\\|");
                if (split.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + record);
                    continue;
                } else if (split.length < 2) {
                    result.put(split[0], "");
                } else {
                    result.put(split[0], split[1]);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Map<String, String> result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the callback and the cache update it
            // triggers happen there.
            mRefreshDnsCallback.onRefreshFinished(result);
        }


        /**
         * Returns null for names of three characters or fewer; otherwise returns the TXT strings,
         * which may be an empty list once retries run out.
         */
        private List<String> lookupForTXT(Context context, String domainName, int retryCount) {
            Log.i("DNS", "performLookup for " + domainName);
            if (domainName.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }
            List<String> result = new ArrayList<>();
            // Each attempt uses its own empty cache, cleared afterwards, so a retry asks the
            // resolver again instead of reusing an earlier answer.
            Cache cache = new Cache();
            try {
                Lookup lookup = new Lookup(domainName, Type.TXT);
                SimpleResolver simpleResolver = new SimpleResolver();
                // Queries go over TCP rather than UDP.
                simpleResolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(simpleResolver);
                LookupExtKt.prepare(lookup, context);
                Record[] records = lookup.run();

                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record r : records) {
                        Log.i("DNS", r.rdataToString());
                        result.add(r.rdataToString());
                    }
                }
            } catch (TextParseException tpe) {
                Log.i("DNS", "TextParseException: " + tpe.toString());
            } catch (UnknownHostException uhe) {
                Log.i("DNS", "Resolver not found: " + uhe.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            cache.clearCache();
            // Any caught exception leaves the list empty, as does a reply with no records, and
            // both cases lead to another attempt with one fewer retry.
            if (result.isEmpty() && retryCount > 0) {
                return lookupForTXT(context, domainName, retryCount - 1);
            }
            return result;

        }
    }
}
