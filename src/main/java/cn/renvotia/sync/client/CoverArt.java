/*
 * Downloads the current song's cover image in the background, crops its centre square, scales it
 * to 64x64 and registers it under one fixed texture id. load clears the old state, checks the URL
 * (https and an allowed host set), adds a size parameter to its query, records the URL in
 * requestedUrl and starts the download. The download decodes the image off the client thread, then
 * hands it to the client thread. There it is registered only if requestedUrl still matches, so a
 * later load or clear discards stale results. texture() exposes the id only after ready is set.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.CloudMusicSync;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

final class CoverArt {
	/**
	 * One id shared by every cover, so each newly registered image replaces the previous one.
	 */
	private static final Identifier TEXTURE = CloudMusicSync.id("current_cover");
	/**
	 * URL of the latest accepted load, or empty when nothing is pending or shown; tasks run later
	 * through client.execute compare against it.
	 */
	private static volatile String requestedUrl = "";
	/**
	 * Set on the client thread only after registration succeeds, and reset by clear.
	 */
	private static volatile boolean ready;

	private CoverArt() {
	}

	/**
	 * Returns null until the current cover is registered, so callers must handle null.
	 */
	static Identifier texture() {
		return ready ? TEXTURE : null;
	}

	static void load(String url) {
		// Clearing first hides the old cover even when the new URL is rejected below.
		clear();
		if (url == null || url.isBlank()) {
			CloudMusicSync.LOGGER.warn("当前歌曲没有可用的封面地址");
			return;
		}
		final URI cover;
		try {
			cover = URI.create(url);
			// A malformed string makes URI.create throw, which is caught below; a URI without a
			// host gives a null host, which the host check rejects.
			if (!"https".equalsIgnoreCase(cover.getScheme()) || !trustedHost(cover.getHost())) {
				CloudMusicSync.LOGGER.warn("拒绝加载不受信任的歌曲封面：host={}", cover.getHost());
				return;
			}
		} catch (Exception ignored) {
			CloudMusicSync.LOGGER.warn("歌曲封面地址格式无效");
			return;
		}
		URI thumbnail = thumbnailUri(cover);
		// Set before the download starts so its completion check can match it; download receives
		// the original URL for that check, not the thumbnail URI.
		requestedUrl = url;
		// Runs on the common ForkJoinPool; download catches and logs its own exceptions.
		CompletableFuture.runAsync(() -> download(thumbnail, url));
	}

	static void clear() {
		requestedUrl = "";
		ready = false;
		Minecraft client = Minecraft.getInstance();
		// If a load sets a new URL before this task runs, the release is skipped; the old texture
		// stays registered but hidden, because ready is false, until download releases it before
		// registering the new one.
		client.execute(() -> {
			if (requestedUrl.isEmpty()) {
				client.getTextureManager().release(TEXTURE);
			}
		});
	}

	private static void download(URI uri, String expectedUrl) {
		try {
			HttpClient.Builder clientBuilder = HttpClient.newBuilder()
					.connectTimeout(Duration.ofSeconds(8))
					.followRedirects(HttpClient.Redirect.NORMAL);
			if (AudioProxySettings.enabled()) {
				clientBuilder.proxy(AudioProxySettings.proxySelector());
			}
			HttpRequest request = HttpRequest.newBuilder(uri)
					.timeout(Duration.ofSeconds(12))
					.header("User-Agent", "Mozilla/5.0 CloudMusicSync/0.7")
					.header("Referer", "https://music.163.com/")
					.GET()
					.build();
			HttpResponse<byte[]> response = clientBuilder.build().send(request,
					HttpResponse.BodyHandlers.ofByteArray());
			// The whole body is already buffered; non-200 responses and empty bodies are refused,
			// as are bodies over 5 * 1024 * 1024 = 5,242,880 bytes.
			if (response.statusCode() != 200
					|| response.body().length == 0 || response.body().length > 5 * 1024 * 1024) {
				CloudMusicSync.LOGGER.warn("歌曲封面下载失败：HTTP {}，大小 {} 字节",
						response.statusCode(), response.body().length);
				return;
			}
			// Throws for unreadable formats or oversized sources; the catch below logs it.
			NativeImage image = decodeAndScale(response.body());
			if (image.getWidth() > 4096 || image.getHeight() > 4096) {
				image.close();
				return;
			}
			Minecraft client = Minecraft.getInstance();
			client.execute(() -> {
				// Another load or clear has changed requestedUrl meanwhile, so this image is stale
				// and its native memory is freed.
				if (!expectedUrl.equals(requestedUrl)) {
					image.close();
					return;
				}
				// Releasing first frees the previous DynamicTexture under the same id before the
				// new one takes it.
				client.getTextureManager().release(TEXTURE);
				client.getTextureManager().register(TEXTURE,
						new DynamicTexture(() -> "cloudmusic current cover", image));
				// Set after register so texture() never returns the id before a texture is bound
				// to it.
				ready = true;
			});
		} catch (Exception exception) {
			CloudMusicSync.LOGGER.warn("无法加载歌曲封面", exception);
		}
	}

	/**
	 * Crops the largest centred square and scales it to 64x64. For a 300x200 source, side is 200,
	 * x is 50 and y is 0, so the region (50,0)-(250,200) is drawn into the 64x64 target.
	 */
	private static NativeImage decodeAndScale(byte[] data) throws Exception {
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(data));
		if (source == null) {
			throw new IllegalArgumentException("不支持的封面图片格式");
		}
		if (source.getWidth() > 4096 || source.getHeight() > 4096) {
			throw new IllegalArgumentException("封面图片尺寸过大");
		}
		int side = Math.min(source.getWidth(), source.getHeight());
		int x = (source.getWidth() - side) / 2;
		int y = (source.getHeight() - side) / 2;
		BufferedImage square = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = square.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			graphics.drawImage(source, 0, 0, 64, 64,
					x, y, x + side, y + side, null);
		} finally {
			graphics.dispose();
		}
		// Copies each pixel one by one from the ARGB buffer into the native image.
		NativeImage result = new NativeImage(64, 64, false);
		for (int pixelY = 0; pixelY < 64; pixelY++) {
			for (int pixelX = 0; pixelX < 64; pixelX++) {
				result.setPixel(pixelX, pixelY, square.getRGB(pixelX, pixelY));
			}
		}
		square.flush();
		source.flush();
		return result;
	}

	/**
	 * Accepts a host only if it equals an allowed name or ends with a dot plus that name; a host
	 * that just ends with the same letters, without the dot, does not match.
	 */
	private static boolean trustedHost(String host) {
		if (host == null) {
			return false;
		}
		String lower = host.toLowerCase();
		return lower.equals("music.126.net") || lower.endsWith(".music.126.net")
				|| lower.equals("music.163.com") || lower.endsWith(".music.163.com");
	}

	private static URI thumbnailUri(URI source) {
		String query = source.getQuery();
		// Keeps any existing query. "a=1" becomes "a=1&param=128y128", and no query becomes
		// "param=128y128". The fragment is dropped.
		String adjusted = query == null || query.isBlank() ? "param=128y128" : query + "&param=128y128";
		try {
			// Rebuilt from its parts with the new query; if that fails, the unchanged source URI
			// is used.
			return new URI(source.getScheme(), source.getUserInfo(), source.getHost(), source.getPort(),
					source.getPath(), adjusted, null);
		} catch (Exception ignored) {
			return source;
		}
	}
}
