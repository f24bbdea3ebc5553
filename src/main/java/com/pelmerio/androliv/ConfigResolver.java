/*
 * Turns a Properties object into the filter's rules. The constructor splits each list setting and
 * compiles every entry into a regex Pattern or a RemoteConfigAddressRule, and the getters return
 * those prepared arrays. Scalar settings are looked up in the kept Properties on each call through
 * getSetting. These are the two flags, the filter type, and the ports and host that other classes
 * read.
 */
package com.pelmerio.androliv;

import com.pelmerio.androliv.vpn.RemoteConfigAddressRule;

import java.net.UnknownHostException;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The filter's settings, read once from the settings file (assets/config.properties). A list
 * setting holds its entries separated by white space; an unset list is empty.
 */
public class ConfigResolver implements IConfigResolver {
    private final Properties settings;
    private final Pattern[] bypassedDomainPatterns;
    private final Pattern[] bypassedMMSDomainPatterns;
    private final Pattern[] whatsappDomainPatterns;
    private final Pattern[] bypassedUserAgentPatterns;
    private final Pattern[] blockedUserAgentPatterns;
    private final Pattern[] blockedUserAgentDomainPatterns;
    private final RemoteConfigAddressRule[] bypassedAddressRules;
    private final RemoteConfigAddressRule[] whatsappAddressRules;

    /**
     * A malformed entry stops construction, so no partly built resolver exists. A bad regex throws
     * PatternSyntaxException, and an address InetAddress cannot resolve throws
     * UnknownHostException.
     */
    public ConfigResolver(Properties settings) throws UnknownHostException {
        this.settings = settings;
        bypassedDomainPatterns = patterns("bypassed.domains");
        bypassedMMSDomainPatterns = patterns("bypassed.mms.domains");
        whatsappDomainPatterns = patterns("whatsapp.domains");
        bypassedUserAgentPatterns = patterns("bypassed.user.agents");
        blockedUserAgentPatterns = patterns("blocked.user.agents");
        blockedUserAgentDomainPatterns = patterns("blocked.user.agent.domains");
        bypassedAddressRules = addressRules("bypassed.addresses");
        whatsappAddressRules = addressRules("whatsapp.addresses");
    }

    public String getSetting(String name) {
        // A missing setting yields the default "" and trimming strips surrounding white space, so
        // " 8080 " becomes "8080".
        return settings.getProperty(name, "").trim();
    }

    private String[] list(String name) {
        String value = getSetting(name);
        // The empty check matters because splitting an empty string gives one empty element, which
        // would compile into a pattern matching the empty string. For example, "a  b\tc" splits
        // into the three entries a, b and c.
        return value.isEmpty() ? new String[0] : value.split("\\s+");
    }

    private Pattern[] patterns(String name) {
        String[] values = list(name);
        Pattern[] patterns = new Pattern[values.length];
        for (int i = 0; i < values.length; i++) {
            // Entries compile with no flags, so matching is case-sensitive unless an entry carries
            // an inline flag such as (?i).
            patterns[i] = Pattern.compile(values[i]);
        }
        return patterns;
    }

    private RemoteConfigAddressRule[] addressRules(String name) throws UnknownHostException {
        String[] values = list(name);
        RemoteConfigAddressRule[] rules = new RemoteConfigAddressRule[values.length];
        for (int i = 0; i < values.length; i++) {
            rules[i] = new RemoteConfigAddressRule(values[i]);
        }
        return rules;
    }

    @Override
    public Pattern[] getBypassedDomainPatterns() {
        return bypassedDomainPatterns;
    }

    @Override
    public Pattern[] getBypassedMMSDomainPatterns() {
        return bypassedMMSDomainPatterns;
    }

    @Override
    public Pattern[] getWhatsappDomainPatterns() {
        return whatsappDomainPatterns;
    }

    @Override
    public Pattern[] getBypassedUserAgentPatterns() {
        return bypassedUserAgentPatterns;
    }

    @Override
    public Pattern[] getBlockedUserAgentPatterns() {
        return blockedUserAgentPatterns;
    }

    @Override
    public Pattern[] getBlockedUserAgentDomainPatterns() {
        return blockedUserAgentDomainPatterns;
    }

    @Override
    public RemoteConfigAddressRule[] getBypassedAddressRules() {
        return bypassedAddressRules;
    }

    @Override
    public RemoteConfigAddressRule[] getWhatsappAddressRules() {
        return whatsappAddressRules;
    }

    @Override
    public boolean getWhatsAppVideosStatus() {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so unset, "yes" or
        // "1" all give false.
        return Boolean.parseBoolean(getSetting("whatsapp.videos"));
    }

    @Override
    public boolean isDeviceSupported() {
        return Boolean.parseBoolean(getSetting("device.supported"));
    }

    @Override
    public String getFilterType() {
        return getSetting("filter.type");
    }
}
