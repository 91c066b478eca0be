// Stand-in of the game's AbstractSliderButton, for running the mod here.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A slider whose value runs from 0 to 1. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    public double getValue() {
        return value;
    }

    /** Moves the slider (clamped to 0..1), then applies the value and updates the label. */
    public void setValue(double next) {
        value = Math.max(0.0D, Math.min(1.0D, next));
        applyValue();
        updateMessage();
    }
}
