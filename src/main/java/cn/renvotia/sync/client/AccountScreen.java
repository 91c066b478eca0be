/*
 * Account screen that shows the login state and offers QR login, manual cookie import, an online
 * account check and local logout. Each state change calls rebuildWidgets, which reruns init, so
 * the enabled states of the check and logout buttons are recomputed from the current login state
 * and the checking flag. The account check runs asynchronously, and its result is written back on
 * the client thread.
 */
package cn.renvotia.sync.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class AccountScreen extends Screen {
	private final Screen parent;
	/**
	 * The initial text and colour are read once, when the screen is built; later they change only
	 * through check() and the logout button.
	 */
	private String status = CloudMusicAuth.loggedIn()
		? "已导入本地登录会话" : "尚未登录网易云";
	private int statusColor = CloudMusicAuth.loggedIn() ? 0xFF77DD88
		: 0xFFAAAAAA;
	private boolean checking;

	AccountScreen(Screen parent) {
		super(Component.literal("音乐账号"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// Centres the 220-wide button column: with a width of 480, x is 130 and the buttons span
		// 130 to 350.
		int x = width / 2 - 110;
		int y = height / 2 - 34;
		addRenderableWidget(Button.builder(
			Component.literal("扫码登录 / 重新登录"),
			button -> ClientScreens.set(minecraft,
				new QrLoginScreen(this))
		).bounds(x, y, 220, 20).build());
		addRenderableWidget(Button.builder(
			Component.literal("手动导入 MUSIC_U"),
			button -> ClientScreens.set(minecraft,
				new CookieImportScreen(this))
		).bounds(x, y + 26, 220, 20).build());
		Button check = addRenderableWidget(Button.builder(
			Component.literal("检查账号状态"), button -> check()
		).bounds(x, y + 52, 220, 20).build());
		// Disabled while a check is in flight, so a second request cannot start until the first
		// one reports back.
		check.active = CloudMusicAuth.loggedIn() && !checking;
		Button logout = addRenderableWidget(Button.builder(
			Component.literal("退出本地账号"), button -> {
			CloudMusicAuth.logout();
			status = "已删除本地登录会话";
			statusColor = 0xFFAAAAAA;
			rebuildWidgets();
		}).bounds(x, y + 78, 220, 20).build());
		logout.active = CloudMusicAuth.loggedIn();
		addRenderableWidget(Button.builder(
			Component.literal("返回主菜单"), button -> onClose()
		).bounds(x, y + 108, 220, 20).build());
	}

	private void check() {
		checking = true;
		status = "正在向网易云验证……";
		statusColor = 0xFFFFFF77;
		rebuildWidgets();
		// The result is applied inside minecraft.execute, so fields and widgets change on the
		// client thread. The account is read only when error is null, and a failed request and an
		// invalid account show the same message.
		CloudMusicAuth.checkAccount().whenComplete((account, error) ->
			minecraft.execute(() -> {
				checking = false;
				if (error == null && account.valid()) {
					status = "账号有效：" + account.nickname()
						+ "，VIP 类型 " + account.vipType();
					statusColor = 0xFF77DD88;
				} else {
					status = "登录已失效，请重新导入 Cookie";
					statusColor = 0xFFFF7777;
				}
				rebuildWidgets();
			}));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics,
		int mouseX, int mouseY, float delta) {
		extractTransparentBackground(graphics);
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		graphics.centeredText(font, title, width / 2, height / 2 - 86,
			0xFFFFFFFF);
		graphics.centeredText(font, status, width / 2, height / 2 - 66,
			statusColor);
		graphics.centeredText(font,
			"登录凭证只保存在本机，不会发送给 MC 服务器",
			width / 2, height / 2 + 112, 0xFFFFCC66);
	}

	@Override
	public void onClose() {
		ClientScreens.set(minecraft, parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
