// Stand-in for the host's EntityDataSerializer: only its identity is used.
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(Class<T> type) {
}
