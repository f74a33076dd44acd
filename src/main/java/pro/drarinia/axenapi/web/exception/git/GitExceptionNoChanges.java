package pro.drarinia.axenapi.web.exception.git;

/**
 * Нет изменений для индексации или коммита.
 */
public class GitExceptionNoChanges extends GitException {

    public GitExceptionNoChanges(String message) {
        super(message);
    }
}
