// Stand-in for Mahou Tsukai's DataAttachments: the player attachment holding IMahou.
package stepsword.mahoutsukai.dataattachments;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;

import stepsword.mahoutsukai.dataattachments.mahou.IMahou;

public class DataAttachments {
    private static final AttachmentType<IMahou> MAHOU = AttachmentType.<IMahou>builder(Mahou::new).build();

    public static final Supplier<AttachmentType<IMahou>> PLAYER_ATTACHMENTS = () -> MAHOU;

    private static final class Mahou implements IMahou {
        private int stored;
        private int max;
        private boolean hasMagic;

        @Override
        public int getStoredMana() {
            return stored;
        }

        @Override
        public void setStoredMana(int mana) {
            stored = mana;
        }

        @Override
        public int getMaxMana() {
            return max;
        }

        @Override
        public void setMaxMana(int max) {
            this.max = max;
        }

        @Override
        public boolean hasMagic() {
            return hasMagic;
        }

        @Override
        public void setHasMagic(boolean hasMagic) {
            this.hasMagic = hasMagic;
        }
    }
}
