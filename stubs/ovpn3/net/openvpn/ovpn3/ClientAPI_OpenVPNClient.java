// Stand-in for the client class of OpenVPN 3's client library, which no registry serves: it reads
// the profile for real, and connect() plays what a server's push would bring, taken from the
// profile's own directives, through the tun builder callbacks. No packets are carried.
package net.openvpn.ovpn3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class ClientAPI_OpenVPNClient {
    private final List<String[]> directives = new ArrayList<>();
    private final CountDownLatch stopped = new CountDownLatch(1);

    public abstract void event(ClientAPI_Event event);
    public abstract boolean tun_builder_set_layer(int layer);
    public abstract boolean tun_builder_set_remote_address(String address, boolean ipv6);
    public abstract boolean tun_builder_add_address(String address, int prefixLength, String gateway, boolean ipv6, boolean net30);
    public abstract boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags);
    public abstract boolean tun_builder_add_route(String address, int prefixLength, int metric, boolean ipv6);
    public abstract boolean tun_builder_exclude_route(String address, int prefixLength, int metric, boolean ipv6);
    public abstract boolean tun_builder_add_dns_server(String address, boolean ipv6);
    public abstract boolean tun_builder_add_search_domain(String domain);
    public abstract boolean tun_builder_set_mtu(int mtu);
    public abstract boolean tun_builder_set_session_name(String session);
    public abstract int tun_builder_establish();
    public abstract void tun_builder_teardown(boolean disconnect);

    // One directive a line, words split on blanks; comments and inline <tag>...</tag> blocks skipped.
    public ClientAPI_EvalConfig eval_config(ClientAPI_Config config) {
        ClientAPI_EvalConfig evaluation = new ClientAPI_EvalConfig();
        String block = null;
        directives.clear();
        for (String line : config.getContent().split("\n")) {
            line = line.trim();
            if (block != null) {
                block = line.equals("</" + block + ">") ? null : block;
            } else if (line.matches("<[^/>]+>")) {
                block = line.substring(1, line.length() - 1);
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                directives.add(line.split("\\s+"));
            }
        }
        if (block != null) {
            evaluation.error = true;
            evaluation.message = "unterminated <" + block + "> block";
        } else if (all("remote").isEmpty()) {
            evaluation.error = true;
            evaluation.message = "remote option not specified";
        }
        evaluation.autologin = all("auth-user-pass").isEmpty();
        return evaluation;
    }

    // Blocks until stop(); ends with DISCONNECTED.
    public void connect() {
        String remote = all("remote").get(0)[1];
        // Only RESOLVE, ASSIGN_IP, ADD_ROUTES, CONNECTED or TUN_SETUP_FAILED, and DISCONNECTED are
        // sent in this stub, whereas OpenVPN 3 also reports steps such as WAIT, CONNECTING and
        // GET_CONFIG.
        event(new ClientAPI_Event("RESOLVE", remote, false));
        if (setUp(remote)) {
            event(new ClientAPI_Event("CONNECTED", remote, false));
            try {
                stopped.await();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        } else {
            event(new ClientAPI_Event("TUN_SETUP_FAILED", "the tun builder refused the settings", true));
        }
        tun_builder_teardown(true);
        event(new ClientAPI_Event("DISCONNECTED", "", false));
    }

    public void stop() {
        stopped.countDown();
    }

    // Each callback in the order a server's push would bring it; the first refusal ends it.
    private boolean setUp(String remote) {
        List<String[]> dev = all("dev");
        if (!tun_builder_set_layer(!dev.isEmpty() && dev.get(0)[1].startsWith("tap") ? 2 : 3)
                || !tun_builder_set_remote_address(remote, remote.contains(":"))
                || !tun_builder_set_session_name(remote)) {
            return false;
        }
        event(new ClientAPI_Event("ASSIGN_IP", "", false));
        for (String[] d : all("ifconfig")) {
            if (!tun_builder_add_address(d[1], prefix(d[2]), null, false, false)) return false;
        }
        for (String[] d : all("ifconfig-ipv6")) {
            String[] address = d[1].split("/");
            if (!tun_builder_add_address(address[0], Integer.parseInt(address[1]), null, true, false)) return false;
        }
        event(new ClientAPI_Event("ADD_ROUTES", "", false));
        for (String[] d : all("redirect-gateway")) {
            List<String> flags = List.of(d);
            // The flags argument is always 0 in this stub, whereas OpenVPN 3 passes the
            // redirect-gateway flags it parsed, such as def1.
            if (!tun_builder_reroute_gw(!flags.contains("!ipv4"), flags.contains("ipv6"), 0)) return false;
        }
        for (String[] d : all("route")) {
            int prefix = d.length > 2 ? prefix(d[2]) : 32;
            // Every route gets metric -1 in this stub, whereas OpenVPN 3 hands on a route's own
            // metric where one is given.
            if (!(d.length > 3 && d[3].equals("net_gateway")
                    ? tun_builder_exclude_route(d[1], prefix, -1, false)
                    : tun_builder_add_route(d[1], prefix, -1, false))) return false;
        }
        for (String[] d : all("route-ipv6")) {
            String[] route = d[1].split("/");
            if (!tun_builder_add_route(route[0], Integer.parseInt(route[1]), -1, true)) return false;
        }
        for (String[] d : all("dhcp-option")) {
            if (!(d[1].startsWith("DNS") ? tun_builder_add_dns_server(d[2], d[2].contains(":"))
                    : !d[1].equals("DOMAIN") || tun_builder_add_search_domain(d[2]))) return false;
        }
        for (String[] d : all("tun-mtu")) {
            if (!tun_builder_set_mtu(Integer.parseInt(d[1]))) return false;
        }
        return tun_builder_establish() >= 0;
    }

    private List<String[]> all(String name) {
        List<String[]> found = new ArrayList<>();
        for (String[] directive : directives) {
            if (directive[0].equals(name)) {
                found.add(directive);
            }
        }
        return found;
    }

    // A dotted netmask such as 255.255.255.0 as a prefix length.
    private static int prefix(String netmask) {
        int bits = 0;
        for (String part : netmask.split("\\.")) {
            bits += Integer.bitCount(Integer.parseInt(part));
        }
        return bits;
    }
}
