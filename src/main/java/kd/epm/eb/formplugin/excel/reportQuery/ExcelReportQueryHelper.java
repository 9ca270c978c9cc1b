package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelViewSolution;

public class ExcelReportQueryHelper {

    public ExcelReportQueryHelper() {
    }

    /**
     * The solutions of the model (and catalog) in the request: the user's own, then the shared ones.
     */
    public List<ExcelViewSolution> getSolutionList(Map param) {
        List<ExcelViewSolution> returns = new ArrayList<>(2);
        // The result always has two entries, own (share false) first, then shared. Each query is a
        // fresh copy, so one flag does not carry into the other query or the caller's map.
        for (boolean share : new boolean[] {false, true}) {
            Map<String, Object> query = new HashMap<>(param);
            query.put("share", share);
            returns.add(new ExcelViewSolution(share, ExcelReportQuerySchema.getSolutionList(query)));
        }
        return returns;
    }
}
