/**
 * Holds one ranking entry: its rank number, name and stt text.
 */
public final class Ranked {

    public int ranked;
    public String name;
    public String stt;
}
