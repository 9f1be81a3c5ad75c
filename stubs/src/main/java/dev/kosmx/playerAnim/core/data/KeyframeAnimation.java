// Stand-in for playerAnimator's KeyframeAnimation: a clip's name, length and loop, no keyframes.
package dev.kosmx.playerAnim.core.data;

import dev.kosmx.playerAnim.api.IPlayable;

public final class KeyframeAnimation implements IPlayable {
    private final int length;
    public final boolean isInfinite;
    public final int returnToTick;

    public KeyframeAnimation(String name, int length, boolean isInfinite, int returnToTick) {
        this.length = length;
        this.isInfinite = isInfinite;
        this.returnToTick = returnToTick;
    }

    public int getLength() {
        return length;
    }
}
