/*
 * Callbacks receiving a parsed HTTP response's status, headers and body.
 */
package org.jalrenor.wire.tools;

public interface HttpResponseHandler {
    void responseStatus(int status);

    void responseHeader(String key, String value);

    void responseBody(String contentType, String body);
}
