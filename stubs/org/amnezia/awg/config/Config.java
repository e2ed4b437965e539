package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the AmneziaWG tunnel library's config: the INI text of a WireGuard / AmneziaWG
 * tunnel ([Interface] and one [Peer]). Keys are matched case-insensitively.
 */
public final class Config {

    private final Map<String, String> iface;
    private final Map<String, String> peer;

    private Config(Map<String, String> iface, Map<String, String> peer) {
        this.iface = Collections.unmodifiableMap(iface);
        this.peer = Collections.unmodifiableMap(peer);
    }

    /** Parses the INI text; throws IOException when a section or a required key is missing. */
    public static Config parse(InputStream stream) throws IOException {
        Map<String, String> iface = new LinkedHashMap<>();
        Map<String, String> peer = new LinkedHashMap<>();
        Map<String, String> section = null;
        int peers = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String raw;
        int lineNo = 0;
        while ((raw = reader.readLine()) != null) {
            lineNo++;
            String line = raw;
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                String name = line.toLowerCase(Locale.ROOT);
                if (name.equals("[interface]")) {
                    section = iface;
                } else if (name.equals("[peer]")) {
                    // Only the first peer is used; later ones are read past.
                    section = peers++ == 0 ? peer : new LinkedHashMap<>();
                } else {
                    throw new IOException("Unknown section " + line + " at line " + lineNo);
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (section == null || eq <= 0) {
                throw new IOException("Bad config line " + lineNo + ": " + raw);
            }
            section.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
        }
        if (iface.get("privatekey") == null) throw new IOException("[Interface] has no PrivateKey");
        if (peers == 0 || peer.get("publickey") == null) throw new IOException("[Peer] has no PublicKey");
        return new Config(iface, peer);
    }

    /** A value of the [Interface] section, or null. */
    public String getInterfaceValue(String key) {
        return iface.get(key.toLowerCase(Locale.ROOT));
    }

    /** A value of the (first) [Peer] section, or null. */
    public String getPeerValue(String key) {
        return peer.get(key.toLowerCase(Locale.ROOT));
    }
}
