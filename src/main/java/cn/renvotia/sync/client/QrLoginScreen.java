/*
 * Fetches a login key, renders it as a QR code into a dynamic texture, then polls the key's state
 * every 40 ticks until it is confirmed, expired or the screen closes. Each reply is processed on
 * the client thread and checked against closed, and poll replies also against the key they were
 * sent for, so replies arriving after a refresh or close are dropped. A confirmed state passes its
 * cookie to CloudMusicAuth.importCookie, and success returns to the parent. The flags requesting,
 * polling, expired and finishing decide which request may start next and whether refresh is
 * enabled.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.CloudMusicSync;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Shows the QR code of a NetEase login link and polls its state about every two seconds. A
 * confirmed login is verified and saved through CloudMusicAuth.importCookie.
 */
final class QrLoginScreen extends Screen {
	/**
	 * One texture id for every code: each new code is registered under it after the old one is
	 * released, and removed() releases it.
	 */
	private static final Identifier TEXTURE = CloudMusicSync.id("login_qr");
	/**
	 * Used both as the QR matrix size and the drawn size, so the code is blitted pixel for pixel.
	 */
	private static final int SIZE = 128;
	private final Screen parent;
	/**
	 * Null while no usable code exists; tick() polls and the renderer draws the code only when it
	 * is set.
	 */
	private String key;
	private boolean requesting;
	private boolean polling;
	private boolean expired;
	private boolean finishing;
	private boolean closed;
	/**
	 * Ticks since the last poll or since the code appeared.
	 */
	private int pollTicks;
	private String status = "正在获取登录二维码……";
	private int statusColor = 0xFFFFFF77;

	QrLoginScreen(Screen parent) {
		super(Component.literal("网易云扫码登录"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// An expired code waits for the refresh button rather than fetching again on each rebuild.
		if (key == null && !requesting && !expired) {
			// Deferred until init has added its widgets, since requestKey rebuilds them.
			requesting = true;
			minecraft.execute(this::requestKey);
		}
		// Two 107-pixel buttons with a 6-pixel gap span 220 pixels, centred on the screen.
		int x = width / 2 - 110;
		int y = height / 2 + 76;
		Button refresh = addRenderableWidget(Button.builder(
			Component.literal("刷新二维码"), button -> requestKey()
		).bounds(x, y, 107, 20).build());
		// A new code is offered once the old one expired or could not be fetched.
		refresh.active = expired && !requesting;
		addRenderableWidget(Button.builder(
			Component.literal("取消"), button -> onClose()
		).bounds(x + 113, y, 107, 20).build());
	}

	private void requestKey() {
		requesting = true;
		expired = false;
		key = null;
		status = "正在获取登录二维码……";
		statusColor = 0xFFFFFF77;
		// Rebuilds so the refresh button is disabled while the request runs.
		rebuildWidgets();
		// Replies are handled on the client thread and dropped once the screen has closed.
		CloudMusicAuth.qrLoginKey().whenComplete((unikey, error) ->
			minecraft.execute(() -> {
				if (closed) return;
				requesting = false;
				if (error != null) {
					// Marking the code expired enables the refresh button so the user can retry.
					expired = true;
					status = "获取二维码失败：" + CookieImportScreen.rootMessage(error);
					statusColor = 0xFFFF7777;
				} else {
					showCode(unikey);
				}
				// Rebuilds to update the refresh button's enabled state.
				rebuildWidgets();
			}));
	}

	private void showCode(String unikey) {
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode("https://music.163.com/login?codekey=" + unikey,
				BarcodeFormat.QR_CODE, SIZE, SIZE);
		} catch (WriterException exception) {
			expired = true;
			status = "无法生成二维码";
			statusColor = 0xFFFF7777;
			return;
		}
		NativeImage image = new NativeImage(SIZE, SIZE, false);
		for (int pixelY = 0; pixelY < SIZE; pixelY++) {
			for (int pixelX = 0; pixelX < SIZE; pixelX++) {
				// Each matrix cell becomes an opaque black or white pixel.
				image.setPixel(pixelX, pixelY, matrix.get(pixelX, pixelY) ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		// The old code's texture is released before the new one is registered.
		minecraft.getTextureManager().release(TEXTURE);
		minecraft.getTextureManager().register(TEXTURE,
			new DynamicTexture(() -> "cloudmusic login qr", image));
		// The key is set last, so polling and drawing begin only once the texture exists.
		key = unikey;
		// Restarts the count, so the first poll comes about two seconds after the code appears.
		pollTicks = 0;
		status = "请使用网易云音乐 App 扫码";
		statusColor = 0xFFAAAAAA;
	}

	@Override
	public void tick() {
		// 40 ticks are about two seconds; one state request is in flight at a time.
		if (key == null || polling || finishing || ++pollTicks < 40) return;
		pollTicks = 0;
		polling = true;
		// The key this poll belongs to, compared with key when the reply arrives.
		String polled = key;
		CloudMusicAuth.qrLoginState(polled).whenComplete((state, error) ->
			minecraft.execute(() -> {
				polling = false;
				if (closed || !polled.equals(key)) return;
				// The key is kept, so the next poll simply retries.
				if (error != null) {
					status = "查询扫码状态失败，正在重试";
					statusColor = 0xFFFF7777;
					return;
				}
				accept(state);
			}));
	}

	private void accept(CloudMusicAuth.QrLoginState state) {
		// Per the status texts, 801 is waiting for a scan, 802 scanned but not confirmed and 803
		// confirmed with a cookie; any other code is treated as expired.
		switch (state.code()) {
			case 801 -> {
				status = "请使用网易云音乐 App 扫码";
				statusColor = 0xFFAAAAAA;
			}
			case 802 -> {
				status = "已扫码，请在手机上确认登录";
				statusColor = 0xFFFFFF77;
			}
			case 803 -> finish(state.cookie());
			default -> {
				// Clearing key stops polling and drawing; the refresh button becomes active after
				// the rebuild.
				key = null;
				expired = true;
				minecraft.getTextureManager().release(TEXTURE);
				status = "二维码已过期，请刷新二维码";
				statusColor = 0xFFFF7777;
				rebuildWidgets();
			}
		}
	}

	private void finish(String loginCookie) {
		// Stops tick() from polling while the cookie is being verified.
		finishing = true;
		status = "已确认登录，正在验证账号……";
		statusColor = 0xFFFFFF77;
		CloudMusicAuth.importCookie(loginCookie).whenComplete((account, error) ->
			minecraft.execute(() -> {
				// A failed import expires the code so the user can fetch a new one; the rebuild is
				// skipped if the screen has closed.
				if (error != null) {
					finishing = false;
					key = null;
					expired = true;
					status = "登录失败：" + CookieImportScreen.rootMessage(error);
					statusColor = 0xFFFF7777;
					if (!closed) rebuildWidgets();
					return;
				}
				// The same chat line as a manual cookie import.
				ClientMessages.send(minecraft.player, Component.literal(
					"§a网易云登录成功：" + account.nickname()
						+ "，VIP 类型："
						+ account.vipType()));
				// Skipped when the user already left, so the screen does not close the one they
				// moved to.
				if (!closed) onClose();
			}));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics,
		int mouseX, int mouseY, float delta) {
		extractTransparentBackground(graphics);
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		graphics.centeredText(font, title, width / 2, height / 2 - 100,
			0xFFFFFFFF);
		// Drawn only while a key is set, which is also when a texture is registered.
		if (key != null) {
			graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE,
				width / 2 - SIZE / 2, height / 2 - 70, 0.0F, 0.0F,
				SIZE, SIZE, SIZE, SIZE);
		}
		graphics.centeredText(font, status, width / 2, height / 2 - 86,
			statusColor);
		graphics.centeredText(font,
			"登录凭证只保存在本机，不会发送给 MC 服务器",
			width / 2, height / 2 + 62, 0xFFFFCC66);
	}

	@Override
	public void removed() {
		// Set before the release so callbacks still pending see the closed screen and stop.
		closed = true;
		minecraft.getTextureManager().release(TEXTURE);
		super.removed();
	}

	@Override
	public void onClose() {
		// Switching screens leads to removed(), which marks this one closed.
		ClientScreens.set(minecraft, parent);
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while this screen is open.
		return false;
	}
}
