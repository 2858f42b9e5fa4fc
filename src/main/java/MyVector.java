/*
 * Vector subclass that re-declares several element methods as synchronized overrides, each passing
 * straight to Vector.
 */
import java.util.Vector;

public final class MyVector extends Vector {
    public final synchronized void addElement(final Object obj) {
        super.addElement(obj);
    }
    
    /**
     * A bad index still throws Vector's ArrayIndexOutOfBoundsException.
     */
    public final synchronized Object elementAt(final int index) {
        return super.elementAt(index);
    }
    
    public final synchronized void removeAllElements() {
        super.removeAllElements();
    }
    
    public final synchronized boolean removeElement(final Object obj) {
        return super.removeElement(obj);
    }
    
    public final synchronized void insertElementAt(final Object object, final int index) {
        super.insertElementAt(object, index);
    }
    
    public final synchronized void removeElementAt(final int index) {
        super.removeElementAt(index);
    }
}
