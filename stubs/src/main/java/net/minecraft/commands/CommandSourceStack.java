// Stand-in for the host's CommandSourceStack: who runs a server command.
package net.minecraft.commands;

import net.minecraft.server.MinecraftServer;

public record CommandSourceStack(MinecraftServer server, boolean silent) {
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, true);
    }
}
