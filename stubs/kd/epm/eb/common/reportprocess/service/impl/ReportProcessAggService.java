// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;

public class ReportProcessAggService {

    public static ReportProcessAggService getInstance() {
        return new ReportProcessAggService();
    }

    public void createReportProcessBySchemeAssign(Long modelId, Set schemeAssignIdSet) {
    }

    public void deleteReportProcess(List deleteRptProcessRequest, Long modelId) {
    }

    public boolean checkRequestHasApproveBill(List deleteRptProcessRequest, Long modelId) {
        return false;
    }

    public List<BaseRptProcessRequest> createDeleteRptProcessRequestV2(Long orgView, Long modelId, List pdvTripleList, List needUnAllocate) {
        return null;
    }

    public Set<TemplateEntityDto> checkRequestHasApproveBill(List deleteRptProcessRequest, Long modelId, boolean flag) {
        return null;
    }

    public List<ReportProcess> getReportProcessList(List reportProcess) {
        return null;
    }

    public void saveReportProcess(List saveRptProcessRequests, Long modelId, Object object) {
    }

    public List<BaseRptProcessRequest> createDeleteRptProcessRequest(Long orgView, Long modelId, List pdvTripleList, List temOrgRangeList) {
        return null;
    }

    public Map<ReportProcess, ReportProcess> convertReportProcessListToCombinationMap(List reportProcessList) {
        return null;
    }

    public Map<Long, Set<Long>> getReportProcessMap(Long modelId, Long periodId, Long dataTypeId, Long versionId, Set entityIds, Set templateIds, Set set) {
        return null;
    }

    public Map<Long, List<ReportProcess>> getReportProcessListMap(Long modelId, Long periodId, Long dataTypeId, Long versionId, Set entityIds, Set templateIds) {
        return null;
    }

    public List<ReportProcess> filterApproveBill(List reportProcessList, Long modelId) {
        return null;
    }

    public void updateReportProcessStatus(UpdateRptProcessStatusRequest updateRptProcessStatusRequest) {
    }
}
