/*
 * Wraps a StandInServer for job tests, owning a temporary server folder whose plugins/Galriza
 * subfolder is filled before start. Tests then feed console lines with run, advance time with
 * tick, and check the collected output with expect, expectNo or await. Methods return this so
 * calls chain, and try-with-resources stops the server at the end.
 */
package dev.galriza.test;

import dev.galriza.standin.StandInServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in server with the plugin from {@code target/classes}, started in a test's server folder the
 * way the start command starts it: files are written into {@code plugins/Galriza} first.
 */
final class Server implements AutoCloseable {
    final Path folder;
    /**
     * Null until start assigns it; every method but the file helpers needs it set.
     */
    StandInServer server;

    private Server(Path folder) {
        this.folder = folder;
    }

    /** Writes {@code path, text} pairs under plugins/Galriza, then starts the server. */
    static Server start(Path folder, String... files) {
        Server s = new Server(folder);
        // Arguments are read as path and text pairs; an odd count throws at the last pair.
        for (int i = 0; i < files.length; i += 2) s.write(files[i], files[i + 1]);
        // The console print stream goes to a null output, so nothing is printed, while output()
        // still returns the recorded lines.
        s.server = StandInServer.start(folder, Path.of("target/classes"), new PrintStream(OutputStream.nullOutputStream()));
        return s;
    }

    /** A file under plugins/Galriza. */
    Path file(String path) {
        return folder.resolve("plugins/Galriza").resolve(path);
    }

    /**
     * Overwrites an existing file and makes parent folders; changes take effect only when the
     * plugin rereads them, for example after a reload command.
     */
    Server write(String path, String text) {
        try {
            Files.createDirectories(file(path).getParent());
            Files.writeString(file(path), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    String read(String path) {
        try {
            return Files.readString(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Console lines, each followed by a tick. */
    Server run(String... lines) {
        // One tick after each line lets work scheduled by that line run before the next line is
        // read.
        for (String l : lines) {
            server.line(l);
            server.tick();
        }
        return this;
    }

    Server tick(int n) {
        server.tick(n);
        return this;
    }

    /**
     * The list covers everything since start, so counts over it are cumulative.
     */
    List<String> out() {
        return server.output();
    }

    /** Asserts that some output line contains each fragment. */
    Server expect(String... fragments) {
        for (String f : fragments)
            assertTrue(out().stream().anyMatch(l -> l.contains(f)), "no output line has '" + f + "' in:\n" + String.join("\n", out()));
        return this;
    }

    /** Asserts that no output line contains the fragment. */
    Server expectNo(String fragment) {
        out().stream().filter(l -> l.contains(fragment)).findFirst()
            .ifPresent(l -> fail("unexpected '" + fragment + "' in: " + l));
        return this;
    }

    /** Ticks until an output line has the fragment (at most 200 ticks, 20 seconds). */
    Server await(String fragment) throws InterruptedException {
        // Output is checked before each wait, so a fragment already present costs no ticks; the
        // final expect fails with the full output if the limit ran out.
        for (int i = 0; i < 200 && out().stream().noneMatch(l -> l.contains(fragment)); i++) {
            Thread.sleep(100);
            server.tick();
        }
        return expect(fragment);
    }

    @Override
    public void close() {
        // The check lets a test stop the server itself with close and then leave the try block
        // without stopping it twice.
        if (!server.isStopped()) server.stop();
    }
}
