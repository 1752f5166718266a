/*
 * MIDlet entry point that creates and starts the card screen on the first startApp and stops its
 * thread on destroy. readProperty returns trimmed application properties, or null whenever
 * restricted is set.
 */
import javax.microedition.midlet.MIDlet;

public class FlashCardQMIDlet extends MIDlet
{
    private FlashCardCanvas screen;
    public boolean restricted;

    public void startApp()
    {
        // startApp runs again after a pause; the null check keeps a single screen.
        if (screen == null)
        {
            screen = new FlashCardScreen();
            screen.start(this);
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean aUnconditional)
    {
        if (screen != null)
            screen.stopThread();

        notifyDestroyed();
    }

    public final String readProperty(String aName)
    {
        if (restricted)
            return null;

        String value = getAppProperty(aName);
        if (value != null)
            value = value.trim();

        return value;
    }
}
