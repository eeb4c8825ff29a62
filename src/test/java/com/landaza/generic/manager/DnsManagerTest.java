/*
 * Tests how DnsManager answers url requests by key: from its defaults or cache at once, or from
 * TXT records after a refresh. A local dnsmasq serves those records for the whole class. Before
 * each test, the DNS manager's static state is reset and the active network's DNS server is set to
 * that local process. Callback answers are gathered into lists, and the main looper is idled until
 * they arrive.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Runs DnsManager against Debian's dnsmasq on 127.0.0.1, the device's DNS server. */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private static final String DOMAIN = "config.webce-dns.example";
    private static final String DNS_ONLY_URL = "https://dns-only.example/path?a=1";
    /**
     * Each record is a key and a url joined by a pipe; the second has an empty url part, to check
     * that an empty url counts as missing.
     */
    private static final String[] RECORDS = {"dnsOnlyUrl|" + DNS_ONLY_URL, "emptyUrl|"};
    private static Process dnsmasq;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);

    @BeforeClass
    public static void startDnsServer() throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("/usr/sbin/dnsmasq", "--keep-in-foreground", "--no-resolv",
                "--no-hosts", "--bind-interfaces", "--listen-address=127.0.0.1", "--port=53"));
        for (String record : RECORDS) {
            command.add("--txt-record=" + DOMAIN + "," + record);
        }
        dnsmasq = new ProcessBuilder(command).inheritIO().start();
        // Polls TCP port 53 every 100 ms and gives up on the 51st failure, rethrowing it. A TCP
        // connect proves readiness because the lookup asks its servers over TCP.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", 53)) {
                return;
            } catch (Exception e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDnsServer() throws InterruptedException {
        dnsmasq.destroy();
        dnsmasq.waitFor();
    }

    /** Points the active network at the test's DNS server, and starts from the default URLs. */
    @Before
    public void setUp() throws Exception {
        useLocalDns();
        // Nulling the singleton makes getInstance build a new manager, and an empty cache keeps
        // urls found by earlier tests from leaking in.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, String>());
    }

    private void useLocalDns() throws Exception {
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.1"));
        // Lookup.prepare reads the DNS servers from these link properties, keyed by whichever
        // network is active at this moment.
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), linkProperties);
    }

    /** Asks for the key; the list gets what each callback gives, as "url" or "code message". */
    private List<String> find(String key) {
        // Answers can arrive during the call, from defaults or cache, or later through the main
        // looper, so the list may still be empty on return.
        List<String> answers = new ArrayList<>();
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                answers.add(code + " " + message);
            }
        });
        return answers;
    }

    /** Runs the main looper until the answer to the key has come from the refresh. */
    private List<String> await(String key) throws InterruptedException {
        List<String> answers = find(key);
        // Up to 300 rounds of 20 ms each, about six seconds. A list still empty on timeout is
        // returned as is, so the caller's assertion fails.
        for (int i = 0; i < 300 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers;
    }

    /** Refreshes run one after another: once this one has answered, those before it have ended. */
    private void awaitRefreshes() throws InterruptedException {
        // Exactly one answer also shows the callback was not called twice.
        assertEquals(1, await("absentUrl").size());
    }

    private String missing(String key) {
        // Error code -2 is expected for a key the records lack, with a message naming the key and
        // the domain.
        return "-2 " + context.getString(R.string.dns_missing_url, key, DOMAIN);
    }

    @Test
    public void defaultUrlIsGivenAtOnce() throws Exception {
        List<String> answers = find(DnsManager.SERVER_API_URL);
        assertEquals(Arrays.asList("https://www.customer-portal.example/gestion/api/v1"), answers);
        awaitRefreshes();
        // Still one answer after refreshes: a url given at once is not given again when the
        // refresh ends.
        assertEquals(1, answers.size());
        assertEquals(Arrays.asList(DNS_ONLY_URL), await("dnsOnlyUrl"));
        assertEquals(answers, await(DnsManager.SERVER_API_URL)); // a refresh keeps the defaults that DNS doesn't list
        awaitRefreshes();
    }

    @Test
    public void urlListedOnlyInDnsIsFoundThenCached() throws Exception {
        assertEquals(Arrays.asList(DNS_ONLY_URL), await("dnsOnlyUrl"));
        // The url is now answered during the call, from the cache, and the later size check shows
        // no second callback comes.
        List<String> cached = find("dnsOnlyUrl");
        assertEquals(Arrays.asList(DNS_ONLY_URL), cached);
        awaitRefreshes();
        assertEquals(1, cached.size());
    }

    @Test
    public void keyMissingOrWithoutUrlIsAnErrorOnline() throws Exception {
        assertEquals(Arrays.asList(missing("absentUrl")), await("absentUrl"));
        assertEquals(Arrays.asList(missing("emptyUrl")), await("emptyUrl"));
        assertEquals(Arrays.asList(DNS_ONLY_URL), await("dnsOnlyUrl"));
        // Asking again after a successful lookup shows the empty record is still not cached as a
        // url.
        assertEquals(Arrays.asList(missing("emptyUrl")), await("emptyUrl"));
    }

    @Test
    public void keyMissingOfflineIsNoInternetError() throws Exception {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Reapplied after the network info changes, so the local DNS server is set for the network
        // active now. The expected answer is code -1 with the no-internet message.
        useLocalDns();
        assertEquals(Arrays.asList("-1 " + context.getString(R.string.networking_noInternet_message)), await("absentUrl"));
    }
}
