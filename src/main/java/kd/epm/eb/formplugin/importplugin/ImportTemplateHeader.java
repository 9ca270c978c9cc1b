/*
 * Builds the ImportEntity that describes a dimension-member import or export workbook: a localized
 * template name and sheet title, a note row, an ordered map of column headers keyed by column
 * index as a decimal string, and drop-down option lists for some columns. getTemplateData is the
 * entry point; it returns an entity deserialized from the page cache when one is there, otherwise
 * it calls createTemplateData and stores the result. createTemplateData fills the titles and takes
 * headers from getHeaderData, which picks a per-dimension builder that extends
 * getDefaultHeaderData. It then calls dealDimImportEntity, which must run after the headers exist
 * because it finds drop-down columns by their field key.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

public class ImportTemplateHeader {

    /**
     * Page-cache key under which the built entity is held as a Base64 string; import and export
     * calls on the same page share it.
     */
    public static final String CACHE_TEMPLATE_DATA = "templateDataCache";

    /**
     * Supplies the page cache, dimension number and name, member model, and the model and property
     * caches that every builder reads.
     */
    private final ImportContext context;

    /**
     * Creates a fresh instance on each call; the instance keeps no state beyond the context, so
     * the built template persists only in the page cache.
     */
    public static ImportTemplateHeader get(ImportContext context) {
        return new ImportTemplateHeader(context);
    }

    protected ImportContext getContext() {
        return context;
    }

    public ImportTemplateHeader(ImportContext context) {
        this.context = context;
    }


    /**
     * Once an entity is cached, later calls return it whatever isImport they pass, so the first
     * call on a page decides whether the titles read as import or export.
     */
    public ImportEntity getTemplateData(boolean isImport) {
        ImportEntity importEntity;
        // Without a page cache nothing is stored, and the entity is rebuilt on every call.
        if (getContext().getPageCache() != null) {
            String cache = getContext().getPageCache().get(CACHE_TEMPLATE_DATA);
            if (cache != null) {
                importEntity = (ImportEntity) SerializationUtils.deSerializeFromBase64(cache);
            } else {
                // The entity is built before it is stored, so a failure while building or
                // serializing leaves the key unset and the next call tries again.
                importEntity = createTemplateData(isImport);
                getContext().getPageCache().put(CACHE_TEMPLATE_DATA, SerializationUtils.serializeToBase64(importEntity));
            }
        } else {
            importEntity = createTemplateData(isImport);
        }
        return importEntity;
    }

    /**
     * 导入/导出相关结构
     */
    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity importData = new ImportEntity();

        // isImport only chooses the resource keys for the template name and sheet title; the
        // columns, notes and drop-downs are the same in both directions.
        if (isImport) {
            importData.setTemplateName(ResManager.loadResFormat("%1导入模板", "UserDefineMemberImport_14", "epm-eb-formplugin", getContext().getDimName()));
            importData.setSheetTitle(ResManager.loadResFormat("%1—导入", "UserDefineMemberImport_15", "epm-eb-formplugin", getContext().getDimName()));
        } else {
            importData.setTemplateName(ResManager.loadResFormat("%1导出数据", "MemberExport_0", "epm-eb-cube", getContext().getDimName()));
            importData.setSheetTitle(ResManager.loadResFormat("%1—导出", "MemberExport_1", "epm-eb-cube", getContext().getDimName()));
        }
        // Headers must be set before dealDimImportEntity runs, because it reads them to decide
        // which column indices get drop-down lists.
        importData.setSheetHeaderMap(getHeaderData());
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。更新时，编码不可更改。", "DimMemImportBasePlugin_33", "epm-eb-formplugin"));
        dealDimImportEntity(importData);
        return importData;
    }

    /**
     * 处理注解数据、下拉列表等
     */
    protected void dealDimImportEntity(ImportEntity importData) {

        // Option arrays are put straight into this map, keyed by zero-based column index.
        Map<Integer, String[]> comboBoxList = importData.getComboBoxList();

        // Inverts the header map so a column can be found by the value its Header reports through
        // getColumnNum; the key strings are parsed back to ints, and if two headers report the
        // same value, the later one wins.
        Map<String, Integer> headerMap = Maps.newHashMapWithExpectedSize(importData.getSheetHeaderMap().size());
        for (Map.Entry<String, Header> entry : importData.getSheetHeaderMap().entrySet()) {
            headerMap.put(entry.getValue().getColumnNum(), Integer.parseInt(entry.getKey()));
        }

        //聚合算法
        Integer index = headerMap.get("aggoprt");
        // Only layouts that include aggoprt get this list: Entity, Account, ChangeType and
        // user-defined dimensions, but not the default layout. On an EB-model account sheet,
        // aggoprt is put at key 4 (number 0, name 1, simpleName 2, parent.number 3), so the
        // options attach to column 4.
        if (null != index) {
            comboBoxList.put(index, new String[]{
                    ResManager.loadKDString("加(+)", "AccountMemberImport_41", "epm-eb-formplugin"),
                    ResManager.loadKDString("减(-)", "AccountMemberImport_42", "epm-eb-formplugin"),
                    ResManager.loadKDString("忽略(~)", "AccountMemberImport_43", "epm-eb-formplugin")
            });
        }
        //科目类型
        index = headerMap.get("accounttype");
        // Only the account layout has an accounttype column, so this list appears on account
        // sheets alone; in the EB example above it lands on column 5.
        if (null != index) {
            comboBoxList.put(index, new String[]{
                    ResManager.loadKDString("财务类", "AccountMemberImport_20", "epm-eb-formplugin"),
                    ResManager.loadKDString("统计类", "AccountMemberImport_21", "epm-eb-formplugin")
            });
        }
        //借贷方向
        index = headerMap.get("drcrdirect");
        // drcrdirect is also account-only and follows accounttype, landing on column 6 in the EB
        // example.
        if (null != index) {
            comboBoxList.put(index, new String[]{
                    ResManager.loadKDString("无", "AccountMemberImport_22", "epm-eb-formplugin"),
                    ResManager.loadKDString("借", "AccountMemberImport_23", "epm-eb-formplugin"),
                    ResManager.loadKDString("贷", "AccountMemberImport_24", "epm-eb-formplugin")
            });
        }
    }

    /**
     * 维度表头
     */
    protected Map<String, Header> getHeaderData() {

        Map<String, Header> headerData;

        // Dispatches on the dimension number, and a null number would throw NullPointerException
        // in the string switch. Unmatched dimensions fall to the default layout unless their
        // member model is the user-defined member tree.
        switch (getContext().getDimNumber()) {
            case "Entity":
                headerData = getEntityHeaderData();
                break;
            case "Account":
                headerData = getAccountHeaderData();
                break;
            case "ChangeType":
                headerData = getChangeTypeHeaderData();
                break;
            default:
                //自定义维度单独处理
                if ("epm_userdefinedmembertree".equals(getContext().getMemberModel())) {
                    headerData = getUserDefinedHeaderData();
                } else {
                    headerData = getDefaultHeaderData();
                }
                break;
        }
        return headerData;
    }

    /**
     * 默认表头
     */
    protected Map<String, Header> getDefaultHeaderData() {

        // LinkedHashMap keeps insertion order, and overwriting an existing key keeps that key's
        // original position, which the dimension builders rely on when they replace the last
        // entry.
        Map<String, Header> headerData = new LinkedHashMap<>();
        int size = 0;

        // EB models have one required code column; other models get an internal code under number
        // plus a display code under shownumber, which shifts every later column by one.
        if (getContext().getModelCache().getModelobj().isModelByEB()) {
            headerData.put(String.valueOf(size++), new Header("number", ResManager.loadKDString("*编码", "DimMemImportBasePlugin_34", "epm-eb-formplugin"),
                    ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin")));
        } else {
            headerData.put(String.valueOf(size++), new Header("number", ResManager.loadKDString("*内码", "DimMemImportBasePlugin_50", "epm-eb-formplugin"),
                    ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin")));
            headerData.put(String.valueOf(size++), new Header("shownumber", ResManager.loadKDString("*编码", "DimMemImportBasePlugin_34", "epm-eb-formplugin"),
                    ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin")));
        }

        headerData.put(String.valueOf(size++), new Header("name", ResManager.loadKDString("*名称", "DimMemImportBasePlugin_36", "epm-eb-formplugin"),
                ResManager.loadKDString("必填项", "DimMemImportBasePlugin_35", "epm-eb-formplugin")));
        if (getContext().getModelCache().getModelobj().isModelByEB()) {
            // parent.number is put at size without incrementing, so it is always the last default
            // column; the Entity, Account and user-defined builders overwrite that key and re-add
            // parent.number after simpleName.
            headerData.put(String.valueOf(size), new Header("parent.number", ResManager.loadKDString("上级编码", "DimMemImportBasePlugin_371", "epm-eb-formplugin"),
                    getParentNumberTips()));
        } else {
            headerData.put(String.valueOf(size), new Header("parent.number", ResManager.loadKDString("上级内码", "DimMemImportBasePlugin_37", "epm-eb-formplugin"),
                    getParentNumberTips()));
        }
        return headerData;
    }

    /**
     * 获取上级编码备注
     */
    protected String getParentNumberTips() {
        String tips;
        // Only the InternalCompany dimension gets a hint naming the allowed parents; every other
        // dimension is told the parent is optional and defaults to the root.
        if (StringUtils.equals("InternalCompany", getContext().getDimNumber())) {
            tips = ResManager.loadKDString("填写ICEntity或ICOEntity", "DimMemImportBasePlugin_52", "epm-eb-formplugin");
        } else {
            tips = ResManager.loadKDString("非必填项。默认根节点。", "DimMemImportBasePlugin_38", "epm-eb-formplugin");
        }
        return tips;
    }

    /**
     * 组织
     */
    protected Map<String, Header> getEntityHeaderData() {

        Map<String, Header> headerData = getDefaultHeaderData();

        // Starting one below the size reuses the key of the default parent.number. In the EB case
        // the defaults are 0 number, 1 name, 2 parent.number; size is 2, so simpleName replaces
        // key 2 and parent.number moves to 3. A non-EB model starts at 3 instead.
        int size = headerData.size() - 1;

        headerData.put(String.valueOf(size++),
                new Header("simpleName", ResManager.loadKDString("简称", "EntityMemberImport_25", "epm-eb-formplugin"),
                        ResManager.loadKDString("非必填项", "EntityMemberImport_27", "epm-eb-formplugin")));
        if (getContext().getModelCache().getModelobj().isModelByEB()) {
            headerData.put(String.valueOf(size++),
                    new Header("parent.number", ResManager.loadKDString("上级编码", "DimMemImportBasePlugin_371", "epm-eb-formplugin"),
                            getParentNumberTips()));
        } else {
            headerData.put(String.valueOf(size++),
                    new Header("parent.number", ResManager.loadKDString("上级内码", "EntityMemberImport_26", "epm-eb-formplugin"),
                            getParentNumberTips()));
        }
        headerData.put(String.valueOf(size++),
                new Header("aggoprt", ResManager.loadKDString("聚合算法", "EntityMemberExport_13", "epm-eb-cube"),
                        ResManager.loadKDString("非必填项，默认加(+)", "EntityMemberExport_14", "epm-eb-cube")));
        headerData.put(String.valueOf(size++),
                new Header("owner.name", ResManager.loadKDString("责任人名称", "EntityMemberImport_36", "epm-eb-formplugin"),
                        ResManager.loadKDString("非必录项，填写对应组织的预算管理负责人", "EntityMemberImport_40", "epm-eb-formplugin")));
        headerData.put(String.valueOf(size++),
                new Header("owner.number", ResManager.loadKDString("责任人工号", "EntityMemberImport_37", "epm-eb-formplugin"),
                        ResManager.loadKDString("非必录项，填写对应组织的预算管理负责人", "EntityMemberImport_40", "epm-eb-formplugin")));
        headerData.put(String.valueOf(size++),
                new Header("executor.name", ResManager.loadKDString("执行人名称", "EntityMemberImport_38", "epm-eb-formplugin"),
                        ResManager.loadKDString("非必录项，填写对应组织的预算编制任务默认执行人", "EntityMemberImport_41", "epm-eb-formplugin")));
        headerData.put(String.valueOf(size++),
                new Header("executor.number", ResManager.loadKDString("执行人工号", "EntityMemberImport_39", "epm-eb-formplugin"),
                        ResManager.loadKDString("非必录项，填写对应组织的预算编制任务默认执行人", "EntityMemberImport_41", "epm-eb-formplugin")));

        // 拓展属性字段
        List<CustomProperty> customProperties = getContext().getPropCache().getPropertiesByDim(getContext().getDimNumber());
        // Adds one column per custom property of this dimension, labelled by the property name
        // through the two-argument Header constructor; these sit between the executor columns and
        // the audit columns.
        for (CustomProperty property : customProperties) {
            headerData.put(String.valueOf(size++), new Header(property.getName(),
                    ResManager.loadKDString("非必填项，默认为空，请填写相应的属性值编码。", "EntityMemberImport_19", "epm-eb-formplugin")));
        }
        // The four audit columns share one note saying they are for viewing only and are ignored
        // on import.
        String comment = ResManager.loadKDString("仅供查看，导入无效。", "EntityMemberExport_19", "epm-eb-cube");
        headerData.put(String.valueOf(size++),
                new Header("creator.name", ResManager.loadKDString("创建人", "EntityMemberExport_15", "epm-eb-cube"),
                        comment));
        headerData.put(String.valueOf(size++),
                new Header("createtime", ResManager.loadKDString("创建时间", "EntityMemberExport_16", "epm-eb-cube"),
                        comment));
        headerData.put(String.valueOf(size++),
                new Header("modifier.name", ResManager.loadKDString("最后修改人", "EntityMemberExport_17", "epm-eb-cube"),
                        comment));
        headerData.put(String.valueOf(size++),
                new Header("modifytime", ResManager.loadKDString("最后修改时间", "EntityMemberExport_18", "epm-eb-cube"),
                        comment));
        // The enable/disable column appears only for member models that Dimension.hasDisable
        // accepts, and it is likewise view-only.
        if (Dimension.hasDisable(getContext().getMemberModel())) {
            headerData.put(String.valueOf(size++),
                    new Header("disable", ResManager.loadKDString("启用禁用", "DimMemberExportBasePlugin_14", "epm-eb-cube"),
                            ResManager.loadKDString("仅供查看，如需修改请使用系统的批量启用禁用功能，导入无效", "DimMemberExportBasePlugin_15", "epm-eb-cube")));
        }
        // description is put without incrementing, so it stays the last column whichever optional
        // columns came before it.
        headerData.put(String.valueOf(size), new Header("description",
                ResManager.loadKDString("说明", "EntityMemberExport_20", "epm-eb-cube"),
                ResManager.loadKDString("非必填项，默认为无。", "EntityMemberImport_18", "epm-eb-formplugin")));

        return headerData;
    }

    /**
     * 科目表头
     */
    protected Map<String, Header> getAccountHeaderData() {

        Map<String, Header> headerData = getDefaultHeaderData();

        // Overwrites the default parent.number key in the same way as the entity builder, so
        // simpleName takes its place and parent.number follows.
        int size = headerData.size() - 1;

        headerData.put(String.valueOf(size++), new Header("simpleName", ResManager.loadKDString("简称", "AccountMemberImport_65", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项", "AccountMemberImport_67", "epm-eb-formplugin")));
        if (getContext().getModelCache().getModelobj().isModelByEB()) {
            headerData.put(String.valueOf(size++), new Header("parent.number", ResManager.loadKDString("上级编码", "DimMemImportBasePlugin_371", "epm-eb-formplugin"),
                    getParentNumberTips()));
        } else {
            headerData.put(String.valueOf(size++), new Header("parent.number", ResManager.loadKDString("上级内码", "AccountMemberImport_66", "epm-eb-formplugin"),
                    getParentNumberTips()));
        }
        headerData.put(String.valueOf(size++), new Header("aggoprt", ResManager.loadKDString("聚合算法", "AccountMemberImport_29", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认+", "AccountMemberImport_30", "epm-eb-formplugin")));
        headerData.put(String.valueOf(size++), new Header("accounttype", ResManager.loadKDString("科目类型", "AccountMemberImport_31", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认财务类", "AccountMemberImport_32", "epm-eb-formplugin")));
        headerData.put(String.valueOf(size++), new Header("drcrdirect", ResManager.loadKDString("借贷", "AccountMemberImport_33", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认无", "AccountMemberImport_34", "epm-eb-formplugin")));
        // The measure column exists only for non-EB models and takes its translated label as the
        // first Header argument; a cell may list several measures separated by commas.
        if (!getContext().getModelCache().getModelobj().isModelByEB()) {
            headerData.put(String.valueOf(size++), new Header(ResManager.loadKDString("度量", "AccountMemberImport_37", "epm-eb-formplugin"),
                    ResManager.loadKDString("非必填项，默认随科目类型变化，如若导入多个度量，请用英文逗号(,)隔开", "AccountMemberImport_38", "epm-eb-formplugin")));
        }

        // 拓展属性字段
        List<CustomProperty> customProperties = getContext().getPropCache().getPropertiesByDim(getContext().getDimNumber());
        for (CustomProperty property : customProperties) {
            headerData.put(String.valueOf(size++), new Header(property.getName(),
                    ResManager.loadKDString("非必填项，默认为空，请填写相应的属性值编码。", "EntityMemberImport_19", "epm-eb-formplugin")));
        }

        return headerData;
    }

    /**
     * 变动表头
     */
    protected Map<String, Header> getChangeTypeHeaderData() {
        Map<String, Header> headerData = getDefaultHeaderData();
        // Here size is not reduced, so aggoprt is appended after parent.number rather than
        // replacing it; in the EB case it goes to key 3.
        int size = headerData.size();
        headerData.put(String.valueOf(size),
                new Header("aggoprt", ResManager.loadKDString("聚合算法", "ChangeTypeMemberImport_12", "epm-eb-formplugin"),
                        ResManager.loadKDString("非必填项，默认+", "ChangeTypeMemberImport_13", "epm-eb-formplugin")));
        return headerData;
    }

    /**
     * 自定义维度处理
     */
    protected Map<String, Header> getUserDefinedHeaderData() {

        Map<String, Header> headerData = getDefaultHeaderData();

        // Replaces the last default key in the same way, giving the order simpleName,
        // parent.number, aggoprt, then the custom properties.
        int size = headerData.size() - 1;

        headerData.put(String.valueOf(size++), new Header("simpleName", ResManager.loadKDString("简称", "UserDefineMemberImport_17", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项", "UserDefineMemberImport_19", "epm-eb-formplugin")));
        if (getContext().getModelCache().getModelobj().isModelByEB()) {
            headerData.put(String.valueOf(size++), new Header("parent.number", ResManager.loadKDString("上级编码", "DimMemImportBasePlugin_371", "epm-eb-formplugin"),
                    getParentNumberTips()));
        } else {
            headerData.put(String.valueOf(size++), new Header("parent.number", ResManager.loadKDString("上级内码", "AccountMemberImport_66", "epm-eb-formplugin"),
                    getParentNumberTips()));
        }
        headerData.put(String.valueOf(size++), new Header("aggoprt", ResManager.loadKDString("聚合算法", "EntityMemberExport_13", "epm-eb-cube"),
                ResManager.loadKDString("非必填项，默认加(+)", "EntityMemberExport_14", "epm-eb-cube")));


        // 拓展属性字段
        List<CustomProperty> customProperties = getContext().getPropCache().getPropertiesByDim(getContext().getDimNumber());
        for (CustomProperty property : customProperties) {
            headerData.put(String.valueOf(size++), new Header(property.getName(),
                    ResManager.loadKDString("非必填项，默认为空，请填写相应的属性值编码。", "EntityMemberImport_19", "epm-eb-formplugin")));
        }

        return headerData;
    }
}
