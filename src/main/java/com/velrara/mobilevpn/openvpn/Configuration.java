/*
 * Each tun builder callback adds to one list or overwrites one scalar. The lists keep call order
 * and duplicates, while a second setMtu or setSession replaces the first. Until set, mtu is 0 and
 * session is null.
 */
package com.velrara.mobilevpn.openvpn;

import java.util.ArrayList;
import java.util.List;

/**
 * The tunnel settings that the engine's tun builder callbacks gather, applied to a
 * VpnService.Builder in one pass when the interface is established.
 */
public class Configuration {
    public static class Address {
        public final String address;
        public final int prefixLength;

        public Address(String address, int prefixLength) {
            this.address = address;
            this.prefixLength = prefixLength;
        }
    }

    public static class Route {
        public final String destination;
        public final int prefixLength;

        public Route(String destination, int prefixLength) {
            this.destination = destination;
            this.prefixLength = prefixLength;
        }
    }

    public String session;
    public int mtu;
    /**
     * The lists are public and mutable, so whoever applies them reads them directly rather than
     * through getters.
     */
    public List<Address> addresses = new ArrayList<>();
    public List<Route> routes = new ArrayList<>();
    public List<String> dnsServers = new ArrayList<>();
    public List<String> searchDomains = new ArrayList<>();

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void addAddress(String address, int prefixLength) {
        addresses.add(new Address(address, prefixLength));
    }

    public void addRoute(String destination, int prefixLength) {
        routes.add(new Route(destination, prefixLength));
    }

    public void addDnsServer(String address) {
        dnsServers.add(address);
    }

    public void addSearchDomain(String domain) {
        searchDomains.add(domain);
    }
}
