/*
 * Command-line entry point: reads the wire log path and options, then streams the log through a
 * WireLogParser whose handler is a WireStubMappingWriter. Each completed mapping is written to
 * outputDir/outputFile, and one shared OutputPathResolver expands both. With the defaults "." and
 * "%n.json", each key gets its own file, such as ./http-outgoing-0.json.
 */
package org.jalrenor.wire.tools;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jodd.cli.Cli;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * WireStubCli.
 * <p>
 * Generates WireMock compatible stub mappings from an Apache HTTP client wire log.
 */
@Slf4j
public class WireStubCli extends Cli {
    private Path wireLogPath;
    private String outputDir = ".";
    private String outputFile = "%n.json";
    /**
     * Off by default, which leaves Host, Connection, User-Agent and Content-Length out of request
     * mappings.
     */
    private boolean strictHeader = false;

    private OutputPathResolver outputPathResolver = new OutputPathResolver();

    private WireStubCli() {
        param()
                .label("WIRE_LOG_FILE")
                .required(1)
                .with(this::setWireLogFile);

        option()
                .shortName("s")
                .longName("strict-header")
                .with(this::setStrictHeader);

        option()
                .shortName("o")
                .longName("output-dir")
                .hasArg("OUTPUT_DIR")
                .with(this::setOutputDir);

        option()
                .shortName("f")
                .longName("output-file")
                .hasArg("OUTPUT_FILE")
                .with(this::setOutputFile);
    }

    public static void main(String[] args) {
        WireStubCli cli = new WireStubCli();

        // With no arguments only the usage is printed, and the exit status is 1.
        if (args.length == 0) {
            cli.printUsage();
            System.exit(1);
        }

        // Any exception from argument handling or parsing prints its message and exits with status
        // 1; success exits with 0.
        try {
            cli.accept(args);
            cli.run();

            System.exit(0);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    private void printUsage() {
        super.printUsage(getClass().getName());
        System.out.println();
        System.out.println("Generate stub mappings, hopefully in a WireMock compatible format, from the Apache HTTP client wire log WIRE_LOG_FILE.");
    }

    private void setWireLogFile(String[] wireLogFile) {
        wireLogPath = Paths.get(wireLogFile[0]);
    }

    private void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    private void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * The flag takes no argument, so the value passed in is ignored.
     */
    private void setStrictHeader(@SuppressWarnings("unused") String dummy) {
        this.strictHeader = true;
    }

    /**
     * Lets an IOException from opening or closing the file reach main's catch unchecked.
     */
    @SneakyThrows
    private void run() {
        WireLogParser wireLogParser = new WireLogParser(strictHeader,
                new WireStubMappingWriter(outputDir, outputFile, outputPathResolver, outputPathResolver));

        try (InputStream is = Files.newInputStream(wireLogPath)) {
            wireLogParser.parseHttpWireLog(is);
        }
    }
}
