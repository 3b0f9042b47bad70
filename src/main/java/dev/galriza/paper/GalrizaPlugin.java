package dev.galriza.paper;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.galriza.lang.Config;
import dev.galriza.lang.Fs;
import dev.galriza.lang.Http;
import dev.galriza.lang.Json;
import dev.galriza.lang.GalrizaException;
import dev.galriza.script.ArgSpec;
import dev.galriza.script.Frame;
import dev.galriza.script.Ids;
import dev.galriza.script.Origin;
import dev.galriza.script.Pack;
import dev.galriza.script.Runner;
import dev.galriza.script.Script;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The plugin itself.
 * <p>
 * It loads the scripts, binds their triggers to Bukkit events, starts their tick timers, and registers their
 * commands.
 */
public final class GalrizaPlugin extends JavaPlugin {
	private PaperHost host;
	private Runner runner;
	private PaperEvents events;
	private final List<Runnable> tickTimers = new ArrayList<>();

	/**
	 * The scripts' variables. Loaded in {@code onEnable}; saved from a timer task and from disable.
	 */
	private Path varsFile;

	private ExecutorService httpPool;

	/**
	 * The container screens opened by scripts, created in {@code onEnable}.
	 */
	private GuiManager gui;

	@Override
	public void onEnable () {
		if (!getDataFolder().exists() && !getDataFolder().mkdirs())
			getLogger().warning("Could not create " + getDataFolder());
		varsFile = getDataFolder().toPath().resolve("vars.json");
		PaperAdapters.register();
		SyncDispatch.init(getLogger());

		host = new PaperHost(this);
		runner = new Runner(host);

		/*
		 * Daemon threads: a pool with a non-daemon thread and no shutdown call is a server that will not stop.
		 */
		httpPool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "galriza-http");
			t.setDaemon(true);
			return t;
		});

		applyConfig();

		gui = new GuiManager(this, runner);
		host.gui = gui;
		getServer().getPluginManager().registerEvents(gui, this);

		events = new PaperEvents(this, runner, gui);
		/*
		 * Internal consistency check: every event the language knows has a Bukkit binding.
		 * A miss here is a bug in Galriza, not in the user's script, so it is loud.
		 */
		List<String> unbound = PaperEvents.unbound();
		if (!unbound.isEmpty()) getLogger().severe("Events without a Bukkit binding (bug): " + unbound);

		// The admin permission is added here unless something has declared it already.
		if (Bukkit.getPluginManager().getPermission("galriza.admin") == null)
			Bukkit.getPluginManager().addPermission(new org.bukkit.permissions.Permission("galriza.admin",
				"Use /galriza (reload, list, run)", org.bukkit.permissions.PermissionDefault.OP));

		// Order matters: vars and scripts are loaded before the bindings and commands that read
		// runner.scripts, and startScripts comes last so load functions already see the saved
		// variables.
		ensureScoreObjective();
		loadVars();
		loadScripts();
		events.rebind();
		registerCommands();
		startScripts();

		// Every vars.autosave-seconds (30 by default: 600 ticks at 20 ticks per second), starting that
		// long after enable; only writes when a variable changed. 0 saves only on disable.
		long autosave = 20L * runner.config.autosaveSeconds;
		if (autosave > 0) Bukkit.getScheduler().runTaskTimer(this, () -> saveVarsIfDirty(), autosave, autosave);
	}

	@Override
	public void onDisable () {
		// Timers stop first so nothing changes the variables after the save below; the null checks
		// cover an onEnable that failed part way.
		stopScripts();
		if (events != null) events.unbindAll();
		if (host != null) host.cleanup();
		if (runner != null) saveVars();
		if (httpPool != null) httpPool.shutdownNow();
	}

	// configuration and loading -------------------------------------------------------------------------------------

	private void applyConfig () {
		Path file = getDataFolder().toPath().resolve("config.properties");
		try {
			// A default file is written only when none exists; a failed write is just warned
			// about, and a failed load below falls back to built-in defaults.
			if (!Files.exists(file)) Config.writeDefault(file);
		} catch (RuntimeException e) {
			getLogger().warning("Could not write " + file + ": " + e.getMessage());
		}
		Config c;
		try {
			c = Config.load(file);
		} catch (GalrizaException e) {
			getLogger().warning(e.getMessage() + " (using defaults)");
			c = new Config();
		}
		runner.config = c;
		runner.fs = new Fs(getDataFolder().toPath().resolve("data"), c);
		runner.http = new Http(c, httpPool);
		runner.maxLoop = c.maxLoopIterations;
		runner.maxDepth = c.maxDepth;
		runner.maxTimers = c.maxTimers;
	}

	/**
	 * The plugin's script files, read out of the jar it is running from and out of {@code plugins/Galriza}.
	 */
	private Map<String, String> readSources () {
		List<String> problems = new ArrayList<>();
		Map<String, String> out = new TreeMap<>();
		for (Map.Entry<String, byte[]> e : PackSources.read(getFile().toPath(), getDataFolder().toPath(), problems).entrySet())
			// Only script files (.galriza, .mcfunction, .json) are handed over.
			if (PackSources.isScriptFile(e.getKey()))
				out.put(e.getKey(), new String(e.getValue(), java.nio.charset.StandardCharsets.UTF_8));
		problems.forEach(p -> getLogger().severe(p));
		return out;
	}

	private void ensureObjectives () {
		Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
		for (Script s : runner.scripts.values())
			for (Map.Entry<String, String> o : s.objectives.entrySet()) {
				// An objective that already exists is left as it is, whatever criteria it has.
				if (board.getObjective(o.getKey()) != null) continue;
				try {
					// Each objective is tried on its own; one bad criteria name is logged and the
					// rest are still created.
					Criteria c = o.getValue().equals("dummy") ? Criteria.DUMMY : Criteria.create(o.getValue());
					board.registerNewObjective(o.getKey(), c, Component.text(o.getKey()));
				} catch (RuntimeException e) {
					getLogger().warning(s.name + ": cannot create objective " + o.getKey() + ": " + e.getMessage());
				}
			}
	}

	/**
	 * Creates the dummy objective {@code galriza} if it does not exist yet.
	 */
	private void ensureScoreObjective () {
		Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
		if (board.getObjective("galriza") == null)
			board.registerNewObjective("galriza", Criteria.DUMMY, Component.text("galriza"));
	}

	/**
	 * @return how many files were rejected
	 */
	private int loadScripts () {
		// Cleared first so scripts and menus removed from disk do not survive a reload.
		runner.scripts.clear();
		runner.menus.clear();
		Pack pack = Pack.load(readSources());
		for (String line : pack.errors) getLogger().severe(line);
		for (String line : pack.notes) getLogger().info(line);
		runner.install(pack);
		ensureObjectives();
		getLogger().info("Loaded " + runner.scripts.size() + " function(s), " + pack.menuCount() + " menu(s), " + pack.recipes.size() + " recipe(s)"
			+ (pack.errors.isEmpty() ? "" : ", " + pack.errors.size() + " error(s) (those files were skipped)"));
		return pack.errors.size();
	}

	/**
	 * Runs the load functions once and starts a timer for every function with a tick interval.
	 * <p>
	 * In the log, a tag keeps its {@code #} and a function is shown by its id.
	 */
	private void startScripts () {
		List<String> loads = new ArrayList<>();
		List<String> ticks = new ArrayList<>();
		for (Script s : runner.scripts.values()) {
			// "@tag/" is 5 characters, so "@tag/foo" is logged as "#foo".
			if (s.onLoad) loads.add(s.name.startsWith("@tag/") ? "#" + s.name.substring(5) : Ids.id(s.name));
			if (s.tickEvery > 0) ticks.add((s.name.startsWith("@tag/") ? "#" + s.name.substring(5) : Ids.id(s.name)) + " (every " + s.tickEvery + "t)");
		}
		getLogger().info("Running at startup: " + (loads.isEmpty() ? "nothing" : String.join(", ", loads))
			+ ". Running every tick: " + (ticks.isEmpty() ? "nothing" : String.join(", ", ticks)));

		for (Script s : runner.scripts.values()) {
			// runTask defers the load function to a later tick, after onEnable has returned.
			if (s.onLoad) Bukkit.getScheduler().runTask(this, () -> runner.trigger(s, new Frame(s.name, Bukkit.getConsoleSender(), null, null, List.of())));
			if (s.tickEvery > 0) {
				String name = s.name;
				// The returned Runnable is kept so stopScripts can run it.
				tickTimers.add(host.runTimer(s.tickEvery, s.tickEvery, () -> {
					// Looked up again each time, so a timer never runs a script that is no longer loaded.
					Script cur = runner.scripts.get(name);
					if (cur != null) runner.trigger(cur, new Frame(name, Bukkit.getConsoleSender(), null, null, List.of()));
				}));
			}
		}
	}

	private void stopScripts () {
		// Each stored Runnable runs once and the list is emptied, so a second call has nothing
		// left to run here.
		for (Runnable r : tickTimers) r.run();
		tickTimers.clear();
		if (runner != null) runner.stopTimers("all");
	}

	/**
	 * Stops the timers, reloads the config and the scripts, rebinds the event handlers and starts the scripts again.
	 *
	 * @return how many files were rejected
	 */
	private int reload () {
		// Old timers are stopped before config and scripts change, so none fires against a
		// half-loaded state. Command nodes are not registered again here.
		stopScripts();
		host.cleanup();
		applyConfig();
		int bad = loadScripts();
		events.rebind();
		startScripts();
		return bad;
	}

	// variables -----------------------------------------------------------------------------------------------------

	private void loadVars () {
		// A missing file leaves the variables as they are; a bad file is warned about and startup
		// continues.
		if (!Files.isRegularFile(varsFile)) return;
		try {
			runner.vars.fromJson(Json.parse(Files.readString(varsFile, java.nio.charset.StandardCharsets.UTF_8)));
		} catch (IOException | GalrizaException e) {
			getLogger().warning("Could not load vars.json: " + e.getMessage());
		}
	}

	/**
	 * Writes the variables to a temporary file first and then moves it over {@code vars.json}.
	 */
	private void saveVars () {
		try {
			Files.createDirectories(varsFile.getParent());
			// Writing to a sibling and then moving means an interrupted write leaves the previous
			// vars.json intact.
			Path tmp = varsFile.resolveSibling("vars.json.tmp");
			Files.writeString(tmp, Json.pretty(runner.vars.toJson()), java.nio.charset.StandardCharsets.UTF_8);
			Files.move(tmp, varsFile, StandardCopyOption.REPLACE_EXISTING);
			// Cleared only after the move succeeded, so a failed save is tried again by the next
			// timer run.
			runner.vars.clearDirty();
		} catch (IOException e) {
			getLogger().warning("Could not save vars.json: " + e.getMessage());
		}
	}

	private void saveVarsIfDirty () {
		if (runner.vars.isDirty()) saveVars();
	}

	// commands ------------------------------------------------------------------------------------------------------

	private void registerCommands () {
		getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
			Commands c = event.registrar();
			c.register(adminCommand(), "Manage Galriza scripts");
			c.register(callbackCommand());
			for (Script s : runner.scripts.values()) {
				if (s.command == null) continue;
				c.register(scriptCommand(s), s.description.isEmpty() ? "Galriza script " + s.name : s.description, s.aliases);
			}
		});
	}

	private com.mojang.brigadier.tree.LiteralCommandNode<CommandSourceStack> scriptCommand (Script script) {
		String name = script.name;
		String perm = script.permission;
		var node = Commands.literal(script.command)
			.requires(src -> perm == null || src.getSender().hasPermission(perm))
			.executes(ctx -> runScript(name, ctx.getSource(), List.of()));
		node.then(Commands.argument("args", StringArgumentType.greedyString())
			.suggests(suggestions(name))
			.executes(ctx -> runScript(name, ctx.getSource(), splitArgs(StringArgumentType.getString(ctx, "args")))));
		return node.build();
	}

	/**
	 * Tab completion, computed from the script's own {@code args}. A {@code from} source that is not known
	 * adds nothing.
	 */
	private SuggestionProvider<CommandSourceStack> suggestions (String scriptName) {
		return (ctx, builder) -> {
			Script s = runner.scripts.get(scriptName);
			if (s == null || s.argSpecs.isEmpty()) return builder.buildFuture();
			// which argument is being typed: count the completed words
			String typed = builder.getRemaining();
			int space = typed.lastIndexOf(' ');
			String before = space < 0 ? "" : typed.substring(0, space);
			int index = before.isBlank() ? 0 : before.trim().split("\\s+").length;
			// argSpecs is non-empty here (checked above), so the last spec always exists.
			if (index >= s.argSpecs.size()) {
				/*
				 * Beyond the declared arguments, only a trailing "greedy" exists (everything later
				 * is joined into it). Any other spec is fixed, so complete nothing.
				 */
				ArgSpec last = s.argSpecs.get(s.argSpecs.size() - 1);
				if (!last.type.equals("greedy")) return builder.buildFuture();
				index = s.argSpecs.size() - 1;
			}
			ArgSpec spec = s.argSpecs.get(index);
			// The offset starts right after the last space, so only the word being typed is
			// replaced; with no space it is the argument's start.
			SuggestionsBuilder b = builder.createOffset(builder.getStart() + space + 1);
			String prefix = typed.substring(space + 1).toLowerCase(java.util.Locale.ROOT);
			// the from source adds to the suggestions the kind itself has
			List<String> options = new ArrayList<>(spec.suggestions());
			if (spec.type.equals("player") || spec.type.equals("selector"))
				for (Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
			switch (spec.from) {
				case "players" -> { for (Player p : Bukkit.getOnlinePlayers()) options.add(p.getName()); }
				case "worlds" -> { for (org.bukkit.World w : Bukkit.getWorlds()) options.add(w.getName()); }
				case "items" -> {
					for (org.bukkit.Material m : org.bukkit.Material.values())
						if (m.isItem() && !m.isLegacy()) options.add(m.getKey().getKey());
				}
				case "entities" -> {
					for (org.bukkit.entity.EntityType t : org.bukkit.entity.EntityType.values())
						if (t != org.bukkit.entity.EntityType.UNKNOWN) options.add(t.getKey().getKey());
				}
				default -> { }
			}
			// Prefix match ignores case, using the root locale.
			for (String o : options)
				if (o.toLowerCase(java.util.Locale.ROOT).startsWith(prefix)) b.suggest(o);
			return b.buildFuture();
		};
	}

	/**
	 * Quoted substrings stay one argument, so names with spaces work.
	 */
	private static List<String> splitArgs (String s) {
		try {
			List<String> out = new ArrayList<>();
			for (String t : dev.galriza.script.Tokenizer.split(s)) out.add(dev.galriza.script.Tokenizer.unquote(t));
			return out;
		} catch (GalrizaException e) {
			// When tokenizing throws, the text is split on whitespace instead, with quotes kept as
			// typed.
			return new ArrayList<>(List.of(s.split("\\s+")));
		}
	}

	private int runScript (String name, CommandSourceStack src, List<String> args) {
		Script s = runner.scripts.get(name);
		if (s == null) {
			src.getSender().sendMessage(Component.text("That script is no longer loaded."));
			return 0;
		}
		CommandSender sender = src.getSender();
		org.bukkit.entity.Entity executor = src.getExecutor();
		// The executor comes first, so a command run through execute as acts for that entity.
		Object who = executor != null ? executor : sender;
		Frame frame;
		try {
			// A GalrizaException from building the frame is shown to the sender in red and the
			// command returns 0, which counts as failure.
			frame = runner.commandFrame(s, who, who instanceof org.bukkit.entity.Entity e ? e : null, args);
		} catch (GalrizaException e) {
			sender.sendMessage(Component.text(e.getMessage(),
				net.kyori.adventure.text.format.NamedTextColor.RED));
			return 0;
		}
		// The command reports success as soon as the script is started, not when it finishes.
		runner.trigger(s, frame);
		return 1;
	}

	private com.mojang.brigadier.tree.LiteralCommandNode<CommandSourceStack> adminCommand () {
		return Commands.literal("galriza")
			.requires(src -> src.getSender().hasPermission("galriza.admin"))
			.then(Commands.literal("reload").executes(ctx -> {
				// A reload does not register new commands, so the message says a restart is needed for them.
				int bad = reload();
				ctx.getSource().getSender().sendMessage(Component.text("Reloaded " + runner.scripts.size()
					+ " script(s)" + (bad > 0 ? ", " + bad + " with errors (see console)" : "")
					+ ". New /commands need a restart."));
				return 1;
			}))
			.then(Commands.literal("list").executes(ctx -> {
				StringBuilder sb = new StringBuilder("Scripts:");
				for (Script s : runner.scripts.values()) {
					sb.append("\n  ").append(s.name);
					if (s.command != null) sb.append("  /").append(s.command)
						.append(s.aliases.isEmpty() ? "" : " (" + String.join(", ", s.aliases) + ")");
					if (!s.events.isEmpty()) sb.append("  events: ").append(String.join(",", s.events));
					if (s.tickEvery > 0) sb.append("  every ").append(s.tickEvery).append("t");
				}
				ctx.getSource().getSender().sendMessage(Component.text(sb.toString()));
				// The result is the number of loaded scripts.
				return runner.scripts.size();
			}))
			.then(Commands.literal("trace").executes(ctx -> {
				// Each call flips the trace state.
				host.startTrace(!host.trace);
				ctx.getSource().getSender().sendMessage(Component.text("Command trace "
					+ (host.trace ? "ON: every command a function sends to the game is written to "
					+ "plugins/Galriza/trace.txt. Run /galriza trace again to stop."
					: "off. See plugins/Galriza/trace.txt")));
				return 1;
			}))
			.then(Commands.literal("events").executes(ctx -> {
				// The full list of event names scripts can use.
				ctx.getSource().getSender().sendMessage(Component.text("Events: "
					+ String.join(", ", dev.galriza.script.Events.names())));
				return 1;
			}))
			.then(Commands.literal("run")
				.then(Commands.argument("script", StringArgumentType.word())
					.executes(ctx -> runScript(StringArgumentType.getString(ctx, "script"), ctx.getSource(), List.of()))
					.then(Commands.argument("args", StringArgumentType.greedyString())
						.executes(ctx -> runScript(StringArgumentType.getString(ctx, "script"), ctx.getSource(),
							splitArgs(StringArgumentType.getString(ctx, "args")))))))
			.build();
	}

	/**
	 * The callback command that pending statements are run through; the runner decides what it does.
	 * <p>
	 * Only the plugin's silent sender and the console may use it, so a player cannot run it by hand.
	 */
	private com.mojang.brigadier.tree.LiteralCommandNode<CommandSourceStack> callbackCommand () {
		return Commands.literal("nillarun")
			.requires(src -> src.getSender() == host.silentSender()
				|| src.getSender() instanceof org.bukkit.command.ConsoleCommandSender)
			.then(Commands.argument("frame", com.mojang.brigadier.arguments.IntegerArgumentType.integer())
				.then(Commands.argument("statement", com.mojang.brigadier.arguments.IntegerArgumentType.integer())
					.executes(ctx -> {
						CommandSourceStack src = ctx.getSource();
						org.bukkit.Location l = src.getLocation();
						// The origin is taken from the callback's own source, so the pending
						// statement runs where and facing how that command was executed.
						Origin origin = new Origin(PaperAdapters.dimension(l.getWorld()), l.getX(), l.getY(), l.getZ(),
							l.getYaw(), l.getPitch(), Anchors.isEyes(src));
						long result = runner.runPending(
							com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "frame"),
							com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "statement"),
							src.getExecutor(), origin);
						// The long result is clamped into int: 5,000,000,000 becomes
						// 2,147,483,647.
						return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, result));
					})))
			.build();
	}
}
