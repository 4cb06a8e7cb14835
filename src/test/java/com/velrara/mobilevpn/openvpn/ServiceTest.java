/*
 * Runs Service under Robolectric against the stub OpenVPN engine and the shadowed
 * VpnService.Builder, so a whole connection happens without a network. Each test builds a start
 * intent, registers a listener on the OPENVPN preferences, starts the service and polls until the
 * last delivered status equals the expected one. It then checks what reached the builder, the
 * notification and Service.isRunning(). destroy() tears the service down after every test.
 */
package com.velrara.mobilevpn.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Every directive here maps to a builder call checked below; the line inside the <ca> block
     * must be skipped by the profile reader rather than taken as a directive.
     */
    private static final String PROFILE = String.join("\n",
            "client",
            "dev tun",
            "remote vpn.example.com 1194 udp",
            "ifconfig 10.8.0.2 255.255.255.0",
            "ifconfig-ipv6 fd00::2/64 fd00::1",
            "redirect-gateway def1",
            "route 192.168.10.0 255.255.255.0",
            "route-ipv6 fd01::/64",
            "dhcp-option DNS 10.8.0.1",
            "dhcp-option DOMAIN vpn.internal",
            "tun-mtu 1400",
            "<ca>",
            "remote not.a.directive",
            "</ca>");

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private ServiceController<Service> controller;
    // The last status delivered to the preferences' listeners, Service's among them, on the main thread.
    private String delivered;
    /**
     * Held in a field because SharedPreferences keeps only a weak reference to its listeners; it
     * records the new value of whichever key changed.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
            (preferences, key) -> delivered = preferences.getString(key, null);

    @After
    public void destroy() {
        controller.destroy();
    }

    // Starts the service as Android does, and waits until the status is the one given.
    private void start(String profile, String status) throws InterruptedException {
        Intent intent = new Intent(context, Service.class);
        if (profile != null) {
            intent.putExtra(Service.OPENVPN_CONFIGURATION, profile);
        }
        // Reset so that a run which never establishes leaves null, which the layer-two test
        // checks.
        ShadowVpnServiceBuilder.established = null;
        context.getSharedPreferences(Service.OPENVPN, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
        controller = Robolectric.buildService(Service.class, intent).create().startCommand(0, 1);
        awaitStatus(status);
    }

    private void awaitStatus(String status) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // that listener calls posted there run; a status never reached fails the assertEquals.
        for (int i = 0; i < 500 && !status.equals(delivered); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(status, delivered);
    }

    @Test
    public void connectsWithTheProfilesSettingsAndShowsIt() throws Exception {
        start(PROFILE, "CONNECTED");

        ShadowVpnServiceBuilder builder = ShadowVpnServiceBuilder.established;
        assertEquals("vpn.example.com", builder.session);
        assertEquals(1400, builder.mtu);
        assertEquals(List.of("10.8.0.2/24", "fd00::2/64"), builder.addresses);
        assertEquals(List.of("0.0.0.0/0", "192.168.10.0/24", "fd01::/64"), builder.routes);
        assertEquals(List.of("10.8.0.1"), builder.dnsServers);
        assertEquals(List.of("vpn.internal"), builder.searchDomains);
        assertTrue(Service.isRunning());

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("VPN (Connected)", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Disconnect", notification.actions[0].title);
    }

    @Test
    public void theDisconnectActionStopsIt() throws Exception {
        start(PROFILE, "CONNECTED");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);

        controller.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);

        awaitStatus("DISCONNECTED");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse(Service.isRunning());
    }

    @Test
    public void revokingStopsIt() throws Exception {
        start(PROFILE, "CONNECTED");

        controller.get().onRevoke();

        awaitStatus("DISCONNECTED");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse(Service.isRunning());
    }

    @Test
    public void aMissingOrBadProfileOrOneThatNeedsCredentialsEndsDisconnected() throws Exception {
        // Three ways to fail before connecting: no profile extra at all, a profile with no remote,
        // which evaluation rejects, and one with auth-user-pass, which turns off autologin so that
        // Client throws CredentialsUnspecifiedException.
        for (String profile : new String[] {null, "client\ndev tun", PROFILE + "\nauth-user-pass"}) {
            start(profile, "DISCONNECTED");
            assertFalse(Service.isRunning());
            controller.destroy();
        }
    }

    @Test
    public void aLayerTwoProfileIsRefusedByTheTunBuilder() throws Exception {
        start(PROFILE.replace("dev tun", "dev tap"), "DISCONNECTED");

        assertEquals(null, ShadowVpnServiceBuilder.established);
    }
}
