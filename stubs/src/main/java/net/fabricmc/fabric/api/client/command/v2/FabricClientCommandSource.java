// Stand-in for Fabric API's FabricClientCommandSource: who runs a client command; replies go to the chat.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    private final Minecraft client;

    public FabricClientCommandSource(Minecraft client) {
        this.client = client;
    }

    public void sendFeedback(Component message) {
        // Printed to standard output, not the chat.
        System.out.println("[chat] " + message.getString());
    }

    public void sendError(Component message) {
        System.out.println("[chat] (error) " + message.getString());
    }
}
