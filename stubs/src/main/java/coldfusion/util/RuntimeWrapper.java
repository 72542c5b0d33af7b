/* Stand-in for the ColdFusion server class coldfusion.util.RuntimeWrapper, which can't be had here:
   an unchecked wrapper around the real cause of a failure. */
package coldfusion.util;

public class RuntimeWrapper extends RuntimeException {
    private Throwable rootCause;

    public RuntimeWrapper(Throwable rootCause) {
        super(rootCause);
        this.rootCause = rootCause;
    }

    public Throwable getRootCause() {
        return rootCause;
    }
}
