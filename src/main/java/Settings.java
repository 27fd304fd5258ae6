/**
 * Holds a text, kind, trigger x and enabled flag, and reset restores all four defaults.
 */
final class Settings {

    public String text = "";
    public byte kind = 0;
    int triggerX = 0;
    boolean enabled = false;

    public final void reset() {
        text = "";
        kind = 0;
        triggerX = 0;
        enabled = false;
    }
}
