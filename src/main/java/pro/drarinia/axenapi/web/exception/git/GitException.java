/*
 * Unchecked Git error outside AxenApiException, so GlobalExceptionHandler answers it with 500.
 */
package pro.drarinia.axenapi.web.exception.git;

public class GitException extends RuntimeException {

    public GitException(String message) {
        super(message);
    }

    public GitException(String message, Throwable cause) {
        super(message, cause);
    }
}
