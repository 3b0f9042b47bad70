package dev.galriza.paper;

import dev.galriza.script.DataPackExport;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The code that runs before the server exists. Its one job here is to put the datapack files into the
 * folder Galriza writes its own to, and to hand that folder to the server.
 */
@SuppressWarnings("UnstableApiUsage")
public final class GalrizaBootstrap implements PluginBootstrap {

	/**
	 * The handler is only registered here; the reading and export run later, when the server
	 * discovers datapacks.
	 */
	@Override
	public void bootstrap (BootstrapContext context) {
		// The datapack is registered while the server discovers its datapacks.
		context.getLifecycleManager().registerEventHandler(LifecycleEvents.DATAPACK_DISCOVERY, event -> {
			try {
				List<String> problems = new ArrayList<>();
				// Problems reading the sources are collected rather than thrown, so one unreadable
				// folder still leaves the other files to export.
				Map<String, byte[]> files = PackSources.read(context.getPluginSource(), context.getDataDirectory(), problems);
				problems.forEach(p -> context.getLogger().warn("Galriza: " + p));

				// Written to a folder inside plugins/Galriza, not into the world's own datapacks folder.
				Path out = context.getDataDirectory().resolve("generated-datapack");
				// The pack format is taken from the version.json on the classpath.
				Map<String, Object> format = DataPackExport.formatFromVersionJson(
					GalrizaBootstrap.class.getClassLoader().getResourceAsStream("version.json"));
				DataPackExport.Result result = DataPackExport.export(files, out, format);

				// A pack is registered only when the export reports no problem and wrote at least
				// one file, so no empty pack is ever discovered.
				if (result.problem() != null) {
					context.getLogger().error("Galriza datapack files were not loaded: " + result.problem());
				} else if (result.files() > 0) {
					event.registrar().discoverPack(out, "generated");
					context.getLogger().info("Galriza: " + result.files() + " datapack file(s) "
						+ DataPackExport.summary(files)
						+ " are loaded as the datapack 'Galriza/generated'.");
				}
			} catch (IOException | RuntimeException e) {
				// The server starts without the datapack rather than refusing to start at all, but says so.
				context.getLogger().error("Galriza datapack files were not loaded: " + e);
			}
		});
	}
}
