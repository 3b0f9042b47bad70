/* Stand-in of the Paper server: prints a plugin's log records to the server output. */
package dev.galriza.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/** {@code [<plugin>] <LEVEL>: <message>}; a thrown exception's stack trace follows on the next lines. */
final class OutputHandler extends Handler {
    private final StandInServer server;
    private final String name;
    private final Formatter formatter = new Formatter() {
        @Override public String format(LogRecord record) { return formatMessage(record); }
    };

    OutputHandler(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) return;
        String text = "[" + name + "] " + record.getLevel().getName() + ": " + formatter.format(record);
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            text += "\n" + sw.toString().stripTrailing();
        }
        server.print(text);
    }

    @Override public void flush() {
    }

    @Override public void close() {
    }
}
