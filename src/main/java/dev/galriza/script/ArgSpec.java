/*
 * Describes one command argument read from a header line and turns what a player typed into typed
 * values. parse takes the first word as the name and then the type, reading choice values up to
 * the first ')'. After that come the optional, default, suggest and from words in any order, and
 * anything unknown is refused. bind matches a list of specs in order against the typed words,
 * joins the tail into a greedy last argument, fills in defaults and converts each word through
 * value. Every failure message ends with a usage line built from label, and suggestions feeds tab
 * completion from the same spec.
 */
package dev.galriza.script;

import dev.galriza.lang.GalrizaException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One command argument, from a {@code #! arg} header line:
 * {@code #! arg <name> <type>|choice(a|b) [optional] [default "x"] [suggest "a|b"] [from <source>]}.
 * {@link #bind} turns the words a player typed into the typed values a script reads as
 * {@code $(name)} or {@code arg.name}.
 */
public final class ArgSpec {

    /** The named suggestion sources the plugin serves for {@code from}. */
    public static final List<String> SOURCES = List.of("players", "worlds", "items", "entities");

    /** The types a header may name; a choice is written {@code choice(a|b)}. */
    private static final List<String> TYPES = List.of(
            "text", "int", "number", "bool", "player", "selector", "greedy", "choice");

    /** The types as an error message lists them. */
    private static final String TYPE_LIST = "text, int, number, bool, player, selector, greedy or choice(a|b)";

    /**
     * A whole number with an optional sign; int arguments must match it before Long.parseLong
     * runs, so "1.0" or "1e3" is refused rather than parsed.
     */
    private static final Pattern INT = Pattern.compile("[+-]?\\d+");
    /**
     * A signed decimal with an optional exponent, such as "3.", ".5" or "2.5e-3";
     * Double.parseDouble alone would also take "NaN", "Infinity" or a trailing "d", which this
     * check keeps out of number arguments.
     */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?");

    /**
     * The key of the bound value in bind's result map, also shown in usage and error messages;
     * parse takes it as the first word without checking it.
     */
    public final String name;
    /** One of text, int, number, bool, player, selector, greedy, choice. */
    public final String type;
    /** Whether the argument may be left out; a default makes it optional too. */
    public final boolean optional;
    /** The default text, or null. */
    public final String def;
    /** The suggestion source, one of {@link #SOURCES}, or "" when none. */
    public final String from;
    /** The values of {@code choice(a|b)}, empty for every other type. */
    public final List<String> choices;
    /** The values of {@code suggest "a|b"}. */
    private final List<String> suggest;

    private ArgSpec(String name, String type, boolean optional, String def, String from,
                    List<String> choices, List<String> suggest) {
        this.name = name;
        this.type = type;
        this.optional = optional;
        this.def = def;
        this.from = from;
        // List.copyOf gives unmodifiable lists, so a caller holding choices cannot change the spec
        // after parsing.
        this.choices = List.copyOf(choices);
        this.suggest = List.copyOf(suggest);
    }

    /** Tab completions of the argument itself: the {@code suggest} values, then the choice values. */
    public List<String> suggestions() {
        // A fresh list on each call, so a caller may add to or sort the completions without
        // touching the spec; duplicates between suggest and choices are kept.
        List<String> out = new ArrayList<>(suggest);
        out.addAll(choices);
        return out;
    }

    // —— parsing ——————————————————————————————————————————————————————————

    /**
     * Parses the text after {@code #! arg }. The words after the type may come in any order;
     * a quoted value has {@code \"} and {@code \\} unescaped. A bad line is a GalrizaException.
     */
    public static ArgSpec parse(String text) {
        String s = text.strip();
        if (s.isEmpty())
            throw new GalrizaException("#! arg needs a name and a type, e.g. #! arg amount int");
        // The name runs to the first whitespace; with none, the whole line is the name and rest
        // stays empty, which the next check reports as a missing type.
        int sp = firstSpace(s);
        String name = sp < 0 ? s : s.substring(0, sp);
        String rest = sp < 0 ? "" : s.substring(sp).strip();
        String what = "argument \"" + name + "\": ";
        if (rest.isEmpty())
            throw new GalrizaException(what + "missing the type (" + TYPE_LIST + ")");

        String type;
        List<String> choices = new ArrayList<>();
        // Matched ignoring case, so "Choice(a|b)" works too; 7 is the length of "choice(".
        if (rest.regionMatches(true, 0, "choice(", 0, 7)) {
            // The values run to the first ')': "choice(nuke|stab) optional" gives nuke and stab.
            int close = rest.indexOf(')');
            if (close < 0) throw new GalrizaException(what + "choice( is missing its closing )");
            // The -1 limit keeps trailing empty pieces, so "choice(a|)" and "choice(a||b)" reach
            // the blank check instead of quietly losing a value.
            for (String c : rest.substring(7, close).split("\\|", -1)) {
                if (c.isBlank()) throw new GalrizaException(what + "a choice needs values like choice(a|b), with none empty");
                choices.add(c.strip());
            }
            type = "choice";
            // What follows ')' must start with whitespace, so "choice(a|b)optional" is refused
            // instead of being read as part of the type.
            rest = rest.substring(close + 1);
            if (!rest.isEmpty() && !Character.isWhitespace(rest.charAt(0)))
                throw new GalrizaException(what + "expected a space after choice(...)");
        } else {
            sp = firstSpace(rest);
            // The type is lower-cased so "INT" works; the bare word "choice" is caught before the
            // TYPES check to give a clearer message than unknown type.
            type = (sp < 0 ? rest : rest.substring(0, sp)).toLowerCase(Locale.ROOT);
            rest = sp < 0 ? "" : rest.substring(sp);
            if (type.equals("choice"))
                throw new GalrizaException(what + "a choice lists its values, like choice(a|b)");
            if (!TYPES.contains(type))
                throw new GalrizaException(what + "unknown type \"" + type + "\" (" + TYPE_LIST + ")");
        }

        boolean optional = false;
        String def = null, from = "";
        List<String> suggest = new ArrayList<>();
        // Quoted words arrive already unescaped and whole, so default "two words" is one word
        // here.
        List<String> words = words(rest, what);
        for (int i = 0; i < words.size(); i++) {
            // Keywords match in any case, but the value after them is taken as written, so a from
            // source must match SOURCES exactly.
            String w = words.get(i).toLowerCase(Locale.ROOT);
            switch (w) {
                case "optional" -> optional = true;
                case "default", "suggest", "from" -> {
                    if (i + 1 >= words.size())
                        throw new GalrizaException(what + "missing the value after " + w);
                    // The ++i consumes the value so the loop does not read it again as a keyword;
                    // a repeated default or from replaces the earlier one.
                    String v = words.get(++i);
                    if (w.equals("default")) def = v;
                    else if (w.equals("suggest")) {
                        // A repeated suggest replaces the earlier list instead of adding to it;
                        // blank pieces such as the middle of "a||b" are dropped, unlike choice
                        // values, which are refused.
                        suggest.clear();
                        for (String x : v.split("\\|")) if (!x.isBlank()) suggest.add(x.strip());
                    } else {
                        if (!SOURCES.contains(v))
                            throw new GalrizaException(what + "unknown source \"" + v + "\" after from ("
                                    + String.join(", ", SOURCES) + ")");
                        from = v;
                    }
                }
                default -> throw new GalrizaException(what + "unknown word \"" + words.get(i)
                        + "\" (expected optional, default \"x\", suggest \"a|b\" or from <source>)");
            }
        }
        // An argument with a default may be left out, whether or not it says optional.
        return new ArgSpec(name, type, optional || def != null, def, from, choices, suggest);
    }

    /**
     * Character.isWhitespace also counts tabs and newlines, so they separate the name and type
     * just as spaces do.
     */
    private static int firstSpace(String s) {
        for (int i = 0; i < s.length(); i++)
            if (Character.isWhitespace(s.charAt(i))) return i;
        return -1;
    }

    /** Splits at whitespace; a double-quoted word may hold spaces, with {@code \"} and {@code \\} unescaped. */
    private static List<String> words(String s, String what) {
        // Example: default "say \"hi\"" optional gives three words: default, then say "hi" with
        // both quotes unescaped, then optional.
        List<String> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            StringBuilder w = new StringBuilder();
            if (c == '"') {
                i++;
                boolean closed = false;
                while (i < n) {
                    char d = s.charAt(i++);
                    // The first unescaped quote ends the word even when text follows at once, so
                    // "a"b gives two words, a and b; an empty "" gives an empty word.
                    if (d == '"') { closed = true; break; }
                    // Only the two escapes Pack writes are undone; any other backslash stays as written.
                    if (d == '\\' && i < n && (s.charAt(i) == '"' || s.charAt(i) == '\\')) d = s.charAt(i++);
                    w.append(d);
                }
                if (!closed) throw new GalrizaException(what + "a quoted value is missing its closing \"");
            } else {
                while (i < n && !Character.isWhitespace(s.charAt(i))) w.append(s.charAt(i++));
            }
            out.add(w.toString());
        }
        return out;
    }

    // —— binding ——————————————————————————————————————————————————————————

    /**
     * The typed values of a command's arguments by name, in spec order. A missing optional
     * argument takes its default, or is left out when it has none. Any problem is a
     * GalrizaException whose message ends with the command's usage.
     */
    public static Map<String, Object> bind(String commandName, List<ArgSpec> specs, List<String> args) {
        // The usage line is built once and appended to every error, so a player always sees the
        // full shape of the command.
        String usage = usage(commandName, specs);
        int n = specs.size();
        // Extra words are allowed only when the last spec is greedy, since they all go to it.
        boolean greedyLast = n > 0 && specs.get(n - 1).type.equals("greedy");
        if (args.size() > n && !greedyLast)
            throw new GalrizaException("too many arguments (" + args.size() + " given, at most " + n + "). " + usage);
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            ArgSpec s = specs.get(i);
            boolean greedy = s.type.equals("greedy");
            // The order of a greedy spec is checked here, when the loop reaches it, not in parse.
            if (greedy && i != n - 1)
                throw new GalrizaException("the greedy argument " + s.name + " must be the last one. " + usage);
            // Example: specs amount int and reason greedy with the words 5 for good bind amount to
            // 5 and reason to "for good".
            String raw;
            // A greedy argument takes every remaining word, joined with single spaces.
            if (i < args.size()) raw = greedy ? String.join(" ", args.subList(i, args.size())) : args.get(i);
            else if (!s.optional) throw new GalrizaException("missing " + s.label() + ". " + usage);
            else if (s.def == null) continue;
            else raw = s.def;
            // A default goes through the same conversion as typed text, so an int argument with
            // default "x" fails here, when the default is first needed.
            out.put(s.name, s.value(raw, usage));
        }
        return out;
    }

    /** {@code <name>} when required, {@code [name]} when optional; a choice shows its values. */
    private String label() {
        // Example: a required choice(red|blue) shows <red|blue>; an optional argument named amount
        // shows [amount].
        String inner = type.equals("choice") ? String.join("|", choices) : name;
        return optional ? "[" + inner + "]" : "<" + inner + ">";
    }

    private static String usage(String commandName, List<ArgSpec> specs) {
        // Example: command pay with a required target and an optional amount gives "Usage: /pay
        // <target> [amount]".
        StringBuilder sb = new StringBuilder("Usage: /").append(commandName);
        for (ArgSpec s : specs) sb.append(' ').append(s.label());
        return sb.toString();
    }

    /** The typed value of one argument's text. */
    private Object value(String raw, String usage) {
        // The text, player, selector and greedy types fall to the default branch and come back as
        // the raw text, with no check made here.
        switch (type) {
            case "int" -> {
                if (!INT.matcher(raw).matches()) throw bad(raw, "is not a whole number", usage);
                // Digits beyond the long range pass INT but make parseLong throw, which is
                // reported as too large, e.g. 9223372036854775808.
                try { return Long.parseLong(raw); }
                catch (NumberFormatException e) { throw bad(raw, "is too large", usage); }
            }
            case "number" -> {
                // Whole numbers come back as Long and decimals as Double, so "3" gives 3L while
                // "3.0" gives 3.0.
                if (INT.matcher(raw).matches()) {
                    // A whole number too large for a long is kept as a double.
                    try { return Long.parseLong(raw); }
                    catch (NumberFormatException e) { return Double.parseDouble(raw); }
                }
                if (!DECIMAL.matcher(raw).matches()) throw bad(raw, "is not a number", usage);
                return Double.parseDouble(raw);
            }
            case "bool" -> {
                // Compared lower-cased, so "YES" and "On" are accepted; anything else, including 1
                // and 0, is refused.
                return switch (raw.toLowerCase(Locale.ROOT)) {
                    case "true", "yes", "on" -> Boolean.TRUE;
                    case "false", "no", "off" -> Boolean.FALSE;
                    default -> throw bad(raw, "is not true or false (or yes/no, on/off)", usage);
                };
            }
            case "choice" -> {
                // The declared spelling is returned whatever case was typed.
                for (String c : choices) if (c.equalsIgnoreCase(raw)) return c;
                throw bad(raw, "is not one of " + String.join(", ", choices), usage);
            }
            default -> { return raw; }
        }
    }

    private GalrizaException bad(String raw, String problem, String usage) {
        // Example: 'abc' is not a whole number (amount). Usage: /pay <target> [amount].
        return new GalrizaException("'" + raw + "' " + problem + " (" + name + "). " + usage);
    }
}
