// Stand-in for Mahou Tsukai's IMahou: a player's stored and max mana.
package stepsword.mahoutsukai.dataattachments.mahou;

public interface IMahou {
    int getStoredMana();

    void setStoredMana(int mana);

    int getMaxMana();

    void setMaxMana(int max);

    boolean hasMagic();

    void setHasMagic(boolean hasMagic);
}
