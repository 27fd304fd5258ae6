/**
 * Plain holder whose reset restores every field to its initial value.
 */
final class Settings {

    public String text = "";
    public byte kind = 0;
    int count = 0;
    boolean ignoreKey = false;

    public final void reset() {
        text = "";
        kind = 0;
        count = 0;
        ignoreKey = false;
    }
}
