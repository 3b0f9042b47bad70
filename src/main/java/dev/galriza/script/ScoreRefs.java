/*
 * Pulls scoreboard objective names out of one command string. of covers objectives named by a
 * scoreboard players command and by execute score conditions, and triggers covers objectives
 * targeted by enable. Both tokenize with Tokenizer.split and return an empty insertion-ordered set
 * when the keyword is absent or tokenizing fails.
 */
package dev.galriza.script;

import dev.galriza.lang.GalrizaException;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Works out which scoreboard objectives a command reads or writes.
 */
final class ScoreRefs {

    private ScoreRefs() {
    }

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.+\\-]+");
    private static final Set<String> OPS = Set.of("set", "add", "remove", "get", "enable", "reset",
        "operation");
    private static final Set<String> COMPARE = Set.of("=", "<", "<=", ">", ">=");

    private static boolean isName(String s) {
        // The word "matches" is never taken as an objective name.
        return s != null && NAME.matcher(s).matches() && !s.equals("matches");
    }

    /** Objectives named by a scoreboard players command, or used in an execute score test. */
    static Set<String> of(String command) {
        Set<String> out = new LinkedHashSet<>();
        // The substring test also succeeds for "scoreboard", and it skips tokenizing commands that
        // cannot mention a score.
        if (!command.contains("score")) {
            return out;
        }
        List<String> t;
        try {
            t = Tokenizer.split(command.strip());
        } catch (GalrizaException e) {
            return out;
        }
        // True for the first token and again after each "run", where a nested command begins.
        boolean atCommandStart = true;
        boolean inExecute = false;
        for (int i = 0; i < t.size(); i++) {
            String tok = t.get(i);
            if (atCommandStart) {
                atCommandStart = false;
                inExecute = tok.equals("execute");
                if (tok.equals("scoreboard") && i + 2 < t.size() && t.get(i + 1).equals("players")
                    && OPS.contains(t.get(i + 2))) {
                    String op = t.get(i + 2);
                    if (op.equals("operation")) {
                        // scoreboard players operation <t> <obj> <op> <sources> <objB>
                        if (i + 7 < t.size()) {
                            if (isName(t.get(i + 4))) {
                                out.add(t.get(i + 4));
                            }
                            if (isName(t.get(i + 7))) {
                                out.add(t.get(i + 7));
                            }
                        }
                    } else if (i + 4 < t.size() && isName(t.get(i + 4))) {
                        // Example: "scoreboard players add @s kills 1" puts kills at index 4.
                        out.add(t.get(i + 4));
                    }
                    // Returns as soon as a scoreboard command is read, since nothing after it can
                    // start another command.
                    return out;
                }
            } else if (inExecute) {
                if (tok.equals("run")) {
                    atCommandStart = true;
                } else if (tok.equals("score") && i > 0 && i + 2 < t.size()) {
                    String prev = t.get(i - 1);
                    if (prev.equals("if") || prev.equals("unless") || prev.equals("result")
                        || prev.equals("success")) {
                        if (isName(t.get(i + 2))) {
                            out.add(t.get(i + 2));
                        }
                        if (i + 5 < t.size() && COMPARE.contains(t.get(i + 3)) && isName(t.get(i + 5))) {
                            out.add(t.get(i + 5)); // two-objective comparison
                        }
                    }
                }
            }
        }
        return out;
    }

    /** The triggers a {@code scoreboard players enable} command targets. */
    static Set<String> triggers(String command) {
        Set<String> out = new LinkedHashSet<>();
        if (!command.contains("enable")) {
            return out;
        }
        List<String> t;
        try {
            t = Tokenizer.split(command.strip());
        } catch (GalrizaException e) {
            return out;
        }
        // Every position is scanned, so an enable nested after "execute ... run" is found too.
        for (int i = 0; i + 4 < t.size(); i++) {
            if (t.get(i).equals("scoreboard") && t.get(i + 1).equals("players")
                && t.get(i + 2).equals("enable") && isName(t.get(i + 4))) {
                out.add(t.get(i + 4));
            }
        }
        return out;
    }
}
