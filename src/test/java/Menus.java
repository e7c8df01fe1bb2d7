/** Choosing in the game's menus with the keys. */
public class Menus
{
    /** Waits for menu to settle, moves down to the entry showing text id, and selects it. */
    public static void choose(final byte[] menu, int id)
    {
        settle(menu);
        // id must be in the menu: the list wraps, so a missing id keeps this loop pressing
        // forever.
        while (GamePlay.stripFlag(menu[GamePlay.selectedSlot]) != id)
        {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.until("the choice to take effect", 100, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return !GamePlay.seqRunning || GamePlay.slideStep != 2;
            }
        });
    }

    public static void settle(final byte[] menu)
    {
        GameHarness.until("the menu", 100, new GameHarness.Condition()
        {
            public boolean holds()
            {
                return GamePlay.seqRunning && GamePlay.currentSeq == menu && GamePlay.slideStep == 1;
            }
        });
    }

    /** Leaves menu with the right soft key. */
    public static void back(byte[] menu)
    {
        // Waiting first keeps the key from landing while the menu still moves.
        settle(menu);
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }
}
