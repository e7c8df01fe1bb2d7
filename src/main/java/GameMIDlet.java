import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game on the phone, pauses it when the host hides it, and ends it. */
public class GameMIDlet extends MIDlet
{

    private GameApp app;

    protected void startApp()
    {
        // A later startApp after pauseApp keeps the same canvas and frame thread.
        if (app == null)
        {
            app = new GameApp(this);
            Display.getDisplay(this).setCurrent(app);
            new Thread(app).start();
        }
    }

    protected void pauseApp()
    {
        // The pause menu shows whenever the host pauses the midlet.
        GamePlay.showPauseMenu();
    }

    public void destroyApp(boolean unconditional)
    {
        GamePlay.releaseSounds();
    }

    /** Called by the frame loop once GameApp.quit is set. */
    public void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
