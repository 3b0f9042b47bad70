/* Stand-in of the Paper API for Galriza's stand-in server: the registrar of brigadier commands. */
package io.papermc.paper.command.brigadier;

import java.util.Collection;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

public interface Commands extends Registrar {
    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    /**
     * Nothing is returned here, whereas Paper's register methods return the set of labels actually
     * registered.
     */
    void register(LiteralCommandNode<CommandSourceStack> node);

    void register(LiteralCommandNode<CommandSourceStack> node, String description);

    /** Registers the command under its name and each alias. */
    void register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases);
}
