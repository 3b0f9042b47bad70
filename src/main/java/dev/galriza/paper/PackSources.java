package dev.galriza.paper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Reads the plugin's own files, by path relative to their source folder.
 * <p>
 * Used by both entry points. A problem reading them is written down into a list for the caller to show rather
 * than printed, so each entry point reports it the same way.
 */
final class PackSources {

	private PackSources () {
	}

	/**
	 * The plugin's files, read out of the {@code galriza/} folder of the jar and out of {@code plugins/Galriza/scripts}
	 * and {@code plugins/Galriza/pack}. A {@code null} jar, or one that is not a regular file, is skipped; then only
	 * {@code plugins/Galriza} contributes.
	 */
	static Map<String, byte[]> read (Path jar, Path dataFolder, List<String> problems) {
		Map<String, byte[]> out = new TreeMap<>();

		// A null jar, or a path that is not a regular file, is skipped without a problem.
		if (jar != null && Files.isRegularFile(jar)) try (JarFile jf = new JarFile(jar.toFile())) {
			Enumeration<JarEntry> entries = jf.entries();
			while (entries.hasMoreElements()) {
				JarEntry e = entries.nextElement();
				// Only entries under "galriza/" count, keyed without that prefix: "galriza/a/b.galriza"
				// becomes "a/b.galriza".
				if (e.isDirectory() || !e.getName().startsWith("galriza/")) continue;
				// A failed entry ends reading the jar; entries already read stay in the map.
				try (InputStream in = jf.getInputStream(e)) {
					out.put(e.getName().substring("galriza/".length()), in.readAllBytes());
				}
			}
		} catch (IOException e) {
			problems.add("Could not read bundled scripts: " + e.getMessage());
		}

		// Sources are read jar first, then scripts, then pack; a later file with the same relative
		// path replaces an earlier one.
		for (String folder : new String[]{"scripts", "pack"}) {
			Path dir = dataFolder.resolve(folder);
			if (!Files.isDirectory(dir)) continue;
			try (Stream<Path> s = Files.walk(dir)) {
				for (Path p : s.filter(Files::isRegularFile).toList())
					out.put(dir.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
			} catch (IOException | UncheckedIOException e) {
				problems.add("Could not read plugins/Galriza/" + folder + ": " + e.getMessage());
			}
		}
		return out;
	}

	/**
	 * Whether a file is one the script loader reads: {@code .galriza}, {@code .mcfunction} or {@code .json}.
	 */
	static boolean isScriptFile (String name) {
		// The suffix match is case-sensitive.
		return name.endsWith(".galriza") || name.endsWith(".mcfunction") || name.endsWith(".json");
	}
}
