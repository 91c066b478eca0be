/*
 * Keeps one shared server-side music queue and drives it from chat commands, client submissions
 * and the server tick. All playback state lives in static fields that the handlers share, and a
 * server stop resets them. Most handlers first offer the request to ListeningChannels, and they
 * touch the public queue only when that call returns false. A song moves on when its wall-clock
 * duration has passed, and tickQueue checks for that on every tick. Every change is pushed to the
 * players returned by ListeningChannels.publicPlayers as payloads and chat lines.
 */
package cn.renvotia.sync;

import cn.renvotia.sync.net.AuthPayload;
import cn.renvotia.sync.net.HudPayload;
import cn.renvotia.sync.net.MenuOpenPayload;
import cn.renvotia.sync.net.PauseStatePayload;
import cn.renvotia.sync.net.PlayPayload;
import cn.renvotia.sync.net.PlaylistOpenPayload;
import cn.renvotia.sync.net.QueueActionPayload;
import cn.renvotia.sync.net.QueuePayload;
import cn.renvotia.sync.net.SearchOpenPayload;
import cn.renvotia.sync.net.StopPayload;
import cn.renvotia.sync.net.VolumePayload;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CloudMusicSync implements ModInitializer {
  public static final String MOD_ID = "cloudmusic_sync";
  public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

  /**
   * Payload last sent for the public song; null means nothing is playing, and its start time and
   * duration are what isFinished reads.
   */
  private static final AtomicReference<PlayPayload> CURRENT = new AtomicReference<>();
  /**
   * Queue entry behind CURRENT, holding the requester name; startSong always sets the two
   * together, and the loop modes reuse this entry.
   */
  private static final AtomicReference<QueuedSong> CURRENT_SONG = new AtomicReference<>();
  /**
   * Upcoming songs in order, where the head plays next unless the mode is random; the deque itself
   * has no bound, so each caller checks MAX_QUEUE_SIZE before adding.
   */
  private static final Deque<QueuedSong> PLAY_QUEUE = new ArrayDeque<>();
  /**
   * History keyed by song id, fed through startSong, next and tickQueue, and asked for the
   * previous song in queueAction.
   */
  private static final PlaybackHistory<QueuedSong> HISTORY = new PlaybackHistory<>(item -> item.song().songId());
  /**
   * Maps a player UUID to the earliest epoch millis at which that player may import again.
   */
  private static final Map<UUID, Long> PLAYLIST_IMPORT_COOLDOWN = new ConcurrentHashMap<>();
  private static final Map<UUID, Long> SEARCH_SELECT_COOLDOWN = new ConcurrentHashMap<>();
  private static final int MAX_QUEUE_SIZE = 500;
  /**
   * 0 plays in order, 1 loops the list, 2 repeats one song and 3 plays at random; setPlaybackMode
   * accepts only 0 to 3.
   */
  private static volatile int playbackMode = 0;
  private static volatile boolean playbackPaused = false;
  /**
   * Wall-clock time when the pause began, so a resume or a player who joins late can work out how
   * long playback was held.
   */
  private static volatile long pausedAtMillis = 0L;

  public static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath(MOD_ID, path);
  }

  @Override
  public void onInitialize() {
    ServerNetwork.initialize();
    // Static state outlives a server instance in the same JVM, so everything is reset here,
    // cooldowns included.
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
      CURRENT.set(null);
      CURRENT_SONG.set(null);
      PLAY_QUEUE.clear();
      HISTORY.clear();
      playbackMode = 0;
      playbackPaused = false;
      pausedAtMillis = 0L;
      PLAYLIST_IMPORT_COOLDOWN.clear();
      SEARCH_SELECT_COOLDOWN.clear();
    });
    // Every branch calls getPlayerOrException, so the commands fail for non-player sources. The
    // play argument is greedy so that spaces inside a song name are kept, and volume with no
    // number only asks the client to show the level.
    CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
        dispatcher.register(Commands.literal("music")
            .executes(c -> menu(c.getSource().getPlayerOrException()))
            .then(Commands.literal("play")
                .then(Commands.argument("歌曲名", StringArgumentType.greedyString())
                    .executes(c -> openSearch(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "歌曲名")))))
            .then(Commands.literal("next")
                .executes(c -> next(c.getSource().getServer(), c.getSource().getPlayerOrException())))
            .then(Commands.literal("pause")
                .executes(c -> togglePause(c.getSource().getServer(), c.getSource().getPlayerOrException())))
            .then(Commands.literal("now")
                .executes(c -> now(c.getSource().getServer(), c.getSource().getPlayerOrException())))
            .then(Commands.literal("volume")
                .executes(c -> volume(c.getSource().getPlayerOrException(), VolumePayload.SHOW, 0))
                .then(Commands.argument("音量", IntegerArgumentType.integer(0, 100))
                    .executes(c -> volume(c.getSource().getPlayerOrException(), VolumePayload.SET, IntegerArgumentType.getInteger(c, "音量")))))
            .then(Commands.literal("mute")
                .executes(c -> volume(c.getSource().getPlayerOrException(), VolumePayload.TOGGLE_MUTE, 0)))
            .then(Commands.literal("login")
                .executes(c -> auth(c.getSource().getPlayerOrException(), AuthPayload.LOGIN)))
            .then(Commands.literal("account")
                .executes(c -> auth(c.getSource().getPlayerOrException(), AuthPayload.ACCOUNT)))
            .then(Commands.literal("logout")
                .executes(c -> auth(c.getSource().getPlayerOrException(), AuthPayload.LOGOUT)))
            .then(Commands.literal("hud")
                .executes(c -> hud(c.getSource().getPlayerOrException())))
            .then(Commands.literal("playlist")
                .executes(c -> playlist(c.getSource().getPlayerOrException())))));

    // A joining player is registered with the channels and then gets the public song, queue and
    // pause state through syncPublic.
    ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
      ListeningChannels.joined(server, handler.getPlayer());
      syncPublic(handler.getPlayer());
    });
    ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
        ListeningChannels.disconnected(server, handler.getPlayer()));

    // Advances the public queue on every tick before the channels tick, so a finished song changes
    // over without anyone asking.
    ServerTickEvents.END_SERVER_TICK.register(server -> {
      tickQueue(server);
      ListeningChannels.tick(server);
    });
    LOGGER.info("云听歌已加载");
  }

  /**
   * Only checks the query and tells the client to open its search screen; nothing is queued here,
   * because the chosen track comes back later through select.
   */
  private static int openSearch(ServerPlayer requester, String input) {
    String query = input == null ? "" : input.trim();
    if (query.isEmpty()) {
      requester.sendSystemMessage(Component.literal("§c请输入歌曲名，例如：/music play 晴天"));
      return 0;
    }
    if (query.length() > 80) {
      requester.sendSystemMessage(Component.literal("§c歌曲名过长，请缩短搜索内容"));
      return 0;
    }
    ServerNetwork.send(requester, new SearchOpenPayload(query));
    return 1;
  }

  /**
   * The 750 ms cooldown is stored before parsing, so a malformed submission still uses up the
   * player's window. Any RuntimeException from parsing, such as a non-object root, ends in the
   * same invalid-data reply as a null result.
   */
  static int select(MinecraftServer server, ServerPlayer requester, String submittedJson) {
    long now = System.currentTimeMillis();
    long allowedAt = SEARCH_SELECT_COOLDOWN.getOrDefault(requester.getUUID(), 0L);
    if (now < allowedAt) {
      requester.sendSystemMessage(Component.literal("§e点歌过于频繁，请稍后再试"));
      return 0;
    }
    SEARCH_SELECT_COOLDOWN.put(requester.getUUID(), now + 750L);
    SearchResult song;
    try {
      if (submittedJson == null || submittedJson.isBlank() || submittedJson.length() > 4096) {
        throw new IllegalArgumentException("invalid length");
      }
      song = parseSubmittedTrack(JsonParser.parseString(submittedJson).getAsJsonObject());
    } catch (RuntimeException malformed) {
      song = null;
    }
    if (song == null) {
      LOGGER.warn("玩家 {} 提交了无效的点歌数据", requester.getName().getString());
      requester.sendSystemMessage(
          Component.literal("§c歌曲资料无效，请确认客户端与服务器模组版本一致"));
      return 0;
    }
    // A true result means a channel took the song, and the public queue is left alone.
    if (ListeningChannels.select(server, requester, song)) {
      return 1;
    }
    addSong(server, requester, song);
    return 1;
  }

  private static void addSong(MinecraftServer server, ServerPlayer requester, SearchResult song) {
    // Runs tickQueue first, so a song whose time is already up is replaced before the code decides
    // between queueing and starting at once.
    tickQueue(server);
    if (containsSong(song.songId())) {
      requester.sendSystemMessage(Component.literal("§e这首歌已经在播放或待播队列中"));
      return;
    }
    QueuedSong queued = new QueuedSong(song, requester.getName().getString());
    PlayPayload current = CURRENT.get();
    // Queues when the current song is paused or still inside its duration. A song with duration 0
    // never counts as finished, so later requests keep queueing behind it until someone skips it.
    if (current != null && (playbackPaused || !isFinished(current))) {
      if (PLAY_QUEUE.size() >= MAX_QUEUE_SIZE) {
        requester.sendSystemMessage(Component.literal("§c播放队列已达到 " + MAX_QUEUE_SIZE + " 首上限"));
        return;
      }
      PLAY_QUEUE.addLast(queued);
      broadcastQueue(server);
      for (ServerPlayer player : ListeningChannels.publicPlayers(server)) {
        player.sendSystemMessage(Component.literal("§a♫ " + requester.getName().getString()
            + " 将 " + song.title() + " - " + song.artist()
            + " 加入播放列表（第 " + PLAY_QUEUE.size() + " 首）"));
      }
    } else {
      startSong(server, queued, "§b♫ " + requester.getName().getString() + " 点播了 ");
    }
  }

  /**
   * If the queue is empty, the current song is stopped and remembered in history. The result is 1
   * only if something was actually playing.
   */
  static int next(MinecraftServer server, ServerPlayer requester) {
    if (ListeningChannels.next(server, requester)) {
      return 1;
    }
    if (PLAY_QUEUE.isEmpty()) {
      boolean wasPlaying = CURRENT.getAndSet(null) != null;
      HISTORY.remember(CURRENT_SONG.getAndSet(null));
      playbackPaused = false;
      pausedAtMillis = 0L;
      QueuePayload queue = queuePayload();
      for (ServerPlayer player : ListeningChannels.publicPlayers(server)) {
        ServerNetwork.send(player, new StopPayload());
        ServerNetwork.send(player, queue);
      }
      requester.sendSystemMessage(Component.literal(
          wasPlaying ? "§7没有下一首，已停止当前歌曲" : "§7当前没有正在播放的歌曲"));
      return wasPlaying ? 1 : 0;
    }
    // In list-loop mode the current song is put back at the tail before the next one is taken, so
    // it comes round again; this is skipped when the queue is at the cap.
    if (playbackMode == 1 && CURRENT_SONG.get() != null && PLAY_QUEUE.size() < MAX_QUEUE_SIZE) {
      PLAY_QUEUE.addLast(CURRENT_SONG.get());
    }
    QueuedSong next = takeNext();
    startSong(server, next, "§b♫ 已切换到下一首：");
    return 1;
  }

  static int clearAll(MinecraftServer server, ServerPlayer requester) {
    if (ListeningChannels.clear(server, requester)) {
      return 1;
    }
    // getAndSet clears CURRENT in every case, and the short-circuit only skips the queue check
    // when a song was playing. History is cleared too, so no previous song is available
    // afterwards.
    boolean hadSongs = CURRENT.getAndSet(null) != null || !PLAY_QUEUE.isEmpty();
    CURRENT_SONG.set(null);
    playbackPaused = false;
    pausedAtMillis = 0L;
    PLAY_QUEUE.clear();
    HISTORY.clear();
    if (!hadSongs) {
      requester.sendSystemMessage(Component.literal("§7播放列表原本就是空的"));
      return 0;
    }
    QueuePayload queue = queuePayload();
    for (ServerPlayer player : ListeningChannels.publicPlayers(server)) {
      ServerNetwork.send(player, new StopPayload());
      ServerNetwork.send(player, queue);
      player.sendSystemMessage(Component.literal("§7♫ " + requester.getName().getString()
          + " 清空了当前歌曲和播放队列"));
    }
    return 1;
  }

  static int queueAction(MinecraftServer server, ServerPlayer requester, int action, int index) {
    if (ListeningChannels.queueAction(server, requester, action, index)) {
      return 1;
    }
    if (action == QueueActionPayload.PREVIOUS) {
      // Returns null when there is no earlier song or the queue is full. CURRENT_SONG is then
      // cleared, so startSong's history transition gets null as the outgoing song.
      QueuedSong previous = HISTORY.previous(CURRENT_SONG.get(), PLAY_QUEUE, MAX_QUEUE_SIZE);
      if (previous == null) {
        requester.sendSystemMessage(Component.literal("§e没有上一首，或队列已满，请先移除一首歌曲"));
        return 0;
      }
      CURRENT_SONG.set(null);
      startSong(server, previous, "§b♫ 已切换到上一首：");
      return 1;
    }
    if (action == QueueActionPayload.MOVE_UP || action == QueueActionPayload.MOVE_DOWN) {
      // MOVE_UP moves by -1 and MOVE_DOWN by +1. A false result from move means nothing changed,
      // so nothing is broadcast.
      if (!PlaybackHistory.move(PLAY_QUEUE, index, action == QueueActionPayload.MOVE_UP ? -1 : 1)) {
        return 0;
      }
      broadcastQueue(server);
      return 1;
    }
    if (action != QueueActionPayload.PLAY_NOW && action != QueueActionPayload.REMOVE) {
      return 0;
    }
    // The client's index may be stale, so it is checked against the queue's size now.
    if (index < 0 || index >= PLAY_QUEUE.size()) {
      requester.sendSystemMessage(Component.literal("§c该歌曲已经不在播放队列中"));
      return 0;
    }
    // ArrayDeque has no removal by index, so the iterator counts positions; index 2, for example,
    // removes the third entry.
    QueuedSong selected = null;
    int i = 0;
    for (var iterator = PLAY_QUEUE.iterator(); iterator.hasNext(); i++) {
      QueuedSong song = iterator.next();
      if (i == index) {
        selected = song;
        iterator.remove();
        break;
      }
    }
    if (selected == null) {
      return 0;
    }
    if (action == QueueActionPayload.PLAY_NOW) {
      // Same list-loop re-append as in next, so the song cut off by "play now" stays in the
      // rotation.
      if (playbackMode == 1 && CURRENT_SONG.get() != null && PLAY_QUEUE.size() < MAX_QUEUE_SIZE) {
        PLAY_QUEUE.addLast(CURRENT_SONG.get());
      }
      startSong(server, selected, "§b♫ " + requester.getName().getString() + " 立即播放了 ");
    } else {
      if (action != QueueActionPayload.REMOVE) {
        PLAY_QUEUE.addFirst(selected);
        return 0;
      }
      broadcastQueue(server);
      for (ServerPlayer player : ListeningChannels.publicPlayers(server)) {
        player.sendSystemMessage(Component.literal("§7♫ " + requester.getName().getString()
            + " 从队列移除了 " + selected.song().title()));
      }
    }
    return 1;
  }

  static int setPlaybackMode(MinecraftServer server, ServerPlayer requester, int mode) {
    if (ListeningChannels.setPlaybackMode(server, requester, mode)) {
      return 1;
    }
    // Out-of-range modes are rejected without a reply. The new mode reaches clients inside the
    // queue JSON that broadcastQueue sends.
    if (mode < 0 || mode > 3) {
      return 0;
    }
    playbackMode = mode;
    broadcastQueue(server);
    String name = switch (mode) {
      case 1 -> "列表循环";
      case 2 -> "单曲循环";
      case 3 -> "随机播放";
      default -> "顺序播放";
    };
    for (ServerPlayer player : ListeningChannels.publicPlayers(server)) {
      player.sendSystemMessage(Component.literal("§b♫ " + requester.getName().getString()
          + " 将播放模式设为：" + name));
    }
    return 1;
  }

  static int togglePause(MinecraftServer server, ServerPlayer requester) {
    if (ListeningChannels.togglePause(server, requester)) {
      return 1;
    }
    PlayPayload current = CURRENT.get();
    // A finished song cannot be paused, but a paused song can always be resumed, because the
    // isFinished check only applies when not paused.
    if (current == null || (!playbackPaused && isFinished(current))) {
      requester.sendSystemMessage(Component.literal("§e当前没有可以暂停的歌曲"));
      return 0;
    }
    long now = System.currentTimeMillis();
    if (!playbackPaused) {
      playbackPaused = true;
      pausedAtMillis = now;
    } else {
      // On resume, CURRENT is rebuilt with shiftedBy over the paused span: paused at 10_000 and
      // resumed at 25_000 gives shiftedBy(15_000).
      CURRENT.updateAndGet(song -> song == null ? null : song.shiftedBy(now - pausedAtMillis));
      playbackPaused = false;
      pausedAtMillis = 0L;
    }
    PauseStatePayload state = new PauseStatePayload(playbackPaused);
    String action = playbackPaused ? "暂停了播放" : "继续了播放";
    for (ServerPlayer player : ListeningChannels.publicPlayers(server)) {
      ServerNetwork.send(player, state);
      player.sendSystemMessage(Component.literal("§b♫ " + requester.getName().getString() + " " + action));
    }
    return 1;
  }

  private static int now(MinecraftServer server, ServerPlayer player) {
    if (ListeningChannels.now(player)) {
      return 1;
    }
    PlayPayload current = CURRENT.get();
    if (current != null && !playbackPaused && isFinished(current)) {
      // A finished song is advanced as the server tick would, so the queue moves on.
      tickQueue(server);
      current = CURRENT.get();
    }
    String message = current == null
        ? "§7当前没有播放歌曲"
        : "§b正在播放：" + current.title() + (playbackPaused ? " §e[已暂停]" : "");
    if (!PLAY_QUEUE.isEmpty()) {
      // In random mode the next song is chosen only when takeNext runs, so no title can be named
      // yet.
      message += playbackMode == 3
          ? " §7| 下一首：随机选择"
          : " §7| 下一首：" + PLAY_QUEUE.peekFirst().song().title();
    }
    player.sendSystemMessage(Component.literal(message));
    return 1;
  }

  /**
   * Does nothing while paused, while idle, or while the current song is still within its duration.
   * Repeat-one restarts the same entry, and list loop re-appends it before the next is taken. When
   * the queue runs dry, the finished song goes to history and CURRENT is cleared only if it still
   * holds the payload read above; only the queue is broadcast then, with no stop payload.
   */
  private static void tickQueue(MinecraftServer server) {
    if (playbackPaused) return;
    PlayPayload current = CURRENT.get();
    if (current == null || !isFinished(current)) return;
    QueuedSong finished = CURRENT_SONG.get();
    if (playbackMode == 2 && finished != null) {
      startSong(server, finished, "§b♫ 单曲循环：");
      return;
    }
    if (playbackMode == 1 && finished != null && PLAY_QUEUE.size() < MAX_QUEUE_SIZE) {
      PLAY_QUEUE.addLast(finished);
    }
    QueuedSong next = takeNext();
    if (next == null) {
      HISTORY.remember(finished);
      CURRENT.compareAndSet(current, null);
      CURRENT_SONG.set(null);
      broadcastQueue(server);
    } else {
      startSong(server, next, "§b♫ 自动播放下一首：");
    }
  }

  private static void startSong(MinecraftServer server, QueuedSong queued, String prefix) {
    // History sees the outgoing entry here, before CURRENT_SONG is overwritten below.
    HISTORY.transition(CURRENT_SONG.get(), queued);
    SearchResult song = queued.song();
    // The media URL is built from the song id alone, and parseSubmittedTrack lets only digits
    // through for that id.
    String url = URI.create("https://music.163.com/song/media/outer/url?id=" + song.songId() + ".mp3").toASCIIString();
    long now = System.currentTimeMillis();
    // The start is set 2500 ms ahead and isFinished counts from it, so a 200_000 ms song started
    // at 1_000_000 finishes at 1_202_500.
    PlayPayload payload = new PlayPayload(song.songId(), song.title(), song.artist(), url, song.coverUrl(),
        now + 2500L, now, song.durationMillis());
    CURRENT.set(payload);
    CURRENT_SONG.set(queued);
    playbackPaused = false;
    pausedAtMillis = 0L;
    for (ServerPlayer player : ListeningChannels.publicPlayers(server)) {
      // Each player's copy is stamped through sentAt with the time at the moment it is sent.
      ServerNetwork.send(player, payload.sentAt(System.currentTimeMillis()));
      player.sendSystemMessage(Component.literal(prefix + song.title() + " - " + song.artist()));
    }
    broadcastQueue(server);
  }

  private static QueuedSong takeNext() {
    if (PLAY_QUEUE.isEmpty()) {
      return null;
    }
    // With more than one entry, random mode removes one at a uniform position, for example
    // nextInt(5) from 0 to 4 for five songs; otherwise the head is taken.
    if (playbackMode == 3 && PLAY_QUEUE.size() != 1) {
      int target = ThreadLocalRandom.current().nextInt(PLAY_QUEUE.size());
      int i = 0;
      for (var iterator = PLAY_QUEUE.iterator(); iterator.hasNext(); i++) {
        QueuedSong song = iterator.next();
        if (i == target) {
          iterator.remove();
          return song;
        }
      }
    }
    return PLAY_QUEUE.pollFirst();
  }

  /**
   * Packs the mode, whether a previous song exists and every queued song, in queue order, into one
   * JSON string.
   */
  private static QueuePayload queuePayload() {
    JsonObject root = new JsonObject();
    root.addProperty("mode", playbackMode);
    root.addProperty("hasPrevious", HISTORY.available());
    JsonArray songs = new JsonArray();
    for (QueuedSong queued : PLAY_QUEUE) {
      JsonObject song = new JsonObject();
      song.addProperty("id", queued.song().songId());
      song.addProperty("title", queued.song().title());
      song.addProperty("artist", queued.song().artist());
      song.addProperty("duration", queued.song().durationMillis());
      song.addProperty("requester", queued.requesterName());
      songs.add(song);
    }
    root.add("songs", songs);
    return new QueuePayload(root.toString());
  }

  /**
   * A linear scan over the current entry and the queue, at most 500 entries, so the same song id
   * is never held twice.
   */
  private static boolean containsSong(String songId) {
    QueuedSong current = CURRENT_SONG.get();
    if (current != null && current.song().songId().equals(songId)) {
      return true;
    }
    for (QueuedSong queued : PLAY_QUEUE) {
      if (queued.song().songId().equals(songId)) {
        return true;
      }
    }
    return false;
  }

  private static void broadcastQueue(MinecraftServer server) {
    QueuePayload payload = queuePayload();
    for (ServerPlayer player : ListeningChannels.publicPlayers(server)) {
      ServerNetwork.send(player, payload);
    }
  }

  static void syncPublic(ServerPlayer player) {
    PlayPayload current = CURRENT.get();
    // Sends the song only while it is paused or still playing. A paused song is sent shifted by
    // the time paused so far, and the pause flag follows after the queue.
    if (current != null && (playbackPaused || !isFinished(current))) {
      long now = System.currentTimeMillis();
      PlayPayload synchronizedSong = playbackPaused ? current.shiftedBy(now - pausedAtMillis) : current;
      ServerNetwork.send(player, synchronizedSong.sentAt(now));
    }
    ServerNetwork.send(player, queuePayload());
    if (current != null && playbackPaused) {
      ServerNetwork.send(player, new PauseStatePayload(true));
    }
  }

  /**
   * Volume, HUD, menu, playlist and auth commands just send one payload to the caller; the server
   * keeps no state for them.
   */
  private static int volume(ServerPlayer player, int action, int value) {
    ServerNetwork.send(player, new VolumePayload(action, value));
    return 1;
  }

  private static int hud(ServerPlayer player) {
    ServerNetwork.send(player, new HudPayload());
    return 1;
  }

  private static int menu(ServerPlayer player) {
    ServerNetwork.send(player, new MenuOpenPayload());
    return 1;
  }

  private static int playlist(ServerPlayer player) {
    ServerNetwork.send(player, new PlaylistOpenPayload());
    return 1;
  }

  static void importPlaylist(MinecraftServer server, ServerPlayer requester, String submittedJson) {
    long now = System.currentTimeMillis();
    long allowedAt = PLAYLIST_IMPORT_COOLDOWN.getOrDefault(requester.getUUID(), 0L);
    if (now < allowedAt) {
      requester.sendSystemMessage(Component.literal("§e歌单导入过于频繁，请稍后再试"));
      return;
    }
    // The 5 s cooldown is stored before parsing, so bad or empty submissions use it up as well.
    PLAYLIST_IMPORT_COOLDOWN.put(requester.getUUID(), now + 5_000L);
    List<SearchResult> submitted;
    try {
      submitted = parseSubmittedTracks(submittedJson);
    } catch (RuntimeException malformed) {
      LOGGER.warn("玩家 {} 提交了无效的歌单数据", requester.getName().getString());
      requester.sendSystemMessage(
          Component.literal("§c歌单数据无效，请确认客户端与服务器模组版本一致"));
      return;
    }
    if (submitted.isEmpty()) {
      requester.sendSystemMessage(Component.literal("§c没有可导入的有效歌曲资料"));
      return;
    }

    // Channels get the list only after it has been checked, and a true result leaves the public
    // queue alone.
    if (ListeningChannels.importPlaylist(server, requester, submitted)) {
      return;
    }

    tickQueue(server);
    int added = 0;
    for (SearchResult song : submitted) {
      // The cap is checked only once something is playing; with nothing playing, the first new
      // song starts instead of being queued.
      if (CURRENT.get() != null && PLAY_QUEUE.size() >= MAX_QUEUE_SIZE) {
        break;
      }
      if (containsSong(song.songId())) {
        continue;
      }
      QueuedSong queued = new QueuedSong(song, requester.getName().getString());
      if (CURRENT.get() == null && added == 0) {
        startSong(server, queued, "§b♫ 歌单开始播放：");
      } else {
        PLAY_QUEUE.addLast(queued);
      }
      added++;
    }

    // Counts songs not added for any reason: with 10 submitted and 2 already queued, 8 are added
    // and 2 are reported as skipped.
    int skipped = Math.max(0, submitted.size() - added);
    broadcastQueue(server);
    for (ServerPlayer online : ListeningChannels.publicPlayers(server)) {
      online.sendSystemMessage(Component.literal("§a♫ " + requester.getName().getString()
          + " 从歌单导入了 " + added + " 首歌曲"
          + (skipped > 0 ? "，跳过 " + skipped + " 首无效、重复或超出队列上限的歌曲" : "")));
    }
  }

  private static List<SearchResult> parseSubmittedTracks(String json) {
    // The length cap is 768 * 1024 = 786_432 characters. A missing "tracks" key gives an empty
    // list, while a non-object root or a non-array "tracks" throws and the caller reports it.
    if (json == null || json.isBlank() || json.length() > 768 * 1024) {
      return List.of();
    }
    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
    JsonArray array = root.getAsJsonArray("tracks");
    if (array == null) {
      return List.of();
    }

    Map<String, SearchResult> unique = new LinkedHashMap<>();
    for (JsonElement value : array) {
      // Stops after 500 unique songs. Non-object entries and entries that fail parsing are
      // dropped, and putIfAbsent keeps the first entry for a repeated id while the LinkedHashMap
      // keeps submission order.
      if (unique.size() >= MAX_QUEUE_SIZE) {
        break;
      }
      if (!value.isJsonObject()) {
        continue;
      }
      SearchResult song = parseSubmittedTrack(value.getAsJsonObject());
      if (song != null) {
        unique.putIfAbsent(song.songId(), song);
      }
    }
    return List.copyOf(unique.values());
  }

  private static SearchResult parseSubmittedTrack(JsonObject item) {
    if (item == null || !hasText(item, "id") || !hasText(item, "title")) {
      return null;
    }
    String id = item.get("id").getAsString();
    // The id must be 1 to 19 digits with no leading zero, which keeps the media URL built in
    // startSong to plain digits.
    if (!id.matches("[1-9][0-9]{0,18}")) {
      return null;
    }
    String title = sanitizeMetadata(item.get("title").getAsString(), 128, "");
    String artist = sanitizeMetadata(hasText(item, "artist")
        ? item.get("artist").getAsString()
        : "未知歌手", 128, "未知歌手");
    if (title.isBlank()) {
      return null;
    }
    long duration = hasNumber(item, "duration") ? item.get("duration").getAsLong() : 0L;
    // Durations outside 1 s to 2 h (7_200_000 ms) become 0, which isFinished treats as never
    // ending, so that song never moves on by itself.
    if (duration < 1_000L || duration > 2 * 60 * 60 * 1000L) {
      duration = 0L;
    }
    String cover = hasText(item, "cover") ? trustedCoverUrl(item.get("cover").getAsString()) : "";
    return new SearchResult(id, title, artist, duration, cover);
  }

  /**
   * Turns control characters and the section sign used for chat formatting into spaces, merges
   * runs of whitespace, trims, and then cuts to maxLength; "  A\n§cB " becomes "A cB". An input
   * that is left blank gives the fallback.
   */
  private static String sanitizeMetadata(String value, int maxLength, String fallback) {
    if (value == null) {
      return fallback;
    }
    String sanitized = value
        .replaceAll("[\\p{Cntrl}\u00A7]", " ")
        .replaceAll("\\s+", " ")
        .trim();
    if (sanitized.isBlank()) {
      return fallback;
    }
    return sanitized.length() <= maxLength ? sanitized : sanitized.substring(0, maxLength);
  }

  /**
   * Accepts only two fixed domains, matched exactly or as any subdomain and without regard to
   * case, over http or https. http is rebuilt as https with the other parts kept, and anything
   * else, including a parse failure, gives an empty string.
   */
  private static String trustedCoverUrl(String value) {
    try {
      if (value == null || value.length() > 512) {
        return "";
      }
      URI uri = URI.create(value);
      String host = uri.getHost();
      boolean trusted = host != null && (
          host.equalsIgnoreCase("music.126.net")
          || host.toLowerCase().endsWith(".music.126.net")
          || host.equalsIgnoreCase("music.163.com")
          || host.toLowerCase().endsWith(".music.163.com"));
      if (!trusted || (!"https".equalsIgnoreCase(uri.getScheme())
          && !"http".equalsIgnoreCase(uri.getScheme()))) {
        return "";
      }
      return "https".equalsIgnoreCase(uri.getScheme())
          ? uri.toASCIIString()
          : new URI("https", uri.getUserInfo(), uri.getHost(), uri.getPort(),
              uri.getPath(), uri.getQuery(), uri.getFragment()).toASCIIString();
    } catch (Exception ignored) {
      return "";
    }
  }

  private static int auth(ServerPlayer player, int action) {
    ServerNetwork.send(player, new AuthPayload(action));
    return 1;
  }

  /**
   * Duration 0 never finishes; any other song is finished once the wall clock reaches
   * startAtMillis plus durationMillis.
   */
  static boolean isFinished(PlayPayload song) {
    return song.durationMillis() > 0L && System.currentTimeMillis() >= song.startAtMillis() + song.durationMillis();
  }

  /**
   * Numeric primitives pass as well, because getAsString works on them, so an id sent as 12345 is
   * read as "12345".
   */
  private static boolean hasText(JsonObject object, String key) {
    return object.has(key) && !object.get(key).isJsonNull()
        && object.get(key).isJsonPrimitive() && !object.get(key).getAsString().isBlank();
  }

  private static boolean hasNumber(JsonObject object, String key) {
    return object.has(key) && !object.get(key).isJsonNull()
        && object.get(key).isJsonPrimitive() && object.get(key).getAsJsonPrimitive().isNumber();
  }

  /**
   * coverUrl may be empty, and durationMillis is 0 when the submitted length was missing or out of
   * range.
   */
  record SearchResult(String songId, String title, String artist, long durationMillis, String coverUrl) {}
  record QueuedSong(SearchResult song, String requesterName) {}

}
