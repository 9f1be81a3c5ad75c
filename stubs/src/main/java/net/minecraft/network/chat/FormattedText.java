// Stand-in for Minecraft's FormattedText: plain text that can be joined.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText composite(FormattedText... parts) {
        return () -> {
            StringBuilder sb = new StringBuilder();
            for (FormattedText part : parts) {
                sb.append(part.getString());
            }
            return sb.toString();
        };
    }
}
