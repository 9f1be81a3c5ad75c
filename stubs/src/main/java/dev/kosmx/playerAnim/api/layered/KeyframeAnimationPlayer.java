// Stand-in for playerAnimator's KeyframeAnimationPlayer: plays a clip tick by tick, stops at its end unless it loops.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int tick;
    private boolean active = true;

    public KeyframeAnimationPlayer(KeyframeAnimation data) {
        this.data = data;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void tick() {
        if (active && ++tick >= data.getLength()) {
            if (data.isInfinite) {
                tick = data.returnToTick;
            } else {
                active = false;
            }
        }
    }
}
