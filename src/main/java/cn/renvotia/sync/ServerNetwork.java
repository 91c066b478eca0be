/*
 * Sets up the mod's custom packets and sends them to players. initialize registers every payload
 * type with its codec and direction through NetworkCompat, then installs one global receiver for
 * each client-to-server type. Each receiver passes the server and sending player from the packet
 * context, along with the decoded payload fields, to CloudMusicSync, or to ListeningChannels for
 * mode changes. send is the single outgoing path, used by other classes such as ListeningChannels.
 * initialize has to run before any of these packets are sent or received.
 */
package cn.renvotia.sync;

import cn.renvotia.sync.net.AuthPayload;
import cn.renvotia.sync.net.ClearQueuePayload;
import cn.renvotia.sync.net.HudPayload;
import cn.renvotia.sync.net.ListeningActionPayload;
import cn.renvotia.sync.net.ListeningStatePayload;
import cn.renvotia.sync.net.MenuOpenPayload;
import cn.renvotia.sync.net.NextSongPayload;
import cn.renvotia.sync.net.PauseActionPayload;
import cn.renvotia.sync.net.PauseStatePayload;
import cn.renvotia.sync.net.PlayPayload;
import cn.renvotia.sync.net.PlaybackModePayload;
import cn.renvotia.sync.net.PlaylistImportPayload;
import cn.renvotia.sync.net.PlaylistOpenPayload;
import cn.renvotia.sync.net.QueueActionPayload;
import cn.renvotia.sync.net.QueuePayload;
import cn.renvotia.sync.net.SearchOpenPayload;
import cn.renvotia.sync.net.SelectSongPayload;
import cn.renvotia.sync.net.StopPayload;
import cn.renvotia.sync.net.VolumePayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

final class ServerNetwork {
    private ServerNetwork() {
    }

    /**
     * The registry calls come before the receivers, so each type and its codec are registered
     * before a handler is bound to it.
     */
    static void initialize() {
        // Eleven types go clientbound, from server to client. Any payload passed to send must be
        // one of these.
        NetworkCompat.registerClientbound(PlayPayload.TYPE, PlayPayload.CODEC);
        NetworkCompat.registerClientbound(StopPayload.TYPE, StopPayload.CODEC);
        NetworkCompat.registerClientbound(VolumePayload.TYPE, VolumePayload.CODEC);
        NetworkCompat.registerClientbound(AuthPayload.TYPE, AuthPayload.CODEC);
        NetworkCompat.registerClientbound(HudPayload.TYPE, HudPayload.CODEC);
        NetworkCompat.registerClientbound(QueuePayload.TYPE, QueuePayload.CODEC);
        NetworkCompat.registerClientbound(PlaylistOpenPayload.TYPE, PlaylistOpenPayload.CODEC);
        // Eight types go serverbound. The lines below install a receiver for each of them, and the
        // direction here must match the side that sends the packet.
        NetworkCompat.registerServerbound(PlaylistImportPayload.TYPE, PlaylistImportPayload.CODEC);
        NetworkCompat.registerClientbound(MenuOpenPayload.TYPE, MenuOpenPayload.CODEC);
        NetworkCompat.registerClientbound(SearchOpenPayload.TYPE, SearchOpenPayload.CODEC);
        NetworkCompat.registerServerbound(SelectSongPayload.TYPE, SelectSongPayload.CODEC);
        NetworkCompat.registerServerbound(NextSongPayload.TYPE, NextSongPayload.CODEC);
        NetworkCompat.registerServerbound(ClearQueuePayload.TYPE, ClearQueuePayload.CODEC);
        NetworkCompat.registerServerbound(QueueActionPayload.TYPE, QueueActionPayload.CODEC);
        NetworkCompat.registerServerbound(PlaybackModePayload.TYPE, PlaybackModePayload.CODEC);
        NetworkCompat.registerServerbound(ListeningActionPayload.TYPE, ListeningActionPayload.CODEC);
        NetworkCompat.registerClientbound(ListeningStatePayload.TYPE, ListeningStatePayload.CODEC);
        NetworkCompat.registerServerbound(PauseActionPayload.TYPE, PauseActionPayload.CODEC);
        NetworkCompat.registerClientbound(PauseStatePayload.TYPE, PauseStatePayload.CODEC);

        // Song choices and playlist imports arrive as JSON strings in payload.json() and are
        // handed on unparsed; reading them is left to CloudMusicSync.
        ServerPlayNetworking.registerGlobalReceiver(PlaylistImportPayload.TYPE, (payload, context) ->
                CloudMusicSync.importPlaylist(context.server(), context.player(), payload.json()));
        ServerPlayNetworking.registerGlobalReceiver(SelectSongPayload.TYPE, (payload, context) ->
                CloudMusicSync.select(context.server(), context.player(), payload.json()));
        ServerPlayNetworking.registerGlobalReceiver(NextSongPayload.TYPE, (payload, context) ->
                CloudMusicSync.next(context.server(), context.player()));
        // A clear-queue packet maps to CloudMusicSync.clearAll, not to a method named clear.
        ServerPlayNetworking.registerGlobalReceiver(ClearQueuePayload.TYPE, (payload, context) ->
                CloudMusicSync.clearAll(context.server(), context.player()));
        // The action code and queue index are forwarded as sent, so range checks belong to the
        // receiving method.
        ServerPlayNetworking.registerGlobalReceiver(QueueActionPayload.TYPE, (payload, context) ->
                CloudMusicSync.queueAction(context.server(), context.player(), payload.action(), payload.index()));
        ServerPlayNetworking.registerGlobalReceiver(PlaybackModePayload.TYPE, (payload, context) ->
                CloudMusicSync.setPlaybackMode(context.server(), context.player(), payload.mode()));
        // Mode changes are the only packet routed straight to ListeningChannels, bypassing
        // CloudMusicSync.
        ServerPlayNetworking.registerGlobalReceiver(ListeningActionPayload.TYPE, (payload, context) ->
                ListeningChannels.handleAction(context.server(), context.player(), payload.action(), payload.value()));
        // The pause packet has no fields; each one toggles the pause state.
        ServerPlayNetworking.registerGlobalReceiver(PauseActionPayload.TYPE, (payload, context) ->
                CloudMusicSync.togglePause(context.server(), context.player()));
    }

    /**
     * payload's type must have been registered clientbound in initialize().
     */
    static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Goes only to this one player's connection; sending to several players means calling this
        // once for each.
        ServerPlayNetworking.send(player, payload);
    }
}
