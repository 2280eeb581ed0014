/*
 * Builds single lines and whole scripted exchanges whose declared lengths match their bodies, so
 * parsers see complete requests and responses.
 */
package org.jalrenor.wire.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Wire log lines as Apache HTTP client 4 writes them through its org.apache.http.wire logger.
 */
final class WireLogSamples {
    /**
     * The wire logger writes CR and LF as these bracketed escapes rather than raw characters, so
     * this is literal text appended to a payload.
     */
    static final String CRLF = "[\\r][\\n]";

    private WireLogSamples() {
    }

    /**
     * Marker >> is for data the client sends and << for data it receives; the payload is quoted,
     * and everything before the key is fixed.
     */
    static String line(String key, String marker, String payload) {
        return "257 [main] DEBUG org.apache.http.wire - " + key + " " + marker + " \"" + payload + "\"";
    }

    /**
     * A POST with a Content-Length JSON body, answered 201 with a JSON body in two chunks.
     */
    static List<String> jsonExchange(String key) {
        // Content-Length 16 is the length of {"name":"apple"}. Chunk sizes are hex: 8 for {"id":1,
        // and f (15) for the rest. The 0 chunk plus an empty line ends the body.
        return List.of(
                line(key, ">>", "POST /api/items HTTP/1.1" + CRLF),
                line(key, ">>", "Content-Type: application/json; charset=UTF-8" + CRLF),
                line(key, ">>", "Content-Length: 16" + CRLF),
                line(key, ">>", "Host: localhost:8080" + CRLF),
                line(key, ">>", "Connection: Keep-Alive" + CRLF),
                line(key, ">>", "User-Agent: Apache-HttpClient/4.5.14 (Java/17)" + CRLF),
                line(key, ">>", CRLF),
                line(key, ">>", "{\"name\":\"apple\"}"),
                line(key, "<<", "HTTP/1.1 201 Created" + CRLF),
                line(key, "<<", "Content-Type: application/json" + CRLF),
                line(key, "<<", "Transfer-Encoding: chunked" + CRLF),
                line(key, "<<", CRLF),
                line(key, "<<", "8" + CRLF),
                line(key, "<<", "{\"id\":1," + CRLF),
                line(key, "<<", "f" + CRLF),
                line(key, "<<", "\"name\":\"apple\"}" + CRLF),
                line(key, "<<", "0" + CRLF),
                line(key, "<<", CRLF));
    }

    /**
     * A PUT with a text body, answered with the given status line and a text body.
     */
    static List<String> textExchange(String key, String statusLine) {
        // Lengths 4 and 9 match "note" and "not found"; neither body line carries a CRLF, which
        // would count toward the length.
        return List.of(
                line(key, ">>", "PUT /notes/9 HTTP/1.1" + CRLF),
                line(key, ">>", "Content-Type: text/plain" + CRLF),
                line(key, ">>", "Content-Length: 4" + CRLF),
                line(key, ">>", CRLF),
                line(key, ">>", "note"),
                line(key, "<<", statusLine + CRLF),
                line(key, "<<", "Content-Type: text/plain" + CRLF),
                line(key, "<<", "Content-Length: 9" + CRLF),
                line(key, "<<", CRLF),
                line(key, "<<", "not found"));
    }

    /**
     * Copies into a new ArrayList because List.of results cannot be added to; the result keeps
     * first's lines before second's.
     */
    static List<String> concat(List<String> first, List<String> second) {
        List<String> lines = new ArrayList<>(first);
        lines.addAll(second);
        return lines;
    }
}
