// Stand-in for the host's ClientPacketListener: the client's connection to the world's server.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
