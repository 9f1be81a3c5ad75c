// Stand-in for playerAnimator's Ease: the easing the mod fades with.
package dev.kosmx.playerAnim.core.util;

public enum Ease {
    INOUTSINE
}
