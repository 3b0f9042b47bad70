/*
 * Converts between duration text and game ticks at 20 ticks per second: parseTicks reads one or
 * more number-unit pairs and sums them, and format turns a tick count back into a short h/m/s
 * string for listings.
 */
package dev.galriza.lang;

/** Duration strings: {@code 30 (ticks), 10s, 4m, 2h, 1d} or any combination such as {@code 1m30s}. */
public final class Dur {

    private Dur() {
    }

    public static long parseTicks(String raw) {
        String s = raw.trim().toLowerCase(java.util.Locale.ROOT);
        if (s.isEmpty()) {
            throw new GalrizaException("Empty duration");
        }
        double total = 0;
        int i = 0;
        int n = s.length();
        while (i < n) {
            int start = i;
            // Each pair is digits and dots followed by letters; spaces or signs hit the start == i
            // check, so '1m 30s' and '-5s' are rejected. Example: '1m30s' = 1*1200 + 30*20 = 1800
            // ticks, and '1.5s' = 30.
            while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                i++;
            }
            if (start == i) {
                throw new GalrizaException("Bad duration '" + raw + "'");
            }
            double value;
            try {
                value = Double.parseDouble(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw new GalrizaException("Bad duration '" + raw + "'");
            }
            int unitStart = i;
            while (i < n && Character.isLetter(s.charAt(i))) {
                i++;
            }
            String unit = s.substring(unitStart, i);
            total += value * switch (unit) {
                case "", "t" -> 1;
                case "s" -> 20;
                case "m" -> 1_200;
                case "h" -> 72_000;
                case "d" -> 1_728_000;
                default -> throw new GalrizaException("Unknown duration unit '" + unit + "' (t, s, m, h, d)");
            };
        }
        if (total < 0 || total > 3.1536e9) {
            throw new GalrizaException("Duration out of range");
        }
        return Math.round(total);
    }

    /** Human readable duration for listings, e.g. 1200 -> "1m0s". */
    public static String format(long ticks) {
        long totalSeconds = ticks / 20;
        long h = totalSeconds / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;
        if (h > 0) {
            return h + "h" + m + "m" + s + "s";
        }
        if (m > 0) {
            return m + "m" + s + "s";
        }
        // Below a minute, whole seconds print as '5s', otherwise the raw count prints, e.g. 30
        // ticks gives '30t'; in the longer forms leftover ticks are dropped, so 1210 gives '1m0s'.
        return ticks % 20 == 0 ? s + "s" : ticks + "t";
    }
}
