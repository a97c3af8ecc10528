// Stand-in for Fabric API's AttachmentRegistry.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.function.Consumer;

import com.mojang.serialization.Codec;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    /** Every type created, by id: the stand-in server reads saved attachments back through it. */
    public static final java.util.Map<Identifier, AttachmentType<?>> TYPES = new java.util.LinkedHashMap<>();

    private AttachmentRegistry() {
    }

    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> setup) {
        Builder<A> builder = new Builder<>();
        setup.accept(builder);
        AttachmentType<A> type = new AttachmentType<>(id, builder.persistent, builder.synced);
        TYPES.put(id, type);
        return type;
    }

    public static final class Builder<A> {
        private boolean persistent;
        private boolean synced;

        /**
         * The codec is dropped here; Fabric API saves attachments through it.
         */
        public Builder<A> persistent(Codec<A> codec) {
            this.persistent = true;
            return this;
        }

        public Builder<A> syncWith(StreamCodec<?, A> codec, AttachmentSyncPredicate predicate) {
            this.synced = true;
            return this;
        }
    }
}
