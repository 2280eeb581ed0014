/*
 * Runs the command-line tool as a separate Java process on each test's wire log and checks its
 * exit status, its messages and the JSON files it writes. Each test starts with a log of two
 * exchanges in a fresh temp directory: a JSON POST under http-outgoing-0 and a PUT answered 404
 * under http-outgoing-1. That directory is also the process's working directory, so relative
 * output paths land there.
 */
package org.jalrenor.wire.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts WireStubCli.main in a child JVM, as a user starts it, since it calls System.exit.
 */
class WireStubCliTest {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    @TempDir
    Path dir;

    /**
     * Exit status together with the full standard output and standard error text of one run.
     */
    private record Result(int status, String out, String err) {
    }

    @BeforeEach
    void writeWireLog() throws Exception {
        Files.write(dir.resolve("wire.log"), WireLogSamples.concat(WireLogSamples.jsonExchange("http-outgoing-0"),
                WireLogSamples.textExchange("http-outgoing-1", "HTTP/1.1 404 Not Found")));
    }

    private Result run(String... args) throws Exception {
        // Uses the running JVM's java binary and class path, so the child sees the same compiled
        // classes and libraries.
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), WireStubCli.class.getName()));
        command.addAll(Arrays.asList(args));
        Path out = dir.resolve("stdout.txt");
        Path err = dir.resolve("stderr.txt");

        // waitFor returns only after the child exits, so both redirect files are complete before
        // they are read.
        int status = new ProcessBuilder(command).directory(dir.toFile())
                .redirectOutput(out.toFile()).redirectError(err.toFile()).start().waitFor();
        return new Result(status, Files.readString(out), Files.readString(err));
    }

    private JsonNode read(String path) throws Exception {
        return OBJECT_MAPPER.readTree(dir.resolve(path).toFile());
    }

    @Test
    void convertsEachExchangeIntoAStubMappingFile() throws Exception {
        Result result = run("wire.log");

        assertEquals(0, result.status(), result.err());
        assertFalse(result.err().contains("WARN"), result.err());
        assertTrue(result.err().contains("Dumped stub mapping to ./http-outgoing-0.json"), result.err());
        // The chunks are joined and parsed into jsonBody, and the JSON request body becomes an
        // equalToJson pattern. Host, Connection, User-Agent and Content-Length are absent from the
        // request headers.
        assertEquals(OBJECT_MAPPER.readTree("{\"request\":{\"method\":\"POST\",\"url\":\"/api/items\","
                + "\"headers\":{\"Content-Type\":{\"equalTo\":\"application/json; charset=UTF-8\","
                + "\"caseInsensitive\":true}},"
                + "\"bodyPatterns\":[{\"equalToJson\":{\"name\":\"apple\"}}]},"
                + "\"response\":{\"status\":201,"
                + "\"headers\":{\"Content-Type\":\"application/json\",\"Transfer-Encoding\":\"chunked\"},"
                + "\"jsonBody\":{\"id\":1,\"name\":\"apple\"}}}"), read("http-outgoing-0.json"));
        assertEquals(404, read("http-outgoing-1.json").at("/response/status").asInt());
    }

    @Test
    void strictHeaderKeepsTheDroppedRequestHeaders() throws Exception {
        // With -s those four request headers, dropped by default, stay in the mapping.
        assertEquals(0, run("-s", "wire.log").status());

        JsonNode headers = read("http-outgoing-0.json").at("/request/headers");
        for (String header : List.of("Host", "Connection", "User-Agent", "Content-Length")) {
            assertTrue(headers.has(header), header);
        }
    }

    @Test
    void outputDirAndFileTakePlaceholders() throws Exception {
        // %n in the output directory and @{/request/method} in the file name are filled in per
        // exchange, giving one directory per connection key.
        assertEquals(0, run("--output-dir=out/%n", "-f", "@{/request/method}.json", "wire.log").status());

        assertTrue(Files.isRegularFile(dir.resolve("out/http-outgoing-0/POST.json")));
        assertTrue(Files.isRegularFile(dir.resolve("out/http-outgoing-1/PUT.json")));
    }

    @Test
    void usageAndFailuresExitWithStatusOne() throws Exception {
        // With no arguments the usage text goes to standard output; the other failures below print
        // only a short message to standard error.
        Result usage = run();
        assertEquals(1, usage.status());
        assertTrue(usage.out().contains("WIRE_LOG_FILE"), usage.out());

        Result unknownOption = run("-x", "wire.log");
        assertEquals(1, unknownOption.status());
        assertEquals("Unknown option: x", unknownOption.err().trim());

        // A missing input file is reported by its name alone.
        Result missingFile = run("missing.log");
        assertEquals(1, missingFile.status());
        assertEquals("missing.log", missingFile.err().trim());
    }
}
