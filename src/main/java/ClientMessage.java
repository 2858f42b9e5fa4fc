/**
 * Pairs an integer command code with an arbitrary payload object.
 */
public class ClientMessage {
    public int cmd;
    public Object data;
}
