/*
 * Screen for choosing between server-wide sync and personal playback. It keeps a static reference
 * to the instance on display, so ListeningState can ask it to rebuild its buttons after the mode
 * changes; removed clears that reference. Pressing a mode button only asks ListeningState to
 * switch, and the buttons update when refresh is called.
 */
package cn.renvotia.sync.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ListeningModeScreen extends Screen {
	private final Screen parent;
	/**
	 * The instance currently shown, or null; it is set in init, so each rebuild sets it again.
	 */
	private static ListeningModeScreen active;

	ListeningModeScreen(Screen parent) {
		super(Component.literal("收听模式"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		active = this;
		int panelWidth = Math.min(360, width - 24);
		int x = (width - panelWidth) / 2;
		int y = height / 2 - 48;
		Button publicMode = addRenderableWidget(Button.builder(Component.literal("全服同步（默认）"),
						b -> action(ListeningState.PUBLIC)).bounds(x, y, panelWidth, 20).build());
		// Enabled only when the server supports modes and the mode is not already public.
		publicMode.active = ClientNetwork.supportsListeningModes()
				&& ListeningState.mode() != ListeningState.PUBLIC;
		Button personal = addRenderableWidget(Button.builder(Component.literal("个人播放"),
						b -> action(ListeningState.PERSONAL)).bounds(x, y + 48, panelWidth, 20).build());
		personal.active = ListeningState.mode() != ListeningState.PERSONAL;
		addRenderableWidget(Button.builder(Component.literal("返回"), b -> onClose())
				.bounds(x, y + 102, panelWidth, 20).build());
	}

	/**
	 * Does not update the screen itself; with server support the new mode arrives later through
	 * ListeningState.update, which calls refresh.
	 */
	private void action(int mode) {
		ListeningState.select(mode);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		extractTransparentBackground(graphics);
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		graphics.centeredText(font, title, width / 2, height / 2 - 82, 0xFFFFFFFF);
		graphics.centeredText(font, "当前：" + ListeningState.modeName(),
				width / 2, height / 2 - 66, 0xFF66D9EF);
		// The hint lines are drawn between the buttons: one above the personal button, one above
		// the back button.
		graphics.centeredText(font, ClientNetwork.supportsListeningModes()
						? "与服务器所有人共享音乐和播放队列" : "服务器未支持云听歌，全服同步不可用",
				width / 2, height / 2 - 20, 0xFFAAAAAA);
		graphics.centeredText(font, "歌曲只在自己客户端播放，不会发送给服务器",
				width / 2, height / 2 + 28, 0xFFAAAAAA);
	}

	static void refresh() {
		if (active != null) {
			active.rebuildWidgets();
		}
	}

	@Override
	public void removed() {
		// Clears only if no newer instance has replaced this one, so that instance's reference is
		// kept.
		if (active == this) {
			active = null;
		}
		super.removed();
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
