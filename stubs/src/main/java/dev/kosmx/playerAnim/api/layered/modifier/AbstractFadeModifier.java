// Stand-in for playerAnimator's AbstractFadeModifier: a blend that keeps its layer active for its length.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.core.util.Ease;

public abstract class AbstractFadeModifier extends AbstractModifier {
    private final int length;
    private int time;

    protected AbstractFadeModifier(int length) {
        this.length = length;
    }

    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        return new AbstractFadeModifier(length) {
        };
    }

    @Override
    public boolean isActive() {
        return time < length || super.isActive();
    }

    @Override
    public void tick() {
        time++;
        super.tick();
    }
}
