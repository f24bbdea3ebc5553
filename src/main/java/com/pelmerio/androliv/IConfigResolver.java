/*
 * The read-only view of the filter settings that PelmerioModule binds as a singleton. It offers
 * domain, user-agent and address rule sets as prepared arrays, plus two flags and the filter type.
 */
package com.pelmerio.androliv;

import com.pelmerio.androliv.vpn.RemoteConfigAddressRule;

import java.util.regex.Pattern;

public interface IConfigResolver {
    Pattern[] getBypassedDomainPatterns();

    Pattern[] getBypassedMMSDomainPatterns();

    Pattern[] getWhatsappDomainPatterns();

    Pattern[] getBypassedUserAgentPatterns();

    Pattern[] getBlockedUserAgentPatterns();

    Pattern[] getBlockedUserAgentDomainPatterns();

    RemoteConfigAddressRule[] getBypassedAddressRules();

    RemoteConfigAddressRule[] getWhatsappAddressRules();

    boolean getWhatsAppVideosStatus();

    boolean isDeviceSupported();

    String getFilterType();
}
