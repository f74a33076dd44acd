package pro.drarinia.axenapi.web.service.documentation;

/**
 * Достаёт из {@link DocumentationRepositoryContext} то, на каком репо/ветке мы сейчас находимся.
 *
 * <p>Реализации:
 * <ul>
 *   <li>{@code Cloud}-вариант &mdash; через admin API, проверяет репозиторий, проект и ветку.</li>
 *   <li>{@code Local}-вариант &mdash; локально через {@code BranchService.getCurrentBranch()},
 *       периметра доступа нет, ветка всегда текущая.</li>
 * </ul>
 */
public interface DocumentationAccessService {

    /**
     * ctx may be null. Without a requested branch, the result uses the current branch.
     */
    ResolvedDocumentationScope resolve(DocumentationRepositoryContext ctx);
}
