// Stand-in for the host's ByteBufCodecs.
package net.minecraft.network.codec;

public final class ByteBufCodecs {
    public static final StreamCodec<Object, Boolean> BOOL = new StreamCodec<>(Boolean.class);
    public static final StreamCodec<Object, String> STRING_UTF8 = new StreamCodec<>(String.class);

    private ByteBufCodecs() {
    }
}
