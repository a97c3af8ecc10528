// Stand-in for the host's ClientLevel: the client's view of a dimension. In singleplayer here it reads the
// integrated server's level directly, as if every change had been synced at once.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), server.contents(), true);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return server;
    }
}
