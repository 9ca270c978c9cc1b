/*
 * Exports report sections straight into POI workbooks for callers outside the report page. It
 * builds the task request with the RPTSECTION caller, so no queued log record is written,
 * registers a one-hour timeout under the generated id, and runs the export command with the
 * caller's flush setting.
 */
package kd.epm.eb.formplugin.report.excel.service;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 对外提供导出报表片段excel文件服务
 */
public class RptExportMService {

    /**
     * Returns an empty list when no task request could be built, i.e. the request list is empty or
     * there is no current queue id.
     */
    public List<Workbook> exportRpt(List<ReportExportDataRequest> request, boolean needFlush) {
        List<Workbook> result = new ArrayList<>(16);
        ReportExportTaskRequest reportExportTaskRequest = ExportLogService.getInstance()
                .createReportExportTaskRequest(request,3600L, POIExportCallerEnum.RPTSECTION);
        if (reportExportTaskRequest != null) {
            // The timeout is keyed by the export log id as a string, the same id the command
            // carries in the task request.
            ExportExceptionHelper.getInstance().setTimeout(String.valueOf(reportExportTaskRequest.getExportLogId()), 3600);
            POIExportCommand exportCmd = new POIExportCommand(reportExportTaskRequest);
            exportCmd.setNeedFlush(needFlush);
            List<Workbook> workbooks = exportCmd.writeToWorkbookV1(POIExportCallerEnum.RPTSECTION);
            if(workbooks.size() > 0){
                result.addAll(workbooks);
            }
        }
        return result;
    }
}
