// Stand-in for the host's StreamCodec: only its identity is used.
package net.minecraft.network.codec;

public record StreamCodec<B, V>(Class<V> type) {
}
