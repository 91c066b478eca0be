/*
 * Screen for pasting a login cookie, masking it on screen, and handing it to
 * CloudMusicAuth.importCookie for verification and storage. The import runs asynchronously. An
 * importing flag and the disabled import button keep a second request from starting, and the
 * result is applied on the client thread. On success, the player gets a chat message and the
 * screen returns to its parent. On failure, the innermost error message is shown and the button is
 * re-enabled. The field is cleared whenever the screen closes.
 */
package cn.renvotia.sync.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

final class CookieImportScreen extends Screen {
	private final Screen parent;
	private EditBox cookieField;
	private Button importButton;
	private String status = "Cookie 只会发送给网易云验证，不会发送给 MC 服务器";
	private int statusColor = 0xFFAAAAAA;
	private boolean importing;

	CookieImportScreen(Screen parent) {
		super(Component.literal("导入网易云网页登录会话"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// The field and the three 116-wide buttons with 6-pixel gaps (116 × 3 + 12 = 360) share
		// one 360-wide row, centred on the screen.
		int x = width / 2 - 180;
		int y = height / 2 - 22;
		cookieField = new EditBox(font, x, y, 360, 20,
			Component.literal("网易云 Cookie"));
		// Allows up to 8192 characters, so a full multi-part cookie string fits, not only a single
		// value.
		cookieField.setMaxLength(8192);
		cookieField.setHint(Component.literal(
			"粘贴 MUSIC_U 的值，也支持完整 Cookie"));
		// Render every character as a bullet so the cookie stays hidden.
		cookieField.addFormatter((text, offset) ->
			FormattedCharSequence.forward(
				"•".repeat(text.length()), Style.EMPTY));
		addRenderableWidget(cookieField);
		addRenderableWidget(Button.builder(
			Component.literal("从剪贴板粘贴"), button -> {
				String clipboard = minecraft.keyboardHandler
					.getClipboard();
				// A missing clipboard becomes an empty value, which the status line then reports
				// as empty.
				cookieField.setValue(clipboard == null
					? "" : clipboard.trim());
				status = cookieField.getValue().isBlank()
					? "剪贴板为空" : "已粘贴，内容已隐藏";
				statusColor = cookieField.getValue().isBlank()
					? 0xFFFF7777 : 0xFFAAAAAA;
			}
		).bounds(x, y + 30, 116, 20).build());
		importButton = addRenderableWidget(Button.builder(
			Component.literal("验证并保存"), button -> importCookie()
		).bounds(x + 122, y + 30, 116, 20).build());
		addRenderableWidget(Button.builder(
			Component.literal("取消"), button -> onClose()
		).bounds(x + 244, y + 30, 116, 20).build());
		setInitialFocus(cookieField);
	}

	private void importCookie() {
		if (importing) return;
		String value = cookieField.getValue();
		if (value.isBlank()) {
			status = "请先粘贴 Cookie";
			statusColor = 0xFFFF7777;
			return;
		}
		importing = true;
		importButton.active = false;
		status = "正在向网易云验证账号……";
		statusColor = 0xFFFFFF77;
		CloudMusicAuth.importCookie(value).whenComplete((account, error) ->
			minecraft.execute(() -> {
				importing = false;
				if (error != null) {
					importButton.active = true;
					status = "导入失败：" + rootMessage(error);
					statusColor = 0xFFFF7777;
					return;
				}
				// Clears the pasted value before leaving; onClose clears it again, so both the
				// success path and cancel leave the field empty.
				cookieField.setValue("");
				ClientMessages.send(minecraft.player, Component.literal(
					"§a网易云登录成功：" + account.nickname()
						+ "，VIP 类型："
						+ account.vipType()));
				onClose();
			}));
	}

	/**
	 * Follows getCause to the innermost throwable, so a wrapper around an exception with the
	 * message timeout yields timeout. When that innermost throwable has no message, the class's
	 * simple name is returned instead.
	 */
	static String rootMessage(Throwable error) {
		Throwable current = error;
		while (current.getCause() != null) current = current.getCause();
		return current.getMessage() == null
			? current.getClass().getSimpleName()
			: current.getMessage();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics,
		int mouseX, int mouseY, float delta) {
		extractTransparentBackground(graphics);
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		graphics.centeredText(font, title, width / 2, height / 2 - 76,
			0xFFFFFFFF);
		graphics.centeredText(font,
			"请仅导入你自己的账号；不要在聊天框输入 Cookie",
			width / 2, height / 2 - 58, 0xFFFFCC66);
		graphics.centeredText(font,
			"只粘贴 MUSIC_U 的值即可，自动补前缀；内容隐藏",
			width / 2, height / 2 - 44, 0xFFAAAAAA);
		graphics.centeredText(font, status, width / 2,
			height / 2 + 42, statusColor);
	}

	@Override
	public void onClose() {
		if (cookieField != null) cookieField.setValue("");
		ClientScreens.set(minecraft, parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
