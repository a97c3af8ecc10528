// Stand-in for Fabric API's AttachmentType: a named value kept on entities; synced ones reach the client's copy.
package net.fabricmc.fabric.api.attachment.v1;

import net.minecraft.resources.Identifier;

public record AttachmentType<A>(Identifier identifier, boolean persistent, boolean synced) {
}
