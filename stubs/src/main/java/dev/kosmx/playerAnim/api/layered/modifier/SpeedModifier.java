// Stand-in for playerAnimator's SpeedModifier: ticks the animation below it `speed` times per tick.
package dev.kosmx.playerAnim.api.layered.modifier;

public class SpeedModifier extends AbstractModifier {
    public float speed;
    private float pending;

    public SpeedModifier(float speed) {
        this.speed = speed;
    }

    @Override
    public void tick() {
        pending += speed;
        while (pending >= 1) {
            pending -= 1;
            super.tick();
        }
    }
}
