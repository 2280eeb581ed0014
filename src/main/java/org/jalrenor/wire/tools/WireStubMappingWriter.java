package org.jalrenor.wire.tools;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Writer;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.common.Unchecked;

/**
 * Dump WireStubMapping to JSON file(s).
 */
@Slf4j
public class WireStubMappingWriter implements WireStubMappingHandler {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final String outputDir;
    private final String outputFile;

    private final OutputPathResolver outputDirResolver;
    private final OutputPathResolver outputFileResolver;

    /**
     * Build a WireStubMappingWriter specifying the output directory and file.
     * Output directory and file can contain the following placeholders which replaced appropriately upon stub mapping :
     * - "%n" -> ${stub mapping name}
     * - "%t" -> ${nano time}
     * - "@{json-pointer}" where json-pointer is the RFC 6901 pointer, within the JSON stub mapping.
     *
     * @param outputDir the specified string can use @{json-pointer}, %n and %t placeholders.
     * @param outputFile the specified string can use @{json-pointer}, %n and %t placeholders.
     */
    public WireStubMappingWriter(String outputDir, String outputFile,
                                 OutputPathResolver outputDirResolver, OutputPathResolver outputFileResolver) {
        this.outputDir = outputDir;
        this.outputFile = outputFile;

        this.outputDirResolver = outputDirResolver;
        this.outputFileResolver = outputFileResolver;
    }

    @Override
    public void handle(WireStubMapping mapping) {
        // Placeholders are resolved per mapping, so one writer can spread mappings across several
        // directories and files.
        Path outputDirPath = outputDirResolver.resolve(outputDir, mapping);
        Path outputFilePath = outputFileResolver.resolve(outputFile, mapping);
        // Following Path.resolve, an absolute outputFile path replaces the directory entirely.
        Path fullPath = outputDirPath.resolve(outputFilePath);

        Unchecked.run(() -> {
            createOutputDir(outputDirPath);

            // An existing file at fullPath is truncated and overwritten.
            try (Writer writer = Files.newBufferedWriter(fullPath)) {
                // Writes only the stub mapping document, {"request":{...},"response":{...}}.
                // Jackson flushes and closes the writer.
                OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValue(writer, mapping.getJsonNode());

                log.info("Dumped stub mapping to {}", fullPath);
            }
        }, WireStubException.class);
    }

    /**
     * An existing path, even one that is a regular file, is left as is. Only a failed mkdirs on a
     * missing path throws.
     */
    private static void createOutputDir(Path outputDirPath) throws FileSystemException {
        if (!outputDirPath.toFile().exists()) {
            boolean result = outputDirPath.toFile().mkdirs();
            if (!result) {
                throw new FileSystemException(String.format("Cannot create output directory %s", outputDirPath));
            }
        }
    }
}
