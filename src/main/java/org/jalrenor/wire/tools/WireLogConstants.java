/*
 * The bracketed text the wire log writes in place of raw CR and LF characters.
 */
package org.jalrenor.wire.tools;

public final class WireLogConstants {
    public static final String WIRE_LOG_CR = "[\\r]";
    public static final String WIRE_LOG_LF = "[\\n]";
    public static final String WIRE_LOG_CRLF = WIRE_LOG_CR + WIRE_LOG_LF;

    private WireLogConstants() {
    }
}
