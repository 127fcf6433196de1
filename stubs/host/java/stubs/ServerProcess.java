// Stand-in for bringing up the app's backend: starts the stub server (stubs.server.StubServer) as a
// child JVM on 127.0.0.1:443, for the tests and the start command. The child's stdin stays open for
// as long as this JVM lives, so the server exits with it.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServerProcess {
    /** An interned string is one object in the whole JVM, so it locks across Robolectric's class loaders too. */
    private static final String LOCK = "stubs.ServerProcess.start".intern();

    private ServerProcess() {
    }

    /**
     * Starts the stub server unless something already answers on 127.0.0.1:443, and waits (up to
     * 60 s) for its ready line. Paths are resolved against user.dir, the project root under Maven.
     */
    public static void start() {
        synchronized (LOCK) {
            if (answers()) return;
            Path root = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
            ProcessBuilder pb = new ProcessBuilder(
                    Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", root.resolve("target/test-classes").toString(),
                    "stubs.server.StubServer",
                    root.resolve("target/stub-server").toString(), "443",
                    root.resolve("stubs/server/seed.txt").toString());
            pb.directory(root.toFile());
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            Process process;
            try {
                process = pb.start();
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the stub server", e);
            }
            // The hook keeps the Process (and so its stdin) reachable for the JVM's whole life.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            CountDownLatch done = new CountDownLatch(1);
            AtomicBoolean ready = new AtomicBoolean();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        System.out.println("[stub-server] " + line);
                        if (line.startsWith("STUB-SERVER READY")) {
                            ready.set(true);
                            done.countDown();
                        }
                    }
                } catch (IOException e) {
                    // the child is gone
                } finally {
                    done.countDown();
                }
            }, "stub-server-output");
            reader.setDaemon(true);
            reader.start();
            try {
                done.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!ready.get()) {
                process.destroy();
                throw new IllegalStateException("the stub server did not get ready within 60 s");
            }
        }
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
