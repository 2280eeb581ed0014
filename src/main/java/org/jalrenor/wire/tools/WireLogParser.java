/*
 * Splits an Apache HTTP client wire log into exchanges keyed by the token before each >> or <<
 * marker, and feeds each line to that key's WireStubMappingParser. When a key's response
 * completes, its mapping goes to the optional handler and the key is marked done. A
 * WireStubException also marks the key done, after a warning. Lines of a done key are ignored,
 * including later exchanges that reuse the key.
 */
package org.jalrenor.wire.tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * WireLogParser.
 * <p>
 * Parses the given Apache HTTP client wire log.
 */
@Slf4j
public final class WireLogParser {
    /**
     * For example, a line ending in http-outgoing-0 >> "GET / HTTP/1.1[\r][\n]" gives key
     * http-outgoing-0 and a second group running from >> to the end.
     */
    private static final Pattern LOG_LINE_PREFIX_PATTERN = Pattern.compile("\\S* \\S*.*\\s(\\S*)\\s([<>]{2}\\s.*)");

    private final boolean strictHeader;
    private final WireStubMappingHandler wireStubMappingHandler;

    /**
     * Keys whose mapping finished or failed; entries are never removed.
     */
    private Set<String> processedWireStubMappings = new HashSet<>();
    /**
     * Open parsers per key, created on first use by parserFor.
     */
    private Map<String, WireStubMappingParser> wireStubParsers = new HashMap<>();

    public WireLogParser(boolean strictHeader, WireStubMappingHandler wireStubMappingHandler) {
        this.strictHeader = strictHeader;
        this.wireStubMappingHandler = wireStubMappingHandler;
    }

    public WireLogParser(boolean strictHeader) {
        this(strictHeader, null);
    }

    public void parseHttpWireLogLine(String line) {
        Matcher lineMatcher = LOG_LINE_PREFIX_PATTERN.matcher(line);

        if (lineMatcher.matches()) {
            String stubMappingKey = lineMatcher.group(1);
            if (processedWireStubMappings.contains(stubMappingKey)) {
                // Ignore since already processed.
                return;
            }

            WireStubMappingParser parser = parserFor(stubMappingKey);
            try {
                parser.parseHttpWireLogLine(lineMatcher.group(2));

                if (parser.isComplete()) {
                    processedWireStubMappings.add(stubMappingKey);

                    if (wireStubMappingHandler != null) {
                        // A WireStubException thrown by the handler is also caught below and
                        // logged as a skipped mapping.
                        wireStubMappingHandler.handle(parser.getWireStubMapping());
                    }

                    wireStubParsers.remove(stubMappingKey);
                }
            } catch (WireStubException wse) {
                log.warn("Wire stub mapping {} skipped.", stubMappingKey, wse);
                processedWireStubMappings.add(stubMappingKey);
            }
        } else {
            log.warn("Cannot parse log line : {}", line);
        }
    }

    void parseHttpWireLog(InputStream wireStream) {
        // Reads with the platform default charset and leaves the stream open for the caller to
        // close.
        BufferedReader reader = new BufferedReader(new InputStreamReader(wireStream));

        reader.lines().forEach(this::parseHttpWireLogLine);
    }

    private WireStubMappingParser parserFor(String stubMappingKey) {
        if (!wireStubParsers.containsKey(stubMappingKey)) {
            wireStubParsers.put(stubMappingKey, new WireStubMappingParser(stubMappingKey, strictHeader));
        }

        return wireStubParsers.get(stubMappingKey);
    }
}
