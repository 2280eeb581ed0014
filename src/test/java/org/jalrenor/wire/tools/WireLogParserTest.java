/*
 * Feeds Apache wire log lines to a parser one at a time and checks which stub mappings it hands on
 * once each exchange completes. Most tests collect the mappings in a list through the handler
 * given to the constructor. The last test passes a writer instead and checks the files on disk.
 */
package org.jalrenor.wire.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WireLogParserTest {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final List<WireStubMapping> mappings = new ArrayList<>();
    /**
     * The handler receives each completed exchange and appends it to mappings in order, so index 0
     * is the first exchange finished.
     */
    private final WireLogParser parser = new WireLogParser(false, mappings::add);

    private void parse(List<String> lines) {
        lines.forEach(parser::parseHttpWireLogLine);
    }

    @Test
    void embeddedParserHandsEachCompletedExchangeToItsHandler() throws Exception {
        parse(WireLogSamples.textExchange("http-outgoing-3", "HTTP/1.1 404 Not Found"));

        assertEquals(1, mappings.size());
        assertEquals("http-outgoing-3", mappings.get(0).getName());
        // Request headers become case-insensitive equalTo patterns and the request Content-Length
        // is left out. The response keeps both headers as plain values and the text body as body.
        assertEquals(OBJECT_MAPPER.readTree("{\"request\":{\"method\":\"PUT\",\"url\":\"/notes/9\","
                + "\"headers\":{\"Content-Type\":{\"equalTo\":\"text/plain\",\"caseInsensitive\":true}},"
                + "\"bodyPatterns\":[{\"equalTo\":\"note\"}]},"
                + "\"response\":{\"status\":404,"
                + "\"headers\":{\"Content-Type\":\"text/plain\",\"Content-Length\":\"9\"},"
                + "\"body\":\"not found\"}}"), mappings.get(0).getJsonNode());
    }

    @Test
    void linesThatAreNoWireLinesAndFailingExchangesAreSkipped() {
        // Neither this plain line nor the next, which comes from the headers logger rather than
        // the wire logger, counts toward an exchange, so the later http-outgoing-1 exchange still
        // parses whole.
        parser.parseHttpWireLogLine("Connection established");
        parser.parseHttpWireLogLine("257 [main] DEBUG org.apache.http.headers - http-outgoing-1 >> Host: x");
        // A status line without a numeric code makes this exchange fail: it yields no mapping and
        // does not stop the next exchange.
        parse(WireLogSamples.textExchange("http-outgoing-0", "HTTP/1.1 abc"));
        parse(WireLogSamples.textExchange("http-outgoing-1", "HTTP/1.1 404 Not Found"));

        assertEquals(1, mappings.size());
        assertEquals("http-outgoing-1", mappings.get(0).getName());
    }

    @Test
    void keyReusedAfterItsExchangeCompletedYieldsOnlyTheFirst() {
        // Both exchanges share one key, and only the first, the POST, is handed on; the PUT that
        // follows is dropped.
        parse(WireLogSamples.concat(WireLogSamples.jsonExchange("http-outgoing-0"),
                WireLogSamples.textExchange("http-outgoing-0", "HTTP/1.1 404 Not Found")));

        assertEquals(1, mappings.size());
        assertEquals("POST", mappings.get(0).getJsonNode().at("/request/method").asText());
    }

    @Test
    void contentLengthBodySpreadOverLinesKeepsTheCrlfsItCounts() {
        String key = "http-outgoing-0";
        // Content-Length 4 is met by a, CR, LF and b, so the escaped CRLF on a body line is body
        // content, not a line end.
        parse(List.of(
                WireLogSamples.line(key, ">>", "GET /notes HTTP/1.1" + WireLogSamples.CRLF),
                WireLogSamples.line(key, ">>", WireLogSamples.CRLF),
                WireLogSamples.line(key, "<<", "HTTP/1.1 200 OK" + WireLogSamples.CRLF),
                WireLogSamples.line(key, "<<", "Content-Length: 4" + WireLogSamples.CRLF),
                WireLogSamples.line(key, "<<", WireLogSamples.CRLF),
                WireLogSamples.line(key, "<<", "a" + WireLogSamples.CRLF),
                WireLogSamples.line(key, "<<", "b")));

        assertEquals(1, mappings.size());
        assertEquals("a\r\nb", mappings.get(0).getJsonNode().at("/response/body").asText());
    }

    @Test
    void exchangeThatCannotBeWrittenIsSkippedWhileTheNextIsWritten(@TempDir Path dir) throws Exception {
        // A regular file named POST keeps the directory for the first exchange from being made, so
        // that write fails while the PUT exchange still gets its own directory.
        Files.createFile(dir.resolve("POST"));
        WireLogParser writingParser = new WireLogParser(false, new WireStubMappingWriter(
                dir.resolve("@{/request/method}").toString(), "%n.json", new OutputPathResolver(), new OutputPathResolver()));

        WireLogSamples.concat(WireLogSamples.jsonExchange("http-outgoing-0"),
                WireLogSamples.textExchange("http-outgoing-1", "HTTP/1.1 404 Not Found"))
                .forEach(writingParser::parseHttpWireLogLine);

        assertTrue(Files.isRegularFile(dir.resolve("PUT/http-outgoing-1.json")));
    }
}
