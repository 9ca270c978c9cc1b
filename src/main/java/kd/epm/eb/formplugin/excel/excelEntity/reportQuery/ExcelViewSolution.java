package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

import java.util.List;

/** The report query solutions the add-in's view lists: the user's own ones or those shared with the model. */
public class ExcelViewSolution {

    private boolean share;

    private List<AdHocSolution> solutions;

    public ExcelViewSolution() {
    }

    /**
     * The list is stored by reference and returned as is by getSolutions. The no-argument
     * constructor leaves it null and share false.
     */
    public ExcelViewSolution(boolean share, List<AdHocSolution> solutions) {
        this.share = share;
        this.solutions = solutions;
    }

    public boolean isShare() {
        return share;
    }

    public List<AdHocSolution> getSolutions() {
        return solutions;
    }
}
