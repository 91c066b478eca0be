/*
 * Keeps each online player's listening mode, either the shared server-wide stream or personal
 * playback, in one concurrent map keyed by player UUID. Any player with no entry counts as public.
 * Joining stores PUBLIC and pushes the mode to the client, and disconnecting drops the entry. Mode
 * switches arrive through handleAction: a real change first stops the client's playback, then
 * sends the new mode as a small JSON state, and for a return to public it also resyncs the shared
 * stream. The boolean request methods report whether the player is in personal mode.
 */
package cn.renvotia.sync;

import cn.renvotia.sync.net.ListeningStatePayload;
import cn.renvotia.sync.net.StopPayload;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class ListeningChannels {
    static final int PUBLIC = 0;
    static final int PERSONAL = 1;

    /**
     * Mode per player UUID, holding PUBLIC or PERSONAL; every lookup here falls back to PUBLIC
     * when the key is absent.
     */
    private static final Map<UUID, Integer> MODES = new ConcurrentHashMap<>();

    private ListeningChannels() {
    }

    /**
     * A player with no stored entry, such as one not yet joined, counts as public here and not as
     * personal.
     */
    static boolean isPublic(ServerPlayer player) {
        return MODES.getOrDefault(player.getUUID(), PUBLIC) == PUBLIC;
    }

    static boolean isPersonal(ServerPlayer player) {
        return MODES.getOrDefault(player.getUUID(), PUBLIC) == PERSONAL;
    }

    /**
     * Builds a new list from the online players, including any that have no map entry, since those
     * default to public.
     */
    static List<ServerPlayer> publicPlayers(MinecraftServer server) {
        return server.getPlayerList().getPlayers().stream().filter(ListeningChannels::isPublic).toList();
    }

    /**
     * Overwrites any stale entry with PUBLIC so each session starts in the shared stream, then
     * sends the state so the client agrees.
     */
    static void joined(MinecraftServer server, ServerPlayer player) {
        MODES.put(player.getUUID(), PUBLIC);
        sendState(player);
    }

    /**
     * Removing the entry keeps the map bounded by online players; a later lookup for this UUID
     * again yields PUBLIC.
     */
    static void disconnected(MinecraftServer server, ServerPlayer player) {
        MODES.remove(player.getUUID());
    }

    /**
     * Action values 0 and 1 map to the PUBLIC and PERSONAL constants; any other number only gets
     * an error message and leaves the mode unchanged.
     */
    static void handleAction(MinecraftServer server, ServerPlayer player, int action, String value) {
        switch (action) {
            case PUBLIC -> switchToPublic(player);
            case PERSONAL -> switchToPersonal(player);
            default -> player.sendSystemMessage(Component.literal("§c当前版本不支持该收听模式"));
        }
    }

    /**
     * Returns false for a public player without sending anything; for a personal player it sends a
     * red error message and returns true.
     */
    static boolean select(MinecraftServer server, ServerPlayer player, CloudMusicSync.SearchResult track) {
        if (!isPersonal(player)) {
            return false;
        }
        player.sendSystemMessage(Component.literal("§c个人播放应由客户端处理，请确认客户端与服务器版本一致"));
        return true;
    }

    static boolean importPlaylist(MinecraftServer server, ServerPlayer player, List<CloudMusicSync.SearchResult> tracks) {
        if (!isPersonal(player)) {
            return false;
        }
        player.sendSystemMessage(Component.literal("§c个人歌单应由客户端处理，请确认客户端与服务器版本一致"));
        return true;
    }

    /**
     * Like the methods below, this only reports whether the player is personal and changes no
     * state.
     */
    static boolean next(MinecraftServer server, ServerPlayer player) {
        return isPersonal(player);
    }

    static boolean clear(MinecraftServer server, ServerPlayer player) {
        return isPersonal(player);
    }

    static boolean queueAction(MinecraftServer server, ServerPlayer player, int action, int index) {
        return isPersonal(player);
    }

    static boolean setPlaybackMode(MinecraftServer server, ServerPlayer player, int mode) {
        return isPersonal(player);
    }

    static boolean togglePause(MinecraftServer server, ServerPlayer player) {
        return isPersonal(player);
    }

    static boolean now(ServerPlayer player) {
        return isPersonal(player);
    }

    @SuppressWarnings("EmptyMethod")
    static void tick(MinecraftServer server) {
    }

    /**
     * Choosing the current mode again just resends the state and a notice, without stopping
     * playback. On a real switch the map is updated first so sendState reports the new mode; then
     * playback stops, the state goes out, and syncPublic runs last.
     */
    private static void switchToPublic(ServerPlayer player) {
        if (isPublic(player)) {
            sendState(player);
            player.sendSystemMessage(Component.literal("§7你已经在全服同步模式中"));
            return;
        }
        MODES.put(player.getUUID(), PUBLIC);
        ServerNetwork.send(player, new StopPayload());
        sendState(player);
        CloudMusicSync.syncPublic(player);
        player.sendSystemMessage(Component.literal("§a已切换到全服同步，与全服玩家一起听歌"));
    }

    /**
     * Same order as switchToPublic, but nothing is resynced, so the client is left stopped until
     * it plays something itself.
     */
    private static void switchToPersonal(ServerPlayer player) {
        if (isPersonal(player)) {
            sendState(player);
            player.sendSystemMessage(Component.literal("§7你已经在个人播放模式中"));
            return;
        }
        MODES.put(player.getUUID(), PERSONAL);
        ServerNetwork.send(player, new StopPayload());
        sendState(player);
        player.sendSystemMessage(Component.literal("§a已切换到个人播放，点歌不会发送给服务器或其他玩家"));
    }

    /**
     * For a personal player this sends {"mode":1}; a player without an entry is reported as 0.
     */
    private static void sendState(ServerPlayer player) {
        JsonObject root = new JsonObject();
        root.addProperty("mode", MODES.getOrDefault(player.getUUID(), PUBLIC));
        ServerNetwork.send(player, new ListeningStatePayload(root.toString()));
    }
}
