/*
 * Streams one song at a time from the music service's hosts, decodes it with JLayer on a single
 * daemon audio thread, and keeps a wall-clock timeline so clients start, pause and resume in step
 * with the server. play converts the server's start time to the local clock and calls stop to tear
 * down the previous song. It then submits playWithReconnect, which resolves the audio URL, opens
 * it through openTrusted's host-checked redirect and 403 fallback chain, waits in awaitPlayable
 * until the start time, and plays until the stream ends. Timeline and pause fields are shared
 * between the game thread and the audio thread under LOCK, and the check currentSong == localSong
 * is how a stale task learns it has been replaced. Sound-system resets and short network failures
 * restart the stream in a loop; other errors end playback with a chat message.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.CloudMusicSync;
import cn.renvotia.sync.net.PlayPayload;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.advanced.AdvancedPlayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class MusicPlayer {
    /**
     * Network reconnects allowed per song; the back-off before each one grows from 500 to 1000 to
     * 1500 ms.
     */
    private static final int MAX_STREAM_RETRIES = 3;
    /**
     * Restarts allowed after VolumeAudioDevice reports a channel reset; counted apart from network
     * retries, so one song can restart up to 16 + 3 times.
     */
    private static final int MAX_AUDIO_CHANNEL_RESTARTS = 16;

    /**
     * Single thread, so a new song's task queues behind the old one until the cancelled task has
     * unwound; daemon so it never keeps the JVM alive.
     */
    private static final ExecutorService AUDIO_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "cloudmusic-audio");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Closes old players away from the caller's thread, so stop returns without waiting for the
     * close.
     */
    private static final ExecutorService AUDIO_CONTROL_THREAD = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "cloudmusic-audio-control");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Guards the non-volatile timeline fields below and is the monitor awaitPlayable waits on;
     * stop, unpausing and task cleanup call notifyAll to end such waits.
     */
    private static final Object LOCK = new Object();
    private static volatile AdvancedPlayer activePlayer;
    private static volatile Future<?> activeTask;
    /**
     * Tasks compare this by reference, so a new PlayPayload for the same song id still counts as a
     * different song.
     */
    private static volatile PlayPayload currentSong;
    private static volatile boolean playbackFailed;
    /**
     * Local wall-clock time at which position zero is reached; 0 means no timeline, and resuming
     * shifts it forward by the paused span.
     */
    private static long timelineStartAtMillis;
    private static long pausedAtMillis;
    private static boolean paused;
    /**
     * Counts ticks while paused so tick re-sends the pause on every fourth call.
     */
    private static int pauseMaintenanceTicks;

    private MusicPlayer() {
    }

    static void play(PlayPayload song) {
        long receivedAtMillis = System.currentTimeMillis();
        // Rebases the start time from the server's clock to this client's: serverSentAt 1000,
        // startAt 3000 and a local receive time of 50000 give a local start of 52000; network
        // delay is not subtracted.
        PlayPayload localSong = new PlayPayload(song.songId(), song.title(), song.artist(), song.audioUrl(),
                song.coverUrl(),
                receivedAtMillis + song.startAtMillis() - song.serverSentAtMillis(),
                receivedAtMillis, song.durationMillis());
        // Stopping first cancels the old task before the new state is set, so the old task's
        // cleanup sees a different currentSong and leaves the new state alone.
        stop();
        synchronized (LOCK) {
            currentSong = localSong;
            playbackFailed = false;
            timelineStartAtMillis = localSong.startAtMillis();
            pausedAtMillis = 0L;
            paused = false;
            pauseMaintenanceTicks = 0;
        }
        CoverArt.load(localSong.coverUrl());
        LyricsState.load(localSong.songId());
        // Runs on the single audio thread, so the previous task's finally block completes before
        // this task starts.
        activeTask = AUDIO_THREAD.submit(() -> {
            try {
                playWithReconnect(localSong);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that Future.cancel(true) set.
                Thread.currentThread().interrupt();
            } catch (CancellationException ignored) {
            } catch (Exception exception) {
                Throwable cause = unwrapDecoderException(exception);
                // Errors are reported only while this song is still current, so failures caused by
                // stop or a newer song stay silent.
                if (currentSong == localSong && !(cause instanceof CancellationException)) {
                    playbackFailed = true;
                    CloudMusicSync.LOGGER.error("播放网易云歌曲失败，底层原因：{}", describe(cause), cause);
                    showMessage("§c歌曲播放失败：" + describe(cause));
                }
            } finally {
                synchronized (LOCK) {
                    // Clears shared state only if no newer play has replaced this song; notifyAll
                    // wakes anything left in awaitPlayable.
                    if (currentSong == localSong) {
                        activePlayer = null;
                        currentSong = null;
                        paused = false;
                        pausedAtMillis = 0L;
                        LOCK.notifyAll();
                        CoverArt.clear();
                        LyricsState.clear();
                    }
                }
            }
        });
    }

    /**
     * Clears all shared state under LOCK first, so the audio task's next identity check or
     * awaitPlayable wake-up throws CancellationException; then it interrupts the task, stops the
     * output device and hands the player to the control pool to close.
     */
    static void stop() {
        AdvancedPlayer player;
        synchronized (LOCK) {
            currentSong = null;
            playbackFailed = false;
            paused = false;
            pausedAtMillis = 0L;
            timelineStartAtMillis = 0L;
            pauseMaintenanceTicks = 0;
            player = activePlayer;
            activePlayer = null;
            LOCK.notifyAll();
        }
        CoverArt.clear();
        LyricsState.clear();
        // cancel(true) interrupts the audio thread, breaking its sleeps and its wait on LOCK.
        Future<?> task = activeTask;
        activeTask = null;
        if (task != null) {
            task.cancel(true);
        }
        VolumeAudioDevice.stopCurrent();
        closePlayerAsync(player);
    }

    static PlayPayload currentSong() {
        return currentSong;
    }

    static boolean playbackFailed() {
        return playbackFailed;
    }

    static void setPaused(boolean value) {
        synchronized (LOCK) {
            // With no song there is no timeline to freeze, so the request is dropped and the
            // device is not touched.
            if (currentSong == null) {
                return;
            }
            if (paused != value) {
                long now = System.currentTimeMillis();
                if (value) {
                    paused = true;
                    pausedAtMillis = now;
                } else {
                    // Shifts the start by the paused span: start 10000, pause at 15000 and resume
                    // at 18000 give a start of 13000, so elapsed is still 5000; max guards against
                    // the clock moving backwards.
                    timelineStartAtMillis += Math.max(0L, now - pausedAtMillis);
                    paused = false;
                    pausedAtMillis = 0L;
                    // Wakes awaitPlayable, which holds the audio thread while paused before
                    // playback begins.
                    LOCK.notifyAll();
                }
            }
            // Restarts the count so tick's next re-send is four ticks away.
            pauseMaintenanceTicks = 0;
        }
        // Sent to the device even when the flag did not change, which re-applies the same state.
        VolumeAudioDevice.setPaused(value);
    }

    /**
     * 推进音频设备状态，并在暂停期间周期性重新应用暂停。
     */
    static void tick() {
        // Device ticks run on every call, paused or not.
        VolumeAudioDevice.tick();
        synchronized (LOCK) {
            if (currentSong == null || !paused) {
                pauseMaintenanceTicks = 0;
                return;
            }
            // 每 4 次 tick 重新应用一次暂停。
            if (++pauseMaintenanceTicks < 4) {
                return;
            }
            pauseMaintenanceTicks = 0;
        }
        // Called after leaving LOCK so the device call never runs while holding the monitor the
        // audio thread waits on.
        VolumeAudioDevice.setPaused(true);
    }

    /**
     * 若当前处于暂停状态，立即重新应用暂停。
     */
    static void reapplyPause() {
        synchronized (LOCK) {
            if (currentSong == null || !paused) {
                return;
            }
            // Resets the counter so tick's periodic re-send counts again from this call.
            pauseMaintenanceTicks = 0;
        }
        VolumeAudioDevice.setPaused(true);
    }

    static boolean isPaused() {
        synchronized (LOCK) {
            return paused;
        }
    }

    /** 返回当前已播放的毫秒数；暂停时冻结，继续时向后推进开始时间。 */
    static long elapsedMillis() {
        synchronized (LOCK) {
            // Returns 0 before a song is set or after stop clears the start.
            if (currentSong == null || timelineStartAtMillis == 0L) {
                return 0L;
            }
            // While paused the position is frozen at the pause moment; before the start time the
            // difference is negative and clamps to 0.
            long positionAt = paused ? pausedAtMillis : System.currentTimeMillis();
            return Math.max(0L, positionAt - timelineStartAtMillis);
        }
    }

    static void refreshVolume() {
        VolumeAudioDevice.refreshVolume();
    }

    /** 等待暂停解除并到达开播时间，返回时间线起点。 */
    private static long awaitPlayable(PlayPayload expected) throws InterruptedException {
        while (true) {
            long wait;
            synchronized (LOCK) {
                while (currentSong == expected && paused) {
                    LOCK.wait();
                }
                if (currentSong != expected) {
                    // The song was stopped or replaced while waiting; callers treat this as a
                    // silent end.
                    throw new CancellationException();
                }
                wait = timelineStartAtMillis - System.currentTimeMillis();
                if (wait <= 0L) {
                    return timelineStartAtMillis;
                }
            }
            // Sleeps without holding LOCK so pause and stop can proceed meanwhile.
            Thread.sleep(Math.min(wait, 50L));
        }
    }

    /**
     * Loops until the stream plays to its end or an error is not worth retrying; each pass opens a
     * fresh stream and decoder, and the counters keep channel resets and network failures on
     * separate budgets.
     */
    private static void playWithReconnect(PlayPayload localSong) throws Exception {
        int networkRetries = 0;
        int channelRestarts = 0;
        boolean firstAttempt = true;
        boolean recoveringChannel = false;
        while (true) {
            AdvancedPlayer player = null;
            try {
                // The URL is resolved again on every pass, including retries.
                String resolvedUrl = CloudMusicAuth.resolveAudioUrl(localSong.songId(), publicAudioUrl(localSong.songId()));
                // The stream is opened before waiting for the start time, so the connection is
                // ready when playback begins; try-with-resources closes it when play returns or
                // throws.
                try (InputStream stream = new BufferedInputStream(openTrusted(resolvedUrl), 64 * 1024)) {
                    awaitPlayable(localSong);
                    player = new AdvancedPlayer(stream,
                            new VolumeAudioDevice(() -> currentSong == localSong));
                    synchronized (LOCK) {
                        // Re-checked under LOCK because stop may have run while the decoder was
                        // built; publishing activePlayer lets stop take and close it.
                        if (currentSong != localSong) {
                            throw new CancellationException();
                        }
                        activePlayer = player;
                    }
                    // The first pass announces the song; later passes say whether the channel or
                    // the network connection was restored.
                    if (firstAttempt) {
                        showMessage("§b♫ 正在播放：" + localSong.title());
                    } else if (recoveringChannel) {
                        showMessage("§a♫ 声道已恢复，继续播放：" + localSong.title());
                    } else {
                        showMessage("§a♫ 音频已重新连接，继续播放：" + localSong.title());
                    }
                    // Blocks this thread until the stream ends, the player is closed or decoding
                    // throws.
                    player.play();
                }
                // A stream ending with more than 5 s of a known duration left is flagged: duration
                // 240000 and elapsed 30000 give 35000 < 240000. Elapsed comes from the wall clock,
                // not from decoded audio.
                if (currentSong == localSong
                        && localSong.durationMillis() > 0L
                        && elapsedMillis() + 5_000L < localSong.durationMillis()) {
                    playbackFailed = true;
                    showMessage("§c音频流提前结束：网易云可能只返回了试听片段");
                }
                return;
            } catch (Exception exception) {
                Throwable cause = unwrapDecoderException(exception);
                // After stop or a newer song, any error, including one from the closed stream,
                // becomes a silent cancellation.
                if (currentSong != localSong || cause instanceof CancellationException) {
                    throw new CancellationException();
                }
                // Within 5 s of the end a reconnect is not worth it, so the original error ends
                // playback.
                if (!hasPlaybackTimeRemaining(localSong)) {
                    throw exception;
                }
                // Channel resets wait only 150 ms and do not use up network retries.
                if (cause instanceof VolumeAudioDevice.AudioChannelResetException) {
                    if (channelRestarts >= MAX_AUDIO_CHANNEL_RESTARTS) {
                        throw exception;
                    }
                    channelRestarts++;
                    recoveringChannel = true;
                    firstAttempt = false;
                    CloudMusicSync.LOGGER.info(
                            "Minecraft 声音系统已重置，正在恢复云听歌声道（{}/{}）",
                            channelRestarts,
                            MAX_AUDIO_CHANNEL_RESTARTS);
                    showMessage("§e声音系统已重载，正在恢复歌曲……");
                    Thread.sleep(150L);
                    continue;
                }
                // Only transient network errors are retried, at most MAX_STREAM_RETRIES times;
                // anything else is rethrown to play.
                if (!isTransientNetworkFailure(cause) || networkRetries >= MAX_STREAM_RETRIES) {
                    throw exception;
                }
                networkRetries++;
                recoveringChannel = false;
                firstAttempt = false;
                CloudMusicSync.LOGGER.warn("网易云音频流中断，准备自动重连（{}/{}）：{}",
                        networkRetries, MAX_STREAM_RETRIES, describe(cause));
                showMessage("§e音频连接中断，正在恢复（" + networkRetries + "/"
                        + MAX_STREAM_RETRIES + "）……");
                // Linear back-off: 500, 1000, then 1500 ms.
                Thread.sleep(500L * networkRetries);
            } finally {
                // Clears activePlayer only if stop has not already taken it, and closes the player
                // after every pass, success or failure.
                if (player != null) {
                    synchronized (LOCK) {
                        if (activePlayer == player) {
                            activePlayer = null;
                        }
                    }
                    player.close();
                }
            }
        }
    }

    /** 判断是否还有剩余播放时间；时长未知时视为仍有剩余。 */
    private static boolean hasPlaybackTimeRemaining(PlayPayload song) {
        // Duration 200000 with elapsed 196000 gives 201000, which is not below 200000, so no time
        // remains.
        return song.durationMillis() <= 0L || elapsedMillis() + 5_000L < song.durationMillis();
    }

    /**
     * Socket errors, timeouts and EOF count outright; other IOExceptions count when their message
     * is missing or, lower-cased, mentions reset, timed out, closed, eof or broken pipe; non-IO
     * errors never count.
     */
    private static boolean isTransientNetworkFailure(Throwable throwable) {
        if (throwable instanceof SocketTimeoutException
                || throwable instanceof SocketException
                || throwable instanceof EOFException) {
            return true;
        }
        if (!(throwable instanceof IOException)) {
            return false;
        }
        String message = throwable.getMessage();
        if (message == null) {
            return true;
        }
        String normalized = message.toLowerCase();
        return normalized.contains("reset")
                || normalized.contains("timed out")
                || normalized.contains("closed")
                || normalized.contains("eof")
                || normalized.contains("broken pipe");
    }

    /**
     * Errors from close are only logged at debug level, since the player is already detached from
     * all state.
     */
    private static void closePlayerAsync(AdvancedPlayer player) {
        if (player == null) {
            return;
        }
        AUDIO_CONTROL_THREAD.execute(() -> {
            try {
                player.close();
            } catch (Exception exception) {
                CloudMusicSync.LOGGER.debug("后台关闭旧音频播放器失败", exception);
            }
        });
    }

    /**
     * Posts to the client's main thread; client.player is read when the task runs there.
     */
    private static void showMessage(String text) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> ClientMessages.send(client.player, Component.literal(text)));
    }

    /**
     * Follows JavaLayerException's own wrapped exception or the standard cause chain to the
     * innermost throwable, stopping at a self-reference or after 12 steps so a cycle cannot loop
     * forever.
     */
    private static Throwable unwrapDecoderException(Throwable throwable) {
        Throwable current = throwable;
        for (int depth = 0; depth < 12; depth++) {
            Throwable nested = current instanceof JavaLayerException javaLayerException
                    ? javaLayerException.getException()
                    : current.getCause();
            if (nested == null || nested == current) {
                return current;
            }
            current = nested;
        }
        return current;
    }

    /** 返回异常类型，有消息文本时一并附上。 */
    private static String describe(Throwable throwable) {
        String message = throwable.getMessage();
        String type = throwable.getClass().getSimpleName();
        if (message == null || message.isBlank()) {
            return type;
        }
        return type + " - " + message;
    }

    /**
     * Follows redirects by hand so every hop passes validateMusicUri. On a 403 from a CDN host it
     * tries, in order, adding Referer, dropping Range, switching http to https, then the
     * configured proxy with and without Range; each step runs only while the status is still 403.
     */
    private static InputStream openTrusted(String url) throws Exception {
        URI current = parseMusicUri(url);
        int redirects = 0;
        // Passes run with redirects 0 to 5, so five redirects are followed and a sixth ends the
        // loop with the too-many-redirects error.
        while (redirects <= 5) {
            validateMusicUri(current);
            HttpURLConnection connection = connect(current, false, true, false);
            int status = connection.getResponseCode();

            // CDN 返回 403 时，先加上 Referer 重试，再去掉 Range 重试。
            if (status == HttpURLConnection.HTTP_FORBIDDEN && isAudioCdnHost(current.getHost())) {
                connection.disconnect();
                connection = connect(current, true, true, false);
                status = connection.getResponseCode();
            }
            if (status == HttpURLConnection.HTTP_FORBIDDEN && isAudioCdnHost(current.getHost())) {
                connection.disconnect();
                connection = connect(current, false, false, false);
                status = connection.getResponseCode();
            }

            // 明文 CDN 地址仍返回 403 时，改用 HTTPS 重试。
            if (status == HttpURLConnection.HTTP_FORBIDDEN
                    && "http".equalsIgnoreCase(current.getScheme())
                    && isAudioCdnHost(current.getHost())) {
                connection.disconnect();
                // The https variant replaces current only on success; otherwise later steps and
                // redirects keep using the original URI.
                URI httpsVariant = withScheme(current, "https");
                connection = connect(httpsVariant, false, false, false);
                status = connection.getResponseCode();
                if (isAudioSuccess(status)) {
                    current = httpsVariant;
                }
            }

            // 直连仍被拒绝且启用了客户端音频代理时，经代理重试。
            if (status == HttpURLConnection.HTTP_FORBIDDEN
                    && isAudioCdnHost(current.getHost())
                    && AudioProxySettings.enabled()) {
                connection.disconnect();
                connection = connect(current, false, true, false, AudioProxySettings.proxy());
                status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                    connection.disconnect();
                    connection = connect(current, false, false, false, AudioProxySettings.proxy());
                    status = connection.getResponseCode();
                }
                if (isAudioSuccess(status)) {
                    CloudMusicSync.LOGGER.info("网易云音频 CDN 直连被拒绝，已通过客户端音频代理连接");
                }
            }
            // Location is resolved against the current URI so relative redirects work; the new URI
            // is validated at the top of the next pass.
            if (status >= 300 && status < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) {
                    throw new IllegalStateException("网易云返回了无地址的重定向");
                }
                current = current.resolve(location);
                // A redirect to /404 on the main site means the song has no public audio, reported
                // with its own message.
                if (isNotFoundRedirect(current)) {
                    throw new IllegalStateException("歌曲不存在，或受会员、版权、地区限制，网易云没有提供公开音频");
                }
                redirects++;
                continue;
            }
            // Only 200 and 206 are accepted; a final 403 is logged and reported with host and
            // scheme.
            if (!isAudioSuccess(status)) {
                connection.disconnect();
                if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                    CloudMusicSync.LOGGER.warn(
                            "网易云音频 CDN 拒绝请求：host={}, scheme={}, status={}",
                            current.getHost(), current.getScheme(), status);
                    throw new IllegalStateException("网易云音频 CDN 拒绝请求："
                            + current.getHost() + " / "
                            + current.getScheme().toUpperCase() + " / HTTP 403");
                }
                throw new IllegalStateException("网易云返回 HTTP " + status);
            }
            // The open connection's stream goes to the caller, which closes it.
            return connection.getInputStream();
        }
        throw new IllegalStateException("网易云重定向次数过多");
    }

    private static boolean isAudioSuccess(int status) {
        return status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL;
    }

    private static HttpURLConnection connect(
            URI uri,
            boolean includeReferer,
            boolean includeRange,
            boolean includeCookie
    ) throws Exception {
        return connect(uri, includeReferer, includeRange, includeCookie, Proxy.NO_PROXY);
    }

    private static HttpURLConnection connect(
            URI uri,
            boolean includeReferer,
            boolean includeRange,
            boolean includeCookie,
            Proxy proxy
    ) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection(proxy);
        // A 60 s read stall raises SocketTimeoutException, which playWithReconnect treats as
        // transient.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(60_000);
        // Redirects are off so openTrusted checks every hop; identity encoding below keeps the
        // body as raw bytes for the decoder.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/138.0.0.0 Safari/537.36");
        connection.setRequestProperty("Accept", "audio/mpeg,audio/*;q=0.9,*/*;q=0.8");
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (includeRange) {
            // 请求从头开始的完整内容。
            connection.setRequestProperty("Range", "bytes=0-");
        }
        if (includeReferer) {
            connection.setRequestProperty("Referer", "https://music.163.com/");
        }
        return connection;
    }

    /**
     * Rebuilds the URI with only the scheme changed; user info, port, path, query and fragment are
     * kept.
     */
    private static URI withScheme(URI uri, String scheme) throws Exception {
        return new URI(scheme, uri.getUserInfo(), uri.getHost(), uri.getPort(),
                uri.getPath(), uri.getQuery(), uri.getFragment());
    }

    private static void validateMusicUri(URI uri) {
        String host = uri.getHost();
        boolean publicIpv4 = isPublicIpv4Literal(host);
        boolean trustedHost = isTrustedMusicHost(host);
        int port = uri.getPort();
        boolean standardPort = port == -1 || port == 80 || port == 443;
        boolean trustedPort = standardPort || (publicIpv4 && port >= 1 && port <= 65535);
        boolean trustedScheme = "https".equalsIgnoreCase(uri.getScheme())
                || ("http".equalsIgnoreCase(uri.getScheme()) && isAudioCdnHost(host));
        if (!trustedScheme || !trustedHost || !trustedPort) {
            // A missing scheme or host is shown as a placeholder rather than null in the log and
            // exception.
            String scheme = uri.getScheme() == null ? "缺失" : uri.getScheme();
            String safeHost = host == null ? "缺失" : host;
            CloudMusicSync.LOGGER.warn(
                    "拒绝不受信任的音频地址：scheme={}, host={}, port={}, trustedScheme={}, trustedHost={}, trustedPort={}",
                    scheme, safeHost, port, trustedScheme, trustedHost, trustedPort);
            String visiblePort = port == -1 ? "" : ":" + port;
            throw new IllegalArgumentException("不受信任的音频地址：" + scheme + "://" + safeHost + visiblePort);
        }
    }

    private static URI parseMusicUri(String url) {
        // Blank input and the literal text null both mean no URL was returned.
        if (url == null || url.isBlank() || "null".equalsIgnoreCase(url.trim())) {
            throw new IllegalArgumentException("网易云没有返回可用的音频地址");
        }
        String normalized = url.trim();
        if (normalized.startsWith("//")) {
            // A protocol-relative //host/path is given an https scheme.
            normalized = "https:" + normalized;
        }
        try {
            return URI.create(normalized);
        } catch (IllegalArgumentException malformed) {
            throw new IllegalArgumentException("网易云返回的音频地址格式无效", malformed);
        }
    }

    private static String publicAudioUrl(String songId) {
        // The id must be 1 to 19 digits without a leading zero, so only digits reach the query
        // string.
        if (songId == null || !songId.matches("[1-9][0-9]{0,18}")) {
            throw new IllegalArgumentException("服务器发来了无效的网易云歌曲 ID");
        }
        return "https://music.163.com/song/media/outer/url?id=" + songId + ".mp3";
    }

    /**
     * Subdomains match only by a dot-prefixed suffix, so xmusic.163.com does not match
     * music.163.com.
     */
    private static boolean isTrustedMusicHost(String host) {
        return host != null
                && (host.equalsIgnoreCase("music.163.com")
                || host.toLowerCase().endsWith(".music.163.com")
                || host.equalsIgnoreCase("music.126.net")
                || host.toLowerCase().endsWith(".music.126.net")
                // 也接受公网 IPv4 字面量地址。
                || isPublicIpv4Literal(host));
    }

    /**
     * Narrower than isTrustedMusicHost: the bare music.163.com is not a CDN host, which bars plain
     * http to it and skips the 403 fallbacks there.
     */
    private static boolean isAudioCdnHost(String host) {
        return host != null
                && (host.equalsIgnoreCase("music.126.net")
                || host.toLowerCase().endsWith(".music.126.net")
                || host.toLowerCase().endsWith(".music.163.com")
                // 公网 IPv4 字面量也视为 CDN 主机。
                || isPublicIpv4Literal(host));
    }

    private static boolean isPublicIpv4Literal(String host) {
        if (host == null || !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            return false;
        }
        String[] parts = host.split("\\.");
        int[] octets = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                octets[i] = Integer.parseInt(parts[i]);
                if (octets[i] > 255) {
                    return false;
                }
            }
        } catch (NumberFormatException ignored) {
            return false;
        }
        int first = octets[0];
        int second = octets[1];
        int third = octets[2];
        // Excludes 0/8, private 10/8, loopback 127/8 and everything from 224 up, which is
        // multicast and reserved space.
        if (first == 0 || first == 10 || first == 127 || first >= 224) {
            return false;
        }
        // Excludes the shared address space 100.64/10.
        if (first == 100 && second >= 64 && second <= 127) {
            return false;
        }
        // Excludes link-local 169.254/16.
        if (first == 169 && second == 254) {
            return false;
        }
        // Excludes private 172.16/12.
        if (first == 172 && second >= 16 && second <= 31) {
            return false;
        }
        // Excludes private 192.168/16.
        if (first == 192 && second == 168) {
            return false;
        }
        // Excludes 192.0.0/24 and the documentation range 192.0.2/24.
        if (first == 192 && second == 0 && (third == 0 || third == 2)) {
            return false;
        }
        // Excludes the benchmarking range 198.18/15.
        if (first == 198 && (second == 18 || second == 19)) {
            return false;
        }
        // Excludes the documentation range 198.51.100/24.
        if (first == 198 && second == 51 && third == 100) {
            return false;
        }
        // Excludes the documentation range 203.0.113/24; any other address counts as public.
        return first != 203 || second != 0 || third != 113;
    }

    private static boolean isNotFoundRedirect(URI uri) {
        // The path is compared exactly, so /404 and /404/ match but /404.html does not.
        return "music.163.com".equalsIgnoreCase(uri.getHost())
                && ("/404".equals(uri.getPath()) || "/404/".equals(uri.getPath()));
    }
}
