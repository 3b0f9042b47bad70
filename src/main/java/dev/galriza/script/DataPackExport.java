/*
 * Turns the pack files the engine does not run into a datapack folder the server loads, reading
 * the data pack format from the server's version.json first. formatFromVersionJson builds the
 * format map that export needs. label decides which pack files count: ones in a not-loaded folder,
 * and non-function .json tags. export wipes the target folder, copies each chosen file under
 * data/<namespace>/<folder>/<local path> and writes pack.mcmeta. summary counts the same files by
 * label for the notes, so its counts match what export writes.
 */
package dev.galriza.script;

import dev.galriza.lang.Json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * The pack files Galriza does not run itself, written out as a datapack for the server before it
 * starts: every file in a folder Minecraft runs ({@code Pack.Loc.notLoaded}) and every tag file
 * other than a function tag. {@link Pack} counts these same files in its notes and skips them.
 */
public final class DataPackExport {

    /** What an export did: a problem that stopped it (or null), and how many files it wrote. */
    public record Result(String problem, int files) {}

    private DataPackExport() {}

    /**
     * The data pack format of the running server, from its {@code version.json}:
     * {@code {"pack_format": <Long>}}, or an empty map for a null stream or a file without
     * {@code pack_version}. The stream is closed.
     */
    public static Map<String, Object> formatFromVersionJson(InputStream in) throws IOException {
        // A missing version.json gives an empty map, which export later reports as an unknown
        // format.
        if (in == null) return Map.of();
        String text;
        // The try-with-resources closes the stream even when reading fails.
        try (in) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // "pack_version" is {"resource": 46, "data": 61}; a plain number there is the data format.
        if (!(Json.parse(text) instanceof Map<?, ?> m)) return Map.of();
        // Anything that does not parse to a JSON object has already returned an empty map above.
        Object v = m.get("pack_version");
        // When pack_version is an object, only its "data" entry is kept, so {"resource": 46,
        // "data": 61} leaves 61. A plain number is kept as it is.
        if (v instanceof Map<?, ?> pv) v = pv.get("data");
        // A missing key, a missing "data" entry or a non-number value all give an empty map.
        if (!(v instanceof Number n)) return Map.of();
        // The value is always stored as a Long, whatever Number type the parser produced.
        return Map.of("pack_format", n.longValue());
    }

    /**
     * The count label of a file to export ("advancements", "tags/block"), or null when the file is
     * not one: Galriza runs it, or it is not in a pack folder at all.
     */
    private static String label(String path) {
        // Pack.classify returns null for a path outside any pack folder. Such a path is never
        // exported.
        Pack.Loc l = Pack.classify(path);
        if (l == null) return null;
        // A not-loaded folder exports every file in it, of any extension, under the folder's name
        // as label.
        if (l.notLoaded()) return l.folder();
        // Pack only reads .json files as tags; a tag kind is the first segment of the local path.
        if (!l.folder().equals("tags") || !path.endsWith(".json")) return null;
        // The kind is the text before the first '/' of the local path. "block/logs.json" gives
        // "block", and a tag directly under tags/ gives "" and so the label "tags/".
        String kind = l.rest().indexOf('/') < 0 ? "" : l.rest().substring(0, l.rest().indexOf('/'));
        // Function tags, under either folder spelling, are left out here, so they are neither
        // written nor counted.
        return kind.equals("function") || kind.equals("functions") ? null : "tags/" + kind;
    }

    /**
     * Deletes {@code out} and everything under it, then writes each file to export as
     * {@code out/data/<namespace>/<folder as written>/<local path>} plus {@code out/pack.mcmeta}.
     * Without a {@code pack_format} nothing is written and the result names the problem.
     */
    public static Result export(Map<String, byte[]> files, Path out, Map<String, Object> format) throws IOException {
        // What an earlier start left goes first, so a file removed from the pack is gone from the datapack too.
        if (Files.exists(out)) {
            try (Stream<Path> s = Files.walk(out)) {
                // The walk is sorted in reverse so that children come before their parents.
                // Files.delete fails on a directory that is not empty.
                for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        // The TreeMap holds the chosen paths in sorted order, so files are written in a fixed
        // order. classify runs again here for the Loc that gives the target path.
        Map<String, Pack.Loc> export = new TreeMap<>();
        for (String path : files.keySet())
            if (label(path) != null) export.put(path, Pack.classify(path));
        // With nothing to export the result carries no problem and no pack.mcmeta is written. The
        // old folder has already been deleted at this point.
        if (export.isEmpty()) return new Result(null, 0);
        // The format check comes after the delete and the selection, so a missing format still
        // clears the old datapack and can report how many files were skipped.
        if (!(format.get("pack_format") instanceof Number packFormat))
            return new Result("the server's data pack format is unknown (no pack_version in its version.json), so "
                    + export.size() + " datapack file(s) were not exported", 0);

        for (Map.Entry<String, Pack.Loc> e : export.entrySet()) {
            Pack.Loc l = e.getValue();
            // l.raw() keeps the folder name exactly as it was written in the pack, so the server
            // sees the same folder name.
            Path target = out.resolve("data").resolve(l.ns()).resolve(l.raw()).resolve(l.rest());
            Files.createDirectories(target.getParent());
            // Files.write replaces any file already at the target.
            Files.write(target, files.get(e.getKey()));
        }
        Map<String, Object> pack = new LinkedHashMap<>();
        pack.put("pack_format", packFormat.longValue());
        pack.put("description", "Datapack files from plugins/Galriza, exported by Galriza at startup");
        // pack.mcmeta holds {"pack": {"pack_format": …, "description": …}}. The LinkedHashMap
        // keeps pack_format first.
        Files.writeString(out.resolve("pack.mcmeta"), Json.pretty(Map.of("pack", pack)), StandardCharsets.UTF_8);
        return new Result(null, export.size());
    }

    /** The exported files counted by folder, sorted, e.g. {@code (advancements 2, tags/block 1)}. */
    public static String summary(Map<String, byte[]> files) {
        // The TreeMap sorts labels by name, so "advancements" comes before "tags/block".
        Map<String, Integer> counts = new TreeMap<>();
        for (String path : files.keySet()) {
            String label = label(path);
            if (label != null) counts.merge(label, 1, Integer::sum);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> c : counts.entrySet())
            sb.append(sb.isEmpty() ? "" : ", ").append(c.getKey()).append(' ').append(c.getValue());
        // When no file counts, the result is "()".
        return "(" + sb + ")";
    }
}
