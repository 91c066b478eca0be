/*
 * Screen for adjusting the lyrics HUD through three sliders and three buttons, all of which write
 * straight through LyricsSettings' setters, so every change is saved at once. Button labels are
 * built from the current settings only in init. For that reason each button that changes state
 * calls rebuildWidgets, which reruns init so the labels and slider positions re-read the stored
 * values. Done hands control back to the screen that opened this one.
 */
package cn.renvotia.sync.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class LyricsSettingsScreen extends Screen {
    private final Screen parent;

    LyricsSettingsScreen(Screen parent) {
        super(Component.literal("歌词 HUD 设置"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Layout is a centred 280-wide column. Sliders sit 26 apart, toggles at +84 and +110, and
        // the last row holds two 132-wide buttons with a 16-pixel gap, which together span 280.
        int panelWidth = 280;
        int x = (this.width - panelWidth) / 2;
        int y = this.height / 2 - 42;

        addRenderableWidget(new SettingSlider(x, y, panelWidth, Kind.SCALE));
        addRenderableWidget(new SettingSlider(x, y + 26, panelWidth, Kind.HORIZONTAL));
        addRenderableWidget(new SettingSlider(x, y + 52, panelWidth, Kind.VERTICAL));
        // The label is fixed when built, so the rebuild after toggling is what makes it show the
        // new state.
        addRenderableWidget(Button.builder(visibilityText(), button -> {
            LyricsSettings.toggleVisible();
            rebuildWidgets();
        }).bounds(x, y + 84, panelWidth, 20).build());
        addRenderableWidget(Button.builder(linesText(), button -> {
            LyricsSettings.cycleLines();
            rebuildWidgets();
        }).bounds(x, y + 110, panelWidth, 20).build());

        addRenderableWidget(Button.builder(Component.literal("恢复默认"), button -> {
            LyricsSettings.reset();
            // Rebuilding after reset also recreates the sliders, which read their start positions
            // from the restored defaults.
            rebuildWidgets();
        }).bounds(x, y + 136, 132, 20).build());
        addRenderableWidget(Button.builder(Component.literal("完成"), button -> onClose())
                .bounds(x + 148, y + 136, 132, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractTransparentBackground(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Title and hint are drawn above the first slider, which starts 42 pixels above centre.
        graphics.centeredText(this.font, this.title, this.width / 2, this.height / 2 - 78, 0xFFFFFFFF);
        graphics.centeredText(this.font, "歌词透明显示；拖动滑块即时调整", this.width / 2, this.height / 2 - 63, 0xFFAAAAAA);
    }

    @Override
    public void onClose() {
        ClientScreens.set(this.minecraft, this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen.
        return false;
    }

    private static Component visibilityText() {
        return Component.literal(LyricsSettings.visible() ? "歌词显示：开启" : "歌词显示：关闭");
    }

    private static Component linesText() {
        return Component.literal("同时显示歌词：" + LyricsSettings.lines() + " 行（点击切换）");
    }

    private enum Kind {
        SCALE, HORIZONTAL, VERTICAL
    }

    /**
     * One slider class serves all three settings; kind selects how the slider's 0..1 value maps to
     * the setting.
     */
    private static final class SettingSlider extends AbstractSliderButton {
        private final Kind kind;

        SettingSlider(int x, int y, int width, Kind kind) {
            // The message starts empty because updateMessage depends on kind, which is only
            // assigned after super returns.
            super(x, y, width, 20, Component.empty(), initial(kind));
            this.kind = kind;
            updateMessage();
        }

        // Maps the stored setting onto the slider's 0..1 range
        private static double initial(Kind kind) {
            return switch (kind) {
                // Scale spans 0.5..2.0, so 1.0 maps to (1.0 − 0.5) / 1.5 ≈ 0.333.
                case SCALE -> (LyricsSettings.scale() - 0.5) / 1.5;
                case HORIZONTAL -> LyricsSettings.horizontal();
                case VERTICAL -> LyricsSettings.vertical();
            };
        }

        @Override
        protected void updateMessage() {
            String text = switch (kind) {
                // Inverse of the scale mapping: 0.333 gives 0.5 + 0.5 = 1.0, shown as 100%.
                case SCALE -> "歌词大小：" + Math.round((0.5 + this.value * 1.5) * 100) + "%";
                case HORIZONTAL -> "横向位置：" + Math.round(this.value * 100) + "%";
                case VERTICAL -> "纵向位置：" + Math.round(this.value * 100) + "%";
            };
            setMessage(Component.literal(text));
        }

        @Override
        protected void applyValue() {
            // Each call persists through a setter, so dragging rewrites the file on every value
            // change.
            switch (kind) {
                case SCALE -> LyricsSettings.setScale(0.5 + this.value * 1.5);
                case HORIZONTAL -> LyricsSettings.setHorizontal(this.value);
                case VERTICAL -> LyricsSettings.setVertical(this.value);
            }
        }
    }
}
