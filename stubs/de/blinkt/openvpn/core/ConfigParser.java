/*
 * Keeps each plain option line as its whitespace-split words and takes the server name from the
 * first remote. Unlike the OpenVPN for Android parser, it honours no quoting and drops the
 * contents of inline blocks instead of keeping them as the option's value.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN core's config parser (the core is not served). It reads an .ovpn text:
 * one option per line with its arguments, comments after # or ;, and inline files such as
 * &lt;ca&gt;...&lt;/ca&gt;. A profile needs a remote.
 */
public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, List<String[]>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">")) {
                String end = "</" + line.substring(1);
                String inner;
                do {
                    inner = lines.readLine();
                    if (inner == null) {
                        throw new ConfigParseError("No " + end + " in the config");
                    }
                } while (!inner.trim().equals(end));
                continue;
            }
            String[] words = line.split("\\s+");
            options.computeIfAbsent(words[0], key -> new ArrayList<>()).add(words);
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String[]> remotes = options.get("remote");
        if (remotes == null || remotes.get(0).length < 2) {
            throw new ConfigParseError("No remote in the config");
        }
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remotes.get(0)[1];
        return profile;
    }
}
