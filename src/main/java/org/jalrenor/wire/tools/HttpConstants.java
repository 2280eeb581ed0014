package org.jalrenor.wire.tools;

/**
 * Header names and line terminators shared by the HTTP parsers. Users compare header names
 * ignoring case.
 */
public final class HttpConstants {
    private static final String HTTP_CR = "\r";
    public static final String HTTP_LF = "\n";
    public static final String HTTP_CRLF = HTTP_CR + HTTP_LF;

    public static final String HTTP_CONTENT_LENGTH = "Content-Length";
    public static final String HTTP_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_ANY_CONTENT_TYPE = "*/*";

    public static final String HTTP_TRANSFER_ENCODING = "Transfer-Encoding";
    public static final String HTTP_TRANSFER_ENCODING_CHUNKED = "chunked";

    private HttpConstants() {
    }
}
