/*
 * Confines script file access to one root directory and caps file sizes. Every public method first
 * passes the script's relative path through resolve, which checks the enabled flag and rejects
 * absolute or rooted paths. It then normalizes away .. and compares the real path of the deepest
 * existing part with the real root. Reads and writes use UTF-8 and compare byte counts with the
 * configured maximum before touching any content. File system errors become GalrizaException
 * messages that name the operation and the script's path.
 */
package dev.galriza.lang;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The {@code file} commands' file system: UTF-8 text files under one root directory
 * ({@code plugins/Galriza/data}). No path leaves the root, whether by an absolute path, by
 * {@code ..} or through a link; {@code file.enabled} and {@code file.max-bytes} apply to every
 * operation.
 */
public final class Fs {

    private final Path root;
    private final Config config;

    public Fs(Path root, Config config) {
        // Normalizing once here makes the startsWith checks in resolve compare normalized paths on
        // both sides.
        this.root = root.toAbsolutePath().normalize();
        this.config = config;
    }

    /** The whole text of a file. */
    public String read(String path) {
        Path p = resolve(path);
        if (!Files.isRegularFile(p)) throw new GalrizaException("file: no such file '" + path + "'");
        try {
            // The size is checked before reading, so an oversized file is never loaded.
            if (Files.size(p) > config.fileMaxBytes) {
                throw new GalrizaException("file: '" + path + "' is larger than file.max-bytes (" + config.fileMaxBytes + ")");
            }
            return Files.readString(p, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw failed("read", path, e);
        }
    }

    /** Writes (or with {@code append}, adds to) a file, creating the root and parent directories. */
    public void write(String path, String text, boolean append) {
        Path p = resolve(path);
        // This rules out "", "." and paths such as "a/..", which all normalize to the root.
        if (p.equals(root)) throw new GalrizaException("file: '" + path + "' is the data folder, not a file");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try {
            // Sizes are counted in UTF-8 bytes, and when appending the current size counts too.
            // With a limit of 1000, 900 existing bytes plus 200 new ones are refused before
            // anything is written.
            long existing = append && Files.isRegularFile(p) ? Files.size(p) : 0;
            if (existing + bytes.length > config.fileMaxBytes) {
                throw new GalrizaException("file: '" + path + "' would be larger than file.max-bytes (" + config.fileMaxBytes + ")");
            }
            // The parent is never null here, because p lies inside the root and is not the root
            // itself.
            Files.createDirectories(p.getParent());
            if (append) {
                Files.write(p, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                Files.write(p, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            }
        } catch (IOException e) {
            throw failed("write", path, e);
        }
    }

    public boolean exists(String path) {
        // This goes through resolve, so a disabled feature or a path outside the root throws
        // instead of returning false.
        return Files.exists(resolve(path));
    }

    /** The names in a directory, sorted, with a trailing "/" on directories; "." is the root. */
    public List<Object> list(String path) {
        Path p = resolve(path);
        if (!Files.isDirectory(p)) {
            // The root itself may not have been created yet; it lists as empty.
            if (p.equals(root) && !Files.exists(p)) return new ArrayList<>();
            throw new GalrizaException("file: no such directory '" + path + "'");
        }
        List<String> names = new ArrayList<>();
        try (Stream<Path> s = Files.list(p)) {
            // Files.isDirectory follows links, so a link to a directory also gets the trailing
            // slash.
            s.forEach(e -> names.add(e.getFileName() + (Files.isDirectory(e) ? "/" : "")));
        } catch (IOException e) {
            throw failed("list", path, e);
        }
        // Sorting with null uses the natural String order, which is case-sensitive.
        names.sort(null);
        return new ArrayList<>(names);
    }

    /** Deletes a file or an empty directory; a missing one is left alone. */
    public void delete(String path) {
        Path p = resolve(path);
        if (p.equals(root)) throw new GalrizaException("file: the data folder itself cannot be deleted");
        try {
            // deleteIfExists removes a link itself, not the file it points to.
            Files.deleteIfExists(p);
        } catch (DirectoryNotEmptyException e) {
            throw new GalrizaException("file: cannot delete '" + path + "': the directory is not empty");
        } catch (IOException e) {
            throw failed("delete", path, e);
        }
    }

    /** The checked absolute path for a script's relative path. */
    private Path resolve(String path) {
        if (!config.fileEnabled) {
            throw new GalrizaException("file is disabled (file.enabled=false in plugins/Galriza/config.properties)");
        }
        Path rel;
        try {
            rel = Path.of(path);
        } catch (InvalidPathException e) {
            throw new GalrizaException("file: bad path '" + path + "'");
        }
        // getRoot also catches paths that have a root but are not absolute, such as C:x on
        // Windows.
        if (rel.isAbsolute() || path.startsWith("/") || path.startsWith("\\") || rel.getRoot() != null) {
            throw new GalrizaException("file: '" + path + "' must be a path inside plugins/Galriza/data, not an absolute path");
        }
        Path p = root.resolve(rel).normalize();
        // After normalization, a path such as a/../../x lies above the root and is refused here.
        if (!p.startsWith(root)) throw outside(path);
        // Links are followed when checking: the real path of the deepest part that exists must
        // still be inside the real root.
        Path existing = p;
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) existing = existing.getParent();
        // If nothing under the root exists yet, the walk ends above the root and the link check is
        // skipped.
        if (existing != null && existing.startsWith(root)) {
            try {
                Path realRoot = root.toRealPath();
                if (!existing.toRealPath().startsWith(realRoot)) throw outside(path);
            } catch (NoSuchFileException e) {
                // A link pointing at nothing.
                throw outside(path);
            } catch (IOException e) {
                throw failed("check", path, e);
            }
        }
        return p;
    }

    private static GalrizaException outside(String path) {
        return new GalrizaException("file: '" + path + "' is outside plugins/Galriza/data");
    }

    private static GalrizaException failed(String what, String path, IOException e) {
        // The class name is always shown, followed by the exception's message when there is one.
        String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getClass().getSimpleName() + ": " + e.getMessage();
        return new GalrizaException("file: cannot " + what + " '" + path + "' (" + why + ")");
    }
}
