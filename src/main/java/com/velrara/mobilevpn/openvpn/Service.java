/*
 * Runs an Android VPN service that receives OpenVPN configuration text in a start intent and hands
 * it to a Client. It also acts as the tunnel builder that Client calls back into: the
 * tun_builder_* methods collect addresses, routes, DNS, MTU and session into a Configuration, and
 * tun_builder_establish turns that into a real interface. Status strings go into a private
 * preferences file, and the service listens to that file to mirror each status in a foreground
 * notification. A fresh Configuration is made in connect and set to null in disconnect, so the
 * builder callbacks must fall between those two calls.
 */
package com.velrara.mobilevpn.openvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Implementing TunBuilder lets the client call the tun_builder_* methods below on this instance.
 * Implementing the preference listener lets status writes come back here to update the
 * notification.
 */
public class Service extends VpnService implements ClientThread.TunBuilder, SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String OPENVPN = "com.velrara.mobilevpn.OpenVPN";

    public static final String OPENVPN_CONFIGURATION = OPENVPN + ".CONFIGURATION";
    public static final String OPENVPN_CONNECT = OPENVPN + ".CONNECT";
    public static final String OPENVPN_DISCONNECT = OPENVPN + ".DISCONNECT";
    public static final String OPENVPN_STATUS = OPENVPN + ".STATUS";

    private static final String TAG = Service.class.getSimpleName();
    /**
     * Static and volatile so other code can read it through isRunning() without holding the
     * service instance. It turns true at the start of connect, before any client exists.
     */
    private static volatile boolean isRunning = false;

    private static final String NOTIFICATION_CHANNEL_ID = OPENVPN + ".notification";
    /**
     * Shared across calls so the channel and Disconnect action are built once per connection;
     * hideNotification resets both this builder and notificationId, with 0 meaning nothing is
     * posted.
     */
    private static volatile Notification.Builder notificationBuilder = null;
    private static volatile int notificationId = 0;

    private Client client;
    private Configuration configuration;

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * isRunning and the new Configuration are set before the Client is built, so tun_builder
     * callbacks and status changes made during connect find a target. The listener is registered
     * before CONNECTING is written, so that write already reaches onSharedPreferenceChanged and
     * yields a "VPN (Connecting)" notification.
     */
    private void connect(String textConfiguration) {
        isRunning = true;
        configuration = new Configuration();

        try {
            Log.i(TAG, "OpenVPN Client: creating...");
            client = new Client(textConfiguration);
            client.setTunBuilder(this);
            client.setApplicationContext(getApplicationContext());
            Log.i(TAG, "OpenVPN Client: created");

            Log.i(TAG, "OpenVPN Client: connecting...");
            getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            updateOpenVpnStatus("CONNECTING");
            client.connect();
        } catch (Client.ConfigurationException | Client.CredentialsUnspecifiedException exception) {
            Log.e(TAG, String.format("Unable to connect: %s", exception.getMessage()));
            disconnect();
        }
    }

    /**
     * Unregistering first keeps the status writes and teardown below from calling showNotification
     * again. DISCONNECTED is written only on the early-return branch.
     */
    private void disconnect() {
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        hideNotification();

        // client is null when disconnect runs a second time, for example from onDestroy after the
        // Disconnect action already stopped the client.
        if (client == null) {
            Log.i(TAG, "OpenVPN Client: already disconnected");
            isRunning = false;
            updateOpenVpnStatus("DISCONNECTED");
            return;
        }

        Log.i(TAG, "OpenVPN Client: disconnecting...");
        client.stop();
        Log.i(TAG, "OpenVPN Client: disconnected");

        client = null;
        configuration = null;
        isRunning = false;

        stopForeground(true);
    }

    /**
     * Passing null removes the key; the listener then reads null for it and ignores the change.
     * commit writes synchronously, so the file holds the new value when this returns.
     */
    private void updateOpenVpnStatus(String status) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        if (status == null) {
            editor.remove(OPENVPN_STATUS);
        } else {
            editor.putString(OPENVPN_STATUS, status);
        }

        editor.commit();
    }

    /**
     * Only the first call after hideNotification builds the channel, content intent and Disconnect
     * action; later calls just retitle and repost with the same id.
     */
    private void showNotification(String status) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationBuilder == null) {
            Context context = getApplicationContext();

            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            Intent launchActivity = packageManager.getLaunchIntentForPackage(packageName);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchActivity, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentIntent(contentIntent)

                    // Alert the User only once
                    .setOnlyAlertOnce(true)

                    // Notification Not Swipeable
                    .setOngoing(true);

            // Default NotificationID; startForeground needs one that is not zero
            notificationId = 1;

            // Create an Android Notification Channel on Android versions supporting channels
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Connection Active");
                manager.createNotificationChannel(channel);

                // From Android O onward a notification without a channel id is not shown, so the
                // id is set on the shared builder here.
                notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                notificationId = channel.hashCode();
            }

            // Tapping Disconnect sends OPENVPN_DISCONNECT back to this service, where
            // onStartCommand sees the action and calls disconnect.
            Intent disconnectIntent = new Intent(this, Service.class);
            disconnectIntent.setAction(OPENVPN_DISCONNECT);
            PendingIntent disconnectPendingIntent = PendingIntent.getService(this, 0, disconnectIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Action disconnectAction = new Notification.Action.Builder(
                    Icon.createWithResource(context, android.R.drawable.ic_media_pause),
                    "Disconnect",
                    disconnectPendingIntent
            ).build();

            notificationBuilder.addAction(disconnectAction);
        }

        notificationBuilder.setContentTitle(String.format("VPN (%s)", status));

        Notification notification = notificationBuilder.build();

        // Reposting under the same id updates the notification in place. setOnlyAlertOnce keeps
        // each status change from alerting again, and startForeground keeps the service in the
        // foreground while the tunnel is up.
        manager.notify(notificationId, notification);
        startForeground(notificationId, notification);
    }

    /**
     * cancelAll removes every notification this app has posted, not just the VPN one. Clearing the
     * builder makes the next connection rebuild its channel and action.
     */
    private void hideNotification() {
        stopForeground(true);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();

        notificationBuilder = null;
        notificationId = 0;
    }

    /**
     * Status writers and the listener share this one private file; any string written to it, under
     * any key, reaches onSharedPreferenceChanged.
     */
    private SharedPreferences getSharedPreferences() {
        return getApplicationContext().getSharedPreferences(OPENVPN, Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null && OPENVPN_DISCONNECT.equals(intent.getAction())) {
            disconnect();
            return START_NOT_STICKY;
        }

        String openVpnConfiguration = intent != null ? intent.getStringExtra(OPENVPN_CONFIGURATION) : null;

        if (openVpnConfiguration == null) {
            Log.e(TAG, "Did not receive an OpenVPN Configuration");
            updateOpenVpnStatus("DISCONNECTED");
            return START_NOT_STICKY;
        }

        connect(openVpnConfiguration);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        disconnect();
    }

    @Override
    public void onRevoke() {
        super.onRevoke();

        disconnect();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Every change in the preferences file arrives here; keys that hold no string are ignored,
        // and so are changes delivered after disconnect, which were posted before it unregistered.
        String status = preferences.getString(key, null);

        if (status == null || !isRunning) {
            return;
        }

        // Each underscore-separated word is capitalized, and "ip" is written as "IP". For example,
        // "ASSIGN_IP" becomes "assign", "ip" and then "Assign IP", giving the title "VPN (Assign
        // IP)". Status must not hold empty segments, because substring(0,1) on an empty word
        // throws.
        String formattedStatus = Arrays.stream(status.split("_"))
                .map(String::toLowerCase)
                .map(word -> word.equals("ip") ? "IP" : word.substring(0,1).toUpperCase() + word.substring(1))
                .collect(Collectors.joining(" "));

        showNotification(formattedStatus);
    }

    @Override
    public boolean tun_builder_set_layer(int layer) {
        Log.d(TAG, String.format("tun_builder_set_layer: layer: %d", layer));

        // Layer 3 is an IP tunnel, the only kind a VpnService interface carries. Returning false
        // reports any other layer as unsupported.
        if (layer == 3) {
            return true;
        }

        return false;
    }

    @Override
    public boolean tun_builder_set_remote_address(String address, boolean ipv6) {
        Log.d(TAG, String.format("tun_builder_set_remote_address: address: %s", address));
        Log.d(TAG, String.format("tun_builder_set_remote_address: ipv6: %b", ipv6));
        Log.d(TAG, "tun_builder_set_remote_address: Not Yet Implemented");

        // Default MTU
        configuration.setMtu(1500);

        // The 1500 set here and a value from tun_builder_set_mtu go into the same field, so
        // whichever call comes last sets the MTU used at establish.
        return true;
    }

    @Override
    public boolean tun_builder_add_address(String address, int prefixLength, String gateway, boolean ipv6, boolean net30) {
        Log.d(TAG, String.format("tun_builder_add_address: address: %s", address));
        Log.d(TAG, String.format("tun_builder_add_address: prefix_length: %d", prefixLength));
        Log.d(TAG, String.format("tun_builder_add_address: gateway: %s", gateway));
        Log.d(TAG, String.format("tun_builder_add_address: ipv6: %b", ipv6));
        Log.d(TAG, String.format("tun_builder_add_address: net30: %b", net30));

        // Only address and prefix length are kept; gateway, ipv6 and net30 are logged and then
        // dropped.
        configuration.addAddress(address, prefixLength);

        return true;
    }

    @Override
    public boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags) {
        Log.d(TAG, String.format("tun_builder_reroute_gw: ipv4: %b", ipv4));
        Log.d(TAG, String.format("tun_builder_reroute_gw: ipv6: %b", ipv6));
        Log.d(TAG, String.format("tun_builder_reroute_gw: flags: %d", flags));

        if (ipv4) {
            configuration.addRoute("0.0.0.0", 0);
        }

        if (ipv6) {
            configuration.addRoute("::", 0);
        }

        return true;
    }

    @Override
    public boolean tun_builder_add_route(String address, int prefixLength, boolean ipv6) {
        Log.d(TAG, String.format("tun_builder_add_route: address: %s", address));
        Log.d(TAG, String.format("tun_builder_add_route: prefix_length: %d", prefixLength));
        Log.d(TAG, String.format("tun_builder_add_route: ipv6: %b", ipv6));

        configuration.addRoute(address, prefixLength);

        return true;
    }

    @Override
    public boolean tun_builder_exclude_route(String address, int prefixLength, boolean ipv6) {
        Log.d(TAG, String.format("tun_builder_exclude_route: address: %s", address));
        Log.d(TAG, String.format("tun_builder_exclude_route: prefix_length: %d", prefixLength));
        Log.d(TAG, String.format("tun_builder_exclude_route: ipv6: %b", ipv6));

        Log.d(TAG, "tun_builder_exclude_route: Not Yet Implemented");

        return true;
    }

    @Override
    public boolean tun_builder_add_dns_server(String address, boolean ipv6) {
        Log.d(TAG, String.format("tun_builder_add_dns_server: address: %s", address));
        Log.d(TAG, String.format("tun_builder_add_dns_server: ipv6: %b", ipv6));

        // Only the address string is stored; the ipv6 flag is not needed because
        // VpnService.Builder.addDnsServer accepts both families.
        configuration.addDnsServer(address);

        return true;
    }

    @Override
    public boolean tun_builder_add_search_domain(String domain) {
        Log.d(TAG, String.format("tun_builder_add_search_domain: domain: %s", domain));

        configuration.addSearchDomain(domain);

        return true;
    }

    @Override
    public boolean tun_builder_set_mtu(int mtu) {
        Log.d(TAG, String.format("tun_builder_set_mtu: mtu: %d", mtu));

        configuration.setMtu(mtu);

        return true;
    }

    @Override
    public boolean tun_builder_set_session_name(String session) {
        Log.d(TAG, String.format("tun_builder_set_session_name: name: %s", session));

        configuration.setSession(session);

        return true;
    }

    @Override
    public int tun_builder_establish() {
        Log.d(TAG, "tun_builder_establish");

        // VpnService.Builder is an inner class, so this constructor binds the builder to this
        // service instance.
        VpnService.Builder builder = new VpnService.Builder();
        builder.setSession(configuration.session);
        builder.setMtu(configuration.mtu);

        // Process all configuration entries added via the tun_builder interface
        for (Configuration.Address address : configuration.addresses) {
            builder.addAddress(address.address, address.prefixLength);
        }

        for (Configuration.Route route : configuration.routes) {
            builder.addRoute(route.destination, route.prefixLength);
        }

        for (String server : configuration.dnsServers) {
            builder.addDnsServer(server);
        }

        for (String domain : configuration.searchDomains) {
            builder.addSearchDomain(domain);
        }

        // Add App Store Blacklist
        String googlePlayApplicationId = "com.android.vending";

        try {
            Log.d(TAG, String.format("Blacklisting '%s' from the VPN Service", googlePlayApplicationId));
            // Excluding this package makes its traffic bypass the tunnel. If the package is not
            // installed, the exception is logged and the interface is still established without
            // the exclusion.
            builder.addDisallowedApplication(googlePlayApplicationId);
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e(TAG, String.format("Cannot blacklist '%s' from the VPN Service: %s", googlePlayApplicationId, exception.getMessage()));
        }

        ParcelFileDescriptor fileDescriptor = null;
        try {
            // establish returns null when the app has not been granted VPN permission, and throws
            // on invalid settings. In both cases fileDescriptor stays null and -1 is returned.
            fileDescriptor = builder.establish();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException exception) {
            Log.e(TAG, String.format("Cannot establish VPN interface: %s", exception.getMessage()));
            // isRunning is still true at this point, so the listener turns this write into a "VPN
            // (Disconnected)" notification rather than removing it.
            updateOpenVpnStatus("DISCONNECTED");
        }

        // No interface could be established
        if (fileDescriptor == null) {
            return -1;
        }

        // detachFd hands the raw descriptor number to the caller, and the ParcelFileDescriptor no
        // longer closes it, so closing it is the caller's job.
        return fileDescriptor.detachFd();
    }

    @Override
    public void tun_builder_teardown(boolean disconnect) {
        Log.d(TAG, String.format("tun_builder_teardown: disconnect: %b", disconnect));
    }
}
