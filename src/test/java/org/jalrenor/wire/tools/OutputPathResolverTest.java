/*
 * Checks how a path template resolves against one stub mapping, with the resolver's number
 * supplier fixed at 42.
 */
package org.jalrenor.wire.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class OutputPathResolverTest {

    @Test
    void placeholdersResolveAgainstTheMapping() throws Exception {
        WireStubMapping mapping = new WireStubMapping("http-outgoing-0",
                new ObjectMapper().readTree("{\"request\":{\"url\":\"/a b.c;d\"}}"));

        // Slash, space, dot and semicolon in "/a b.c;d" each become an underscore, the missing
        // pointer yields nothing, %n gives the mapping name and %t gives 42.
        assertEquals(Paths.get("out/_a_b_c_d/http-outgoing-0-42.json"),
                new OutputPathResolver(() -> 42L).resolve("out/@{/request/url}/@{/missing}%n-%t.json", mapping));
    }
}
