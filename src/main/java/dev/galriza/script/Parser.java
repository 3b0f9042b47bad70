/*
 * Compiles script text line by line into a Script and its named sections. A Reader carries the
 * lines, the read position, the section being filled and the collected errors. Headers set fields
 * on the current section. A line ending in { reads its block recursively through statement and
 * block. Other lines go to line, which sorts engine words, shims, execute lines and plain
 * Minecraft commands. Errors are collected per line and thrown together at the end, so one bad
 * line does not stop the rest of the file from being checked.
 */
package dev.galriza.script;

import dev.galriza.lang.Dur;
import dev.galriza.lang.GalrizaException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Compiles a function file into a {@link Script}: {@code #!} headers, then one statement per line. {@code #}
 * starts a comment, a line ending in {@code {} opens a block that a line {@code }} closes ({@code } else {} for
 * {@code if}). Any line the engine does not run itself is a Minecraft command, left as written.
 */
public final class Parser {

    private Parser() {
    }

    /** The engine's own words, besides {@link Extras#NAMES}. */
    private static final Set<String> OURS =
        Set.of("cancel", "break", "return", "var", "call", "invoke", "stop", "log", "mm", "shape");
    /** Words that open a block. */
    private static final Set<String> BLOCKS = Set.of("if", "while", "repeat", "for", "foreach", "delay");
    /** Player data the engine sets through the API ({@code data modify entity <target> <Key> set value <v>}). */
    private static final Set<String> SHIM_KEYS = Set.of("Fire", "Air", "Health", "AbsorptionAmount",
        "Invulnerable", "Glowing", "Silent", "NoGravity");
    /**
     * Compared after lower-casing, so "#! priority HIGH" is accepted.
     */
    private static final Set<String> PRIORITIES = Set.of("lowest", "low", "normal", "high", "highest", "monitor");
    /**
     * Listed in the error text whenever a condition is missing or not recognised.
     */
    private static final String CONDITIONS = "expr \"<expression>\", function <ns:function>, "
        + "data storage galriza:<name> <path>, event[<event>[field=value]], cooldown <key> <duration>";

    /** The lines being read and where the reading is. */
    private static final class Reader {
        final String name;
        final String[] lines;
        final List<String> errors = new ArrayList<>();
        final Script top;
        /**
         * The script that statements and headers go into. It starts as top and becomes a section
         * after each #! function.
         */
        Script cur;
        /**
         * Index of the next line to read. block and rawBlock move it forward too, so a block's
         * lines are consumed once.
         */
        int at;

        Reader(String name, String text) {
            this.name = name;
            // \R splits on any line-break style. The -1 limit keeps trailing empty lines, which
            // are later skipped as blank.
            this.lines = text.split("\\R", -1);
            this.top = new Script(name);
            this.cur = top;
        }

        void error(int line, String message) {
            // The prefix uses the current section's name, so a mistake after "#! function buy" is
            // reported under that section's key, not the file name.
            errors.add(cur.name + ":" + line + ": " + message);
        }
    }

    /** A block's statements, and whether an {@code } else {} closed it. */
    private record Block(List<Stmt> body, boolean elseFollows) {
    }

    /** A condition found at a token, and how many tokens it took. */
    private record Found(Cond cond, int used) {
    }

    /** Compiles a whole file; every mistake is collected and thrown together. */
    public static Script parse(String name, String text) {
        Reader rd = new Reader(name, text);
        while (rd.at < rd.lines.length) {
            // The 1-based line number is taken before the index moves forward.
            int no = rd.at + 1;
            String line = rd.lines[rd.at++].strip();
            if (line.isEmpty()) continue;
            try {
                if (line.startsWith("#!")) header(rd, line.substring(2).strip(), no);
                else if (line.startsWith("#")) continue;
                else if (line.equals("}") || line.matches("}\\s*else\\s*\\{")) rd.error(no, "'}' without an open block");
                else {
                    Stmt s = statement(rd, line, no);
                    if (s != null) rd.cur.body.add(s);
                }
            } catch (GalrizaException e) {
                // A failing line records its message and the loop goes on with the next line.
                rd.error(no, e.getMessage());
            }
        }
        // Nothing is returned if any line failed; all messages go out in one ScriptException.
        if (!rd.errors.isEmpty()) throw new ScriptException(rd.errors);
        return rd.top;
    }

    /** Compiles one line (a menu action, a filled-in macro line, {@code return run …}). */
    public static Stmt single(String line, String scriptName) {
        // Only a single line is accepted. Blank lines, comments and block openers are errors.
        String text = line.strip();
        try {
            if (text.isEmpty() || text.startsWith("#")) throw new GalrizaException("expected a command");
            if (text.endsWith("{")) throw new GalrizaException("a block needs its own lines; put it in a function");
            return line(text, 1);
        } catch (ScriptException e) {
            throw e;
        } catch (GalrizaException e) {
            throw new ScriptException(List.of(scriptName + ":1: " + e.getMessage()));
        }
    }

    // -- headers -------------------------------------------------------------------------------------

    private static void header(Reader rd, String h, int no) {
        String[] p = Runner.splitFirst(h);
        // The header word matches in any case; the rest keeps its case.
        String word = p[0].toLowerCase(Locale.ROOT), rest = p[1];
        // Headers apply to the current section, so after #! function they configure that section,
        // not the file's top script.
        Script s = rd.cur;
        switch (word) {
            case "command" -> {
                // A leading slash is dropped. The name must be lowercase, optionally with one
                // namespace, like "warp" or "ns:warp".
                String c = rest.startsWith("/") ? rest.substring(1) : rest;
                if (!c.matches("[a-z0-9_-]+(:[a-z0-9_.-]+)?"))
                    throw new GalrizaException("#! command needs one lowercase word, like #! command warp");
                s.command = c;
            }
            case "alias", "aliases" -> {
                if (rest.isEmpty()) throw new GalrizaException("#! alias needs at least one word");
                // Whitespace and commas both separate aliases, so "home, h spawn" adds home, h and
                // spawn.
                s.aliases.addAll(List.of(rest.split("[\\s,]+")));
            }
            case "permission" -> s.permission = need(rest, "#! permission <node>");
            case "description" -> s.description = rest;
            case "arg" -> s.argSpecs.add(ArgSpec.parse(rest));
            case "event" -> {
                String e = Events.get(need(rest, "#! event <name>"));
                if (e == null) throw new GalrizaException("unknown event '" + rest
                    + "' (see /galriza events, or a class like EntityExplodeEvent)");
                s.events.add(e);
            }
            case "priority" -> {
                String pr = rest.toLowerCase(Locale.ROOT);
                if (!PRIORITIES.contains(pr))
                    throw new GalrizaException("#! priority must be lowest, low, normal, high, highest or monitor");
                s.priority = pr;
            }
            case "ignorecancelled" -> s.ignoreCancelled = true;
            case "load" -> s.onLoad = true;
            case "tick" -> {
                // A duration under one tick is rejected after it is parsed.
                s.tickEvery = Dur.parseTicks(need(rest, "#! tick <duration>"));
                if (s.tickEvery < 1) throw new GalrizaException("#! tick needs at least 1 tick");
            }
            case "objective" -> {
                String[] o = Runner.splitFirst(need(rest, "#! objective <name> [criteria]"));
                // Without criteria the objective is "dummy". Repeating a name replaces its
                // criteria.
                s.objectives.put(o[0], o[1].isEmpty() ? "dummy" : o[1]);
            }
            case "function" -> {
                String n = need(rest, "#! function <name>");
                // The namespace comes from the file name before ':', else Ids.DEFAULT. In file
                // "shop:main", "#! function buy" gives the key Ids.key("shop:buy").
                String ns = rd.name.indexOf(':') >= 0 ? rd.name.substring(0, rd.name.indexOf(':')) : Ids.DEFAULT;
                String key = Ids.key(n.indexOf(':') >= 0 ? n : ns + ":" + n);
                if (!key.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+"))
                    throw new GalrizaException("bad function name '" + n + "'");
                // A section may not reuse the file's own name or an earlier section's key.
                if (key.equals(rd.top.name) || rd.top.sections.containsKey(key))
                    throw new GalrizaException("'" + n + "' is defined twice in this file");
                Script sec = new Script(key);
                rd.top.sections.put(key, sec);
                // Every line from here on fills the new section until the next #! function.
                rd.cur = sec;
            }
            default -> throw new GalrizaException("unknown header '#! " + p[0] + "'");
        }
    }

    private static String need(String value, String usage) {
        if (value.isEmpty()) throw new GalrizaException("usage: " + usage);
        return value;
    }

    // -- statements ----------------------------------------------------------------------------------

    /** One statement at line {@code no}; a block opener also reads its block. */
    private static Stmt statement(Reader rd, String text, int no) {
        // A line starting with "$" but not "${" is a macro even if it ends in "{", so it never
        // opens a block.
        if (!text.endsWith("{") || text.startsWith("$") && !text.startsWith("${")) return line(text, no);
        String head = text.substring(0, text.length() - 1).strip();
        String[] p = Runner.splitFirst(head);
        // A gui block keeps its lines as raw text and is checked no further here.
        if (p[0].equals("gui")) return new Stmt.Ours(no, "gui", p[1], rawBlock(rd, no));
        if (!BLOCKS.contains(p[0]) && !p[0].equals("http"))
            throw new GalrizaException("only if, while, repeat, for, foreach, delay, http and gui open a block");
        // The block is read before the head is checked, so a mistake in the head does not unbalance the file.
        Block body = block(rd, no);
        Block otherwise = null;
        if (body.elseFollows()) {
            // The else block is consumed before its checks, so an else after a non-if still leaves
            // the reader past the closing brace.
            otherwise = block(rd, no);
            if (!p[0].equals("if")) throw new GalrizaException("'else' only follows an if block");
            if (otherwise.elseFollows()) throw new GalrizaException("an if has only one else block");
        }
        // The head is tokenized only after both blocks are read, so an error in the head still
        // leaves the file's braces balanced.
        List<String> t = Tokenizer.split(p[1]);
        return switch (p[0]) {
            case "if" -> new Stmt.If(no, conditions(t, "if"), body.body(),
                otherwise == null ? List.of() : otherwise.body());
            case "while" -> new Stmt.While(no, conditions(t, "while"), body.body());
            case "repeat" -> {
                if (!t.isEmpty() && t.get(0).equals("every")) {
                    // "repeat every 5s {" has 2 tokens, and "repeat every 5s tick {" has 3 with an
                    // id.
                    if (t.size() < 2 || t.size() > 3)
                        throw new GalrizaException("usage: repeat every <time> [<id>] {");
                    yield new Stmt.Delay(no, true, t.get(1), t.size() > 2 ? t.get(2) : null, body.body());
                }
                if (t.size() == 1) yield new Stmt.Repeat(no, t.get(0), null, body.body());
                // Only "repeat <count>" or "repeat <count> as <variable>" are accepted.
                if (t.size() == 3 && t.get(1).equals("as")) yield new Stmt.Repeat(no, t.get(0), name(t.get(2)), body.body());
                throw new GalrizaException("usage: repeat <count> [as <variable>] {   or   repeat every <time> [<id>] {");
            }
            case "for" -> {
                // "for i 1 to 10 step 2" has 6 tokens with "step" at index 4. Without a step it
                // has exactly 4.
                boolean stepped = t.size() == 6 && t.get(4).equals("step");
                // When the count is wrong the check stops before t.get(2), so a short head cannot
                // index past the end.
                if (t.size() != 4 && !stepped || !t.get(2).equals("to"))
                    throw new GalrizaException("usage: for <variable> <from> to <to> [step <step>] {");
                yield new Stmt.For(no, name(t.get(0)), t.get(1), t.get(3), stepped ? t.get(5) : null, body.body());
            }
            case "foreach" -> {
                // foreach splits the raw text, not the tokens, so the list part keeps its spacing
                // as written.
                String[] v = Runner.splitFirst(p[1]);
                String[] in = Runner.splitFirst(v[1]);
                if (!in[0].equals("in") || in[1].isEmpty())
                    throw new GalrizaException("usage: foreach <variable> in <list> {");
                yield new Stmt.Foreach(no, name(v[0]), in[1], body.body());
            }
            case "delay" -> new Stmt.Delay(no, false, need(p[1], "delay <time> {"), null, body.body());
            // Only "http" can reach the default, because of the block-word check above.
            default -> new Stmt.Http(no, need(p[1], "http <method> <url> [...] {"), body.body());
        };
    }

    private static String name(String variable) {
        // A variable must be a plain identifier, such as i or _count2.
        if (!variable.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new GalrizaException("bad variable name '" + variable + "'");
        return variable;
    }

    /** The statements up to the closing {@code }}; the block opened on line {@code opened}. */
    private static Block block(Reader rd, int opened) {
        List<Stmt> body = new ArrayList<>();
        while (rd.at < rd.lines.length) {
            int no = rd.at + 1;
            String line = rd.lines[rd.at++].strip();
            // Comments and blank lines are skipped. Headers are not skipped, so they reach the
            // error below.
            if (line.isEmpty() || line.startsWith("#") && !line.startsWith("#!")) continue;
            if (line.equals("}")) return new Block(body, false);
            // Returning on "} else {" lets statement read the else block next.
            if (line.matches("}\\s*else\\s*\\{")) return new Block(body, true);
            try {
                if (line.startsWith("#!")) throw new GalrizaException("headers go at the top level, not inside a block");
                Stmt s = statement(rd, line, no);
                if (s != null) body.add(s);
            } catch (GalrizaException e) {
                rd.error(no, e.getMessage());
            }
        }
        // Reaching the end of the file reports the line where the block opened, and the statements
        // read so far are kept.
        rd.error(opened, "the block opened here is never closed with '}'");
        return new Block(body, false);
    }

    /** A {@code gui … {} block: its lines as written, up to the closing {@code }}. */
    private static List<String> rawBlock(Reader rd, int opened) {
        List<String> lines = new ArrayList<>();
        while (rd.at < rd.lines.length) {
            String line = rd.lines[rd.at++].strip();
            // The first line that is exactly "}" ends the gui block. Blank lines and comments
            // inside it are dropped.
            if (line.equals("}")) return lines;
            if (!line.isEmpty() && !line.startsWith("#")) lines.add(line);
        }
        rd.error(opened, "the block opened here is never closed with '}'");
        return lines;
    }

    /** One statement that opens no block. */
    private static Stmt line(String text, int no) {
        // Everything after the "$" is kept as the macro text.
        if (text.startsWith("$") && !text.startsWith("${")) return new Stmt.Macro(no, text.substring(1));
        String[] p = Runner.splitFirst(text);
        String word = p[0], rest = p[1];
        // A block word on a line without "{" is an error, not a Minecraft command.
        if (BLOCKS.contains(word))
            throw new GalrizaException("'" + word + "' opens a block: end the line with { and close it with } on a line of its own");
        return switch (word) {
            case "execute" -> exec(text, no);
            case "http" -> new Stmt.Http(no, need(rest, "http <method> <url> [...]"), List.of());
            // A bare "stop" is the Minecraft command; with arguments it is the engine's.
            case "stop" -> rest.isEmpty() ? new Stmt.Vanilla(no, text) : new Stmt.Ours(no, word, rest);
            // Only a call to the engine's own function ids is handled by the engine; other
            // namespaces go to Minecraft.
            case "function" -> Ids.isOwn(Runner.splitFirst(rest)[0]) ? new Stmt.Ours(no, word, rest) : new Stmt.Vanilla(no, text);
            case "schedule" -> {
                String[] s = Runner.splitFirst(rest);
                // Only "schedule function" or "schedule clear" on the engine's own id is handled
                // by the engine.
                yield (s[0].equals("function") || s[0].equals("clear")) && Ids.isOwn(Runner.splitFirst(s[1])[0])
                    ? new Stmt.Ours(no, word, rest) : new Stmt.Vanilla(no, text);
            }
            case "data" -> data(text, rest, no);
            // "recipe give" and "recipe take" stay Minecraft commands; every other recipe form is
            // the engine's.
            case "recipe" -> rest.startsWith("give ") || rest.startsWith("take ")
                ? new Stmt.Vanilla(no, text) : new Stmt.Ours(no, word, rest);
            default -> OURS.contains(word) || Extras.NAMES.contains(word)
                ? new Stmt.Ours(no, word, rest) : new Stmt.Vanilla(no, text);
        };
    }

    /** {@code data} on {@code galriza:} storage is the engine's; a player key set through the API is a shim. */
    private static Stmt data(String text, String rest, int no) {
        // With limit 4, "modify entity @s Health set value 10" gives [modify, entity, @s, "Health
        // set value 10"].
        String[] w = rest.split("\\s+", 4);
        // Any data command whose second word is storage and whose target is a galriza: storage is
        // the engine's.
        if (w.length >= 3 && w[1].equals("storage") && w[2].startsWith("galriza:")) return new Stmt.Ours(no, "data", rest);
        if (w.length == 4 && w[0].equals("modify") && w[1].equals("entity")) {
            String[] kv = w[3].split("\\s+", 4);
            // The remainder must be <Key> set value <v> with a key from SHIM_KEYS. Here that is
            // Health with value "10".
            if (kv.length == 4 && SHIM_KEYS.contains(kv[0]) && kv[1].equals("set") && kv[2].equals("value"))
                return new Stmt.Shim(no, w[2], kv[0], kv[3]);
        }
        return new Stmt.Vanilla(no, text);
    }

    /**
     * An execute line: engine conditions, {@code galriza:} storage stores and accessor targets become parts the
     * runner handles; everything else stays raw. Without any engine part it is a plain Minecraft command.
     */
    private static Stmt exec(String text, int no) {
        List<String> t = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        // Each token's start offset is kept, so the text after "run" can be taken exactly as
        // written.
        for (int i = 0; i < text.length(); ) {
            if (Character.isWhitespace(text.charAt(i))) { i++; continue; }
            int end = Tokenizer.end(text, i);
            starts.add(i);
            t.add(text.substring(i, end));
            i = end;
        }
        List<Stmt.Part> parts = new ArrayList<>();
        Stmt tail = null;
        boolean engine = false;
        // Index 0 is "execute" itself.
        int i = 1;
        while (i < t.size()) {
            String tok = t.get(i);
            // At the last token, next is "", which no branch below accepts.
            String next = i + 1 < t.size() ? t.get(i + 1) : "";
            Found found;
            if (tok.equals("run")) {
                if (next.isEmpty()) throw new GalrizaException("'run' needs a command after it");
                // The command after run is parsed as a line of its own, so it can itself be an
                // engine statement or another execute.
                tail = line(text.substring(starts.get(i + 1)), no);
                // A command reading galriza: storage must run per executor, so the engine runs the line.
                engine |= !(tail instanceof Stmt.Vanilla v) || v.text().contains("$(galriza:");
                break;
            } else if ((tok.equals("as") || tok.equals("at") || tok.equals("in")) && Accessor.substitutable(next)) {
                // The accessor token is consumed along with as, at or in.
                parts.add(new Stmt.Part.Sub(tok, Accessor.parse(next)));
                engine = true;
                i += 2;
            } else if ((tok.equals("if") || tok.equals("unless"))
                    && (found = condition(t, i + 1, tok.equals("unless"), true)) != null) {
                parts.add(new Stmt.Part.Test(found.cond()));
                engine = true;
                // The keyword plus the condition's tokens are skipped. "if cooldown k 5s" moves on
                // by 4.
                i += 1 + found.used();
            } else if (tok.equals("store") && i + 6 < t.size() && (next.equals("result") || next.equals("success"))
                    && t.get(i + 2).equals("storage") && t.get(i + 3).startsWith("galriza:")) {
                // The store takes 7 tokens: store, result or success, storage, the galriza: id,
                // then three more arguments.
                parts.add(new Stmt.Part.Store(next, t.get(i + 3), t.get(i + 4), t.get(i + 5), t.get(i + 6)));
                engine = true;
                i += 7;
            } else {
                parts.add(new Stmt.Part.Raw(tok));
                i++;
            }
        }
        // Without any engine part the collected parts are dropped and the original text runs
        // unchanged.
        return engine ? new Stmt.Exec(no, parts, tail) : new Stmt.Vanilla(no, text);
    }

    /** The conditions of an {@code if} or {@code while} head: {@code <cond> [if|unless <cond>]…}. */
    private static List<Cond> conditions(List<String> t, String what) {
        List<Cond> out = new ArrayList<>();
        int i = 0;
        while (i < t.size()) {
            boolean negate = false;
            // The first condition may omit "if". Later ones must start with if or unless, as in
            // "expr \"x>1\" unless cooldown k 5s".
            if (t.get(i).equals("if") || t.get(i).equals("unless")) {
                negate = t.get(i).equals("unless");
                i++;
            } else if (!out.isEmpty()) {
                throw new GalrizaException("expected 'if' or 'unless' before '" + t.get(i) + "'");
            }
            // A trailing "if" with nothing after it leaves i at the end, which gives the error
            // without "got".
            Found found = i < t.size() ? condition(t, i, negate, false) : null;
            if (found == null)
                throw new GalrizaException(what + " needs a condition: " + CONDITIONS
                    + (i < t.size() ? " (got '" + t.get(i) + "')" : ""));
            out.add(found.cond());
            i += found.used();
        }
        // An empty head reaches here without entering the loop.
        if (out.isEmpty()) throw new GalrizaException(what + " needs a condition: " + CONDITIONS);
        return out;
    }

    /**
     * The engine condition starting at token {@code i}, or null when there is none. Inside an execute line
     * ({@code inExecute}) a function or storage of another namespace is left to Minecraft.
     */
    private static Found condition(List<String> t, int i, boolean negate, boolean inExecute) {
        if (i >= t.size()) return null;
        String kind = t.get(i);
        // left counts the tokens after the kind, which each case needs for its arguments.
        int left = t.size() - i - 1;
        String[] head = Bracket.head(kind);
        // A single token such as event[...] is a whole condition when Bracket.head splits off
        // "event" and a bracketed part.
        if (head[0].equals("event") && head[1] != null) return new Found(new Cond(Cond.Kind.EVENT, head[1], negate), 1);
        switch (kind) {
            case "expr" -> {
                // The expression is one token, unquoted here.
                if (left >= 1) return new Found(new Cond(Cond.Kind.EXPR, Tokenizer.unquote(t.get(i + 1)), negate), 2);
            }
            case "function" -> {
                // In an execute line a function of another namespace is left for Minecraft to
                // test.
                if (left >= 1 && (!inExecute || Ids.isOwn(t.get(i + 1))))
                    return new Found(new Cond(Cond.Kind.FUNCTION, t.get(i + 1), negate), 2);
            }
            case "data" -> {
                // The storage id and path are joined into one string, such as "galriza:x path",
                // and 4 tokens are used.
                if (left >= 3 && t.get(i + 1).equals("storage") && t.get(i + 2).startsWith("galriza:"))
                    return new Found(new Cond(Cond.Kind.DATA, t.get(i + 2) + " " + t.get(i + 3), negate), 4);
            }
            case "cooldown" -> {
                // The key and the duration are joined with a space, and 3 tokens are used.
                if (left >= 2) return new Found(new Cond(Cond.Kind.COOLDOWN, t.get(i + 1) + " " + t.get(i + 2), negate), 3);
            }
            default -> { }
        }
        // Reached when the kind is unknown or has too few arguments. An execute line then keeps
        // the token as raw.
        return null;
    }
}
