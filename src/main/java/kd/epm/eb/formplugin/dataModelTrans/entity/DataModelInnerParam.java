/*
 * Bundles what the table import service shares across all tables: the import param and result,
 * fixed at construction, and the current line, which DataModelImportDetail replaces before each
 * table.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

public class DataModelInnerParam {

    /**
     * Null until setCurrentLine is called; the no-argument constructor also leaves the param and
     * the result null.
     */
    private DataModelCurrentLine currentLine;

    private DataModelImportParam importParam;

    private DataModelImportResult result;

    public DataModelInnerParam() {
    }

    public DataModelInnerParam(DataModelImportParam importParam, DataModelImportResult result) {
        this.importParam = importParam;
        this.result = result;
    }

    public void setCurrentLine(DataModelCurrentLine currentLine) {
        this.currentLine = currentLine;
    }

    public DataModelCurrentLine getCurrentLine() {
        return currentLine;
    }

    public DataModelImportParam getImportParam() {
        return importParam;
    }

    public DataModelImportResult getResult() {
        return result;
    }
}
