/*
 * Request-side parser that forwards the method, URL, headers and body to an HttpRequestHandler.
 */
package org.jalrenor.wire.tools;

import java.util.StringTokenizer;

final class HttpRequestParser extends HttpMessageParser {
    private final HttpRequestHandler requestHandler;

    HttpRequestParser(HttpRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    @Override
    protected void parseFirstLine(String rawHttp) {
        // The default delimiters include CR and LF, so "GET /items HTTP/1.1\r\n" gives method GET
        // and URL /items; the protocol token is never read.
        StringTokenizer tokenizer = new StringTokenizer(rawHttp);

        requestHandler.requestMethod(tokenizer.nextToken());
        requestHandler.requestUrl(tokenizer.nextToken());

        // Without this switch every later line would be parsed as a request line.
        parserState = ParserState.HEADERS;
    }

    @Override
    protected void headerEvent(String key, String value) {
        requestHandler.requestHeader(key, value);
    }

    @Override
    protected void bodyEvent(String contentType, String body) {
        requestHandler.requestBody(contentType, body);
    }
}
