/*
 * Tests the public launcher by running PublicClientMain in child JVMs whose home is a temporary
 * folder, and by calling its run method directly with a recording backend. The prepare method
 * writes a jav_config file, an .rsprox/proxy-targets.json and a manifest into that folder. The
 * launcher method builds the child command line. The status method reads the session file that the
 * launcher keeps under the same home, so tests can check the RUNNING and CLOSED states between
 * launches.
 */
package seldetia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.rsprox.proxy.ProxyService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublicClientMainTest {
    private static final String JAV_CONFIG = "codebase=http://127.0.0.1:43594/\nparam=25=228\n";
    @TempDir Path home;

    @Test void contractProbeFindsTheRuntimeMethods() throws Exception {
        var out = new ByteArrayOutputStream();
        var old = System.out;
        System.setOut(new PrintStream(out));
        try { PublicClientMain.contractProbe(); } finally { System.setOut(old); }
        assertEquals("PASS native API signatures; no proxy/client constructed.", out.toString().strip());
    }

    @Test void launchKeepsOneSessionUntilTheClientCloses() throws Exception {
        Process launcher = launcher(prepare(true, 1), "2").redirectOutput(home.resolve("out.txt").toFile()).start();
        try {
            // The loop polls every 100 ms, 200 times, for about 20 s, until the session file says
            // RUNNING and the redirected output shows the open message.
            for (int i = 0; i < 200 && !(status().contains("RUNNING") && output().contains("Seldetia is open.")); i++) Thread.sleep(100);
            assertTrue(status().contains("RUNNING"), output());
            // The local HTTP server started through ProxyService must hand back the jav_config
            // text unchanged.
            try (InputStream in = URI.create("http://127.0.0.1:" + (ProxyService.BASE_PORT + 16) + "/").toURL().openStream()) {
                assertEquals(JAV_CONFIG, new String(in.readAllBytes()));
            }
            String running = status();
            // A second launch against the same home and manifest must exit 0 with this message and
            // must leave the session file untouched.
            assertEquals("Seldetia is already open. Use its existing game window.", finish(launcher(home.resolve("manifest.json"), "1").start(), 0).strip());
            assertEquals(running, status());

            // Ending only the java.exe children mimics the client window closing, because the
            // launcher itself keeps running. After that it must exit 0 and record CLOSED.
            launcher.descendants().filter(p -> p.info().command().orElse("").endsWith("java.exe")).forEach(ProcessHandle::destroy);
            assertTrue(launcher.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, launcher.exitValue());
            assertTrue(status().contains("CLOSED"));
        } finally {
            // Forcibly ends every child process so none outlives a failed assertion.
            launcher.descendants().forEach(ProcessHandle::destroyForcibly);
            launcher.destroyForcibly();
        }
    }

    @Test void refusalsExitOneWithTheFailureType() throws Exception {
        // A disabled manifest must be refused before any session file exists.
        refused(prepare(false, 1), "1", "IllegalStateException");
        assertEquals("", status());
        // Two identical target entries must also be refused, but only after a session has been
        // recorded and then closed.
        refused(prepare(true, 2), "1", "IllegalStateException");
        assertTrue(status().contains("CLOSED"));
        refused(prepare(true, 1), "17", "IllegalArgumentException");
        assertTrue(status().contains("CLOSED"));
    }

    @Test void runClosesTheCallersBackendWhenTheClientDoesNotStayOpen() {
        // The manifest modulus here is "A1B2" and the target's is "a1b2". The expected call list
        // still selects target 0, so that case difference does not block the match.
        var config = new PublicClientMain.Config("1.0.0", "Seldetia", "url", "228", "A1B2", 43594, "c0ffee");
        var calls = new ArrayList<String>();
        var backend = new PublicClientMain.Backend() {
            public void start() { calls.add("start"); }
            public List<PublicClientMain.Target> targets() { return List.of(new PublicClientMain.Target(0, "Seldetia", "url", "228", "a1b2", 43594, "c0ffee")); }
            public void select(int targetIndex) { calls.add("select " + targetIndex); }
            public boolean prepareLocal() { return true; }
            public void launchClient() { calls.add("launch"); }
            public boolean clientAlive() { return false; }
            public void close() { calls.add("close"); }
        };
        var e = assertThrows(IllegalStateException.class, () -> PublicClientMain.run(config, backend, () -> calls.add("visible")));
        assertEquals("RuneLite did not stay open. Keep the launcher log.", e.getMessage());
        // "visible" is absent and "close" comes last, so a client that is not alive never reaches
        // the visibility callback and still releases the backend.
        assertEquals(List.of("start", "select 0", "launch", "close"), calls);
    }

    private void refused(Path manifest, String session, String type) throws Exception {
        String out = finish(launcher(manifest, session).start(), 1);
        assertTrue(out.contains("Seldetia could not start.") && out.contains("Failure type: " + type), out);
    }

    /** Waits for a short-lived launch, ends whatever of it is left, and returns its output. */
    private static String finish(Process launcher, int exit) throws Exception {
        try {
            // The finally block kills the launcher's descendants even when the wait times out, so
            // the exit-code check below only runs once the process has ended.
            assertTrue(launcher.waitFor(30, TimeUnit.SECONDS));
        } finally {
            launcher.descendants().forEach(ProcessHandle::destroyForcibly);
            if (launcher.isAlive()) launcher.destroyForcibly();
        }
        assertEquals(exit, launcher.exitValue());
        // Standard error is merged into this stream by launcher(), so failure text is part of the
        // returned output.
        return new String(launcher.getInputStream().readAllBytes());
    }

    /** Writes a jav_config, proxy-targets.json listing the released target {@code copies} times, and the manifest. */
    private Path prepare(boolean enabled, int copies) throws Exception {
        Path javConfig = Files.writeString(home.resolve("jav_config.ws"), JAV_CONFIG);
        // The file URI lets the JSON target and the manifest point at the jav_config on disk, with
        // no network needed.
        String url = javConfig.toUri().toString();
        String target = "{\"name\":\"Seldetia\",\"javConfigUrl\":\"" + url + "\",\"revision\":\"228\",\"modulus\":\"a1b2\",\"gameServerPort\":43594,\"runeliteBootstrapCommitHash\":\"c0ffee\"}";
        Files.createDirectories(home.resolve(".rsprox"));
        // For example, copies = 2 gives "[target,target]", the duplicate case that refusals test.
        Files.writeString(home.resolve(".rsprox/proxy-targets.json"), "[" + String.join(",", Collections.nCopies(copies, target)) + "]");
        return Files.writeString(home.resolve("manifest.json"), "{\"version\":\"1.0.0\",\"revision\":\"228\",\"runeliteCommit\":\"c0ffee\",\"publicLauncher\":{\"enabled\":" + enabled
            + ",\"targetName\":\"Seldetia\",\"javConfigUrl\":\"" + url + "\",\"modulus\":\"A1B2\",\"gamePort\":43594}}");
    }

    private ProcessBuilder launcher(Path manifest, String session) {
        // Setting user.home points both the launcher and the stub's .rsprox lookup at the
        // temporary folder. Reusing the test classpath supplies the stubs.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + home, "-Dseldetia.launcher.session=" + session,
            "-cp", System.getProperty("java.class.path"), PublicClientMain.class.getName(), manifest.toString())
            .redirectErrorStream(true);
    }

    private String output() throws Exception { return Files.readString(home.resolve("out.txt")); }
    private String status() throws Exception {
        Path session = home.resolve(".seldetia-public-launcher/session.json");
        // An empty string stands for "no session file yet", which the refusal test checks.
        return Files.exists(session) ? Files.readString(session) : "";
    }
}
