package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.TemplatePojo;

/**
 * Finds the report processes of a model that hold the given members (entity, version, data type
 * and budget period numbers) for the given templates, as report processes of the task or scheme
 * the pojo names; opening one resolves its source from there.
 */
public class RelationGraphService2 {

    /**
     * The reports an examine cell links to: the linked template (any template when the formula
     * names none) at the members of the cell.
     */
    public static List<ReportProcessPojo> getExamineLinkReportProcessPojoList(ReportOrTaskPojo reportOrTaskPojo, Map<String, String> dimMemberInfo, Long templateId) {
        // A null template gives an empty list, which matches any template of the model.
        List<Long> templates = templateId == null ? Collections.emptyList() : Collections.singletonList(templateId);
        return getMatchedReportProcessPojoListNew(reportOrTaskPojo, dimMemberInfo, templates);
    }

    /**
     * An empty template list matches every template; the result is never null.
     */
    public static List<ReportProcessPojo> getMatchedReportProcessPojoListNew(ReportOrTaskPojo reportOrTaskPojo, Map<String, String> dimensionAndMemberNumberMap, List<Long> reportTemplates) {
        // reportOrTaskPojo must not be null. Only entity, version, data type and budget period
        // filter the rows; other dimensions in the map are ignored.
        QFilter filter = new QFilter("model", "=", reportOrTaskPojo.getModelIdLong());
        if (reportTemplates != null && !reportTemplates.isEmpty()) {
            filter.and("template", "in", reportTemplates);
        }
        filter.and("entity.number", "=", dimensionAndMemberNumberMap.get(SysDimensionEnum.Entity.getNumber()));
        filter.and("version.number", "=", dimensionAndMemberNumberMap.get(SysDimensionEnum.Version.getNumber()));
        filter.and("datatype.number", "=", dimensionAndMemberNumberMap.get(SysDimensionEnum.DataType.getNumber()));
        filter.and("period.number", "=", dimensionAndMemberNumberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()));
        // Ordering by template number keeps the list and its first entry stable between calls.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_reportprocess", "id,template", filter.toArray(), "template.number asc");

        // Any type other than TASK is treated as a report of a scheme, with the scheme id as the
        // source.
        boolean isTask = ProcessTypeEnum.TASK.name().equals(reportOrTaskPojo.getTypeString());
        String processType = isTask ? ProcessTypeEnum.TASK.getNumber() : ProcessTypeEnum.REPORT.getNumber();
        Long source = isTask ? reportOrTaskPojo.getTaskListIdLong() : reportOrTaskPojo.getRptSchemaIdLong();
        List<ReportProcessPojo> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            result.add(new ReportProcessPojo()
                    .setReportProcessIdLong(row.getLong("id"))
                    .setReportProcessTypeString(processType)
                    .setReportOrTaskIdLong(source)
                    .setTemplatePojo(new TemplatePojo().setTemplateIdLong(row.getLong("template"))));
        }
        return result;
    }
}
