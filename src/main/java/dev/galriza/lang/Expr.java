/*
 * Turns expression text into a tree of immutable records and evaluates that tree against a Ctx. A
 * hand-written lexer first turns the whole text into tokens that end in an END token. A
 * recursive-descent parser then builds nodes, one precedence level per method, and parse keeps the
 * result in a shared least-recently-used cache keyed by the text. Every node is evaluated through
 * eval, so the step count and the depth check in Ctx wrap each recursive visit, while evalNode
 * dispatches on the record type and hands arithmetic, comparison, indexing and truthiness to Ops.
 * A call goes to a lazy builtin with its raw node, otherwise to the context's host functions, and
 * otherwise to the other builtins.
 */
package dev.galriza.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The expression language behind {@code ${ }}, conditions, {@code var} and numeric arguments.
 *
 * <p>Literals (numbers, 'single' or "double" quoted strings with backslash escapes, true, false,
 * null, lists {@code [1, 2]} and maps {@code {a: 1, "b c": 2}}), names, paths ({@code a.b},
 * {@code a[0]}, {@code a.b[i+1]}), calls {@code name(args)}, {@code + - * / %}, unary minus,
 * comparisons {@code == != < <= > >=} and the logical operators {@code && || !} (also written
 * {@code and or not}). From lowest to highest precedence: {@code ||}, {@code &&}, {@code not},
 * comparisons, {@code + -}, {@code * / %}, unary {@code - !}, then paths and calls. The word
 * {@code not} binds looser than a comparison ({@code not a == b} negates the comparison), while
 * {@code !} binds to the value right after it.
 *
 * <p>Parsed trees are immutable and cached by their text. Evaluation counts one {@link Ctx#step()}
 * per node and one nesting level per node on the way down, so runaway or deeply nested expressions
 * fail with the context's errors.
 */
public final class Expr {

    /** Parsed trees by source text; the least recently used are dropped past this size. */
    private static final int CACHE_SIZE = 4096;

    /**
     * The true flag makes the LinkedHashMap access-ordered, so a get moves its entry to the end
     * and removeEldestEntry drops the least recently used entry once a put makes the size 4097.
     * The synchronized wrapper is needed because access order changes the map even on a get.
     */
    private static final Map<String, Node> CACHE = Collections.synchronizedMap(
        new LinkedHashMap<String, Node>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Node> e) {
                return size() > CACHE_SIZE;
            }
        });

    private Expr() {
    }

    // -- the tree ----------------------------------------------------------------------------

    /** A parsed expression. Every node is an immutable record. */
    public sealed interface Node {
    }

    /** A function call; the lazy builtins receive it un-evaluated. */
    public record Call(String name, List<Node> args) implements Node {
        public Call {
            // Copying the arguments means a cached Call cannot change if the caller's list is
            // modified later.
            args = List.copyOf(args);
        }
    }

    private record Lit(Object value) implements Node {
    }

    private record Name(String name) implements Node {
    }

    /** {@code target.name} */
    private record Member(Node target, String name) implements Node {
    }

    /** {@code target[key]} */
    private record Index(Node target, Node key) implements Node {
    }

    private record Neg(Node operand) implements Node {
    }

    private record Not(Node operand) implements Node {
    }

    /** A left-associative run of operators of one precedence level: {@code first op0 rest0 op1 rest1 ...}. */
    private record Chain(Node first, List<String> ops, List<Node> rest) implements Node {
        /**
         * ops[i] joins the running value with rest[i], so the parser always builds the two lists
         * with the same length.
         */
        private Chain {
            ops = List.copyOf(ops);
            rest = List.copyOf(rest);
        }
    }

    /** {@code a && b && ...} (and) or {@code a || b || ...}, short-circuited. */
    private record Logic(boolean and, List<Node> items) implements Node {
        /**
         * The parser only builds a Logic with two or more items, because a single operand is
         * returned unwrapped.
         */
        private Logic {
            items = List.copyOf(items);
        }
    }

    private record ListLit(List<Node> items) implements Node {
        private ListLit {
            items = List.copyOf(items);
        }
    }

    /**
     * Keys and values are parallel lists, with value i belonging to key i. Duplicate keys are kept
     * here and are only resolved when the map is evaluated.
     */
    private record MapLit(List<String> keys, List<Node> values) implements Node {
        private MapLit {
            keys = List.copyOf(keys);
            values = List.copyOf(values);
        }
    }

    // -- entry points ------------------------------------------------------------------------

    /** Parses an expression, from the cache when the same text was parsed before. */
    public static Node parse(String text) {
        // get and put are separate synchronized calls, so two threads can both miss and parse the
        // same text. The later put then just replaces one tree with an equal one.
        Node cached = CACHE.get(text);
        if (cached != null) return cached;
        // Lexing happens in the Parser constructor, so a bad character fails here before any
        // parsing starts. whole() then requires every token to be used.
        Node node = new Parser(text, "expression").whole();
        CACHE.put(text, node);
        return node;
    }

    /**
     * A variable path such as {@code a.b[i+1]}: the root name, then {@code .key} steps as Strings
     * and {@code [expr]} steps as {@link Vars.IndexStep}s (a constant number or string in brackets
     * is stored as that value).
     */
    public static Vars.Path parsePath(String text) {
        // Unlike parse, paths are not cached. For a.b[0][i] the result has root a and the steps
        // "b", 0L and an IndexStep holding the tree for i.
        return new Parser(text, "path").path();
    }

    public static Object eval(Node node, Ctx ctx) {
        // step sits outside the try: if it throws, no enter has happened, so no exit must run.
        ctx.step();
        try {
            // enter raises the depth before it checks, so it sits inside the try.
            ctx.enter();
            return evalNode(node, ctx);
        } finally {
            ctx.exit();
        }
    }

    // -- evaluation --------------------------------------------------------------------------

    private static Object evalNode(Node node, Ctx ctx) {
        return switch (node) {
            case Lit l -> l.value();
            // Names are resolved by the context's variables only at evaluation time, so a cached
            // tree holds no variable values.
            case Name n -> ctx.vars.lookup(ctx, n.name());
            case Member m -> member(eval(m.target(), ctx), m.name());
            // The order is fixed: the target is evaluated first, then the key, and both go through
            // eval so each counts its own step.
            case Index i -> {
                Object target = eval(i.target(), ctx);
                yield Ops.index(target, eval(i.key(), ctx));
            }
            case Call c -> call(c, ctx);
            case Neg n -> negate(eval(n.operand(), ctx));
            // The operand's truthiness is negated, so the result is always a Boolean whatever the
            // operand's type.
            case Not n -> !Ops.truthy(eval(n.operand(), ctx));
            case Chain c -> chain(c, ctx);
            case Logic l -> logic(l, ctx);
            case ListLit l -> {
                List<Object> out = new ArrayList<>(l.items().size());
                for (Node item : l.items()) out.add(eval(item, ctx));
                yield out;
            }
            case MapLit m -> {
                Map<String, Object> out = new LinkedHashMap<>();
                // Entries are put in source order, so a repeated key keeps its first position but
                // ends with the last value. Every value is still evaluated: {a: 1, b: 2, a: 3}
                // gives {a=3, b=2}.
                for (int i = 0; i < m.keys().size(); i++) out.put(m.keys().get(i), eval(m.values().get(i), ctx));
                yield out;
            }
        };
    }

    /** {@code a.b}: a key of a language value (through Ops.index), a property of a host object. */
    private static Object member(Object target, String name) {
        // Maps, lists, strings, booleans, numbers and null all go through Ops.index, so a.b and
        // a["b"] behave alike for them. Any other object is read as a host object.
        if (target == null || target instanceof Map<?, ?> || target instanceof List<?> || target instanceof String
                || target instanceof Boolean || target instanceof Number) {
            return Ops.index(target, name);
        }
        return dev.galriza.script.Reflect.get(target, name);
    }

    private static Object call(Call c, Ctx ctx) {
        String name = c.name();
        // Lazy builtins are checked first and receive the unevaluated Call, so they decide which
        // arguments to evaluate, if any. Because of this order, a host function cannot replace a
        // lazy builtin of the same name.
        if (Builtins.isLazy(name)) return Builtins.callLazy(c, ctx);
        List<Object> args = new ArrayList<>(c.args().size());
        // All other arguments are evaluated left to right before the function is looked up, so
        // even an unknown function evaluates its arguments before the error.
        for (Node a : c.args()) args.add(eval(a, ctx));
        // Host functions are tried before the plain builtins, so a host function with a builtin's
        // name replaces that builtin.
        if (ctx.host != null && ctx.host.has(name)) return ctx.host.call(name, args);
        Object result = Builtins.call(name, args, ctx);
        // NOT_FOUND is a sentinel compared by identity, so a builtin can still return null as an
        // ordinary result.
        if (result == Builtins.NOT_FOUND) throw new GalrizaException("Unknown function '" + name + "'");
        return result;
    }

    private static Object negate(Object v) {
        // Doubles and floats are negated as double. Every other Number is first reduced to its
        // long value, so an Integer 5 becomes the Long -5.
        if (v instanceof Double d) return -d;
        if (v instanceof Float f) return -(double) f;
        if (v instanceof Number n) {
            try {
                // negateExact throws only for Long.MIN_VALUE, whose negation does not fit in a
                // long.
                return Math.negateExact(n.longValue());
            } catch (ArithmeticException e) {
                throw new GalrizaException("Number too large (integer overflow)");
            }
        }
        // Strings, booleans, null and any other non-numeric value have no negation.
        throw new GalrizaException("cannot negate " + Ops.typeName(v));
    }

    private static Object chain(Chain c, Ctx ctx) {
        // The chain folds from left to right: for 10 - 3 - 2 the running value goes 10, 7, 5.
        // Comparisons fold the same way, so a < b < c compares the Boolean result of a < b with c
        // through Ops.compare.
        Object acc = eval(c.first(), ctx);
        for (int i = 0; i < c.ops().size(); i++) {
            // Each right operand is evaluated only when its turn comes, so an operator that throws
            // stops the later operands from being evaluated.
            Object right = eval(c.rest().get(i), ctx);
            acc = switch (c.ops().get(i)) {
                case "+" -> Ops.add(acc, right);
                case "-" -> Ops.sub(acc, right);
                case "*" -> Ops.mul(acc, right);
                case "/" -> Ops.div(acc, right);
                case "%" -> Ops.mod(acc, right);
                case "==" -> Ops.eq(acc, right);
                case "!=" -> !Ops.eq(acc, right);
                case "<" -> Ops.compare(acc, right) < 0;
                case "<=" -> Ops.compare(acc, right) <= 0;
                case ">" -> Ops.compare(acc, right) > 0;
                case ">=" -> Ops.compare(acc, right) >= 0;
                // Only the parser builds a Chain, and it only uses operators from LEVELS, so this
                // branch is never reached from parsed text.
                default -> throw new GalrizaException("Unknown operator '" + c.ops().get(i) + "'");
            };
        }
        return acc;
    }

    private static Object logic(Logic l, Ctx ctx) {
        // Both forms give a boolean: && stops at the first false item, || at the first true one.
        for (Node item : l.items()) {
            // Items are evaluated one at a time, so nothing after the deciding item runs: in a ||
            // b with a truthy, b is never evaluated.
            boolean t = Ops.truthy(eval(item, ctx));
            if (l.and() && !t) return false;
            if (!l.and() && t) return true;
        }
        // Reaching the end means no item decided the result: every item was truthy for && (true),
        // or none was for || (false).
        return l.and();
    }

    // -- parsing -----------------------------------------------------------------------------

    private enum Kind { NUM, STR, IDENT, OP, END }

    /**
     * text is the exact source slice, quotes included for strings; value is the decoded number or
     * string; pos is the 0-based start used in messages.
     */
    private record Token(Kind kind, String text, Object value, int pos) {
    }

    /** A recursive-descent parser over the token list of one text. */
    private static final class Parser {
        private final String src;
        /**
         * what names the thing being parsed in messages, giving "Bad expression ..." or "Bad path
         * ...".
         */
        private final String what;
        private final List<Token> tokens;
        /**
         * at is the index of the next token to read; it never moves past the END token.
         */
        private int at;
        /**
         * depth counts the nesting levels open while parsing, checked against the same
         * Ctx.MAX_DEPTH limit that evaluation uses.
         */
        private int depth;

        Parser(String src, String what) {
            this.src = src;
            this.what = what;
            // The whole text is lexed up front, so peek and next work over a finished list ending
            // in END.
            this.tokens = lex();
        }

        Node whole() {
            Node n = expression();
            // Leftover tokens are an error: for "1 2" the expression stops after 1, and the 2 is
            // reported as unexpected.
            if (peek().kind() != Kind.END) throw unexpected(peek());
            return n;
        }

        Vars.Path path() {
            Token root = next();
            if (root.kind() != Kind.IDENT) throw error("expected a variable name", root);
            List<Object> steps = new ArrayList<>();
            // Only . and [ steps may follow the root; anything else, such as the + in a + 1, is
            // reported as unexpected.
            while (peek().kind() != Kind.END) {
                if (isOp(".")) {
                    next();
                    // A dotted step is always a String, even when it is a number: a.0 gives the
                    // step "0", whereas a[0] gives the Long 0.
                    steps.add(memberName());
                } else if (isOp("[")) {
                    next();
                    Node key = expression();
                    expectOp("]");
                    // A constant number or text in brackets is stored as the key itself.
                    if (key instanceof Lit l && (l.value() instanceof Long || l.value() instanceof String)) {
                        steps.add(l.value());
                    } else {
                        steps.add(new Vars.IndexStep(key));
                    }
                } else {
                    throw unexpected(peek());
                }
            }
            return new Vars.Path(root.text(), List.copyOf(steps));
        }

        // Each level below calls the next tighter one.

        private Node expression() {
            // Every parenthesis, bracket, list item, argument and map value re-enters here, so
            // depth rises with each level. The finally undoes the rise even when parsing throws.
            enter();
            try {
                return or();
            } finally {
                depth--;
            }
        }

        private Node or() {
            List<Node> items = new ArrayList<>();
            items.add(and());
            while (isOp("||") || isWord("or")) {
                next();
                items.add(and());
            }
            // A single operand is returned unwrapped, so a plain a never becomes a Logic node.
            return items.size() == 1 ? items.get(0) : new Logic(false, items);
        }

        private Node and() {
            List<Node> items = new ArrayList<>();
            items.add(not());
            while (isOp("&&") || isWord("and")) {
                next();
                items.add(not());
            }
            return items.size() == 1 ? items.get(0) : new Logic(true, items);
        }

        private Node not() {
            // not calls itself before it reaches comparison, so not not a gives Not(Not(a)), and
            // not a == b gives Not of the whole comparison.
            if (!isWord("not")) return comparison();
            next();
            // Repeated words recurse here without passing through expression, so each one has to
            // count its own depth level.
            enter();
            try {
                return new Not(not());
            } finally {
                depth--;
            }
        }

        private Node comparison() {
            return chain(0);
        }

        private static final List<List<String>> LEVELS = List.of(
            List.of("==", "!=", "<", "<=", ">", ">="),
            List.of("+", "-"),
            List.of("*", "/", "%"));

        /** One binary precedence level; past the last level come the unary operators. */
        private Node chain(int level) {
            // Level 0 is comparisons, 1 is + and -, 2 is * / %, and level 3 falls through to
            // unary. For 1 + 2 * 3, level 1 takes 1, sees +, and parses 2 * 3 at level 2 as its
            // right operand, giving 1 + (2 * 3).
            if (level == LEVELS.size()) return unary();
            Node first = chain(level + 1);
            List<String> ops = new ArrayList<>();
            List<Node> rest = new ArrayList<>();
            // Only OP tokens are matched, so the words and, or and not never end up in a Chain.
            while (peek().kind() == Kind.OP && LEVELS.get(level).contains(peek().text())) {
                ops.add(next().text());
                rest.add(chain(level + 1));
            }
            return ops.isEmpty() ? first : new Chain(first, ops, rest);
        }

        private Node unary() {
            if (isOp("-") || isOp("!")) {
                String op = next().text();
                // Repeated prefix operators such as - - x recurse without passing through
                // expression, so each one counts its own depth level.
                enter();
                try {
                    Node operand = unary();
                    // ! is never folded into a literal, so !true stays a Not node that is
                    // evaluated at run time.
                    if (op.equals("!")) return new Not(operand);
                    // A minus before a number literal is folded into it, so -2 is a constant.
                    if (operand instanceof Lit l && l.value() instanceof Long n && n != Long.MIN_VALUE) return new Lit(-n);
                    if (operand instanceof Lit l && l.value() instanceof Double d) return new Lit(-d);
                    return new Neg(operand);
                } finally {
                    depth--;
                }
            }
            return postfix();
        }

        private Node postfix() {
            Node n = primary();
            while (true) {
                if (isOp(".")) {
                    next();
                    n = new Member(n, memberName());
                } else if (isOp("[")) {
                    next();
                    Node key = expression();
                    expectOp("]");
                    n = new Index(n, key);
                } else if (isOp("(")) {
                    // A call needs a bare name right before the parenthesis, so a.b(1) or (f)(x)
                    // is rejected here.
                    throw error("only functions can be called, like name(...)", peek());
                } else {
                    return n;
                }
            }
        }

        /** The word after a dot: any name (keywords included) or a whole number. */
        private String memberName() {
            Token t = next();
            // Keywords are ordinary IDENT tokens, so a.true and a.not are accepted as member
            // names.
            if (t.kind() == Kind.IDENT) return t.text();
            // A number too large for a long becomes a Double token and is rejected here, as is any
            // other token after the dot.
            if (t.kind() == Kind.NUM && t.value() instanceof Long) return t.text();
            throw error("expected a name after '.'", t);
        }

        private Node primary() {
            Token t = next();
            switch (t.kind()) {
                case NUM, STR:
                    // The lexer has already decoded the value: a Long or Double for numbers, and
                    // the unescaped String for strings.
                    return new Lit(t.value());
                case IDENT: {
                    switch (t.text()) {
                        case "true":
                            return new Lit(Boolean.TRUE);
                        case "false":
                            return new Lit(Boolean.FALSE);
                        case "null":
                            return new Lit(null);
                        // These words are operators, so using one where a value belongs, as in a
                        // and and b, is an error.
                        case "and", "or", "not":
                            throw error("expected a value", t);
                        default:
                            break;
                    }
                    // Only a name directly followed by ( becomes a Call. true, false and null have
                    // already returned, so true(1) fails later in postfix.
                    if (isOp("(")) {
                        next();
                        List<Node> args = items(")");
                        return new Call(t.text(), args);
                    }
                    return new Name(t.text());
                }
                case OP:
                    switch (t.text()) {
                        case "(": {
                            // Parentheses leave no node of their own; the inner tree is returned
                            // as it is, and only its shape records the grouping.
                            Node inner = expression();
                            expectOp(")");
                            return inner;
                        }
                        case "[":
                            return new ListLit(items("]"));
                        case "{":
                            return map();
                        default:
                            throw error("expected a value", t);
                    }
                default:
                    throw error("expected a value", t);
            }
        }

        /** Comma separated expressions up to the closing token (a trailing comma is allowed). */
        private List<Node> items(String close) {
            List<Node> out = new ArrayList<>();
            // An empty [] or f() ends at once, and in [1, 2,] the trailing comma is followed by
            // the closing token, which also ends the loop. A text that ends right after a comma
            // reports a missing value.
            while (!isOp(close)) {
                out.add(expression());
                if (isOp(",")) {
                    next();
                } else if (!isOp(close)) {
                    throw error("expected ',' or '" + close + "'", peek());
                }
            }
            // Consumes the closing token.
            next();
            return out;
        }

        private Node map() {
            List<String> keys = new ArrayList<>();
            List<Node> values = new ArrayList<>();
            while (!isOp("}")) {
                Token k = next();
                String key = switch (k.kind()) {
                    // A bare word is taken as written, keywords included, and a quoted key uses
                    // its decoded text, so {a: 1} and {"a": 1} give the same key.
                    case IDENT, STR -> k.kind() == Kind.STR ? (String) k.value() : k.text();
                    // A numeric key is turned into text by Ops.str, so {1: x} has a String key.
                    case NUM -> Ops.str(k.value());
                    default -> throw error("expected a key", k);
                };
                expectOp(":");
                keys.add(key);
                values.add(expression());
                if (isOp(",")) {
                    next();
                } else if (!isOp("}")) {
                    throw error("expected ',' or '}'", peek());
                }
            }
            next();
            return new MapLit(keys, values);
        }

        // -- tokens --

        private Token peek() {
            // Tokens always end with END and next never steps past it, so at is always a valid
            // index.
            return tokens.get(at);
        }

        private Token next() {
            Token t = tokens.get(at);
            // Reading past the end keeps returning END, which lets callers report "at the end"
            // instead of failing on the list index.
            if (t.kind() != Kind.END) at++;
            return t;
        }

        private boolean isOp(String op) {
            Token t = peek();
            return t.kind() == Kind.OP && t.text().equals(op);
        }

        private boolean isWord(String word) {
            Token t = peek();
            return t.kind() == Kind.IDENT && t.text().equals(word);
        }

        private void expectOp(String op) {
            if (!isOp(op)) throw error("expected '" + op + "'", peek());
            next();
        }

        private void enter() {
            // The depth is incremented before the check, so with a limit of N the (N+1)th open
            // level throws. Every caller decrements in a finally, so depth stays balanced even
            // when parsing throws.
            if (++depth > Ctx.MAX_DEPTH) throw new GalrizaException("Expression nested too deeply");
        }

        private GalrizaException unexpected(Token t) {
            return error("unexpected '" + t.text() + "'", t);
        }

        private GalrizaException error(String problem, Token t) {
            // There are three forms. END gives " at the end". An empty text, or a message that
            // starts with "unexpected" and already quotes the token, gives only the 1-based
            // position. Anything else quotes the token along with its position. For "1 +" the
            // message is Bad expression '1 +': expected a value at the end.
            String where = t.kind() == Kind.END ? " at the end"
                : t.text().isEmpty() || problem.startsWith("unexpected") ? " at character " + (t.pos() + 1)
                : " at '" + t.text() + "' (character " + (t.pos() + 1) + ")";
            return problem("'" + src + "': " + problem + where);
        }

        private GalrizaException problem(String text) {
            return new GalrizaException("Bad " + what + " " + text);
        }

        // -- lexer --

        private List<Token> lex() {
            List<Token> out = new ArrayList<>();
            int n = src.length();
            int i = 0;
            while (i < n) {
                char c = src.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                int start = i;
                // Set when the previous token is a dot, so that a number there is read as a bare
                // run of digits.
                boolean afterDot = !out.isEmpty() && out.get(out.size() - 1).kind() == Kind.OP
                    && out.get(out.size() - 1).text().equals(".");
                if (c >= '0' && c <= '9') {
                    while (i < n && Character.isDigit(src.charAt(i))) i++;
                    boolean decimal = false;
                    // After a dot only digits are read, so a.0.1 is two steps, not a.(0.1).
                    if (!afterDot) {
                        // A dot counts as a decimal point only when a digit follows it, so 1.x
                        // lexes as 1, . and x.
                        if (i + 1 < n && src.charAt(i) == '.' && Character.isDigit(src.charAt(i + 1))) {
                            decimal = true;
                            i++;
                            while (i < n && Character.isDigit(src.charAt(i))) i++;
                        }
                        // An exponent needs an optional sign and at least one digit after the e.
                        // Otherwise the e is left for the next token, so 1e lexes as the number 1
                        // followed by the name e.
                        if (i < n && (src.charAt(i) == 'e' || src.charAt(i) == 'E')) {
                            int j = i + 1;
                            if (j < n && (src.charAt(j) == '+' || src.charAt(j) == '-')) j++;
                            if (j < n && Character.isDigit(src.charAt(j))) {
                                decimal = true;
                                i = j;
                                while (i < n && Character.isDigit(src.charAt(i))) i++;
                            }
                        }
                    }
                    String text = src.substring(start, i);
                    Object value;
                    if (decimal) {
                        value = Double.parseDouble(text);
                    } else {
                        try {
                            // A whole number too large for a long falls back to a Double, so
                            // 99999999999999999999 becomes a decimal value rather than an error.
                            value = Long.parseLong(text);
                        } catch (NumberFormatException e) {
                            value = Double.parseDouble(text);
                        }
                    }
                    out.add(new Token(Kind.NUM, text, value, start));
                    continue;
                }
                // Character.isLetter accepts any Unicode letter, so names are not limited to
                // ASCII; digits and underscores may follow the first character.
                if (Character.isLetter(c) || c == '_') {
                    while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_')) i++;
                    out.add(new Token(Kind.IDENT, src.substring(start, i), null, start));
                    continue;
                }
                if (c == '"' || c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    boolean closed = false;
                    while (i < n) {
                        char d = src.charAt(i++);
                        // Only the same quote character closes the string, so "it's" needs no
                        // escape.
                        if (d == c) {
                            closed = true;
                            break;
                        }
                        // A backslash as the last character is kept as it is. The loop then ends
                        // without a closing quote, and the string is reported as unclosed.
                        if (d != '\\' || i >= n) {
                            sb.append(d);
                            continue;
                        }
                        char e = src.charAt(i++);
                        switch (e) {
                            case 'n' -> sb.append('\n');
                            case 't' -> sb.append('\t');
                            case 'r' -> sb.append('\r');
                            case 'b' -> sb.append('\b');
                            case 'f' -> sb.append('\f');
                            case '\\', '\'', '"' -> sb.append(e);
                            case 'u' -> {
                                if (i + 4 <= n && src.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
                                    sb.append((char) Integer.parseInt(src.substring(i, i + 4), 16));
                                    i += 4;
                                } else {
                                    sb.append("\\u");
                                }
                            }
                            // Any other escape is kept as written, so "\d+" still reads as a regex.
                            default -> sb.append('\\').append(e);
                        }
                    }
                    if (!closed) throw problem("'" + src + "': unclosed string starting at character " + (start + 1));
                    out.add(new Token(Kind.STR, src.substring(start, i), sb.toString(), start));
                    continue;
                }
                // Two-character operators are tried first, so <= becomes one token rather than <
                // followed by =.
                String two = i + 1 < n ? src.substring(i, i + 2) : "";
                if (List.of("==", "!=", "<=", ">=", "&&", "||").contains(two)) {
                    out.add(new Token(Kind.OP, two, null, start));
                    i += 2;
                    continue;
                }
                if ("+-*/%<>!()[]{},.:".indexOf(c) >= 0) {
                    out.add(new Token(Kind.OP, String.valueOf(c), null, start));
                    i++;
                    continue;
                }
                // A lone = gets a hint toward ==. A lone & or | is not in the single-character set
                // either, so it falls through to the general error below.
                if (c == '=') throw problem("'" + src + "': unexpected '=' at character " + (start + 1) + " (use == to compare)");
                throw problem("'" + src + "': unexpected '" + c + "' at character " + (start + 1));
            }
            // The END token sits at position n, one past the last character, which is where its
            // errors point.
            out.add(new Token(Kind.END, "", null, n));
            return out;
        }
    }
}
