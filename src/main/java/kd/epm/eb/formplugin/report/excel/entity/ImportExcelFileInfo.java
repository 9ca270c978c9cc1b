package kd.epm.eb.formplugin.report.excel.entity;

import java.io.InputStream;

public class ImportExcelFileInfo {

    public ImportExcelFileInfo() {
    }

    public void setFileName(String string) {
    }

    public void setInputStream(InputStream inputStream) {
    }

    public void setLength(Object length) {
    }

    public String getFileName() {
        return null;
    }

    public Object getInputStream() {
        return null;
    }
}
