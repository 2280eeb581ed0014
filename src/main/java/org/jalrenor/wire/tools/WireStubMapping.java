/*
 * Lombok value class pairing a mapping name with its JSON stub tree.
 */
package org.jalrenor.wire.tools;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Value;

@Value
public class WireStubMapping {
    String name;
    JsonNode jsonNode;
}
