/*
 * Line-driven HTTP/1.1 message parser. parseLine routes each line, terminator included, by
 * parserState through first line, headers, body and EOF. Subclasses parse the first line and must
 * move parserState to HEADERS themselves. Header lines set the body length, content type and
 * chunked flag that the body step reads, and a blank CRLF line ends the headers. The whole body
 * reaches bodyEvent in one call once it is complete. Each instance handles one message, since
 * nothing resets its state.
 */
package org.jalrenor.wire.tools;

/**
 * Minimal HTTP message parsing capabilities, focused on JSON.
 */
abstract class HttpMessageParser {

    enum ParserState {
        FIRST_LINE, HEADERS, BODY, EOF
    }

    ParserState parserState = ParserState.FIRST_LINE;

    /**
     * Content-Length value. It stays 0 without that header, so the blank line after the headers
     * ends the message and no bodyEvent is raised.
     */
    private int messageBodyLength = 0;
    private StringBuilder messageBodyBuffer = new StringBuilder();

    /**
     * Declared size of the current chunk, read as hexadecimal. It is 0 while no chunk is open, so
     * the first non-empty body line is taken as a size.
     */
    private int messageChunkBodyLength = 0;
    private StringBuilder messageChunkBodyBuffer = new StringBuilder();

    private String messageContentType = HttpConstants.HTTP_ANY_CONTENT_TYPE;
    private boolean chunkedTransfer = false;

    private static String removeHttpControlCharacters(String line) {
        return line.replace(HttpConstants.HTTP_CRLF, "");
    }

    void parseLine(String rawHttp) {
        // EOF has no case, so any line after the message end is dropped.
        switch (parserState) {
            case FIRST_LINE:
                parseFirstLine(rawHttp);
                break;
            case HEADERS:
                parseHeaderLine(rawHttp);
                break;
            case BODY:
                parseBodyLine(rawHttp);
                break;
        }
    }

    protected abstract void parseFirstLine(String rawHttp);

    private void parseHeaderLine(String rawHttp) {
        // Only a line that is exactly CRLF ends the headers; a line holding other whitespace is
        // parsed as a header.
        if (HttpConstants.HTTP_CRLF.equals(rawHttp)) {
            if (chunkedTransfer || (messageBodyLength != 0)) {
                parserState = ParserState.BODY;
            } else {
                parserState = ParserState.EOF;
            }
            return;
        }

        // A line without ": " has no second element and throws here, and a non-numeric
        // Content-Length throws in parseInt below.
        String[] headerEntry = rawHttp.split(": ");
        String headerKey = headerEntry[0];
        String headerValue = removeHttpControlCharacters(headerEntry[1]);

        if (HttpConstants.HTTP_CONTENT_LENGTH.equalsIgnoreCase(headerKey)) {
            messageBodyLength = Integer.parseInt(headerValue);
        } else if (HttpConstants.HTTP_CONTENT_TYPE.equalsIgnoreCase(headerKey)) {
            messageContentType = headerValue;
        } else if (HttpConstants.HTTP_TRANSFER_ENCODING.equalsIgnoreCase(headerKey)) {
            if (HttpConstants.HTTP_TRANSFER_ENCODING_CHUNKED.equalsIgnoreCase(headerValue)) {
                chunkedTransfer = true;
            }
        }

        headerEvent(headerKey, headerValue);
    }

    private void parseBodyLine(String rawHttp) {
        String bodyLine = removeHttpControlCharacters(rawHttp);

        if (chunkedTransfer) {
            // Chunk transfer encoding.
            parseChunkBodyLine(bodyLine);
        } else {
            // One piece body.
            parseOnePieceBodyLine(rawHttp);
        }
    }

    private void parseOnePieceBodyLine(String bodyLine) {
        messageBodyBuffer.append(bodyLine);

        // The body ends once the buffered chars, CRLFs included, reach Content-Length exactly.
        // For example, Content-Length 7 completes after {"a":1}, and 4 after a, CRLF and b.
        if (messageBodyBuffer.length() == messageBodyLength) {
            bodyEvent(messageContentType, messageBodyBuffer.toString());
            parserState = ParserState.EOF;
        }
    }

    private void parseChunkBodyLine(String bodyLine) {
        // Empty lines, such as the CRLF after each chunk's data, are skipped.
        if (bodyLine.isEmpty()) {
            return;
        }

        // A full chunk, or none open, means this line is the next size line. For example, "7"
        // opens a 7-char chunk, {"a":1} fills it, and then "0" flushes it into the body and ends
        // the message.
        if (messageChunkBodyBuffer.length() == messageChunkBodyLength) {
            messageBodyBuffer.append(messageChunkBodyBuffer);

            messageChunkBodyBuffer = new StringBuilder();

            messageChunkBodyLength = Integer.parseInt(bodyLine, 16);
            if (messageChunkBodyLength == 0) {
                bodyEvent(messageContentType, messageBodyBuffer.toString());
                parserState = ParserState.EOF;
            }
        } else {
            messageChunkBodyBuffer.append(bodyLine);
        }
    }

    protected abstract void headerEvent(String key, String value);

    protected abstract void bodyEvent(String contentType, String body);
}
