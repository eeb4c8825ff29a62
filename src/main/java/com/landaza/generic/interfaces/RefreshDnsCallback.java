package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Receives the urls read from the DNS TXT records, by key.
 */
public interface RefreshDnsCallback {

    void onRefreshFinished(Map<String, String> map);
}
