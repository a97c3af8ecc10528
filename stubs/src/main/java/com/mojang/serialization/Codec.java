// Stand-in for DataFixerUpper's Codec: only the names the mod passes; the stand-in saves values as they are.
package com.mojang.serialization;

public record Codec<A>(Class<A> type) {
    public static final Codec<Boolean> BOOL = new Codec<>(Boolean.class);
    public static final Codec<String> STRING = new Codec<>(String.class);
    public static final Codec<Integer> INT = new Codec<>(Integer.class);
}
