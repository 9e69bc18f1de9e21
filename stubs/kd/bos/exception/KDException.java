/*
 * Stand-in for the host platform's KDException (kd.bos), not its code: a runtime exception with an
 * error code, whose message is the code's message formatted with the arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
    }
}
