/*
 * Settings screen for the song-info HUD, with three sliders and four buttons in a centred 280-wide
 * column that write straight to HudSettings. The toggle and reset buttons rebuild the widgets, so
 * labels and slider positions re-read the settings. The lyrics button opens LyricsSettingsScreen
 * with this screen as its parent. Done returns to the parent through ClientScreens, and the game
 * is not paused.
 */
package cn.renvotia.sync.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class HudSettingsScreen extends Screen {
	private final Screen parent;

	HudSettingsScreen(Screen parent) {
		super(Component.literal("播放信息 HUD 设置"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		int panelWidth = 280;
		int x = (width - panelWidth) / 2;
		// The column starts 42 above centre; the title (at -78) and hint (at -63) drawn in
		// extractRenderState sit above it.
		int y = height / 2 - 42;

		addRenderableWidget(new SettingSlider(x, y, panelWidth, Kind.SCALE));
		addRenderableWidget(new SettingSlider(x, y + 26, panelWidth, Kind.HORIZONTAL));
		addRenderableWidget(new SettingSlider(x, y + 52, panelWidth, Kind.VERTICAL));
		addRenderableWidget(Button.builder(visibilityText(), button -> {
			HudSettings.toggleVisible();
			// Rebuilding re-runs init so the button text shows the new visibility.
			rebuildWidgets();
		}).bounds(x, y + 84, panelWidth, 20).build());
		addRenderableWidget(Button.builder(Component.literal("歌词 HUD 设置"),
						button -> ClientScreens.set(minecraft, new LyricsSettingsScreen(this)))
				.bounds(x, y + 110, panelWidth, 20).build());
		addRenderableWidget(Button.builder(Component.literal("恢复歌名框默认"), button -> {
			HudSettings.reset();
			// Rebuilding moves the sliders back to the default values.
			rebuildWidgets();
		}).bounds(x, y + 136, 132, 20).build());
		addRenderableWidget(Button.builder(Component.literal("完成"), button -> onClose())
				.bounds(x + 148, y + 136, 132, 20).build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		// Background first, then widgets via super, then text on top.
		extractTransparentBackground(graphics);
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		graphics.centeredText(font, title, width / 2, height / 2 - 78, 0xFFFFFFFF);
		graphics.centeredText(font, "拖动滑块即时调整；设置会保存在本机",
				width / 2, height / 2 - 63, 0xFFAAAAAA);
	}

	@Override
	public void onClose() {
		ClientScreens.set(minecraft, parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private static Component visibilityText() {
		return Component.literal(HudSettings.visible() ? "HUD 显示：开启" : "HUD 显示：关闭");
	}

	private enum Kind {
		SCALE,
		HORIZONTAL,
		VERTICAL
	}

	/**
	 * Maps its 0–1 slider value onto one HUD setting chosen by kind.
	 */
	private static final class SettingSlider extends AbstractSliderButton {
		private final Kind kind;

		SettingSlider(int x, int y, int width, Kind kind) {
			// The initial value comes from a static helper because super must run before kind is
			// assigned; the label is then built once kind is set.
			super(x, y, width, 20, Component.empty(), initial(kind));
			this.kind = kind;
			updateMessage();
		}

		private static double initial(Kind kind) {
			return switch (kind) {
				// Maps scale 0.5–2.0 linearly onto 0–1; a scale of 1.0 gives (1.0 - 0.5) / 1.5 ≈
				// 0.333.
				case SCALE -> (HudSettings.scale() - 0.5D) / 1.5D;
				case HORIZONTAL -> HudSettings.horizontal();
				case VERTICAL -> HudSettings.vertical();
			};
		}

		@Override
		protected void updateMessage() {
			String text = switch (kind) {
				// Inverse of initial: 0.333 gives 0.5 + 0.5 = 1.0, shown as "100%".
				case SCALE -> "大小：" + Math.round((0.5D + value * 1.5D) * 100.0D) + "%";
				case HORIZONTAL -> "横向位置：" + Math.round(value * 100.0D) + "%";
				case VERTICAL -> "纵向位置：" + Math.round(value * 100.0D) + "%";
			};
			setMessage(Component.literal(text));
		}

		@Override
		protected void applyValue() {
			switch (kind) {
				case SCALE -> HudSettings.setScale(0.5D + value * 1.5D);
				case HORIZONTAL -> HudSettings.setHorizontal(value);
				case VERTICAL -> HudSettings.setVertical(value);
			}
		}
	}
}
