/* Stand-in for the ColdFusion server class coldfusion.runtime.TemplateProxy, which can't be had here:
   only its exception for a function a component does not declare. */
package coldfusion.runtime;

public class TemplateProxy {

    public static class InvalidMethodNameException extends RuntimeException {
        public InvalidMethodNameException() {
        }
    }
}
