// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.utils.excel;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IFormView;

public class ExcelImExportUtils {

    public static ExcelImExportUtils getInstance() {
        return new ExcelImExportUtils();
    }

    public String writeWithTemplate(String tempPath, String filename, List list, List dataList, ExcelImExportUtils.Sheet sheet) {
        return null;
    }

    public List<String[]> read(String file_url, ExcelImExportUtils.Sheet sheet) {
        return null;
    }

    public String writeWithTemplate(String tempPath, String filename, List dataList, ExcelImExportUtils.Sheet sheet) {
        return null;
    }

    public void download(IFormView view, String url) {
    }

    public String writeWithTemplate(String tempPath, String filename, ArrayList arrayList, ExcelImExportUtils.Sheet sheet) {
        return null;
    }

    public String writeWithTemplate(String string, String filename, List headDataList, ArrayList arrayList, ExcelImExportUtils.Sheet sheet) {
        return null;
    }

    public String writeWithTemplateWithError(String string, String filename, List left, List dataList, ExcelImExportUtils.Sheet sheet, List errorMarkList, List right) {
        return null;
    }

    public String writeWithTemplate(String string, String filename, List left, ArrayList arrayList, ExcelImExportUtils.Sheet sheet, Object object, List right) {
        return null;
    }

    public String writeWithTemplate(String tempPath, String filename, List left, List dataLists, ExcelImExportUtils.Sheet sheet, Object object, List right) {
        return null;
    }

    public String writeWithError(String tempPath, String filename, List returnDatas, ExcelImExportUtils.Sheet sheet, List errorMarkList) {
        return null;
    }

    public static class Sheet {

        public Sheet() {
        }

        public Sheet(int value, int value2, int value3, int value4) {
        }

        public Sheet(int value, int value2, int value3, int value4, short value5) {
        }

        public void setTitle(Object object) {
        }

        public void setTip(Object object) {
        }

        public void setTitlePosition(int value, int value2) {
        }

        public void setTipPosition(int value, int value2) {
        }
    }

    public static class ErrorMark {

        public ErrorMark() {
        }

        public ErrorMark(int i, Object string) {
        }
    }
}
