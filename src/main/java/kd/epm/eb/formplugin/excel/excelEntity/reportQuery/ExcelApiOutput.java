package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

public class ExcelApiOutput {


    public ExcelApiOutput() {
    }

    public ExcelApiOutput(boolean flag, Object object) {
    }

    public ExcelApiOutput(Long solutionId) {
    }

    public ExcelApiOutput(boolean flag) {
    }
}
