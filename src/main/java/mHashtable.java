import java.util.Hashtable;

/**
 * Thin wrapper over a Hashtable. equals compares the inner table against the argument itself.
 */
public final class mHashtable {
    public Hashtable h = new Hashtable();

    public final Object get(Object key) {
        return this.h.get(key);
    }

    @Override
    public final boolean equals(Object obj) {
        return this.h.equals(obj);
    }

    public final void put(Object key, Object value) {
        this.h.put(key, value);
    }
}
