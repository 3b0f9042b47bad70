/* Stand-in of the Paper server: a sender made by createCommandSender: every permission, messages to its consumer only. */
package dev.galriza.standin;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

final class FeedbackSender implements CommandSender {
    private final Consumer<? super Component> feedback;

    FeedbackSender(Consumer<? super Component> feedback) {
        this.feedback = feedback;
    }

    @Override public String getName() { return "Sender"; }

    @Override public void sendMessage(Component message) { feedback.accept(message); }

    @Override public void sendMessage(String message) { feedback.accept(Component.text(message)); }

    @Override public boolean hasPermission(String permission) { return true; }

    @Override public boolean isOp() { return true; }
}
