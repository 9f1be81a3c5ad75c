// Stand-in for playerAnimator's ModifierLayer: an animation slot with a modifier chain and fades.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    @Nullable
    private T animation;
    @Nullable
    private AbstractFadeModifier fade;

    public void addModifierLast(AbstractModifier modifier) {
        modifiers.add(modifier);
    }

    @Nullable
    public T getAnimation() {
        return animation;
    }

    public void setAnimation(@Nullable T animation) {
        this.animation = animation;
    }

    public void replaceAnimationWithFade(AbstractFadeModifier fade, @Nullable T next) {
        replaceAnimationWithFade(fade, next, false);
    }

    public void replaceAnimationWithFade(AbstractFadeModifier fade, @Nullable T next, boolean fadeFromNothing) {
        if (fadeFromNothing || animation != null && animation.isActive()) {
            // playerAnimator also gives the fade the outgoing animation to blend from and adds it
            // to the modifier list; here the fade only wraps the new head and keeps the layer
            // active for its length.
            this.fade = fade;
        }
        animation = next;
    }

    private IAnimation head() {
        IAnimation head = animation;
        for (int i = modifiers.size() - 1; i >= 0; i--) {
            modifiers.get(i).setAnim(head);
            head = modifiers.get(i);
        }
        if (fade != null) {
            fade.setAnim(head);
            head = fade;
        }
        return head;
    }

    @Override
    public boolean isActive() {
        IAnimation head = head();
        return head != null && head.isActive();
    }

    @Override
    public void tick() {
        IAnimation head = head();
        if (head != null) {
            head.tick();
        }
    }
}
