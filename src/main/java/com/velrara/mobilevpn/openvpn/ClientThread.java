/*
 * Sits between the engine and the VPN side: Client builds one, evaluates the profile with it, and
 * runs it as the body of an "OpenVPN" thread, so event and tun builder callbacks arrive on that
 * thread. Both setters have to be called before run(). event() reads context and every tun builder
 * callback reads tunBuilder with no null check, so a missing one ends in a NullPointerException on
 * the engine thread. Route callbacks lose their metric on the way; all other arguments and results
 * pass through unchanged.
 */
package com.velrara.mobilevpn.openvpn;

import android.content.Context;
import android.util.Log;

import net.openvpn.ovpn3.ClientAPI_Event;
import net.openvpn.ovpn3.ClientAPI_OpenVPNClient;

/**
 * The OpenVPN engine, run on its own thread: its events are written to the OPENVPN preferences
 * under OPENVPN_STATUS, and its tun builder callbacks are handed on to a TunBuilder.
 */
public class ClientThread extends ClientAPI_OpenVPNClient implements Runnable {
    /**
     * Mirrors the engine's tun builder callbacks one for one, except that the add and exclude
     * route methods have no metric parameter; a false result refuses that setting to the engine.
     */
    public interface TunBuilder {
        boolean tun_builder_set_layer(int layer);
        boolean tun_builder_set_remote_address(String address, boolean ipv6);
        boolean tun_builder_add_address(String address, int prefixLength, String gateway, boolean ipv6, boolean net30);
        boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags);
        boolean tun_builder_add_route(String address, int prefixLength, boolean ipv6);
        boolean tun_builder_exclude_route(String address, int prefixLength, boolean ipv6);
        boolean tun_builder_add_dns_server(String address, boolean ipv6);
        boolean tun_builder_add_search_domain(String domain);
        boolean tun_builder_set_mtu(int mtu);
        boolean tun_builder_set_session_name(String session);
        int tun_builder_establish();
        void tun_builder_teardown(boolean disconnect);
    }

    private static final String TAG = ClientThread.class.getSimpleName();

    private TunBuilder tunBuilder;
    private Context context;

    public void setTunBuilder(TunBuilder tunBuilder) {
        this.tunBuilder = tunBuilder;
    }

    public void setApplicationContext(Context context) {
        this.context = context;
    }

    // Blocks until stop() is called or the connection fails.
    @Override
    public void run() {
        connect();
    }

    @Override
    public void event(ClientAPI_Event event) {
        // With name CONNECTED, info vpn.example.com and no error flag, this logs "event: CONNECTED
        // vpn.example.com"; an error flag appends " (error)".
        Log.i(TAG, String.format("event: %s %s%s", event.getName(), event.getInfo(), event.getError() ? " (error)" : ""));

        // Only the event name is stored, replacing the previous one. commit() writes synchronously
        // on the engine thread, so the status is saved before the engine goes on to its next step.
        context.getSharedPreferences(Service.OPENVPN, Context.MODE_PRIVATE).edit()
                .putString(Service.OPENVPN_STATUS, event.getName())
                .commit();
    }

    @Override
    public boolean tun_builder_set_layer(int layer) {
        return tunBuilder.tun_builder_set_layer(layer);
    }

    @Override
    public boolean tun_builder_set_remote_address(String address, boolean ipv6) {
        return tunBuilder.tun_builder_set_remote_address(address, ipv6);
    }

    @Override
    public boolean tun_builder_add_address(String address, int prefixLength, String gateway, boolean ipv6, boolean net30) {
        return tunBuilder.tun_builder_add_address(address, prefixLength, gateway, ipv6, net30);
    }

    @Override
    public boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags) {
        return tunBuilder.tun_builder_reroute_gw(ipv4, ipv6, flags);
    }

    @Override
    public boolean tun_builder_add_route(String address, int prefixLength, int metric, boolean ipv6) {
        // The metric is dropped here because TunBuilder takes none, so every route reaches it
        // without one; exclude_route below does the same.
        return tunBuilder.tun_builder_add_route(address, prefixLength, ipv6);
    }

    @Override
    public boolean tun_builder_exclude_route(String address, int prefixLength, int metric, boolean ipv6) {
        return tunBuilder.tun_builder_exclude_route(address, prefixLength, ipv6);
    }

    @Override
    public boolean tun_builder_add_dns_server(String address, boolean ipv6) {
        return tunBuilder.tun_builder_add_dns_server(address, ipv6);
    }

    @Override
    public boolean tun_builder_add_search_domain(String domain) {
        return tunBuilder.tun_builder_add_search_domain(domain);
    }

    @Override
    public boolean tun_builder_set_mtu(int mtu) {
        return tunBuilder.tun_builder_set_mtu(mtu);
    }

    @Override
    public boolean tun_builder_set_session_name(String session) {
        return tunBuilder.tun_builder_set_session_name(session);
    }

    @Override
    public int tun_builder_establish() {
        return tunBuilder.tun_builder_establish();
    }

    @Override
    public void tun_builder_teardown(boolean disconnect) {
        tunBuilder.tun_builder_teardown(disconnect);
    }
}
