/* Stand-in of the Paper API for Galriza's stand-in server: the life-cycle events the plugin registers for. */
package io.papermc.paper.plugin.lifecycle.event.types;

import dev.galriza.standin.StandInLifecycle;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.datapack.DatapackRegistrar;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    private LifecycleEvents() {
    }

    /** Fired after the plugin is enabled: register brigadier commands with the event's registrar. */
    public static final LifecycleEventType<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>> COMMANDS =
        StandInLifecycle.type("commands");

    /** Fired after bootstrap: discover datapacks with the event's registrar. */
    public static final LifecycleEventType<BootstrapContext, RegistrarEvent<DatapackRegistrar>> DATAPACK_DISCOVERY =
        StandInLifecycle.type("datapack_discovery");
}
