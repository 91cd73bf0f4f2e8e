/*
 * Launches a game client through an in-process proxy runtime, driven by a JSON release manifest.
 * main reads and hashes the manifest, takes a file lock so one launcher runs per user home, and
 * records progress in a session lease file as STARTING, RUNNING and CLOSED. run drives a Backend
 * in fixed order: start, find the single target matching the manifest, select it, prepare the
 * local server, launch the client, then poll until it exits, closing the backend on every path.
 * Native is the Backend over ProxyService, and contractProbe only checks by reflection that the
 * runtime methods exist.
 */
package seldetia.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBufAllocator;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.rsprox.proxy.ProxyService;
import net.rsprox.proxy.target.ProxyTarget;
import net.rsprox.proxy.util.NopSessionMonitor;

/** Thin adapter from the public contract to RSProx's released native runtime. */
public final class PublicClientMain {
    /**
     * index is the target's position in the runtime's list and is what select receives; the other
     * fields are compared with the manifest.
     */
    public record Target(int index, String name, String url, String revision, String modulus, int gamePort, String bootstrap) {}
    public record Config(String version, String target, String url, String revision, String modulus, int port, String bootstrap) {}

    /**
     * run calls these in declaration order, with clientAlive polled repeatedly and close last.
     */
    public interface Backend {
        void start() throws Exception;
        List<Target> targets();
        void select(int targetIndex);
        boolean prepareLocal() throws Exception;
        void launchClient() throws Exception;
        boolean clientAlive();
        void close();
    }

    public static void run(Config config, Backend backend, Runnable visible) throws Exception {
        try {
            backend.start();
            // All six fields must match; only the modulus ignores case, so hex digits in either
            // case are equal.
            var exact = backend.targets().stream().filter(t ->
                t.name().equals(config.target()) && t.url().equals(config.url()) &&
                t.revision().equals(config.revision()) && t.modulus().equalsIgnoreCase(config.modulus()) &&
                t.gamePort() == config.port() && t.bootstrap().equals(config.bootstrap())
            ).toList();
            // Zero or several matches both stop here, before anything is selected, so no other
            // target is tried.
            if (exact.size() != 1) throw new IllegalStateException("The released Seldetia target is missing or ambiguous. No other world was opened.");
            backend.select(exact.getFirst().index());
            if (!backend.prepareLocal()) throw new IllegalStateException("Seldetia proxy metadata was not ready. No client was opened.");
            backend.launchClient();
            // Checked once before visible runs, so RUNNING is only recorded after a client process
            // was found.
            if (!backend.clientAlive()) throw new IllegalStateException("RuneLite did not stay open. Keep the launcher log.");
            visible.run();
            while (backend.clientAlive()) Thread.sleep(500);
        } finally {
            backend.close();
        }
    }

    /**
     * State fills in across calls, so prepareLocal needs select first and launchClient needs the
     * port and target that prepareLocal stored.
     */
    static final class Native implements Backend {
        private final int session;
        private ProxyService service;
        private ProxyTarget target;
        private int port;
        /**
         * Stays empty until launchClient finds a process, so clientAlive is false before launch or
         * when none was found.
         */
        private List<ProcessHandle> clients = List.of();
        Native() { this(1); }
        Native(int session) {
            if (session < 1 || session > 16) throw new IllegalArgumentException("Invalid Seldetia session");
            this.session = session;
        }
        @Override public void start() {
            service = new ProxyService(ByteBufAllocator.DEFAULT);
            // Progress updates are ignored.
            service.start(null, null, (progress, text, subText, extra) -> {});
        }
        @Override public List<Target> targets() {
            List<Target> out = new ArrayList<>(); int i = 0;
            for (var t : service.getProxyTargets()) out.add(new Target(i++, t.getName(), t.getJavConfigUrl(), t.getRevision(), t.getModulus(), t.getGameServerPort(), t.getRuneliteBootstrapCommitHash()));
            return out;
        }
        @Override public void select(int targetIndex) { service.setSelectedClient(1); service.setSelectedProxyTarget(targetIndex); }
        /**
         * Discards (session - 1) * 16 allocations before keeping the next, so session 1 uses the
         * first allocated port and session 3 the 33rd; the server is bound there and its load flag
         * is the result.
         */
        @Override public boolean prepareLocal() { for (int i = 0; i < (session - 1) * 16; i++) service.allocatePort(); port = service.allocatePort(); target = service.initializeHttpServer(port); return target.isSuccessfullyLoaded(); }
        @Override public void launchClient() throws Exception {
            // Existing descendant pids are recorded so the new client can be told apart from
            // processes started earlier.
            var before = new HashSet<Long>(); ProcessHandle.current().descendants().forEach(p -> before.add(p.pid()));
            service.launchRuneLiteClient(NopSessionMonitor.INSTANCE, null, port, target);
            // Wait for a new java/javaw child process that was not present before the launch.
            for (int i = 0; i < 50; i++) {
                // Up to 50 tries at 100 ms, about five seconds; a match is a new, live descendant
                // whose executable is java.exe or javaw.exe in any case. If none appears, the
                // method returns normally with clients empty.
                clients = ProcessHandle.current().descendants().filter(p -> !before.contains(p.pid()) && p.isAlive() && p.info().command().map(c -> Path.of(c).getFileName().toString().matches("(?i)javaw?\\.exe")).orElse(false)).toList();
                if (!clients.isEmpty()) return;
                Thread.sleep(100);
            }
        }
        /**
         * run polls this every 500 ms and returns once every found client has exited.
         */
        @Override public boolean clientAlive() { return clients.stream().anyMatch(ProcessHandle::isAlive); }
        /**
         * Guarded because start may fail before service is set.
         */
        @Override public void close() { if (service != null) service.safeShutdown(); }
    }

    /**
     * Text goes to a uniquely named temp file beside the lease and is then moved over it
     * atomically, so a reader sees the old or the new lease, never a partial one.
     */
    static void lease(Path file, String version, String status, String sha256) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("pid", ProcessHandle.current().pid());
        // Throws if the platform cannot report this process's start time.
        o.addProperty("startUtc", ProcessHandle.current().info().startInstant().orElseThrow().toString());
        o.addProperty("version", version); o.addProperty("status", status); o.addProperty("releaseSha256", sha256);
        o.addProperty("packageRoot", Path.of("").toAbsolutePath().normalize().toString());
        Path temp = file.resolveSibling("session-" + UUID.randomUUID() + ".tmp");
        try (var w = Files.newBufferedWriter(temp)) { w.write(new Gson().toJson(o)); }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Classes are loaded without initialization and four methods are looked up by exact parameter
     * types; a missing class or method throws, so reaching the print means those signatures exist.
     */
    public static void contractProbe() throws Exception {
        ClassLoader loader = PublicClientMain.class.getClassLoader();
        Class<?> serviceClass = Class.forName("net.rsprox.proxy.ProxyService", false, loader);
        serviceClass.getMethod("start", String.class, String.class, Class.forName("net.rsprox.proxy.util.ProgressCallback", false, loader));
        serviceClass.getMethod("initializeHttpServer", int.class); serviceClass.getMethod("getProxyTargets");
        serviceClass.getMethod("launchRuneLiteClient", Class.forName("net.rsprox.shared.SessionMonitor", false, loader), Class.forName("net.rsprox.shared.account.JagexCharacter", false, loader), int.class, Class.forName("net.rsprox.proxy.target.ProxyTarget", false, loader));
        System.out.println("PASS native API signatures; no proxy/client constructed.");
    }

    public static void main(String[] args) {
        int code = 0;
        try {
            // The probe flag is checked before the argument count, so the probe never reads a
            // manifest.
            if (args.length == 1 && args[0].equals("--contract-probe")) { contractProbe(); return; }
            if (args.length != 1) throw new IllegalArgumentException("Expected released public client manifest.");
            final JsonObject manifest;
            try (var reader = Files.newBufferedReader(Path.of(args[0]))) {
                manifest = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // The file is read again for hashing; the lowercase hex SHA-256 of its raw bytes goes
            // into every lease write.
            var manifestDigest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Path.of(args[0]))));
            var launcher = manifest.getAsJsonObject("publicLauncher");
            // A missing publicLauncher block or enabled set to false stops here; a missing enabled
            // key throws and is reported by the catch below.
            if (launcher == null || !launcher.get("enabled").getAsBoolean()) throw new IllegalStateException("This client is a preparation build, not a public release.");
            // Fields come from both the top level and the publicLauncher block; any missing one
            // throws.
            var config = new Config(manifest.get("version").getAsString(), launcher.get("targetName").getAsString(), launcher.get("javConfigUrl").getAsString(), manifest.get("revision").getAsString(), launcher.get("modulus").getAsString(), launcher.get("gamePort").getAsInt(), manifest.get("runeliteCommit").getAsString());
            var root = Path.of(System.getProperty("user.home"), ".seldetia-public-launcher");
            Files.createDirectories(root); var lease = root.resolve("session.json");
            // tryLock returns null when another process holds the lock; it is held for the whole
            // run, so only the owner writes the lease.
            try (FileChannel channel = FileChannel.open(root.resolve("session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock scopedLock = channel.tryLock()) {
                if (scopedLock == null) { System.out.println("Seldetia is already open. Use its existing game window."); return; }
                // Written before the backend starts; the finally below writes CLOSED whatever run
                // does.
                lease(lease, config.version(), "STARTING", manifestDigest);
                try {
                    // A non-numeric value throws here and an out-of-range one in the Native
                    // constructor; both end in the catch below.
                    int session = Integer.parseInt(System.getProperty("seldetia.launcher.session", "1"));
                    run(config, new Native(session), () -> {
                        // Runnable cannot throw checked exceptions, so a failed write is wrapped;
                        // it leaves run, which still closes the backend.
                        try { lease(lease, config.version(), "RUNNING", manifestDigest); } catch (Exception e) { throw new IllegalStateException("Could not record owned client readiness", e); }
                        System.out.println("Seldetia is open. Log in with your Seldetia account. Close RuneLite normally to return to the menu.");
                    });
                } finally { lease(lease, config.version(), "CLOSED", manifestDigest); }
            }
        } catch (Throwable t) {
            // Only the exception's simple class name is printed, not its message.
            code = 1;
            System.err.println("Seldetia could not start. Keep this window and the private launcher logs.");
            System.err.println("Failure type: " + t.getClass().getSimpleName());
        }
        // Ends the JVM with 0 on success or 1 on failure, even if runtime threads are still
        // running.
        System.exit(code);
    }
}
