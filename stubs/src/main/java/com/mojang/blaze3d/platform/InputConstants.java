// Stand-in for Mojang's InputConstants: key codes, key types and which keys are held.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_UP = GLFW.GLFW_KEY_UP;
    public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
    // Stand-in only: GLFW codes of the keys the host holds down.
    public static final Set<Integer> HELD = new HashSet<>();

    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    public enum Type {
        KEYSYM;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }
}
