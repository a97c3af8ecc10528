// Stand-in for Fabric API's ClientSendMessageEvents: a chat line the player sends.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    @FunctionalInterface
    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }

    @FunctionalInterface
    public interface Chat {
        void onSendChatMessage(String message);
    }

    /** Any listener returning false cancels the message. */
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(ls -> m -> ls.stream().allMatch(l -> l.allowSendChatMessage(m)));
    public static final Event<Chat> CHAT = new Event<>(ls -> m -> ls.forEach(l -> l.onSendChatMessage(m)));

    private ClientSendMessageEvents() {
    }
}
