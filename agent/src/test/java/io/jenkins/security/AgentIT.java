/*
 * Forks a fresh JVM for each test through run, which uses the running JVM's java launcher and
 * waits for a fixed exit code. The agent jar and the host jar are found through the agent.jar and
 * host.jar system properties, which the build must set. The tests assert on the child's stdout and
 * stderr together, mostly on lines that carry the agent's LOG prefix and on what Host prints while
 * reading or failing.
 */
package io.jenkins.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged agent jar in forked JVMs, as its users start it. */
class AgentIT {

    /**
     * If agent.jar is unset, the concatenation yields -javaagent:null for every forked JVM.
     */
    private static final String AGENT = "-javaagent:" + System.getProperty("agent.jar");
    private static final String LOG = "SECURITY-3911/3930 Workaround: ";

    @TempDir
    Path dir;

    @Test
    void startFiltersDeserialization() throws Exception {
        // Exit 1 comes from Host catching the SecurityException for the Date and printing its
        // message, after the allowed list has already been read and printed.
        String out = run(1, AGENT, "-jar", System.getProperty("host.jar"), "read", serialized(), "java.util.Date");
        assertTrue(out.contains(LOG + "Setting up io.jenkins.security.Security39113930Workaround"), out);
        assertTrue(out.contains(LOG + "Successfully transformed hudson/remoting/ObjectInputStreamEx"), out);
        assertTrue(out.contains("Read [a]") && out.contains("Rejected: java.util.Date"), out);
    }

    @Test
    void disablePropertyChangesNothing() throws Exception {
        // With DISABLE the agent still loads and logs the skip, but resolveClass stays unfiltered,
        // so Host prints Date(0) and exits 0; the expected text holds only where the child's
        // default time zone puts the epoch on 1 January.
        String out = run(0, AGENT, "-Dio.jenkins.security.Security39113930Workaround.DISABLE=true",
                "-jar", System.getProperty("host.jar"), "read", serialized(), "java.util.Date");
        assertTrue(out.contains(LOG + "Skipping transformation of class hudson/remoting/ObjectInputStreamEx"), out);
        assertTrue(out.contains("Read Thu Jan 01"), out);
    }

    @Test
    void failedMandatoryTransformationShutsDown() throws Exception {
        // The agent classes go on a plain classpath without -javaagent, so FailingTransformation
        // calls the transformer directly in the child JVM.
        String out = run(1, "-cp", System.getProperty("agent.jar") + ":" + System.getProperty("java.class.path"),
                FailingTransformation.class.getName());
        // The expected exit 1 can only come from the shutdown, since the helper's main otherwise
        // returns normally with exit 0.
        assertTrue(out.contains("cannot prevent exploitation") && out.contains(LOG + "Shutting down."), out);
    }

    @Test
    void runningTheJarPrintsUsage() throws Exception {
        // With nothing after -jar, the agent jar's own entry point must print usage and exit 1.
        assertTrue(run(1, "-jar", System.getProperty("agent.jar")).contains("Usage:"));
    }

    /** Hands the transformer a mandatory class name with bytes lacking super.resolveClass; exits 0 unless shut down. */
    public static class FailingTransformation {
        public static void main(String[] args) throws Exception {
            // The null loader, redefined class and protection domain show that the transformer
            // works from the name and bytes alone.
            new Security39113930Workaround().transform(null, "hudson/remoting/ObjectInputStreamEx", null, null,
                    FailingTransformation.class.getResourceAsStream("AgentIT.class").readAllBytes());
        }
    }

    private String serialized() throws Exception {
        // The list-then-Date stream is written into the per-test temp dir so the forked Host can
        // open it by path.
        return Files.write(dir.resolve("objects.ser"), Security39113930WorkaroundTest.serialized()).toString();
    }

    private static String run(int expectedExit, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts Host's error messages and the agent's log in one stream;
        // reading all of it before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Passing out as the message makes a wrong exit code show the child's whole log.
        assertEquals(expectedExit, p.waitFor(), out);
        return out;
    }
}
