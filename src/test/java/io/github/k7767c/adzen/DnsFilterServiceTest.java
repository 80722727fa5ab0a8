/*
 * Starts DnsFilterService with settings it must refuse and checks three things: it records the
 * expected message in its static failure field, leaves its static active flag false, and turns the
 * dns_enabled preference back off. ShadowVpnBuilder turns three VpnService.Builder methods into
 * no-ops that return the builder. Starting the service therefore reaches the settings checks
 * without Robolectric parsing addresses.
 */
package io.github.k7767c.adzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.net.VpnService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DnsFilterServiceTest.ShadowVpnBuilder.class)
public class DnsFilterServiceTest {
    /** Robolectric's VpnService.Builder parses addresses with Android's own InetAddress method. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /**
         * The real builder behind the shadow; each method returns it so that chained builder calls
         * keep working.
         */
        @RealObject private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }
    }

    /**
     * Uses the same preference file name as the service, so values committed here are the ones the
     * service reads when it starts.
     */
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("independent_v1", 0);

    @Test
    public void startRefusesAnUpstreamThatIsNotIpv4() {
        // "::1" is an IPv6 address, so the upstream check refuses it.
        preferences.edit().putBoolean("dns_enabled", true).putString("dns_upstream", "::1").commit();
        assertStartFails("上游 DNS 必须是 IPv4 地址");
    }

    @Test
    public void startRefusesPerAppModeWithoutApps() {
        // A valid IPv4 upstream passes the first check, so with global mode off and no apps
        // chosen, the per-app refusal is what remains.
        preferences.edit().putBoolean("dns_enabled", true).putString("dns_upstream", "127.0.0.1")
                .putBoolean("dns_global", false).commit();
        assertStartFails("请先选择拦截应用或开启全局模式");
    }

    private void assertStartFails(String message) {
        // failure is static, so it is cleared first; otherwise a message left by an earlier test
        // could satisfy the assertion.
        DnsFilterService.failure = "";
        // Drives onStartCommand with no flags and start id 1.
        Robolectric.buildService(DnsFilterService.class).create().startCommand(0, 1);
        assertEquals(message, DnsFilterService.failure);
        assertFalse(DnsFilterService.active);
        // The default true here means the assertion passes only if the service actually wrote
        // false.
        assertFalse(preferences.getBoolean("dns_enabled", true));
    }
}
