/*
 * Receives each completed stub mapping, for example to write it out.
 */
package org.jalrenor.wire.tools;

public interface WireStubMappingHandler {
    void handle(WireStubMapping mapping);
}
