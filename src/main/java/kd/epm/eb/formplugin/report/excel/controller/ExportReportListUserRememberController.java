/*
 * Forwards each read and write to the shared UserRememberService with one fixed remember key per
 * choice plus the caller's key group, so the four choices of one page are kept apart from each
 * other and from those of other pages. The two flags are saved as the text "true" or "false" from
 * String.valueOf, so whoever reads them back must parse that text; the file and sheet name formats
 * are saved exactly as given.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;

/**
 * Remembers, per user, the choices of the last report export of a page (the key group): whether
 * cells are split, whether page dimensions are included, and the file and sheet name formats.
 */
public class ExportReportListUserRememberController {

    /**
     * Holds no per-call state, so one instance serves every caller.
     */
    private static final ExportReportListUserRememberController INSTANCE = new ExportReportListUserRememberController();

    /**
     * Remember keys; a get finds a value only under the key its save used, so changing this text
     * leaves earlier saved choices unread.
     */
    private static final String IS_DIVIDE_CELL = "isdividecell";

    private static final String IS_INCLUDE_PAGE_DIM = "isincludepagedim";

    private static final String FILE_NAME = "filename";

    private static final String SHEET_NAME = "sheetname";

    public static ExportReportListUserRememberController getInstance() {
        return INSTANCE;
    }

    public UserRememberEntity getIsDivideCell(String keyGroup) {
        return UserRememberService.getInstance().getUserRemember(IS_DIVIDE_CELL, keyGroup);
    }

    public UserRememberEntity getIsIncludePageDim(String keyGroup) {
        return UserRememberService.getInstance().getUserRemember(IS_INCLUDE_PAGE_DIM, keyGroup);
    }

    public UserRememberEntity getFileNameRemember(String keyGroup) {
        return UserRememberService.getInstance().getUserRemember(FILE_NAME, keyGroup);
    }

    public UserRememberEntity getSheetNameRemember(String keyGroup) {
        return UserRememberService.getInstance().getUserRemember(SHEET_NAME, keyGroup);
    }

    public void saveIsDivideCell(boolean divideCell, String keyGroup) {
        UserRememberService.getInstance().saveRemember(IS_DIVIDE_CELL, String.valueOf(divideCell), keyGroup);
    }

    public void saveIsIncludePageDim(boolean includePageDim, String keyGroup) {
        UserRememberService.getInstance().saveRemember(IS_INCLUDE_PAGE_DIM, String.valueOf(includePageDim), keyGroup);
    }

    public void saveFileNameRemember(String fileNameFormat, String keyGroup) {
        UserRememberService.getInstance().saveRemember(FILE_NAME, fileNameFormat, keyGroup);
    }

    public void saveSheetNameRemember(String sheetNameFormat, String keyGroup) {
        UserRememberService.getInstance().saveRemember(SHEET_NAME, sheetNameFormat, keyGroup);
    }
}
