/*
 * Response-side parser that reports the numeric status, headers and body to an
 * HttpResponseHandler.
 */
package org.jalrenor.wire.tools;

import java.util.StringTokenizer;

final class HttpResponseParser extends HttpMessageParser {
    private final HttpResponseHandler responseHandler;

    HttpResponseParser(HttpResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    protected void parseFirstLine(String rawHttp) {
        StringTokenizer tokenizer = new StringTokenizer(rawHttp);

        // Skips the protocol token, so "HTTP/1.1 200 OK\r\n" gives status 200. A missing or
        // non-numeric status throws.
        tokenizer.nextToken(); // Skip

        responseHandler.responseStatus(Integer.parseInt(tokenizer.nextToken()));

        // Moves on to headers; the reason phrase is never read.
        parserState = ParserState.HEADERS;
    }

    @Override
    protected void headerEvent(String key, String value) {
        responseHandler.responseHeader(key, value);
    }

    @Override
    protected void bodyEvent(String contentType, String body) {
        responseHandler.responseBody(contentType, body);
    }
}
