/*
 * Defines the script statement tree as records under one sealed interface, each carrying its
 * source line number. Control-flow records nest child statements in their own lists, and Exec
 * keeps an execute line as a template of Part values plus the statement it runs.
 */
package dev.galriza.script;

import java.util.List;

/**
 * Every statement record must be listed here, and a switch that covers all Stmt records must
 * handle each one.
 */
public sealed interface Stmt permits Stmt.Vanilla, Stmt.Macro, Stmt.Ours, Stmt.Http, Stmt.Exec, Stmt.If,
    Stmt.Repeat, Stmt.For, Stmt.Foreach, Stmt.While, Stmt.Delay, Stmt.Shim {
    int line();

    record Vanilla(int line, String text) implements Stmt {
    }

    record Macro(int line, String text) implements Stmt {
    }

    record Ours(int line, String name, String rest, java.util.List<String> block) implements Stmt {
        public Ours(int line, String name, String rest) {
            // A statement without a block gets an empty immutable list rather than null.
            this(line, name, rest, java.util.List.of());
        }
    }

    record Http(int line, String options, List<Stmt> body) implements Stmt {
    }

    /** An execute line: a template of {@link Part}s and the statement it runs. */
    record Exec(int line, List<Stmt.Part> parts, Stmt tail) implements Stmt {
    }

    /**
     * The parts of an execute template; like Stmt, only the listed records can implement it.
     */
    sealed interface Part permits Part.Raw, Part.Test, Part.Store, Part.Sub {
        record Raw(String token) implements Part {
        }

        record Test(Cond cond) implements Part {
        }

        record Store(String kind, String ref, String path, String type,
                     String scale) implements Part {
        }

        record Sub(String keyword, Accessor accessor) implements Part {
        }
    }

    record If(int line, List<Cond> conds, List<Stmt> then, List<Stmt> otherwise) implements Stmt {
    }

    record Repeat(int line, String count, String var, List<Stmt> body) implements Stmt {
    }

    record For(int line, String var, String from, String to, String step, List<Stmt> body) implements Stmt {
    }

    record Foreach(int line, String var, String list, List<Stmt> body) implements Stmt {
    }

    record While(int line, List<Cond> conds, List<Stmt> body) implements Stmt {
    }

    record Delay(int line, boolean repeat, String time, String id, List<Stmt> body) implements Stmt {
    }

    record Shim(int line, String selector, String key, String value) implements Stmt {
    }
}
