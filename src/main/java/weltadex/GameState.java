package weltadex;

/**
 * Fields shared by the tank's pooled objects (fish, food, bowls, decorations, bubbles): the slot
 * they hold in the tank's array, the type that indexes their tables, whether the slot is in use,
 * and the tank and renderer they work with.
 */
public class GameState
{
    byte slot;
    byte type;
    int savedScore;
    boolean present;
    FishTankCanvas tank;
    GameRenderer renderer;
}
