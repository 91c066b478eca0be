// Stand-in of the game's Screen, for running the mod here.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A GUI screen: a title and widgets, built in init(). */
public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called when the screen is opened: sets the size and builds the widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    /** Clears the widgets and runs init() again. */
    protected void rebuildWidgets() {
        widgets.clear();
        focused = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void setInitialFocus(AbstractWidget widget) {
        focused = widget;
    }

    /** Called when another screen replaces this one or it closes. */
    public void removed() {
    }

    /** What Esc does: by default close the screen. */
    public void onClose() {
        minecraft.setScreen(null);
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** Draws the screen; by default its widgets. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            widget.extractWidget(graphics);
        }
    }

    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, 0xA0101010);
    }

    /** The widgets in the order they were added (for the host). */
    public List<AbstractWidget> widgets() {
        return List.copyOf(widgets);
    }

    /** The focused widget or null (for the host). */
    public AbstractWidget focused() {
        return focused;
    }
}
