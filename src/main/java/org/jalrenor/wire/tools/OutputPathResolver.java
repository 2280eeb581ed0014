/*
 * Expands the placeholders in an output path template against a finished stub mapping and returns
 * a Path. @{json-pointer} placeholders are replaced first, then %t with a single time reading for
 * the call, then %n with the mapping name.
 */
package org.jalrenor.wire.tools;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutputPathResolver {
    private final LongSupplier nanoTimeSupplier;

    /**
     * Lets callers supply the time source used for %t.
     */
    OutputPathResolver(LongSupplier nanoTimeSupplier) {
        this.nanoTimeSupplier = nanoTimeSupplier;
    }

    public OutputPathResolver() {
        this(System::nanoTime);
    }

    protected Path resolve(String path, WireStubMapping mapping) {
        // Resolve JSON pointers.
        String resolvedPath = path;

        Pattern jsonPointerPattern = Pattern.compile("@\\{[^}]*}");
        // Each pass rescans from the start. For example, "@{/request/method}/%n" with method GET
        // becomes "GET/%n" before %n is handled.
        while (true) {
            Matcher matcher = jsonPointerPattern.matcher(resolvedPath);

            if (matcher.find()) {
                String jsonPointer = matcher.group(0);
                jsonPointer = jsonPointer.substring(2, jsonPointer.length() - 1);

                JsonNode targetNode = mapping.getJsonNode().at(jsonPointer);

                // Path-unsafe characters become underscores, as do $ and \, which replaceFirst
                // would read as a group reference and an escape. A missing node gives an empty
                // string.
                String replacement = targetNode.asText().replaceAll("[ /~.$,;:\\\\]", "_");

                resolvedPath = matcher.replaceFirst(replacement);
            } else {
                break;
            }
        }

        // Resolve others.
        resolvedPath = resolvedPath.replace("%t", String.valueOf(nanoTimeSupplier.getAsLong()));
        resolvedPath = resolvedPath.replace("%n", mapping.getName());

        return Paths.get(resolvedPath);
    }
}
