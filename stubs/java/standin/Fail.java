// Stand-in for the app's server (NOT the real server): the error a call may end in.
package standin;

/** Ends a call with a non-zero StatusID and its StatusText. */
final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;

    final int id;

    Fail(int id, String text) {
        super(text);
        this.id = id;
    }

    Fail(String text) {
        this(1, text);
    }
}
