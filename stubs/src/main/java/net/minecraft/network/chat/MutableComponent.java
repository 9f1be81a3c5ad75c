// Stand-in for Minecraft's MutableComponent: literal or translated text, formats and appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * Defines no equals or hashCode, so components compare by identity, unlike vanilla, which compares
 * contents, style and siblings.
 */
public class MutableComponent implements Component {
    final String text;
    final String key;
    final String fallback;
    final Object[] args;
    final EnumSet<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);
    Integer color;
    final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    /**
     * Formats only accumulate here and the last colored one sets the color, while vanilla's RESET
     * clears the style; here RESET is merely added.
     */
    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            this.formats.add(format);
            if (format.getColor() != null) {
                color = format.getColor();
            }
        }
        return this;
    }

    public MutableComponent withColor(int rgb) {
        color = rgb;
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, fallback, args);
        c.formats.addAll(formats);
        c.color = color;
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(key == null ? text : translate());
        for (Component sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    private String translate() {
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                sb.append(c);
                continue;
            }
            int j = i + 1;
            while (j < format.length() && Character.isDigit(format.charAt(j))) {
                j++;
            }
            char d = format.charAt(j < format.length() ? j : i);
            String arg = null;
            if (j == i + 1 && d == '%') {
                arg = "%";
                i = j;
            } else if (j == i + 1 && d == 's') {
                arg = arg(next++);
                i = j;
            } else if (j > i + 1 && d == '$' && j + 1 < format.length() && format.charAt(j + 1) == 's') {
                arg = arg(Integer.parseInt(format.substring(i + 1, j)) - 1);
                i = j + 1;
            }
            if (arg == null) {
                return format;
            }
            sb.append(arg);
        }
        return sb.toString();
    }

    private String arg(int index) {
        if (index < 0 || index >= args.length) {
            return null;
        }
        Object arg = args[index];
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }
}
