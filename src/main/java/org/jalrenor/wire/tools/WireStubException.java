/*
 * Unchecked wrapper; WireLogParser catches it and skips that mapping's key.
 */
package org.jalrenor.wire.tools;

class WireStubException extends RuntimeException {
    WireStubException(Throwable cause) {
        super(cause);
    }
}
