// Stand-in for Minecraft's I18n: asks the current language about a key.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
