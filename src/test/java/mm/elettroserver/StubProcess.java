/*
 * Test helper: runs a stand-in from stubs/ or the program itself as a child process, the way the
 * README starts them, and keeps the lines it prints.
 */
package mm.elettroserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class StubProcess implements AutoCloseable {

    /**
     * The reader thread appends to output while the test thread reads it, hence the synchronized
     * StringBuffer.
     */
    private final Process process;
    private final StringBuffer output = new StringBuffer();

    public static String classpath() throws Exception {
        // The compiled classes are followed by the dependency classpath kept in
        // target/stubs.classpath, and both paths are relative, so tests must run from the project
        // root.
        return "target/classes" + File.pathSeparator + Files.readString(Path.of("target/stubs.classpath")).trim();
    }

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed before the number is
     * returned, so the caller can bind it.
     */
    public static int freePort() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }

    /**
     * Child processes use the same java as the JVM running the tests.
     */
    private static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** stubs/NAME.java, once it prints that it listens */
    public static StubProcess stub(String name, String... args) throws Exception {
        // The stub is started from its .java source with the launcher's single-file mode, which
        // compiles it first; that is why the wait for its line is 60 s.
        List<String> cmd = new ArrayList<>(List.of(java(), "-cp", classpath(), "stubs/" + name + ".java"));
        cmd.addAll(Arrays.asList(args));
        StubProcess stub = new StubProcess(cmd);
        stub.waitLine("in ascolto", 60000);
        return stub;
    }

    /** java [jvm_opts] mm.elettroserver.Run args */
    public static StubProcess program(List<String> jvm_opts, String... args) throws Exception {
        // jvm_opts go before -cp and the main class so the JVM takes them, as -Dlog; args go
        // after, to Run.
        List<String> cmd = new ArrayList<>(List.of(java()));
        cmd.addAll(jvm_opts);
        cmd.addAll(List.of("-cp", classpath(), "mm.elettroserver.Run"));
        cmd.addAll(Arrays.asList(args));
        return new StubProcess(cmd);
    }

    private StubProcess(List<String> cmd) throws Exception {
        // stderr is merged into stdout, so log records and printed lines land in one captured
        // stream.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The thread drains the pipe so the child never blocks on a full buffer; as a daemon it
        // never keeps the test JVM alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) output.append(line).append('\n');
            } catch (Exception exc) {
                // process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public String output() {
        return output.toString();
    }

    /** waits for a printed line that contains text, and returns it */
    public String waitLine(String text, long millis) throws Exception {
        // The whole output is scanned again every 100 ms, so a line printed before the call also
        // matches; on timeout the error carries the full output.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (String line : output().split("\n")) {
                if (line.contains(text)) return line;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no line with [" + text + "] in:\n" + output());
    }

    public int waitExit(long millis) throws Exception {
        if (!process.waitFor(millis, TimeUnit.MILLISECONDS)) throw new AssertionError("still running:\n" + output());
        // The pause gives the reader thread time to collect the last lines before the caller
        // inspects output.
        Thread.sleep(200);
        return process.exitValue();
    }

    @Override
    public void close() throws Exception {
        // destroy is harmless on a process that has already ended, so close works after waitExit
        // too.
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
