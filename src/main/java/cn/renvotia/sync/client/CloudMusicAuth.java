/*
 * Keeps one music-service login (cookie plus nickname) in static volatile fields, loads it from
 * and saves it to a properties file in the Fabric config directory, and sends that session on the
 * account HTTP calls. A login arrives through importCookie, which filters the cookie to a few
 * named fields and checks it against the account endpoint before storing it; the QR key and state
 * methods only report a confirmed scan's Set-Cookie line and store nothing themselves.
 * resolveAudioUrl sends an encrypted desktop-style request for a song's stream URL and keeps hits
 * for five minutes in a shared map; prepareAudioUrl fills that map ahead of time, and import and
 * logout empty it. Search and playlist reads parse JSON into the nested records and skip malformed
 * entries. Every request goes through accountHttp, so the proxy setting is read again on each
 * call.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.CloudMusicSync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persists a locally entered NetEase Cloud Music login cookie and uses it to
 * resolve audio URLs, search songs and read playlists.
 */
final class CloudMusicAuth {
	/**
	 * Holds the cookie and nickname as two properties; load reads it, save rewrites it and logout
	 * deletes it.
	 */
	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("cloudmusic-sync-account.properties");
	/**
	 * Shared client used whenever the audio proxy is off; redirects are followed and connecting
	 * may take up to 10 seconds.
	 */
	private static final HttpClient DIRECT_HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
	/**
	 * An empty or blank cookie means logged out. The async methods copy it into a local first so
	 * one task works with one session throughout.
	 */
	private static volatile String cookie = "";
	private static volatile String nickname = "";
	private static final long AUDIO_URL_CACHE_MILLIS = Duration.ofMinutes(5).toMillis();
	/**
	 * Keyed by song id. Age is checked only when an entry is read; nothing removes stale entries
	 * except import and logout, which clear the whole map.
	 */
	private static final Map<String, CachedAudioUrl> AUDIO_URL_CACHE = new ConcurrentHashMap<>();

	private CloudMusicAuth() {
	}

	/**
	 * A missing file leaves both fields empty. A failed read logs a warning and leaves the fields
	 * as they were, because the assignments come after properties.load.
	 */
	static void load() {
		if (!Files.isRegularFile(FILE)) return;
		Properties properties = new Properties();
		try (BufferedReader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
			properties.load(reader);
			cookie = properties.getProperty("cookie", "");
			nickname = properties.getProperty("nickname", "");
		} catch (Exception exception) {
			CloudMusicSync.LOGGER.warn("无法读取本地网易云登录状态");
		}
	}

	static boolean loggedIn() {
		return !cookie.isBlank();
	}

	static String nickname() {
		// A logged-in account whose nickname was never fetched still shows a generic label instead
		// of a blank.
		return nickname.isBlank() ? "已登录账号" : nickname;
	}

	static String localCookieHeader() {
		return cookie;
	}

	/// Resolves the audio URL with the locally configured account. Falls back to
	/// the public URL when not logged in or when the account returns no URL;
	/// trial-only results and missing entitlements are thrown as errors.
	static String resolveAudioUrl(String songId, String publicFallback) {
		// Without a login no request is made and the caller's public URL is used as is.
		if (!loggedIn()) return publicFallback;
		CachedAudioUrl cached = AUDIO_URL_CACHE.get(songId);
		long now = System.currentTimeMillis();
		// The age test is strict: an entry stored at 1,000 ms is still used at 300,999 ms and
		// refreshed from 301,000 ms on.
		if (cached != null && now - cached.resolvedAtMillis() < AUDIO_URL_CACHE_MILLIS) {
			return cached.url();
		}
		try {
			String musicU = cookieValue(cookie, "MUSIC_U");
			// Thrown as IllegalStateException so the catch at the end passes this message through
			// unchanged.
			if (musicU.isBlank()) throw new IllegalStateException("本地登录会话缺少 MUSIC_U，请重新导入 Cookie");
			// Both values come from the same clock reading, e.g. now = 5000 ms gives buildver "5"
			// and requestId "5000_0001", and both are repeated in the cookie line below.
			String buildVersion = Long.toString(now / 1000L);
			String requestId = now + "_0001";
			JsonObject header = new JsonObject();
			// Desktop client headers sent inside the encrypted EAPI payload.
			header.addProperty("osver", "Microsoft-Windows-10-Professional-build-19045-64bit");
			header.addProperty("deviceId", "");
			header.addProperty("os", "pc");
			header.addProperty("appver", "3.1.17.204416");
			header.addProperty("versioncode", "140");
			header.addProperty("mobilename", "");
			header.addProperty("buildver", buildVersion);
			header.addProperty("resolution", "1920x1080");
			header.addProperty("__csrf", cookieValue(cookie, "__csrf"));
			header.addProperty("channel", "netease");
			header.addProperty("requestId", requestId);
			header.addProperty("MUSIC_U", musicU);
			JsonObject requestData = new JsonObject();
			// The ids value is a string holding array text such as "[123]", not a JSON array.
			requestData.addProperty("ids", "[" + songId + "]");
			requestData.addProperty("level", "exhigh");
			requestData.addProperty("encodeType", "mp3");
			requestData.add("header", header);
			String apiPath = "/api/song/enhance/player/url/v1";
			// The API path is part of the encrypted payload, so it must match the path in the
			// request URI.
			String params = encryptEapi(apiPath, requestData.toString());
			// The stored login cookie comes first and the desktop client fields are appended to
			// it.
			String clientCookie = cookie
					+ "; os=pc; appver=3.1.17.204416; channel=netease"
					+ "; buildver=" + buildVersion
					+ "; requestId=" + requestId;
			HttpRequest request = HttpRequest.newBuilder(URI.create("https://interface.music.163.com/eapi/song/enhance/player/url/v1"))
					.timeout(Duration.ofSeconds(15))
					.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 NeteaseMusicDesktop/3.1.29.205117")
					.header("Cookie", clientCookie)
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("params=" + URLEncoder.encode(params, StandardCharsets.UTF_8)))
					.build();
			// accountHttp picks the proxied or direct client per call.
			HttpResponse<String> response = accountHttp().send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) throw new IllegalStateException("网易云音源接口返回 HTTP " + response.statusCode());
			JsonArray responseData = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("data");
			// A response without entries is not an error here: the public URL is returned and
			// nothing is cached.
			if (responseData == null || responseData.isEmpty()) return publicFallback;
			JsonObject item = responseData.get(0).getAsJsonObject();
			// A non-null freeTrialInfo marks a preview-only clip, which is reported as an error
			// instead of being played.
			if (item.has("freeTrialInfo") && !item.get("freeTrialInfo").isJsonNull()) {
				throw new IllegalStateException("网易云只返回了试听片段，请检查账号会员或歌曲版权");
			}
			if (!item.has("url") || item.get("url").isJsonNull()) {
				// Builds the error from the item's code and message, e.g. code 404 with no message
				// ends in "代码 404）" with no reason text.
				int code = item.has("code") ? item.get("code").getAsInt() : 0;
				String reason = item.has("message") && !item.get("message").isJsonNull() ? item.get("message").getAsString() : "";
				throw new IllegalStateException("账号没有该歌曲的播放权益（网易云代码 " + code + (reason.isBlank() ? "" : "：" + reason) + "）");
			}
			String resolved = item.get("url").getAsString().trim();
			// A blank or literal "null" URL string also falls back to the public URL, with a
			// warning and no cache entry.
			if (resolved.isEmpty() || "null".equalsIgnoreCase(resolved)) {
				CloudMusicSync.LOGGER.warn("网易云账号音源为空，改用公开音源：songId={}", songId);
				return publicFallback;
			}
			// The cache time is read after the response arrives, so the five minutes count from
			// when the URL was resolved.
			AUDIO_URL_CACHE.put(songId, new CachedAudioUrl(resolved, System.currentTimeMillis()));
			return resolved;
		} catch (InterruptedException exception) {
			// Restores the interrupt flag and reports cancellation, so a newer playback task that
			// interrupted this one is not shown a network error.
			Thread.currentThread().interrupt();
			throw new CancellationException("音源请求已被新的播放任务取消");
		} catch (Exception exception) {
			// Specific IllegalStateException messages thrown above pass through; I/O, JSON and
			// cipher failures are logged and replaced by one generic message.
			if (exception instanceof IllegalStateException state) throw state;
			CloudMusicSync.LOGGER.warn("使用本地网易云账号解析歌曲失败", exception);
			throw new IllegalStateException("登录账号解析歌曲失败，请用 /music account 检查登录状态");
		}
	}

	/// Resolves and caches the account URL for a song in the background.
	static CompletableFuture<Void> prepareAudioUrl(String songId) {
		// Ids must be 1 to 19 digits with no leading zero. Bad ids, a missing login or a fresh
		// cache entry all give an already-completed future and no request.
		if (!loggedIn() || songId == null || !songId.matches("[1-9][0-9]{0,18}")) {
			return CompletableFuture.completedFuture(null);
		}
		CachedAudioUrl cached = AUDIO_URL_CACHE.get(songId);
		if (cached != null && System.currentTimeMillis() - cached.resolvedAtMillis() < AUDIO_URL_CACHE_MILLIS) {
			return CompletableFuture.completedFuture(null);
		}
		// The public URL matters here only as resolveAudioUrl's return value, which is discarded;
		// the useful effect is the cache entry.
		String fallback = "https://music.163.com/song/media/outer/url?id=" + songId + ".mp3";
		// Runs on the common pool; an error thrown by resolveAudioUrl completes the returned
		// future exceptionally.
		return CompletableFuture.runAsync(() -> resolveAudioUrl(songId, fallback));
	}

	static CompletableFuture<AccountState> checkAccount() {
		// The cookie is captured before going async, so an import or logout that runs meanwhile
		// does not change which account is checked, and its result is kept only if the login is
		// still the one checked.
		String currentCookie = cookie;
		return CompletableFuture.supplyAsync(() -> {
			AccountState state = fetchAccount(currentCookie);
			if (state.valid() && currentCookie.equals(cookie)) {
				nickname = state.nickname();
				try {
					// A failed save is ignored; the new nickname still stays in memory.
					save();
				} catch (IOException ignored) {
				}
			}
			return state;
		});
	}

	static CompletableFuture<AccountState> importCookie(String rawCookie) {
		return CompletableFuture.supplyAsync(() -> {
			// An invalid cookie is rejected inside the task, so the caller sees it as an
			// exceptionally completed future, not a direct throw.
			String sanitized = sanitizeCookie(rawCookie);
			if (sanitized.isBlank()) {
				throw new IllegalArgumentException("没有找到有效的网易云登录 Cookie 字段");
			}
			AccountState state = fetchAccount(sanitized);
			if (!state.valid()) {
				throw new IllegalArgumentException("Cookie 无效或已经过期，请确认网页仍处于登录状态");
			}
			// Cleared before the switch so URLs resolved for the previous account are not reused
			// for the new one.
			AUDIO_URL_CACHE.clear();
			cookie = sanitized;
			nickname = state.nickname();
			try {
				save();
			} catch (IOException exception) {
				// A failed save leaves the client logged out entirely, not back on any earlier
				// login.
				cookie = "";
				nickname = "";
				throw new RuntimeException("本地保存登录凭证失败", exception);
			}
			return state;
		});
	}

	/// Asks for a new QR login key; its link is what the phone scans.
	static CompletableFuture<String> qrLoginKey() {
		return CompletableFuture.supplyAsync(() -> {
			try {
				HttpResponse<String> response = accountHttp().send(request("https://music.163.com/api/login/qrcode/unikey?type=1").GET().build(), HttpResponse.BodyHandlers.ofString());
				if (response.statusCode() != 200) throw new IllegalStateException("网易云二维码接口 HTTP " + response.statusCode());
				JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
				// hasText accepts only a non-blank primitive, so a null or object unikey counts as
				// missing.
				if (!hasText(root, "unikey")) throw new IllegalStateException("网易云没有返回登录二维码");
				return root.get("unikey").getAsString();
			} catch (IllegalStateException exception) {
				throw exception;
			} catch (Exception exception) {
				throw new IllegalStateException("获取网易云登录二维码失败，请检查本机网络或代理设置", exception);
			}
		});
	}

	/// Reads a QR key's state: 800 expired, 801 waiting, 802 scanned, 803 confirmed. On 803 the
	/// login comes in the response's Set-Cookie headers, joined here into one Cookie line.
	static CompletableFuture<QrLoginState> qrLoginState(String key) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				URI uri = URI.create("https://music.163.com/api/login/qrcode/client/login?key="
						+ URLEncoder.encode(key, StandardCharsets.UTF_8) + "&type=1");
				HttpResponse<String> response = accountHttp().send(request(uri.toString()).GET().build(), HttpResponse.BodyHandlers.ofString());
				if (response.statusCode() != 200) throw new IllegalStateException("网易云扫码状态接口 HTTP " + response.statusCode());
				// A body without a numeric code fails here and is reported as the generic query
				// failure.
				int code = JsonParser.parseString(response.body()).getAsJsonObject().get("code").getAsInt();
				List<String> cookies = new ArrayList<>();
				// Only the name=value part of each Set-Cookie counts; its attributes are dropped.
				for (String header : response.headers().allValues("Set-Cookie")) cookies.add(header.split(";", 2)[0].trim());
				// Example: "MUSIC_U=abc; Path=/" and "__csrf=x; HttpOnly" become "MUSIC_U=abc;
				// __csrf=x"; no Set-Cookie headers give an empty string.
				return new QrLoginState(code, String.join("; ", cookies));
			} catch (IllegalStateException exception) {
				throw exception;
			} catch (Exception exception) {
				throw new IllegalStateException("查询网易云扫码状态失败", exception);
			}
		});
	}

	static CompletableFuture<List<PlaylistInfo>> fetchPlaylists() {
		// Captured before going async so both requests use the same session even if a login change
		// runs meanwhile.
		String currentCookie = cookie;
		return CompletableFuture.supplyAsync(() -> {
			if (currentCookie.isBlank()) throw new IllegalStateException("请先使用 /music login 登录网易云");
			try {
				HttpRequest accountRequest = request("https://music.163.com/api/nuser/account/get").header("Cookie", currentCookie).GET().build();
				JsonObject account = JsonParser.parseString(accountHttp().send(accountRequest, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
				JsonObject profile = account.getAsJsonObject("profile");
				// A reply without a profile is taken to mean the session has expired.
				if (profile == null) throw new IllegalStateException("网易云登录已失效，请重新导入 Cookie");
				long uid = profile.get("userId").getAsLong();
				// Only the first page is asked for: at most 100 playlists, starting at offset 0.
				URI uri = URI.create("https://music.163.com/api/user/playlist?uid=" + uid + "&limit=100&offset=0&includeVideo=true");
				HttpRequest request = request(uri.toString()).header("Cookie", currentCookie).GET().build();
				HttpResponse<String> response = accountHttp().send(request, HttpResponse.BodyHandlers.ofString());
				if (response.statusCode() != 200) throw new IllegalStateException("网易云歌单接口 HTTP " + response.statusCode());
				JsonArray array = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("playlist");
				List<PlaylistInfo> result = new ArrayList<>();
				if (array != null) {
					for (JsonElement value : array) {
						JsonObject item = value.getAsJsonObject();
						// A missing trackCount becomes 0, but an entry without id or name throws
						// and fails the whole call with the generic message.
						result.add(new PlaylistInfo(item.get("id").getAsString(), item.get("name").getAsString(), item.has("trackCount") ? item.get("trackCount").getAsInt() : 0));
					}
				}
				return List.copyOf(result);
			} catch (IllegalStateException exception) {
				throw exception;
			} catch (Exception exception) {
				throw new IllegalStateException("读取网易云歌单失败", exception);
			}
		});
	}

	static CompletableFuture<List<TrackInfo>> searchSongs(String query, int page) {
		// Trimmed before going async; null turns into an empty query, which the task then rejects.
		String normalized = query == null ? "" : query.trim();
		return CompletableFuture.supplyAsync(() -> {
			if (normalized.isBlank()) throw new IllegalArgumentException("请输入歌曲名");
			// The limit counts UTF-16 chars of the trimmed text.
			if (normalized.length() > 80) throw new IllegalArgumentException("歌曲名过长，请缩短搜索内容");
			try {
				URI uri = URI.create("https://music.163.com/api/search/get/web?s="
						+ URLEncoder.encode(normalized, StandardCharsets.UTF_8)
						+ "&type=1&offset=" + Math.max(0, page) * 10 + "&total=true&limit=10");
				HttpRequest.Builder builder = request(uri.toString());
				String currentCookie = cookie;
				// Searching also works logged out; the cookie is sent only when present.
				if (!currentCookie.isBlank()) builder.header("Cookie", currentCookie);
				HttpResponse<String> response = accountHttp().send(builder.GET().build(), HttpResponse.BodyHandlers.ofString());
				if (response.statusCode() != 200) throw new IllegalStateException("网易云搜索接口 HTTP " + response.statusCode());
				JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
				JsonObject result = root.getAsJsonObject("result");
				JsonArray songs = result == null ? null : result.getAsJsonArray("songs");
				if (songs == null || songs.isEmpty()) return List.of();
				List<TrackInfo> found = new ArrayList<>();
				for (JsonElement value : songs) {
					// Stops at ten songs or at the first non-object element, whichever comes
					// first.
					if (found.size() >= 10 || !value.isJsonObject()) break;
					TrackInfo song = parseTrackInfo(value.getAsJsonObject());
					// Songs that parseTrackInfo rejects (null) are skipped without ending the
					// loop.
					if (song != null) found.add(song);
				}
				return List.copyOf(found);
			} catch (IllegalArgumentException | IllegalStateException exception) {
				throw exception;
			} catch (Exception exception) {
				throw new IllegalStateException("搜索网易云歌曲失败，请检查本机网络或代理设置", exception);
			}
		});
	}

	static CompletableFuture<PlaylistTracks> fetchPlaylistTracks(String playlistId) {
		String currentCookie = cookie;
		return CompletableFuture.supplyAsync(() -> {
			if (currentCookie.isBlank()) throw new IllegalStateException("请先使用 /music login 登录网易云");
			if (playlistId == null || !playlistId.matches("[1-9][0-9]{0,18}")) {
				throw new IllegalArgumentException("歌单 ID 无效");
			}
			try {
				URI uri = URI.create("https://music.163.com/api/v6/playlist/detail?id=" + playlistId
						+ "&n=100000&s=8");
				HttpRequest request = request(uri.toString()).header("Cookie", currentCookie).GET().build();
				HttpResponse<String> response = accountHttp().send(request, HttpResponse.BodyHandlers.ofString());
				if (response.statusCode() != 200) throw new IllegalStateException("网易云歌单详情 HTTP " + response.statusCode());
				JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
				JsonObject playlist = root.getAsJsonObject("playlist");
				if (playlist == null) throw new IllegalStateException("无权访问该歌单或歌单不存在");
				JsonArray trackIds = playlist.getAsJsonArray("trackIds");
				List<String> ids = new ArrayList<>();
				if (trackIds != null) {
					for (JsonElement value : trackIds) {
						// At most 5000 ids are kept; entries without an id are skipped.
						if (ids.size() >= 5000) break;
						JsonObject item = value.getAsJsonObject();
						if (item.has("id")) ids.add(item.get("id").getAsString());
					}
				}
				List<TrackInfo> tracks = fetchTrackInfo(ids, currentCookie);
				// A playlist without a name throws here and is reported as the generic read
				// failure.
				return new PlaylistTracks(playlist.get("name").getAsString(), tracks);
			} catch (IllegalStateException exception) {
				throw exception;
			} catch (Exception exception) {
				throw new IllegalStateException("读取网易云歌单歌曲失败", exception);
			}
		});
	}

	/**
	 * Looks up song details for the given ids with the given cookie and returns them in the order
	 * of the ids list.
	 */
	private static List<TrackInfo> fetchTrackInfo(List<String> ids, String currentCookie) throws Exception {
		Map<String, TrackInfo> byId = new HashMap<>();
		// Sends ids in batches of 100, e.g. 250 ids take three requests covering 0–99, 100–199 and
		// 200–249.
		for (int start = 0; start < ids.size(); start += 100) {
			List<String> batch = ids.subList(start, Math.min(start + 100, ids.size()));
			String joined = String.join(",", batch);
			// The bracketed, comma-joined id list is URL-encoded as one query value.
			URI uri = URI.create("https://music.163.com/api/song/detail/?ids=" + URLEncoder.encode("[" + joined + "]", StandardCharsets.UTF_8));
			HttpRequest request = request(uri.toString()).header("Cookie", currentCookie).GET().build();
			HttpResponse<String> response = accountHttp().send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) throw new IllegalStateException("网易云歌曲详情接口 HTTP " + response.statusCode());
			JsonArray songs = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("songs");
			// A batch whose reply has no songs array adds nothing; the other batches still run.
			if (songs == null) continue;
			for (JsonElement value : songs) {
				try {
					JsonObject song = value.getAsJsonObject();
					if (!hasText(song, "id") || !hasText(song, "name")) continue;
					String id = song.get("id").getAsString();
					// Accepts either field name for artists (artists or ar) and for the album
					// (album or al).
					JsonArray artistArray = song.has("artists") && song.get("artists").isJsonArray()
							? song.getAsJsonArray("artists")
							: song.has("ar") && song.get("ar").isJsonArray() ? song.getAsJsonArray("ar") : null;
					List<String> artists = new ArrayList<>();
					if (artistArray != null) {
						for (JsonElement artistValue : artistArray) {
							if (!artistValue.isJsonObject()) continue;
							JsonObject artist = artistValue.getAsJsonObject();
							if (hasText(artist, "name")) artists.add(artist.get("name").getAsString());
						}
					}
					JsonObject album = song.has("album") && song.get("album").isJsonObject()
							? song.getAsJsonObject("album")
							: song.has("al") && song.get("al").isJsonObject() ? song.getAsJsonObject("al") : null;
					String cover = album != null && hasText(album, "picUrl") ? album.get("picUrl").getAsString() : "";
					if (cover.startsWith("http://")) cover = "https://" + cover.substring(7);
					// Uses duration, else dt, and 0 when neither is numeric.
					long duration = hasNumber(song, "duration") ? song.get("duration").getAsLong()
							: hasNumber(song, "dt") ? song.get("dt").getAsLong() : 0L;
					byId.put(id, new TrackInfo(id, song.get("name").getAsString(),
							artists.isEmpty() ? "未知歌手" : String.join(" / ", artists), duration, cover));
				} catch (RuntimeException malformedSong) {
					// Skip only the malformed entry so the rest of the playlist still loads.
					CloudMusicSync.LOGGER.debug("跳过网易云返回的异常歌单歌曲元数据", malformedSong);
				}
			}
		}
		// Rebuilds playlist order from ids: songs the service did not return are dropped, and an
		// id listed twice appears twice.
		List<TrackInfo> ordered = new ArrayList<>();
		for (String id : ids) {
			TrackInfo info = byId.get(id);
			if (info != null) ordered.add(info);
		}
		return List.copyOf(ordered);
	}

	/**
	 * Same field handling as in fetchTrackInfo, but it also requires the id to be 1 to 19 digits
	 * without a leading zero and returns null for any rejected or malformed song.
	 */
	private static TrackInfo parseTrackInfo(JsonObject song) {
		try {
			if (!hasText(song, "id") || !hasText(song, "name")) return null;
			String id = song.get("id").getAsString();
			if (!id.matches("[1-9][0-9]{0,18}")) return null;
			JsonArray artistArray = song.has("artists") && song.get("artists").isJsonArray()
					? song.getAsJsonArray("artists")
					: song.has("ar") && song.get("ar").isJsonArray() ? song.getAsJsonArray("ar") : null;
			List<String> artists = new ArrayList<>();
			if (artistArray != null) {
				for (JsonElement artistValue : artistArray) {
					if (artistValue.isJsonObject() && hasText(artistValue.getAsJsonObject(), "name")) {
						artists.add(artistValue.getAsJsonObject().get("name").getAsString());
					}
				}
			}
			JsonObject album = song.has("album") && song.get("album").isJsonObject()
					? song.getAsJsonObject("album")
					: song.has("al") && song.get("al").isJsonObject() ? song.getAsJsonObject("al") : null;
			String cover = album != null && hasText(album, "picUrl") ? album.get("picUrl").getAsString() : "";
			if (cover.startsWith("http://")) {
				cover = "https://" + cover.substring(7);
			}
			long duration = hasNumber(song, "duration") ? song.get("duration").getAsLong()
					: hasNumber(song, "dt") ? song.get("dt").getAsLong() : 0L;
			return new TrackInfo(id, song.get("name").getAsString(),
					artists.isEmpty() ? "未知歌手" : String.join(" / ", artists), duration, cover);
		} catch (RuntimeException malformed) {
			CloudMusicSync.LOGGER.debug("跳过网易云返回的异常搜索结果", malformed);
			return null;
		}
	}

	/**
	 * True only for a non-null primitive whose text is not blank; objects and arrays count as
	 * absent.
	 */
	private static boolean hasText(JsonObject object, String key) {
		return object.has(key) && !object.get(key).isJsonNull() && object.get(key).isJsonPrimitive()
				&& !object.get(key).getAsString().isBlank();
	}

	/**
	 * True only for a JSON number; a numeric string such as "123" is rejected.
	 */
	private static boolean hasNumber(JsonObject object, String key) {
		return object.has(key) && !object.get(key).isJsonNull() && object.get(key).isJsonPrimitive()
				&& object.get(key).getAsJsonPrimitive().isNumber();
	}

	/**
	 * The in-memory login and cache are cleared even if deleting the file fails, since that
	 * failure is ignored.
	 */
	static void logout() {
		cookie = "";
		nickname = "";
		AUDIO_URL_CACHE.clear();
		try {
			Files.deleteIfExists(FILE);
		} catch (IOException ignored) {
		}
	}

	/**
	 * Returns an invalid state for a blank cookie, a reply missing profile or account, or any
	 * exception, so callers need to check only valid(). vipType defaults to 0.
	 */
	private static AccountState fetchAccount(String authCookie) {
		if (authCookie.isBlank()) return new AccountState(false, "", 0);
		try {
			HttpRequest request = request("https://music.163.com/api/nuser/account/get")
					.header("Cookie", authCookie)
					.GET()
					.build();
			JsonObject json = JsonParser.parseString(accountHttp().send(request, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
			JsonObject profile = json.getAsJsonObject("profile");
			JsonObject account = json.getAsJsonObject("account");
			if (profile == null || account == null) return new AccountState(false, "", 0);
			int vipType = profile.has("vipType") ? profile.get("vipType").getAsInt() : 0;
			return new AccountState(true, profile.get("nickname").getAsString(), vipType);
		} catch (Exception ignored) {
			return new AccountState(false, "", 0);
		}
	}

	/**
	 * Common builder for the plain web API calls: 15-second request timeout, a fixed User-Agent
	 * and a Referer header.
	 */
	private static HttpRequest.Builder request(String uri) {
		return HttpRequest.newBuilder(URI.create(uri))
				.timeout(Duration.ofSeconds(15))
				.header("User-Agent", "Mozilla/5.0 CloudMusicSync/0.5")
				.header("Referer", "https://music.163.com/");
	}

	/**
	 * With the proxy on, a new client is built for every call so a changed proxy setting takes
	 * effect on the next request.
	 */
	private static HttpClient accountHttp() {
		if (!AudioProxySettings.enabled()) return DIRECT_HTTP;
		return HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(10))
				.followRedirects(HttpClient.Redirect.NORMAL)
				.proxy(AudioProxySettings.proxySelector())
				.build();
	}

	/**
	 * Hashes a fixed framing of the path and JSON with MD5, joins path, JSON and the lowercase hex
	 * digest with a fixed separator, encrypts that with AES/ECB under a fixed key, and returns the
	 * ciphertext as uppercase hex.
	 */
	private static String encryptEapi(String apiPath, String json) throws Exception {
		String message = "nobody" + apiPath + "use" + json + "md5forencrypt";
		byte[] digest = MessageDigest.getInstance("MD5").digest(message.getBytes(StandardCharsets.UTF_8));
		String plain = apiPath + "-36cd479b6b5-" + json + "-36cd479b6b5-" + toHex(digest).toLowerCase();
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("e84fkxdk3iabkkn0".getBytes(StandardCharsets.UTF_8), "AES"));
		return toHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Two uppercase digits per byte; masking with 0xff turns the byte -1 into "FF" instead of a
	 * negative value.
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte value : bytes) result.append("%02X".formatted(value & 0xff));
		return result.toString();
	}

	/**
	 * Returns the first matching value, e.g. "a=1; MUSIC_U=xyz" gives "xyz"; matching includes the
	 * "=", so MUSIC_UX does not match MUSIC_U, and no match gives "".
	 */
	private static String cookieValue(String cookies, String name) {
		for (String part : cookies.split(";")) {
			String trimmed = part.trim();
			if (trimmed.startsWith(name + "=")) return trimmed.substring(name.length() + 1);
		}
		return "";
	}

	/**
	 * Keeps only the five listed names with non-blank values, e.g. "MUSIC_U=a; foo=b; __csrf=c"
	 * keeps MUSIC_U and __csrf. Parts with no name before "=" are skipped, and a repeated name
	 * keeps its last value.
	 */
	private static String sanitizeCookie(String raw) {
		String normalized = CookieInput.normalize(raw);
		Set<String> allowed = Set.of("MUSIC_U", "MUSIC_A", "__csrf", "NMTID", "__remember_me");
		Properties values = new Properties();
		for (String part : normalized.split(";")) {
			int equals = part.indexOf('=');
			if (equals <= 0) continue;
			String name = part.substring(0, equals).trim();
			String value = part.substring(equals + 1).trim();
			if (allowed.contains(name) && !value.isBlank()) values.setProperty(name, value);
		}
		List<String> result = new ArrayList<>();
		// The output order follows the Properties map's iteration, not the order of the input.
		values.forEach((key, value) -> result.add(key + "=" + value));
		return String.join("; ", result);
	}

	/**
	 * Creates the config directory if needed and overwrites the file with the current cookie and
	 * nickname.
	 */
	private static void save() throws IOException {
		Files.createDirectories(FILE.getParent());
		Properties properties = new Properties();
		properties.setProperty("cookie", cookie);
		properties.setProperty("nickname", nickname);
		try (BufferedWriter writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
			properties.store(writer, "CloudMusic account session - keep this file private");
		}
	}

	/**
	 * Result of an account check; valid is false whenever the account lookup failed.
	 */
	record AccountState(boolean valid, String nickname, int vipType) {
	}

	/**
	 * The scan state code and the cookie line joined from the Set-Cookie headers, which is empty
	 * when none were sent.
	 */
	record QrLoginState(int code, String cookie) {
	}

	record PlaylistInfo(String id, String name, int trackCount) {
	}

	/**
	 * The duration is kept as the service returned it; coverUrl is empty when the album has no
	 * picture.
	 */
	record TrackInfo(String id, String title, String artist, long duration, String coverUrl) {
	}

	record PlaylistTracks(String name, List<TrackInfo> tracks) {
	}

	/**
	 * A resolved account URL and the time it was stored, used for the five-minute check.
	 */
	private record CachedAudioUrl(String url, long resolvedAtMillis) {
	}
}
