/**
 * Test only: starts the MIDlet behind the expiry check, as restricted.
 */
public class RestrictedMIDlet extends FlashCardQMIDlet
{
    public RestrictedMIDlet()
    {
        restricted = true;
    }
}
