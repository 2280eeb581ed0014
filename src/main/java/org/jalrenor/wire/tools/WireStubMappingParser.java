/*
 * Turns one exchange's wire log lines into a WireMock-style document
 * {"request":{...},"response":{...}}. Lines marked >> go to the request parser and lines marked <<
 * to the response parser, after the bracketed CR/LF text is turned back into real characters. Both
 * parsers call back into this class, which fills the two JSON nodes. The mapping is complete once
 * the response parser reaches EOF. Any exception while handling a line is rethrown as
 * WireStubException.
 */
package org.jalrenor.wire.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.common.Unchecked;

/**
 * WireStubMappingParser.
 * <p>
 * Parses the given Apache HTTP client wire log and translate to a WireMock compatible stub mapping.
 */
@Slf4j
final class WireStubMappingParser implements HttpRequestHandler, HttpResponseHandler {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final String CONTENT_TYPE_JSON_INCLUDING_JFROG_HACK_PATTERN = "application/\\S*json.*";

    /**
     * Each pattern matches the text after the marker, and group 1 is the quoted payload without
     * its quotes.
     */
    private static final Pattern TX_PATTERN = Pattern.compile(">> \"(.*)\"");
    private static final Pattern RX_PATTERN = Pattern.compile("<< \"(.*)\"");

    private static final String JSON_REQUEST = "request";
    private static final String JSON_RESPONSE = "response";

    private static final String JSON_HEADERS = "headers";
    private static final String JSON_NOT_JSON_BODY = "body";
    private static final String JSON_JSON_BODY = "jsonBody";

    private static final String JSON_HTTP_METHOD = "method";
    private static final String JSON_HTTP_URL = "url";

    private static final String JSON_STATUS = "status";

    // JSON_HEADERS.KEY.
    private static final String JSON_EQUAL_TO = "equalTo";
    private static final String JSON_EQUAL_TO_JSON = "equalToJson";

    // JSON_REQUEST.
    private static final String JSON_BODY_PATTERNS = "bodyPatterns";

    private static final String JSON_CASE_INSENSITIVE = "caseInsensitive";

    /**
     * These names are compared in lower case, so Host and HOST are both dropped unless
     * strictHeader is set.
     */
    private static final List<String> IGNORED_HEADERS = Arrays.asList(
            "host",
            "connection",
            "user-agent",
            "content-length"
    );

    private final String name;
    private final boolean strictHeader;

    /**
     * Root tree returned by getWireStubMapping. requestNode and responseNode are its children, so
     * writes through them show up in it.
     */
    private final ObjectNode stubMappingNode;
    private final ObjectNode requestNode;
    private final ObjectNode responseNode;

    private HttpRequestParser requestParser;
    private HttpResponseParser responseParser;

    private boolean complete;

    WireStubMappingParser(String name, boolean strictHeader) {
        this.name = name;
        this.strictHeader = strictHeader;

        stubMappingNode = OBJECT_MAPPER.createObjectNode();
        requestNode = stubMappingNode.putObject(JSON_REQUEST);
        responseNode = stubMappingNode.putObject(JSON_RESPONSE);

        requestParser = new HttpRequestParser(this);
        responseParser = new HttpResponseParser(this);

        complete = false;
    }

    final boolean isComplete() {
        return complete;
    }

    private static String unescapeWireLogSpecialCharacters(String line) {
        // CRLF comes first because replacing [\n] first would turn "[\r][\n]" into "[\r]" plus a
        // raw LF, which the CRLF step no longer matches.
        String unescaped = line.replace(WireLogConstants.WIRE_LOG_CRLF, HttpConstants.HTTP_CRLF);
        unescaped = unescaped.replace(WireLogConstants.WIRE_LOG_LF, HttpConstants.HTTP_LF);

        return unescaped;
    }

    /**
     * Reads with the platform default charset and closes the stream when done.
     */
    void parseHttpWireLog(InputStream wireLogStream) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(wireLogStream))) {
            reader.lines().forEach(this::parseHttpWireLogLine);
        } catch (IOException e) {
            throw new WireStubException(e);
        }
    }

    void parseHttpWireLogLine(String line) {
        try {
            Matcher txMatcher = TX_PATTERN.matcher(line);
            Matcher rxMatcher = RX_PATTERN.matcher(line);

            if (txMatcher.matches()) {
                requestParser.parseLine(unescapeWireLogSpecialCharacters(txMatcher.group(1)));
            } else if (rxMatcher.matches()) {
                responseParser.parseLine(unescapeWireLogSpecialCharacters(rxMatcher.group(1)));

                // Only the response side decides completion. For example, a response with no
                // Content-Length and no chunking completes at its blank line, with no body.
                if (responseParser.parserState == HttpMessageParser.ParserState.EOF) {
                    complete = true;
                }
            } else {
                // Lines that are neither a quoted >> nor a quoted << payload are logged and leave
                // both parsers unchanged.
                log.warn("Not an HTTP wire log line : {}", line);
            }
        } catch (Exception e) {
            // Wrapping lets WireLogParser skip just this key on malformed headers, numbers or
            // bodies.
            throw new WireStubException(e);
        }
    }

    WireStubMapping getWireStubMapping() {
        // Wraps the live tree, not a copy, so any further parsing by this instance would change
        // the returned mapping.
        return new WireStubMapping(name, stubMappingNode);
    }

    @Override
    public void requestMethod(String method) {
        requestNode.put(JSON_HTTP_METHOD, method);
    }

    @Override
    public void requestUrl(String url) {
        requestNode.put(JSON_HTTP_URL, url);
    }

    @Override
    public void requestHeader(String key, String value) {
        if (!strictHeader && IGNORED_HEADERS.contains(key.toLowerCase())) {
            return;
        }

        ObjectNode headersNode;
        // The headers object is created on first use, so a request with no kept headers has no
        // headers field.
        if (!requestNode.has(JSON_HEADERS)) {
            headersNode = requestNode.putObject(JSON_HEADERS);
        } else {
            headersNode = (ObjectNode) requestNode.get(JSON_HEADERS);
        }

        // Each kept header becomes {"equalTo": value, "caseInsensitive": true}. A repeated name
        // replaces the earlier entry, because putObject overwrites the key.
        ObjectNode headerNode = headersNode.putObject(key);
        headerNode.put(JSON_EQUAL_TO, value);
        headerNode.put(JSON_CASE_INSENSITIVE, true);
    }

    @Override
    public void requestBody(String contentType, String body) {
        // putArray replaces any earlier bodyPatterns, leaving one pattern that holds the whole
        // body.
        ArrayNode bodyPatternsNode = requestNode.putArray(JSON_BODY_PATTERNS);
        ObjectNode bodyPatternNode = bodyPatternsNode.addObject();

        // JSON bodies are stored parsed under equalToJson, so the stub carries the JSON value
        // rather than its text.
        if (contentType.matches(CONTENT_TYPE_JSON_INCLUDING_JFROG_HACK_PATTERN)) {
            Unchecked.call(
                    () -> bodyPatternNode.set(JSON_EQUAL_TO_JSON, OBJECT_MAPPER.readTree(body)),
                    WireStubException.class
            );
        } else {
            bodyPatternNode.put(JSON_EQUAL_TO, body);
        }
    }

    @Override
    public void responseStatus(int status) {
        responseNode.put(JSON_STATUS, status);
    }

    @Override
    public void responseHeader(String key, String value) {
        messageHeader(responseNode, key, value);
    }

    @Override
    public void responseBody(String contentType, String body) {
        messageBody(responseNode, contentType, body);
    }

    private void messageHeader(ObjectNode messageNode, String key, String value) {
        ObjectNode headersNode;
        if (!messageNode.has(JSON_HEADERS)) {
            headersNode = messageNode.putObject(JSON_HEADERS);
        } else {
            headersNode = (ObjectNode) messageNode.get(JSON_HEADERS);
        }

        // Response headers are stored as plain strings; a repeated name keeps only the last value.
        headersNode.put(key, value);
    }

    private void messageBody(ObjectNode messageNode, String contentType, String body) {
        // JSON response bodies go under jsonBody as a tree, and others go under body as text.
        if (contentType.matches(CONTENT_TYPE_JSON_INCLUDING_JFROG_HACK_PATTERN)) {
            Unchecked.call(
                    () -> messageNode.set(JSON_JSON_BODY, OBJECT_MAPPER.readTree(body)),
                    WireStubException.class
            );
        } else {
            messageNode.put(JSON_NOT_JSON_BODY, body);
        }
    }
}
