// Stand-in for the RSProx runtime, which no registry serves: only what the Seldetia launcher calls.
// It reads its proxy targets from ~/.rsprox/proxy-targets.json, serves the selected target's
// jav_config on 127.0.0.1 and starts the RuneLite stand-in (RuneLiteStandIn) as a java.exe child.
package net.rsprox.proxy;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.ByteBufAllocator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.rsprox.proxy.target.ProxyTarget;
import net.rsprox.proxy.util.ProgressCallback;
import net.rsprox.shared.SessionMonitor;
import net.rsprox.shared.account.JagexCharacter;

public final class ProxyService {
    /** The first port that allocatePort() hands out; each further call counts up by one. */
    public static final int BASE_PORT = 43600;
    private final List<Process> clients = new ArrayList<>();
    private List<ProxyTarget> proxyTargets = List.of();
    private int selectedClient;
    private int selectedProxyTarget;
    private int nextPort = BASE_PORT;
    private HttpServer server;

    /** The stand-in allocates no buffers of its own. */
    public ProxyService(ByteBufAllocator allocator) {}

    /** The launcher passes null for both strings; the stand-in does not use them. */
    public void start(String first, String second, ProgressCallback progress) {
        Path file = Path.of(System.getProperty("user.home"), ".rsprox", "proxy-targets.json");
        progress.onProgress(0, "Loading proxy targets", file.toString(), null);
        try (var reader = Files.newBufferedReader(file)) {
            proxyTargets = List.of(new Gson().fromJson(reader, ProxyTarget[].class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        progress.onProgress(1, "Loaded " + proxyTargets.size() + " proxy targets", file.toString(), null);
    }

    public List<ProxyTarget> getProxyTargets() { return proxyTargets; }
    public void setSelectedClient(int client) { selectedClient = client; }
    public void setSelectedProxyTarget(int index) { selectedProxyTarget = index; }
    public int allocatePort() { return nextPort++; }

    /** Serves the selected target's jav_config on 127.0.0.1:port; the target stays not loaded when it cannot be read. */
    public ProxyTarget initializeHttpServer(int port) {
        ProxyTarget target = proxyTargets.get(selectedProxyTarget);
        byte[] javConfig;
        try (InputStream in = URI.create(target.getJavConfigUrl()).toURL().openStream()) {
            javConfig = in.readAllBytes();
        } catch (IOException | IllegalArgumentException e) {
            return target;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, javConfig.length);
            try (var body = exchange.getResponseBody()) { body.write(javConfig); }
        });
        server.start();
        target.markLoaded();
        return target;
    }

    public void launchRuneLiteClient(SessionMonitor monitor, JagexCharacter character, int port, ProxyTarget target) throws IOException {
        clients.add(new ProcessBuilder(javaExe().toString(), "-cp", System.getProperty("java.class.path"),
            RuneLiteStandIn.class.getName(), "http://127.0.0.1:" + port + "/").inheritIO().start());
    }

    public void safeShutdown() {
        if (server != null) server.stop(0);
        clients.forEach(Process::destroy);
    }

    /** A Java launcher named java.exe: the JDK's own where it has one, else one laid out once under ~/.rsprox. */
    private static Path javaExe() throws IOException {
        Path home = Path.of(System.getProperty("java.home"));
        Path exe = home.resolve("bin/java.exe");
        if (Files.exists(exe)) return exe;
        Path runtime = Path.of(System.getProperty("user.home"), ".rsprox");
        exe = runtime.resolve("bin/java.exe");
        if (Files.notExists(exe)) {
            Files.createDirectories(exe.getParent());
            Files.createSymbolicLink(runtime.resolve("lib"), home.resolve("lib"));
            Files.copy(home.resolve("bin/java"), exe, StandardCopyOption.COPY_ATTRIBUTES);
        }
        return exe;
    }
}
