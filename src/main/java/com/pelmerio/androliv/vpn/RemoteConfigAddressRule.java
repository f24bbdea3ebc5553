package com.pelmerio.androliv.vpn;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An address rule of the settings: "address/prefix-length", optionally followed by ":port".
 */
public class RemoteConfigAddressRule {
    private final byte[] address;
    private final int prefixLength;
    private final int port;

    public RemoteConfigAddressRule(String rule) throws UnknownHostException {
        int slash = rule.lastIndexOf('/');
        String[] prefixAndPort = rule.substring(slash + 1).split(":");
        address = InetAddress.getByName(rule.substring(0, slash)).getAddress();
        prefixLength = Integer.parseInt(prefixAndPort[0]);
        port = prefixAndPort.length > 1 ? Integer.parseInt(prefixAndPort[1]) : -1;
    }

    /**
     * True when the first prefix-length bits equal the rule's and, if the rule has a port, the
     * port is the same.
     */
    public boolean Matches(InetAddress inetAddress, int port) {
        byte[] other = inetAddress.getAddress();
        if ((this.port >= 0 && this.port != port) || other.length != address.length) {
            return false;
        }
        for (int bit = 0; bit < prefixLength; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((other[bit / 8] & mask) != (address[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }
}
