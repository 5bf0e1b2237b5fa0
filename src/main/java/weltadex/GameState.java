package weltadex;

/**
 * Plain field holder for a saved screen state and the objects it belongs to.
 */
public class GameState
{
    byte savedState;
    byte savedWin;
    int savedScore;
    boolean savedPaused;
    FishTankCanvas savedGame;
    GameRenderer savedRenderer;
}
