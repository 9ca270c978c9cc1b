/*
 * Carries one uploaded file's name, content stream and length from the caller to the import steps;
 * the stream is handed on as set and is neither read nor closed here.
 */
package kd.epm.eb.formplugin.report.excel.entity;

import java.io.InputStream;

public class ImportExcelFileInfo {

    private String fileName;

    private InputStream inputStream;

    private Object length;

    public ImportExcelFileInfo() {
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setLength(Object length) {
        this.length = length;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
