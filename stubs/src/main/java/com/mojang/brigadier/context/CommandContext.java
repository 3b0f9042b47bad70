/* Stand-in of the Paper API (Brigadier) for Galriza's stand-in server: the source and the parsed arguments of a command being run. */
package com.mojang.brigadier.context;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = new LinkedHashMap<>(arguments);
    }

    public S getSource() { return source; }

    public String getInput() { return input; }

    /** The parsed value of the named argument; a missing one or one of another type is an IllegalArgumentException. */
    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name))
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object value = arguments.get(name);
        // Only int is boxed here. Brigadier maps every primitive class to its wrapper, so a call
        // with long.class or boolean.class that works there throws here.
        Class<?> boxed = clazz == int.class ? Integer.class : clazz;
        if (!boxed.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                + value.getClass().getSimpleName() + ", not " + clazz);
        @SuppressWarnings("unchecked") V v = (V) value;
        return v;
    }

    public boolean hasArgument(String name) { return arguments.containsKey(name); }
}
