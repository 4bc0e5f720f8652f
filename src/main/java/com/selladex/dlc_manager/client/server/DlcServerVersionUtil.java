/*
 * Extracts a base version and a DLC version from text shaped like "1.20.1+2.3", returning them as
 * an immutable pair, or null when no such pair is present.
 */
package com.selladex.dlc_manager.client.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlcServerVersionUtil {
    // Matches "<base>+<dlc>", each part starting with a digit
    private static final Pattern VERSION_PATTERN = Pattern.compile(
            "([0-9][A-Za-z0-9._-]*)\\+([0-9][A-Za-z0-9._-]*)"
    );

    private DlcServerVersionUtil() {
    }

    /**
     * Returns null for null, blank or unmatched input, so callers must check the result.
     */
    public static VersionPair parse(String version) {
        if (version == null || version.isBlank()) {
            return null;
        }

        Matcher matcher = VERSION_PATTERN.matcher(version);
        // find() accepts the pair anywhere in the text, so "server-1.20.1+2.3" yields base
        // "1.20.1" and dlc "2.3".
        if (!matcher.find()) {
            return null;
        }

        String base = matcher.group(1);
        String dlc = matcher.group(2);
        if (base == null || base.isBlank() || dlc == null || dlc.isBlank()) {
            return null;
        }

        return new VersionPair(base, dlc);
    }

    public static final class VersionPair {
        public final String base;
        public final String dlc;

        public VersionPair(String base, String dlc) {
            this.base = base;
            this.dlc = dlc;
        }
    }
}
