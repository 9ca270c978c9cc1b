// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// saveReportProcess adds a report process (eb_reportprocess, unprepared) per template and organisation member of each request
// (the config's members of the template, else the request's organisation) that the period, data type and version lack.
// getReportProcessList gives the stored report process of each request's template and organisation in its period, data type and
// version; deleteReportProcess deletes the report process of each request's template and organisation in its period, data type and version.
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
        for (Object o : deleteRptProcessRequest) { // each request's template and organisation in its period, data type and version
            BaseRptProcessRequest request = (BaseRptProcessRequest) o;
            for (Object d : request.getTemplateEntityDtoList()) {
                kd.bos.runner.Store.delete("eb_reportprocess", new kd.bos.orm.query.QFilter("model", "=", modelId).and("template", "=", ((TemplateEntityDto) d).getTemplateId())
                        .and("entity", "=", ((TemplateEntityDto) d).getEntityId()).and("period", "=", request.getPeriodId())
                        .and("datatype", "=", request.getDataTypeId()).and("version", "=", request.getVersionId()));
            }
        }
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
        // the stored report process of each request's template and organisation in its period, data type and version
        List<ReportProcess> found = new java.util.ArrayList<>();
        for (Object o : reportProcess) {
            BaseRptProcessRequest request = (BaseRptProcessRequest) o;
            for (Object d : request.getTemplateEntityDtoList()) {
                TemplateEntityDto dto = (TemplateEntityDto) d;
                kd.bos.orm.query.QFilter same = new kd.bos.orm.query.QFilter("model", "=", request.getModelId()).and("template", "=", dto.getTemplateId())
                        .and("entity", "=", dto.getEntityId()).and("period", "=", request.getPeriodId()).and("datatype", "=", request.getDataTypeId())
                        .and("version", "=", request.getVersionId());
                kd.bos.runner.Store.find("eb_reportprocess", same, null, 0).forEach(r -> found.add(ReportProcess.createProcessFromDynamicObjectV2(r)));
            }
        }
        return found;
    }

    public void saveReportProcess(List saveRptProcessRequests, Long modelId, Object config) {
        Map<?, ?> templateOrgIds = config instanceof ReportProcessConfig ? ((ReportProcessConfig) config).getTemplateOrgIds() : null;
        for (Object o : saveRptProcessRequests) {
            BaseRptProcessRequest request = (BaseRptProcessRequest) o;
            for (Object d : request.getTemplateEntityDtoList()) {
                TemplateEntityDto dto = (TemplateEntityDto) d;
                Object members = templateOrgIds == null ? null : templateOrgIds.get(dto.getTemplateId());
                for (Object entityId : members != null ? (java.util.Collection<?>) members : List.of(dto.getEntityId())) {
                    kd.bos.orm.query.QFilter same = new kd.bos.orm.query.QFilter("model", "=", modelId).and("template", "=", dto.getTemplateId())
                            .and("entity", "=", entityId).and("period", "=", request.getPeriodId()).and("datatype", "=", request.getDataTypeId())
                            .and("version", "=", request.getVersionId());
                    if (kd.bos.runner.Store.find("eb_reportprocess", same, null, 1).isEmpty()) {
                        kd.bos.dataentity.entity.DynamicObject process = kd.bos.runner.Store.newObject("eb_reportprocess");
                        process.set("model", kd.bos.runner.Store.byId("epm_model", modelId));
                        process.set("template", kd.bos.runner.Store.byId("eb_templateentity", dto.getTemplateId()));
                        process.set("entity", kd.bos.runner.Store.byId("epm_entitymembertree", entityId));
                        process.set("period", kd.bos.runner.Store.byId("epm_periodmembertree", request.getPeriodId()));
                        process.set("datatype", kd.bos.runner.Store.byId("epm_datatypemembertree", request.getDataTypeId()));
                        process.set("version", kd.bos.runner.Store.byId("epm_versionmembertree", request.getVersionId()));
                        process.set("status", kd.epm.eb.common.enums.BgTaskStateEnum.UNPREPARED.getNumber());
                        kd.bos.runner.Store.save(process);
                    }
                }
            }
        }
    }

    public List<BaseRptProcessRequest> createDeleteRptProcessRequest(Long orgView, Long modelId, List pdvTripleList, List temOrgRangeList) {
        return null;
    }

    public Map<ReportProcess, ReportProcess> convertReportProcessListToCombinationMap(List reportProcessList) {
        return null;
    }

    public Map<Long, Set<Long>> getReportProcessMap(Long modelId, Long periodId, Long dataTypeId, Long versionId, Set entityIds, Set templateIds, Set rptFilterStatus) {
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
