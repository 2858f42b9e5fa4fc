import java.util.Hashtable;

/**
 * Thin wrapper over a Hashtable. equals compares the inner tables of two wrappers.
 */
public final class mHashtable {
    public Hashtable h = new Hashtable();

    public final Object get(Object key) {
        return this.h.get(key);
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof mHashtable && this.h.equals(((mHashtable) obj).h);
    }

    @Override
    public final int hashCode() {
        return this.h.hashCode();
    }

    public final void put(Object key, Object value) {
        this.h.put(key, value);
    }
}
