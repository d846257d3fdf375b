// Stand-in for javax.microedition.pim.PIMException (JSR 75 PIM API), which MicroEmulator lacks.
package javax.microedition.pim;

/** A phone book operation failed. */
public class PIMException extends Exception {

    private static final long serialVersionUID = 1L;

    public PIMException() {
        super();
    }

    public PIMException(String message) {
        super(message);
    }
}
