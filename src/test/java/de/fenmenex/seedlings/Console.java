/*
 * Starts a server process in a folder of its own and drives it through standard input, collecting
 * every printed line on a reader thread. The constructor writes the optional config.json before
 * the process starts, then blocks until the plug-in's ready line appears. All waits share one read
 * cursor, `next`, so lines are consumed in order: a line passed over while waiting for one text
 * can't be matched by a later wait. `look`, `lookUntil` and `statusUntil` build on `send` plus
 * `await`, and `close` kills the process even where `stop` was never reached.
 */
package de.fenmenex.seedlings;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The stand-in server in a JVM of its own, started as the README's start does (manifest, setup,
 * start) in a fresh server folder, and driven through its console.
 */
final class Console implements AutoCloseable {
    /**
     * Path of the plug-in's config.json under the server folder; tests read it back to check what
     * the plug-in wrote.
     */
    final Path config;
    /** The plug-in's ready line. */
    final String ready;
    private final Process process;
    private final Writer in;
    /**
     * Appended by the reader thread while the test thread reads it, hence a copy-on-write list.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Index of the first line not yet consumed by an await; only the test thread moves it.
     */
    private int next;

    /** config: the plug-in's config.json, with ' for ", or null for none. */
    Console(Path dir, String config) throws IOException {
        this.config = dir.resolve("mods/Fenmenex_Seedlings/config.json");
        // Written before the process starts, so the plug-in reads this config at its first load.
        if (config != null) writeConfig(config);
        // Uses the running JVM's java binary and class path with the server folder as the only
        // argument; stderr is merged so errors also land in `lines`.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.hypixel.hytale.server.core.HytaleServer",
                dir.toString()).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8)).lines().forEach(lines::add));
        // Daemon, so a reader blocked on a dead or hung process never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Fails the test when the ready line isn't printed within 15 s.
        ready = await("ready: ");
    }

    void writeConfig(String json) throws IOException {
        Files.createDirectories(config.getParent());
        // Every single quote becomes a double quote, so tests can write JSON without escapes; a '
        // inside a value is turned as well.
        Files.writeString(config, json.replace('\'', '"'));
    }

    void send(String... commands) throws IOException {
        for (String command : commands) in.write(command + "\n");
        // Without the flush the commands could stay buffered and never reach the server.
        in.flush();
    }

    /** The first line printed after the last awaited one that contains the text. */
    String await(String text) {
        return await(text, 15);
    }

    String await(String text, int seconds) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < deadline) {
            for (; next < lines.size(); next++) {
                // The post-increment consumes the matched line, so the next await starts right
                // after it; lines scanned before it are consumed too.
                if (lines.get(next).contains(text)) return lines.get(next++);
            }
            pause(50);
        }
        // `fail` throws, so this never returns; the return only satisfies the compiler. The whole
        // output is attached for diagnosis.
        return fail("not printed within " + seconds + " s: " + text + "\n--- output:\n" + String.join("\n", lines));
    }

    String look(int x, int y, int z) throws IOException {
        send("look " + x + " " + y + " " + z);
        // The reply starts with the same coordinates, so a reply to an earlier look at another
        // position is skipped.
        return await("block " + x + " " + y + " " + z + ": ");
    }

    /** Looks until the look line matches the regular expression. */
    String lookUntil(int x, int y, int z, String regex, int seconds) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        for (String seen = look(x, y, z); ; seen = look(x, y, z)) {
            // `find` matches anywhere in the line, so tests anchor with $ where the line must end
            // there.
            if (Pattern.compile(regex).matcher(seen).find()) return seen;
            // Checked after each look, so at least one look is made; a single look can itself wait
            // up to 15 s past the deadline.
            if (System.nanoTime() > deadline) return fail("no look with " + regex + " within " + seconds + " s: " + seen);
            pause(200);
        }
    }

    /** The status line, polled until it contains the text. */
    String statusUntil(String text) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        for (; ; pause(200)) {
            // Each round sends a fresh status command and consumes its reply, so a stale reply is
            // never rechecked.
            send("/gseedlings status");
            String status = await("[to console] FenmenexSeedlings ");
            if (status.contains(text)) return status;
            if (System.nanoTime() > deadline) return fail("no status with " + text + ": " + status);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that `sleep` cleared instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /** Stops the server; its exit code. */
    int stop() throws Exception {
        send("stop");
        await("Server stopped.");
        // -1 stands for a process that hasn't exited 10 s after printing that it stopped.
        return process.waitFor(10, TimeUnit.SECONDS) ? process.exitValue() : -1;
    }

    @Override
    public void close() {
        // Runs after every test through try-with-resources, so no server outlives its test.
        process.destroyForcibly();
    }
}
