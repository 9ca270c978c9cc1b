package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolution;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The report query designer of the add-in: what the web designer does for a dimension's member picker and for the
 * dimensions of a saved query, without a page.
 */
public class ExcelReportQueryDesigner {

    /**
     * Set only by the three-argument constructor. loadDimsInfoByTemplateModel reads it, so build
     * the designer with that constructor before calling it.
     */
    private Long modelId;

    private Long dataSetId;

    public ExcelReportQueryDesigner() {
    }

    /**
     * The ids arrive as strings from the add-in and are converted with IDUtils.toLong.
     */
    public ExcelReportQueryDesigner(String modelIdStr, String dataSetIdStr, String templatemodelStr) {
        this.modelId = IDUtils.toLong(modelIdStr);
        this.dataSetId = IDUtils.toLong(dataSetIdStr);
    }

    /**
     * The member picker of a dimension in the dataset: its list filters are the model, the dimension and, for a
     * dimension with a view in the dataset, the view (whose id goes into out_params as "viewId"); null for a key
     * that is not a dimension of the model.
     */
    public BeforeF7SelectEvent getF7Select(Long modelId, Long dataSetId, String f7Key, Map out_params) {
        // Uses its own modelId and dataSetId arguments, not the fields set by the constructor.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(f7Key);
        if (dimension == null) {
            return null;
        }
        FormShowParameter listShowParameter = new FormShowParameter();
        listShowParameter.setFormId("bos_listf7");
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        // These filters go into the list parameter the event carries, so the picker lists only
        // members of this model and dimension.
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("dimension", "=", dimension.getId()));
        // Views are per dataset, keyed by dimension number. With no map or no entry, no view
        // filter is added and out_params is left untouched.
        Map<String, Long> views = modelCache.getViewsByDataSet(dataSetId);
        Long viewId = views == null ? null : views.get(f7Key);
        if (IDUtils.isNotNull(viewId)) {
            filters.add(new QFilter("view", "=", viewId));
            out_params.put("viewId", viewId);
        }
        return new BeforeF7SelectEvent(this, null, listShowParameter);
    }

    /**
     * The dimensions of a query template in the add-in's sheet: page and viewpoint dimensions on the page (with
     * their first member), then the column and row dimensions of its partitions (with their first member).
     */
    public List<AdHocSolutionDimMember> loadDimsInfoByTemplateModel(ITemplateModel templateModel) {
        List<AdHocSolutionDimMember> returns = new ArrayList<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // One counter runs over page and viewpoint entries, so viewpoints continue the page
        // numbering. For example, two page dimensions get 0 and 1, and the first viewpoint gets 2.
        int i = 0;
        for (IPageDimensionEntry page : templateModel.getPagemembentry()) {
            // An entry without members still gets a row, with no member.
            IDimensionMember first = page.getMembers().isEmpty() ? null : page.getMembers().get(0);
            addDimMember(returns, modelCache, templateModel, ExcelDimTypeEnum.PAGE, i++, page.getDimension().getNumber(), first == null ? null : first.getNumber());
        }
        for (IViewPointDimensionEntry viewPoint : templateModel.getViewpointmembentry()) {
            addDimMember(returns, modelCache, templateModel, ExcelDimTypeEnum.PAGE, i++, viewPoint.getDimension().getNumber(),
                    viewPoint.getMember() == null ? null : viewPoint.getMember().getNumber());
        }
        // Without a partition setting, only the page side is returned.
        if (templateModel.getPartitionSetting() != null) {
            // Column and row indices each restart at 0 and count across all partitions in order.
            // Partitions with 2 and 1 dimensions give 0, 1 and 2. The counter also advances for a
            // dimension addDimMember leaves out, so indices can have gaps.
            i = 0;
            for (RowColPartition partition : templateModel.getPartitionSetting().getColPartition()) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    addDimMember(returns, modelCache, templateModel, ExcelDimTypeEnum.COL, i++, entry.getDimension().getNumber(),
                            entry.getMembers().isEmpty() ? null : entry.getMembers().get(0).getNumber());
                }
            }
            i = 0;
            for (RowColPartition partition : templateModel.getPartitionSetting().getRowPartition()) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    addDimMember(returns, modelCache, templateModel, ExcelDimTypeEnum.ROW, i++, entry.getDimension().getNumber(),
                            entry.getMembers().isEmpty() ? null : entry.getMembers().get(0).getNumber());
                }
            }
        }
        return returns;
    }

    private void addDimMember(List<AdHocSolutionDimMember> returns, IModelCacheHelper modelCache, ITemplateModel templateModel,
            ExcelDimTypeEnum type, int index, String dimNumber, String memberNumber) {
        Dimension dimension = modelCache.getDimension(dimNumber);
        // A dimension no longer in the model is left out.
        if (dimension == null) {
            return;
        }
        AdHocSolutionDimMember dimMember = new AdHocSolutionDimMember();
        dimMember.setType(type.getIndex());
        dimMember.setDimensionId(dimension.getId());
        dimMember.setDimensionIndex(IDUtils.toLong(index));
        // The member is looked up in the view the template records for this dimension. If no
        // member is found, the dimension is still added with a null member.
        Member member = memberNumber == null ? null : modelCache.getMember(dimNumber, templateModel.getDimemsionViews().get(dimNumber), memberNumber);
        dimMember.setMember(member == null ? null : member.getId().toString());
        returns.add(dimMember);
    }

    /**
     * The dimensions and members of one saved solution (its id in the request), empty when there is none.
     */
    public List<AdHocSolutionDimMember> getSolutionDimMembers(Map param) {
        // Copied so the default set below does not change the caller's map.
        Map<String, Object> query = new HashMap<>(param);
        // Without an explicit share flag, the user's own solutions are searched. A caller can
        // still ask for shared ones.
        query.putIfAbsent("share", false);
        List<AdHocSolution> solutions = ExcelReportQuerySchema.getSolutionList(query);
        // Only the first solution found is used.
        if (solutions.isEmpty() || solutions.get(0).getDimMembers() == null) {
            return new ArrayList<>(0);
        }
        return solutions.get(0).getDimMembers();
    }
}
