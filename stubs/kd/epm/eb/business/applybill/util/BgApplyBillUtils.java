// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance,
// queryBizByModel the model's business models in the store, getTemplateByOrg(org, scheme, model) its apply templates,
// getSchemeIdNameMap the names of the schemes (eb_rptscheme), buildOrgTreeByFilters the entity members as nodes under a scheme node;
// getDimColumnNumbers the dimension columns of an entry config, getDimOrRelateDimNumber a dimension column's dimension, getEnableViewCols the columns set WRITE, getUnitData 1;
// the measure columns' and hidden dimensions' members come from the template's columns and dimension area, saveOlapData
// writes the cells into the OLAP stand-in; getMainEntityInfoByTemplate gives a template's main columns, getMemberRanges
// the members of a column's ranges (each range's member and those below it); openMainEntryImportPage shows the bill's
// import page; filterMemMapRow finds the entry row of the same dimension members; getCollectData reads the entry rows of the
// reported bills from each template's entry table (fixed columns, then the template's columns at their indexes), and so
// does getAuditBillDataNew for the bills an approval info reports; getColRowDimMembersNew gives a template's measure columns
// with their members and the values of the bills' rows; mergeMap, getMembersKey and queryOlapData read the cube stand-in's cells by member groups.
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;

public class BgApplyBillUtils {

    public static BgApplyBillUtils getInstance() {
        return new BgApplyBillUtils();
    }

    public static List<OlapDataEntry> getDeleteSubtotalOlapByTemplateData(EntryTemplateConfig templateConfig, ArrayList subtotalRows, IModelCacheHelper modelCacheHelper, List enableEditCols) {
        return null;
    }

    public CellStyle createCellStype(String key, Object indexOnPage) {
        return null;
    }

    public Map<String, Long> getDimMembList(Object dimKeysList, Object columnMapDimNum, Object[] rowVals, Object columnIndex) {
        return null;
    }

    public Map<String, String> getHideDimMembersFromTempConfig(IModelCacheHelper modelCacheHelper, EntryTemplateConfig templateConfig) {
        Map<String, String> hiddenDimMembers = new java.util.LinkedHashMap<>();
        templateConfig.getHiddenDimMemMap().forEach((dim, id) -> {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dim, null, id);
            if (member != null) {
                hiddenDimMembers.put(dim, member.getNumber());
            }
        });
        return hiddenDimMembers;
    }

    public void mergeMap(Map hideDimMembers, Map dimMembGroup) {
        // each dimension's member added to the dimension's group of members
        ((Map<Object, Object>) hideDimMembers).forEach((dim, member) -> ((Map<Object, Set<Object>>) dimMembGroup).computeIfAbsent(dim, k -> new java.util.HashSet<>()).add(member));
    }

    public Map<MembersKey, Object> queryOlapData(IModelCacheHelper modelCacheHelper, Long modelId, Long dataSetId, Map dimMemberGroups, boolean flag, long templateId) {
        // the cube stand-in's cells of the member groups, by the key of their members in the data set's dimension order (a
        // dimension a cell is not kept by: the group's one member)
        Map<MembersKey, Object> data = new java.util.HashMap<>();
        for (DynamicObject cell : kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.cells(modelId, dataSetId, dimMemberGroups)) {
            Map<String, String> members = new java.util.HashMap<>();
            for (Object dim : dimMemberGroups.keySet()) {
                Set<?> group = (Set<?>) dimMemberGroups.get(dim);
                Object member = cell.getValues().containsKey(dim) ? cell.get(String.valueOf(dim)) : group.size() == 1 ? group.iterator().next() : null;
                members.put(String.valueOf(dim), member == null ? null : String.valueOf(member));
            }
            data.put(getMembersKey(members, modelCacheHelper.getDimensionList(dataSetId)), cell.get("FMONEY"));
        }
        return data;
    }

    public Map<String, String> getDimColumnNumbers(EntryTemplateConfig templateConfig, IModelCacheHelper modelCacheHelper) {
        return templateConfig.selectColumnMapDimNum();
    }

    public int filterMemMapRow(DynamicObjectCollection entity, Object[] billDatum, Map columnIndex, ArrayList dimKeys) {
        // the entry row whose dimension columns hold the members of the template row (by column index), else -1
        Map<Object, Object> members = new java.util.HashMap<>();
        for (Object key : dimKeys) {
            members.put(key, billDatum[((Number) columnIndex.get(key)).intValue()]);
        }
        return filterMemMapRow(entity, members, new ArrayList<>(dimKeys));
    }

    public Map<String, String> getDefaultAddDimMembers(List dimensionList, Map hideDimMembers, Map colDimMembers, Object rowDimMembers) {
        return new java.util.HashMap<>(); // no member added beyond the hidden, row and column ones
    }

    public static DynamicObjectCollection getSubtotalEntrys(EntryTemplateConfig templateConfig, IModelCacheHelper modelCacheHelper, DynamicObjectCollection filterdatas, ArrayList groupKeys, boolean flag) {
        return null;
    }

    public int filterMemMapRow2(DynamicObjectCollection subtotalEntrys, SimpleDynamicObject simpleDynamicObject, Map columnIndex, ArrayList dimKeys) {
        return 0;
    }

    public static DynamicObjectCollection getSubtotalEntrys(EntryTemplateConfig maincfg, IModelCacheHelper modelCacheHelper, DynamicObjectCollection nentrys, List groupKeys, boolean flag) {
        return null;
    }

    public static void replaceSubtotalOlap(EntryTemplateConfig maincfg, DynamicObjectCollection nentrys, Object unitData) {
    }

    public TreeNode buildOrgTreeByFilters(Long modelId, QFilter qf, Object parentNodeId) {
        // the matching entity members, each a node "<parent node id>_<member id>" under the given node (without one: the member id)
        TreeNode root = new TreeNode(null, String.valueOf(parentNodeId), "");
        for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.runner.Store.find("epm_entitymembertree", new QFilter[] {new QFilter("model", "=", modelId), qf}, "dseq", 0)) {
            root.addChild(new TreeNode(String.valueOf(parentNodeId), (parentNodeId == null ? "" : parentNodeId + "_") + o.getLong("id"), o.getString("name")));
        }
        return root;
    }

    public void deleteDimQuote(Set centralBillIds) {
    }

    public String getDimOrRelateDimNumber(BaseColumn column, IModelCacheHelper modelCacheHelper) {
        // a dimension column's own dimension number
        return column instanceof kd.epm.eb.common.applytemplatecolumn.DimensionColumn ? ((kd.epm.eb.common.applytemplatecolumn.DimensionColumn) column).getDimNumber() : null;
    }

    public Map<String, Map<String, String>> getAllColDimMembers(List measureCols, Object datasetId, IModelCacheHelper modelCacheHelper, boolean flag) {
        // each measure column's members (the dimension members it maps to)
        Map<String, Map<String, String>> colDimMembers = new java.util.LinkedHashMap<>();
        for (Object o : measureCols) {
            Map<String, String> members = new java.util.LinkedHashMap<>();
            if (o instanceof kd.epm.eb.common.applytemplatecolumn.MeasureColumn) {
                ((kd.epm.eb.common.applytemplatecolumn.MeasureColumn) o).getDataMapDimensions().forEach(d -> members.put(d.getDimNum(), String.valueOf(d.getMembNum())));
            }
            colDimMembers.put(((BaseColumn) o).getKey(), members);
        }
        return colDimMembers;
    }

    public Map<String, Long> getHiddenDimMemMap(Object cachedataTag, Long datasetId, IModelCacheHelper modelCacheHelper, Map allDimVarSettings) {
        // the hidden dimensions of a template's dimension area (cachedata_tag) with their members
        Map<String, Long> hiddenDimMembers = new java.util.LinkedHashMap<>();
        if (cachedataTag != null && !cachedataTag.toString().isEmpty()) {
            for (kd.epm.eb.common.applyTemplate.TempDimConfig config : com.alibaba.fastjson.JSON.parseArray(cachedataTag.toString(), kd.epm.eb.common.applyTemplate.TempDimConfig.class)) {
                if (kd.epm.eb.common.applyTemplate.TempDimConfigType.HIDEDIM.getValue().equals(String.valueOf(config.getPanel())) && config.getMemberId() != null) {
                    hiddenDimMembers.put(config.getDimensionNumber(), Long.valueOf(config.getMemberId()));
                }
            }
        }
        return hiddenDimMembers;
    }

    public void showImportBasePage(IFormView view, Object applyTemplateCfgPlugin, String caption, String plugin, String actionId, Map customParams, SchemeAssignDimGroup schemeAssignDimGroup) {
    }

    public BigDecimal getUnitData(String unit) {
        return BigDecimal.ONE; // no amount unit conversion
    }

    public Map<MembersKey, Object> queryOlapDataNotAuth(IModelCacheHelper modelCacheHelper, Long modelId, long datasetId, Map dimGroups, boolean flag, long templateId) {
        return null;
    }

    public MembersKey getMembersKey(Map dimGroup_tmp, List dimensionList) {
        // the members in the order of the dimensions
        return new MembersKey(((List<?>) dimensionList).stream().map(d -> (String) dimGroup_tmp.get(((kd.epm.eb.common.cache.impl.Dimension) d).getNumber())).toArray(String[]::new));
    }

    public Map<Long, String> getSchemeIdNameMap(Map dimGroupToSchemeMap) {
        Set<Object> ids = new java.util.HashSet<>();
        for (Object schemeIds : dimGroupToSchemeMap.values()) {
            ids.addAll((java.util.Collection<?>) schemeIds);
        }
        Map<Long, String> names = new java.util.HashMap<>();
        kd.bos.runner.Store.find("eb_rptscheme", new QFilter("id", "in", ids), null, 0).forEach(o -> names.put(o.getLong("id"), o.getString("name")));
        return names;
    }

    public Set<Long> queryBizByModel(Long modelId) {
        // the ids of the model's business models in the store
        Set<Long> ids = new java.util.LinkedHashSet<>();
        kd.bos.runner.Store.find("eb_businessmodel", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0).forEach(o -> ids.add(o.getLong("id")));
        return ids;
    }

    public Map<Long, String> getDeepSortOrgIdNameMap(Long modelId) {
        return null;
    }

    public Map<Integer, Map<String, BigDecimal>> getOlapDataForNoDetail(EntryTemplateConfig templateConfig, Map noDetailMembers, Object aggKeys) {
        return null;
    }

    public void openMainEntryImportPage(Object bgApplyBillPluginNew, IFormView view, Map enableCols, Map templateIds, String billNumber, Long modelId, SchemeAssignDimGroup schemeAssignDimGroup) {
        // the bill's import page (eb_bgapplybillimport) with its templates, editable columns, number, model and scheme
        // assignment, its data coming back to the bill's "mainEntryImport" callback
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("eb_bgapplybillimport");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("templates", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(new java.util.HashMap<>(templateIds)));
        parameter.setCustomParam("colConfig", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(new java.util.HashMap<>(enableCols)));
        parameter.setCustomParam("billNo", billNumber);
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("schemeAssignDimGroup", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(schemeAssignDimGroup));
        parameter.setCloseCallBack(new kd.bos.form.CloseCallBack(bgApplyBillPluginNew, "mainEntryImport"));
        view.showForm(parameter);
    }

    public int filterMemMapRow(DynamicObjectCollection entity, Map importData, List dimKeys) {
        // the entry row whose dimension columns hold these members (ids), else -1
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject row = entity.get(i);
            boolean same = !dimKeys.isEmpty();
            for (Object key : dimKeys) {
                Object value = row.get(String.valueOf(key));
                Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                same &= id != null && importData.get(key) != null && String.valueOf(id).equals(String.valueOf(importData.get(key)));
            }
            if (same) {
                return i;
            }
        }
        return -1;
    }

    public MembersKey getMembersKey(Map tmp, String[] dimensionNums) {
        return null;
    }

    public void saveOlapData(List subtotaltemplateData, Long datasetId, Long userId, IModelCacheHelper modelCacheHelper, String number) {
        // each entry's cell written into the OLAP stand-in (a null value clears it)
        for (Object o : subtotaltemplateData) {
            kd.epm.eb.common.applytemplatecolumn.OlapDataEntry entry = (kd.epm.eb.common.applytemplatecolumn.OlapDataEntry) o;
            List<String> dims = new ArrayList<>(entry.getDimMemMap().keySet());
            kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper.saveData(modelCacheHelper.getModelobj().getId(), datasetId, dims, null)
                    .add(dims.stream().map(d -> entry.getDimMemMap().get(d)).toArray(), entry.getValue());
        }
    }

    public void setOneAdjustedColumnColor(IFormView view, String entityKey, int rowIndex, String columnKey) {
    }

    public Map<Integer, Map<String, Object>> updateMeasureValue(IModelCacheHelper modelCacheHelper, EntryTemplateConfig entryTemplateConfig, IDataModel model, Set rowIndexes, BigDecimal unitData) {
        return null;
    }

    public Map<String, List<Object[]>> getAuditBillData(CentralAppShowInfo showInfo, String billNumber, Map entryTemplateConfig, boolean flag) {
        return null;
    }

    public Map<String, String> getHiddenDimMemNumMap(String cachedataTag, Map viewIds, IModelCacheHelper modelCacheHelper, Map varInfo) {
        Map<String, String> hiddenDimMembers = new java.util.LinkedHashMap<>();
        getHiddenDimMemMap(cachedataTag, null, modelCacheHelper, varInfo).forEach((dim, id) -> {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dim, null, id);
            if (member != null) {
                hiddenDimMembers.put(dim, member.getNumber());
            }
        });
        return hiddenDimMembers;
    }

    public Map<String, Object> getMainEntityInfoByTemplate(Long tempId, Object modelCacheHelper, Object varInfo) {
        // the template's main entry columns (category h)
        List<BaseColumn> columns = new ArrayList<>();
        kd.epm.eb.business.applybill.util.ApplyTemplateUtils.getEntrycfgByApplyTemplateID(tempId).getColumns().stream()
                .filter(c -> "h".equals(c.getCategory())).forEach(columns::add);
        Map<String, Object> info = new java.util.HashMap<>();
        info.put("col", columns);
        return info;
    }

    public Map<String, Map<String, Map<String, String>>> getColRowDimMembers(Long tempId, IModelCacheHelper modelCacheHelper, IDataModel dataModel, Set billNumbers, Object object, boolean flag, Map varInfo) {
        return getColRowDimMembersNew(tempId, modelCacheHelper, dataModel, billNumbers, object, flag, varInfo, null, null); // as the new one, without a data set
    }

    public Map<String, Map<String, Map<String, String>>> getColRowDimMembersNew(Long tempId, IModelCacheHelper modelCacheHelper, IDataModel dataModel, Set billNumbers, Object object, boolean flag, Map varInfo, Map hiddenDimMemMap, Long dataSetId) {
        // "col": each measure column of the template's main entry with its members; "other": by row id, the values of the
        // non-dimension columns ("f" + key) of the bills' rows in the template's entry table; "row" (the rows' members): none
        // kept here, the bill pages pass their rows' own
        List<Object> measureCols = new ArrayList<>();
        List<?> columns = (List<?>) getMainEntityInfoByTemplate(tempId, modelCacheHelper, varInfo).get("col");
        columns.stream().filter(c -> c instanceof kd.epm.eb.common.applytemplatecolumn.MeasureColumn).forEach(measureCols::add);
        Map<String, Map<String, Map<String, String>>> members = new java.util.HashMap<>();
        members.put("col", getAllColDimMembers(measureCols, dataSetId, modelCacheHelper, flag));
        members.put("row", new java.util.LinkedHashMap<>());
        Map<String, Map<String, String>> others = new java.util.LinkedHashMap<>();
        members.put("other", others);
        Map<String, String> tables = kd.epm.eb.business.applybill.util.ApplyTemplateUtils.getEntrycfgByApplyTemplateID(tempId).getEntityinfomap();
        String table = tables == null ? null : tables.get("mainentryentity");
        if (table != null && billNumbers != null && !billNumbers.isEmpty() && kd.bos.db.DB.exitsTable(null, table)) {
            List<String> fields = kd.bos.db.DB.getColumnNames(null, table).stream().map(String::toLowerCase).collect(java.util.stream.Collectors.toList());
            kd.bos.db.DB.query(null, "select * from " + table + " where fbillnumber in (" + String.join(",", java.util.Collections.nCopies(billNumbers.size(), "?"))
                    + ") order by fentryid", billNumbers.toArray(), rs -> {
                while (rs.next()) {
                    Map<String, String> values = new java.util.HashMap<>();
                    for (Object c : columns) {
                        String key = ((BaseColumn) c).getKey();
                        if (((BaseColumn) c).getBaseEntityId() == null && fields.contains("f" + key.toLowerCase()) && rs.getObject("f" + key) != null) {
                            values.put("f" + key, String.valueOf(rs.getObject("f" + key)));
                        }
                    }
                    others.put(String.valueOf(rs.getObject("fentryid")), values);
                }
                return null;
            });
        }
        return members;
    }

    public boolean isCurrency(IModelCacheHelper modelCacheHelper, String metricMember) {
        kd.epm.eb.common.cache.impl.Member member = metricMember == null ? null : modelCacheHelper.getMember("Metric", null, metricMember);
        return member != null && kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype());
    }

    public String getRelationDimensionNumber(RelationDimensionColumn relationDimensionColumn, IModelCacheHelper modelCacheHelper) {
        return null;
    }

    public List<String> getMemberRanges(List dimRange, IModelCacheHelper modelCacheHelper, Long dataSetId, String number) {
        // the members of a column's ranges: each range's member and the members below it
        List<String> numbers = new ArrayList<>();
        for (Object o : dimRange) {
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(number, null, ((kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange) o).getNumber());
            if (member != null) {
                member.getAllMembers().forEach(m -> numbers.add(m.getNumber()));
            }
        }
        return numbers;
    }

    public boolean isSameDimMap(Map olapMemberMap, Map dimMemberMap) {
        return false;
    }

    public String seletRowDimMembIds(Object[] rowVals, List dimColKeys, Map colIndex) {
        return null;
    }

    public Map<String, List<Object[]>> getCollectData(CentralAppChain chain, Set applyBillNumbers, Set refedBillNumbers, String billNumber, Set entityIds, Object object, Map entryTemplateConfig, boolean needBizEnitiyData, boolean isApplyBill) {
        Map<String, List<Object[]>> data = new java.util.LinkedHashMap<>();
        for (Object e : entryTemplateConfig.entrySet()) {
            Map.Entry<String, EntryTemplateConfig> entry = (Map.Entry<String, EntryTemplateConfig>) e;
            List<Object[]> rows = new java.util.ArrayList<>();
            data.put(entry.getKey(), rows);
            String table = entry.getValue().getEntryTable();
            if (table == null || applyBillNumbers == null || applyBillNumbers.isEmpty() || !kd.bos.db.DB.exitsTable(null, table)) {
                continue;
            }
            Map<String, Integer> index = entry.getValue().getColumnIndex();
            List<String> fields = kd.bos.db.DB.getColumnNames(null, table).stream().map(String::toLowerCase).collect(java.util.stream.Collectors.toList());
            String marks = String.join(",", java.util.Collections.nCopies(applyBillNumbers.size(), "?"));
            kd.bos.db.DB.query(null, "select * from " + table + " where fbillnumber in (" + marks + ") order by fentryid", applyBillNumbers.toArray(), rs -> {
                while (rs.next()) {
                    Object[] row = new Object[kd.epm.eb.common.applybill.ApplyBillConstant.fixEntityTableKey.length + index.size()];
                    for (int i = 0; i < kd.epm.eb.common.applybill.ApplyBillConstant.fixEntityTableKey.length; i++) {
                        row[i] = rs.getObject(kd.epm.eb.common.applybill.ApplyBillConstant.fixEntityTableKey[i]);
                    }
                    for (Map.Entry<String, Integer> column : index.entrySet()) {
                        if (fields.contains("f" + column.getKey().toLowerCase())) {
                            row[column.getValue()] = rs.getObject("f" + column.getKey());
                        }
                    }
                    rows.add(row);
                }
                return null;
            });
        }
        return data;
    }

    public Map<String, Long> getDimMembersFromMeasureColumnIds(IModelCacheHelper modelCacheHelper, BaseColumn column) {
        return null;
    }

    public Map<MembersKey, Object> queryOlapDataNotAuth(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId, Map dimGroups, boolean flag, long templateID) {
        return null;
    }

    public void updateBizPlanMeasureValue(IModelCacheHelper modelCacheHelper, String currnetBizPlanTabKeyNotPrefix, EntryTemplateConfig templateConfig, IDataModel model, Set rowIndexes, BigDecimal unitData) {
    }

    public List<String> getEnableViewCols(Map colConfig) {
        // the columns the template's settings let the user fill in (WRITE)
        List<String> keys = new java.util.ArrayList<>();
        if (colConfig != null) {
            colConfig.forEach((k, v) -> {
                if (kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum.WRITE.equals(v)) {
                    keys.add(String.valueOf(k));
                }
            });
        }
        return keys;
    }

    public Map<String, List<Object[]>> getAuditBillDataNew(CentralAppShowInfo showInfo, String billNumber, Map entryTemplateConfig, boolean needBizEnitiyData, boolean isApplyBill) {
        // per entry, the stored rows of the reported bills from each template's entry table
        return getCollectData(null, showInfo.getReportBillNos(), null, billNumber, null, null, entryTemplateConfig, needBizEnitiyData, isApplyBill);
    }

    public Map<String, Map<String, String>> getBizHideDimMembersFromTempConfig(IModelCacheHelper modelCacheHelper, EntryTemplateConfig entryConfig) {
        return null;
    }

    public Map<String, Map<String, Long>> getAllColDimMemberIds(List measureCols, IModelCacheHelper modelCacheHelper) {
        return null;
    }

    public Map<String, Long> selectDVYOnBillObj(DynamicObject billDynamicObj) {
        return null;
    }

    public Set<Long> getTemplateByOrg(Long orgId, Long schemeId, long modelId) {
        return null;
    }

    public Set<Long> getTemplateByOrg(Long reportEntity, Object reportScheme, Long model) {
        // the ids of the model's apply templates in the store
        Set<Long> ids = new java.util.LinkedHashSet<>();
        kd.bos.runner.Store.find("eb_applytemplate", new kd.bos.orm.query.QFilter("model", "=", model), null, 0).forEach(o -> ids.add(o.getLong("id")));
        return ids;
    }

    public DynamicObject getBgAppSchemeObj(ApproveBill approveBill) {
        return null;
    }
}
