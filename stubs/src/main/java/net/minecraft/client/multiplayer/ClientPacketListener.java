// Stand-in for the host's ClientPacketListener: the client's connection to the world's server. A command
// sent through it runs as a client command when one matches (Fabric's hook), else on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class ClientPacketListener {
    public void sendCommand(String command) {
        Minecraft.getInstance().sendChat("/" + command);
    }
}
