package kd.epm.eb.formplugin.report.excel.controller;

import kd.epm.eb.business.userremember.entity.UserRememberEntity;

public class ExportReportListUserRememberController {

    public static ExportReportListUserRememberController getInstance() {
        return null;
    }

    public UserRememberEntity getIsDivideCell(String string) {
        return null;
    }

    public UserRememberEntity getIsIncludePageDim(String string) {
        return null;
    }

    public UserRememberEntity getFileNameRemember(String string) {
        return null;
    }

    public UserRememberEntity getSheetNameRemember(String string) {
        return null;
    }

    public void saveIsDivideCell(boolean divideCell, String string) {
    }

    public void saveIsIncludePageDim(boolean includePageDim, String string) {
    }

    public void saveFileNameRemember(Object object, String string) {
    }

    public void saveSheetNameRemember(Object object, String string) {
    }
}
