/*
 * Breaks a script line into whitespace-separated tokens without cutting through quotes or bracket
 * groups, and also unquotes a token, rejoins tokens and splits text on a separator at top level.
 * end drives the scan and hands each quote to closeQuote and each opening bracket to closeGroup.
 * closeGroup calls closeQuote for quotes inside a group, and every scanner steps over an
 * apostrophe that follows a letter or digit as plain text. An unclosed or mismatched delimiter
 * raises GalrizaException, with the stripped line in its message.
 */
package dev.galriza.script;

import dev.galriza.lang.GalrizaException;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits script lines into tokens. Tokens are separated by whitespace; a quoted string ({@code "…"} or
 * {@code '…'}) and a bracket group ({@code {…}}, {@code […]}, {@code (…)}) stay inside one token, so
 * {@code name="a b"}, {@code getSender[getName]} and {@code ${a + b}} are one token each.
 */
public final class Tokenizer {

    private Tokenizer() {
    }

    /** The tokens of a line, quotes and brackets kept as written. */
    public static List<String> split(String text) {
        // Empty or all-whitespace text gives an empty list; no token is ever empty, because end
        // always moves past at least one non-whitespace character.
        List<String> out = new ArrayList<>();
        int n = text.length();
        int i = 0;
        while (i < n) {
            if (Character.isWhitespace(text.charAt(i))) {
                i++;
                continue;
            }
            // Example: in name="a b" x, end from 0 reaches the quote at 5, jumps past its close at
            // 9 to 10 and stops at the space, so the first token is name="a b".
            int end = end(text, i);
            out.add(text.substring(i, end));
            i = end;
        }
        return out;
    }

    /**
     * Where the token starting at {@code i} ends: the first whitespace outside quotes and brackets.
     * An apostrophe inside a word ({@code it's}) is text. An unclosed quote or bracket is an error.
     */
    public static int end(String text, int i) {
        int n = text.length();
        int start = i;
        // Each branch leaves i just past what it consumed, so text directly after a closing quote
        // or bracket, as in f(x)y, continues the same token until whitespace.
        while (i < n && !Character.isWhitespace(text.charAt(i))) {
            char c = text.charAt(i);
            // The i > start test makes a leading apostrophe open a quote, while one after a letter
            // or digit, as in it's, is stepped over like any other character.
            if (c == '\'' && i > start && Character.isLetterOrDigit(text.charAt(i - 1))) i++;
            else if (c == '"' || c == '\'') i = closeQuote(text, i) + 1;
            else if (c == '{' || c == '[' || c == '(') i = closeGroup(text, i) + 1;
            else i++;
        }
        return i;
    }

    /** The index of the quote or bracket that closes the one at {@code i}. */
    static int close(String text, int i) {
        char c = text.charAt(i);
        // Any character other than a quote is handled as an opening bracket, so the index must
        // hold a quote or one of the brackets {, [ or (.
        return c == '"' || c == '\'' ? closeQuote(text, i) : closeGroup(text, i);
    }

    /** The index of the quote that closes the one at {@code i}; a backslash escapes the next character. */
    private static int closeQuote(String text, int i) {
        char q = text.charAt(i);
        for (int j = i + 1; j < text.length(); j++) {
            char c = text.charAt(j);
            // Skipping the character after a backslash keeps an escaped quote from ending the
            // string; a backslash in the last position ends the loop, and the quote is reported as
            // unclosed.
            if (c == '\\') j++;
            else if (c == q) return j;
        }
        throw new GalrizaException("unclosed quote " + q + " in: " + text.strip());
    }

    /** The index of the bracket that closes the one at {@code i}; quotes and nested groups are skipped. */
    private static int closeGroup(String text, int i) {
        // The first pass pushes the bracket at i itself, so the stack is never empty when a closer
        // is met, and the method returns as soon as the outermost group closes.
        List<Character> open = new ArrayList<>();
        for (int j = i; j < text.length(); j++) {
            char c = text.charAt(j);
            if (c == '"' || c == '\'') {
                // An apostrophe inside a word (it's) is text, not a quote.
                if (c == '\'' && j > i && Character.isLetterOrDigit(text.charAt(j - 1))) continue;
                // Jumping to the closing quote keeps brackets inside strings, as in {"a)"}, from
                // being counted.
                j = closeQuote(text, j);
            } else if (c == '{' || c == '[' || c == '(') {
                open.add(c);
            } else if (c == '}' || c == ']' || c == ')') {
                char opener = open.remove(open.size() - 1);
                // Each closer must match the latest opener, so ([)] fails at ) with the message
                // '[' closed by ')'.
                if (c != closing(opener))
                    throw new GalrizaException("'" + opener + "' closed by '" + c + "' in: " + text.strip());
                if (open.isEmpty()) return j;
            }
        }
        throw new GalrizaException("unclosed '" + text.charAt(i) + "' in: " + text.strip());
    }

    private static char closing(char open) {
        return open == '{' ? '}' : open == '[' ? ']' : ')';
    }

    /** A quoted token without its quotes, {@code \"}, {@code \'} and {@code \\} unescaped; any other text as is. */
    public static String unquote(String token) {
        // A token shorter than two characters cannot hold both quotes, and one whose first and
        // last characters are not the same quote comes back unchanged, so 'ab" stays as written.
        if (token.length() < 2) return token;
        char q = token.charAt(0);
        if ((q != '"' && q != '\'') || token.charAt(token.length() - 1) != q) return token;
        String inner = token.substring(1, token.length() - 1);
        StringBuilder sb = new StringBuilder(inner.length());
        // Example: the quoted token "a\"b" gives a"b, while "a\<b" keeps its backslash.
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            // Other escapes, such as MiniMessage's \<, are kept for whoever reads the text next.
            if (c == '\\' && i + 1 < inner.length() && "\"'\\".indexOf(inner.charAt(i + 1)) >= 0) c = inner.charAt(++i);
            sb.append(c);
        }
        return sb.toString();
    }

    /** The tokens from {@code from} on, joined by single spaces. */
    public static String join(List<String> tokens, int from) {
        // A start index at or past the end gives the empty string instead of throwing.
        return from >= tokens.size() ? "" : String.join(" ", tokens.subList(from, tokens.size()));
    }

    /** Splits at every {@code sep} outside quotes and brackets; the parts are stripped. */
    public static List<String> splitTop(String text, char sep) {
        List<String> out = new ArrayList<>();
        // Blank text gives no parts; any other text gives at least one, because the part after the
        // last separator is always added, so a,b, yields a, b and an empty string.
        if (text.isBlank()) return out;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Quotes and groups are jumped over whole, so a separator inside them does not split:
            // "f(a,b), 'x,y'" split on ',' gives f(a,b) and 'x,y'. The apostrophe rule here tests
            // against index 0 of the whole text.
            if (c == '"' || c == '\'') {
                if (c == '\'' && i > 0 && Character.isLetterOrDigit(text.charAt(i - 1))) continue;
                i = closeQuote(text, i);
            } else if (c == '{' || c == '[' || c == '(') {
                i = closeGroup(text, i);
            } else if (c == sep) {
                out.add(text.substring(start, i).strip());
                start = i + 1;
            }
        }
        out.add(text.substring(start).strip());
        return out;
    }
}
