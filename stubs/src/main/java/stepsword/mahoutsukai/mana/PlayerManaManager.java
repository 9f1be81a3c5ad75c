// Stand-in for Mahou Tsukai's PlayerManaManager: mana counts and client sync.
package stepsword.mahoutsukai.mana;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import stepsword.mahoutsukai.dataattachments.DataAttachments;
import stepsword.mahoutsukai.dataattachments.mahou.IMahou;

public class PlayerManaManager {
    public static int countMana(Player player) {
        return player.getData(DataAttachments.PLAYER_ATTACHMENTS).getStoredMana();
    }

    // No Mahou Tsukai client runs here to receive it.
    public static void updateClientMahou(ServerPlayer player, IMahou mahou) {
    }
}
