/*
 * Callbacks receiving a parsed HTTP request's parts in wire order.
 */
package org.jalrenor.wire.tools;

public interface HttpRequestHandler {
    void requestMethod(String method);

    void requestUrl(String url);

    void requestHeader(String key, String value);

    void requestBody(String contentType, String body);
}
