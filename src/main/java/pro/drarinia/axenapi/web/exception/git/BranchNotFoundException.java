/*
 * NotFoundException with RESP_BRANCH_NOT_FOUND and the branch name as parameter "0", so it is
 * answered with 404.
 */
package pro.drarinia.axenapi.web.exception.git;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.NotFoundException;

/**
 * Ветка не найдена (404).
 */
public class BranchNotFoundException extends NotFoundException {

    public BranchNotFoundException(String branchName) {
        super(AppCodeMessageKey.RESP_BRANCH_NOT_FOUND, branchName);
    }
}
