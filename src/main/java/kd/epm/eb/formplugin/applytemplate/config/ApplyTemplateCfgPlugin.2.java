package kd.epm.eb.formplugin.applytemplate.config;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateTableCfgService;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.helper.TableHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Plugin of the apply-template configuration form.
 */
public class ApplyTemplateCfgPlugin extends ApplyTemplateCfgBasePlugin implements BeforeF7SelectListener,
        TabSelectListener, CellClickListener, RowClickEventListener {

    private static final Log log = LogFactory.getLog(ApplyTemplateCfgPlugin.class);

    /**
     * 为每种表单类型生成默认列配置并写入页面缓存
     */
    private void createInitColCfgCache(Map<String, Object> colCfgMap) {
        // Every form type receives the same column set, each with its own entity instances tagged
        // with its form type code.
        List<String> rowDimCols = getRowDimCols();
        for (FormTypeEnum value : FormTypeEnum.values()) {
            ColumnList columnListFromParam = getColumnListFromParam();
            List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
            List<ApplyTemplateColCfgEntity> applyTemplateColCfgEntities = new ArrayList<>(16);
            for (BaseColumn baseColumn : baseColumns) {
                ApplyTemplateColCfgEntity applyTemplateColCfgEntity = new ApplyTemplateColCfgEntity();
                applyTemplateColCfgEntity.setApplytemplateid(getTemplateId());
                applyTemplateColCfgEntity.setApplytemplatenumber(getTemplateNumber());
                applyTemplateColCfgEntity.setColkey(baseColumn.getKey());
                // A new column has no audit-trail member, so the id defaults to 0 and the number
                // to an empty string.
                applyTemplateColCfgEntity.setAudittrailmemid(0L);
                applyTemplateColCfgEntity.setAudittrailmemnum("");
                // 行维度列默认可编辑，其余列只读
                if (rowDimCols.contains(baseColumn.getKey())) {
                    applyTemplateColCfgEntity.setEdittype(ColCfgPropEnum.WRITE.getValue());
                } else {
                    applyTemplateColCfgEntity.setEdittype(ColCfgPropEnum.READONLY.getValue());
                }
                applyTemplateColCfgEntity.setFormtype(value.getCode());
                // Creator and modifier are both the current user, with times taken from the server
                // clock.
                applyTemplateColCfgEntity.setCreator(getUserId());
                applyTemplateColCfgEntity.setCreatedate(new Date(TimeServiceHelper.now().getTime()));
                applyTemplateColCfgEntity.setModifier(getUserId());
                applyTemplateColCfgEntity.setModifydate(new Date(TimeServiceHelper.now().getTime()));
                applyTemplateColCfgEntities.add(applyTemplateColCfgEntity);
            }
            colCfgMap.put(value.getCode(), applyTemplateColCfgEntities);
        }
        // The whole map, keyed by form type code, is stored under the same cache key that
        // getCacheColCfg and getCacheColCfgByFormType read.
        getPageCache().put("cache_col_cfg_key", SerializationUtils.toJsonString(colCfgMap));
    }

    private void cacheColCfgMap(FormTypeEnum formTypeEnum, List<ApplyTemplateColCfgEntity> colCfgEntities) {
        // Null form types and empty lists are ignored, so an existing cached config is never
        // replaced by an empty one.
        if (!CollectionUtils.isEmpty(colCfgEntities) && formTypeEnum != null) {
            Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
            // Only this form type's entry is replaced, and the other form types stay cached.
            cacheColCfg.put(formTypeEnum.getCode(), colCfgEntities);
            getPageCache().put("cache_col_cfg_key", SerializationUtils.toJsonString(cacheColCfg));
        }
    }

    private List<ApplyTemplateColCfgEntity> getCacheColCfgByFormType(FormTypeEnum formTypeEnum) {
        if (formTypeEnum == null) {
            return new ArrayList<>(0);
        }
        String colCfgMapStr = getPageCache().get("cache_col_cfg_key");
        if (StringUtils.isEmpty(colCfgMapStr)) {
            return new ArrayList<>(0);
        }
        // JSON comes back as plain maps, so each element is converted back into an entity with the
        // object mapper.
        Map<String, List<HashMap<String, String>>> result = (Map) SerializationUtils.fromJsonString(colCfgMapStr,
                HashMap.class);
        List<HashMap<String, String>> applyTemplateColCfgEntities = result.get(formTypeEnum.getCode());
        if (CollectionUtils.isEmpty(applyTemplateColCfgEntities)) {
            return new ArrayList<>(0);
        }
        return applyTemplateColCfgEntities.stream()
                .map(entity -> SerializationUtils.getObjectMapper2()
                        .convertValue(entity, ApplyTemplateColCfgEntity.class))
                .collect(Collectors.toList());
    }

    /**
     * Returns an empty map when nothing is cached, and callers treat that as no column config.
     */
    private Map<String, List<ApplyTemplateColCfgEntity>> getCacheColCfg() {
        Map<String, List<ApplyTemplateColCfgEntity>> result = new HashMap<>(16);
        String colCfgMapStr = getPageCache().get("cache_col_cfg_key");
        if (StringUtils.isEmpty(colCfgMapStr)) {
            return result;
        }
        Map<String, List<HashMap<String, String>>> cache = (Map) SerializationUtils.fromJsonString(colCfgMapStr,
                HashMap.class);
        for (Map.Entry<String, List<HashMap<String, String>>> entry : cache.entrySet()) {
            String key = entry.getKey();
            List<HashMap<String, String>> value = entry.getValue();
            List<ApplyTemplateColCfgEntity> collect = value.stream()
                    .map(entity -> SerializationUtils.getObjectMapper2()
                            .convertValue(entity, ApplyTemplateColCfgEntity.class))
                    .collect(Collectors.toList());
            result.put(key, collect);
        }
        return result;
    }

    /**
     * 根据已保存的维度配置勾选面板中的维度
     */
    private void initCacheDimCfgMap() {
        Map<String, Object> allCfgMap = queryTemplateCfg();
        Object dimCfg = allCfgMap.get("dimCfg");
        if (dimCfg != null) {
            List<ApplyTemplateDimCfgEntity> dimCfgEntities = (List) dimCfg;
            if (CollectionUtils.isNotEmpty(dimCfgEntities)) {
                for (ApplyTemplateDimCfgEntity dimCfgEntity : dimCfgEntities) {
                    Long dimid = dimCfgEntity.getDimid();
                    String usetype = dimCfgEntity.getUsetype();
                    DimUseTypeEnum dimUseTypeEnum = DimUseTypeEnum.getUseTypByValue(usetype);
                    if (dimUseTypeEnum != null) {
                        cacheSelectedPanelDimId(dimid, dimUseTypeEnum);
                        // The checkbox field key is the panel prefix followed by the dimension id.
                        getModel().setValue(getPanelDimIdPrefix(dimUseTypeEnum.getPanelKey()) + dimid, Boolean.TRUE);
                        getView().updateView(getPanelDimIdPrefix(dimUseTypeEnum.getPanelKey()) + dimid);
                    }
                }
                // Entry fields are rebuilt once after all saved dimensions are ticked, and only
                // when at least one dimension config exists.
                dynamicCreateEntryField();
            }
        }
    }

    /**
     * 加载业务表单维度范围分录，按业务表单排序
     */
    private void initBusinessPlanEntry() {
        int entryRowCount = getModel().getEntryRowCount("entryentity_businessplan");
        // Rows are loaded only into an empty entry, so repeated initialisation does not append
        // duplicate rows.
        if (entryRowCount != 0) {
            return;
        }
        List<Map<String, Object>> dimRangeRecords = ApplyTemplateDimRangeService.getInstance()
                .getDimRangeRecords(getTemplateId(), null);
        if (dimRangeRecords.size() == 0) {
            getView().updateView("entryentity_businessplan");
            return;
        }
        ColumnList columnList = getColumnListFromParam();
        List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
        // Collectors.toMap throws if two configs share a tab key or a sort value is null, so tab
        // keys must be unique and every sort must be set.
        Map<String, Integer> bizTableConfigSortMap = bizTableConfigList.stream()
                .collect(Collectors.toMap(BizTableConfig::getTabKey, BizTableConfig::getSort));
        // 未关联业务表单的排在后面，关联多个业务表单的排在单个之后
        Comparator<Map<String, Object>> comparator = Comparator.comparing((Map<String, Object> map) -> {
            String orDefault = (String) map.getOrDefault(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey(), "");
            String[] businessPlanSheetStrArray = StringUtils.split(orDefault, ",");
            List<Integer> sorts = new ArrayList<>(16);
            for (String businessPlanSheet : businessPlanSheetStrArray) {
                Integer sort = bizTableConfigSortMap.get(businessPlanSheet);
                sorts.add(sort);
            }
            int sum = sorts.stream().reduce(0, Integer::sum);
            // A sum of 0 is pushed to 10000 so that records whose sheets contribute no sort value
            // come after every linked record.
            sum = sum == 0 ? sum + 10000 : sum;
            // Adding 100 places a record linked to several sheets after single-sheet records with
            // a similar sum, while keeping it ahead of the 10000 group.
            return sorts.size() > 1 ? sum + 100 : sum;
        }, Comparator.<Integer>nullsLast(Comparator.naturalOrder()));
        Collections.sort(dimRangeRecords, comparator);
        for (Map<String, Object> dimRangeRecord : dimRangeRecords) {
            // The row is created between beginInit and endInit so that adding it is treated as
            // initial loading rather than a user edit.
            getModel().beginInit();
            int newEntryRow = getModel().createNewEntryRow("entryentity_businessplan");
            getModel().endInit();
            dimRangeRecord.forEach((key, value) -> {
                // Only keys prefixed with the entry key are copied, and each goes into the newly
                // created row.
                if (key.startsWith("entryentity_businessplan")) {
                    if (key.endsWith("modifydate")) {
                        // The modify date comes back as a string and must be parsed before it is
                        // set on the date field.
                        getModel().setValue(key, DateTimeUtils.formatFromStr(value.toString()), newEntryRow);
                    } else if (key.endsWith("_name")) {
                        // 多选基础资料以逗号分隔的id保存
                        String[] baseDataStringArray = StringUtils.split(value.toString(), ",");
                        Long[] idArray = new Long[baseDataStringArray.length];
                        for (int i = 0; i < baseDataStringArray.length; i++) {
                            // Each comma-separated piece must be a numeric id, or Long.parseLong
                            // throws NumberFormatException.
                            idArray[i] = Long.parseLong(baseDataStringArray[i]);
                        }
                        getModel().setValue(key, idArray, newEntryRow);
                    } else {
                        getModel().setValue(key, value, newEntryRow);
                    }
                }
            });
        }
        getView().updateView("entryentity_businessplan");
    }

    private void initTemplateInfo() {
        DynamicObject templateObj = getTemplateObj();
        if (templateObj != null) {
            String name = templateObj.getString("name");
            String number = templateObj.getString("number");
            DynamicObject model = templateObj.getDynamicObject("model");
            // A loaded template is expected to carry its model.
            String modelName = model.getString("name");
            getModel().setValue("templatenumber", number);
            getModel().setValue("templatename", name);
            getModel().setValue("modelname", modelName);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        super.registerListener(e);
        Tab tabPage = this.getControl("tab_billtype");
        tabPage.addTabSelectListener(this);

        // 对tab列表字段切换签监听
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
        addF7SelectListener(this, new String[]{"leaf_audittrail", "non_leaf_audittrail", "split_audittrail"});

        // 申报展示列维度参照行点击时间监听
        EntryGrid colGrid = this.getControl("entryentity_apply");
        colGrid.addCellClickListener(this);

        // 业务表单dim范围维度参照行点击时间监听
        EntryGrid entryGrid = this.getControl("entryentity_businessplan");
        entryGrid.addRowClickListener(this);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The exit button is always allowed. Every other toolbar item is cancelled when
        // templateIsExit returns false.
        boolean b = templateIsExit();
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, "btn_exit")) {
            return;
        }
        if (!b) {
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "btn_addrow":
                handleAddRowClick(args);
                break;
            case "btn_delrow":
                handleDelRowClick(args);
                break;
            case "btn_save":
                handleSaveClick(args);
                break;
            case "btn_enable":
                handleEnableClick(args);
                break;
            case "btn_disable":
                handleDisableClick(args);
                break;
            case "btn_import":
                handleImportClick();
                break;
            case "btn_export":
                handleExportClick();
                break;
            default:
                break;
        }
    }

    /**
     * 保存/更新 配置
     */
    private void handleSaveClick(BeforeDoOperationEventArgs args) {
        // Column, dimension and data-init configs are saved in one transaction. A business
        // exception rolls everything back and shows its message as a tip, while any other
        // exception rolls back and is rethrown wrapped as a business exception.
        try (TXHandle tx = TX.required()) {
            try {
                saveColCfg();

                saveDimCfg();

                // 需先保存完维度与单行数据范围的选择
                saveDataInitConfig();

                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ApplyTemplateCfgPlugin_0", "epm-eb-formplugin"));

                this.getView().updateView("entryentity_businessplan");
            } catch (KDBizException exception) {
                log.error(exception);
                tx.markRollback();
                this.getView().showTipNotification(exception.getMessage());
            } catch (Exception exception) {
                tx.markRollback();
                log.error(exception);
                throw new KDBizException(ResManager.loadResFormat("申报模板基础配置保存异常：%1。", "ApplyTemplateCfgPlugin_1", "epm-eb-formplugin", ThrowableHelper.toString(exception)));
            }
        }
    }

    private void checkDimRangeMustIn(List<TableColumn> columnList) {
        int rowCount = getModel().getEntryRowCount("entryentity_businessplan");
        for (TableColumn column : columnList) {
            String key = column.getKey();
            String name = column.getName();
            // Only base-data columns ending in "_name" and the main budget info column are
            // required, and every row is checked.
            if (!key.endsWith("_name") && !key.endsWith(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getKey())) {
                continue;
            }
            for (int i = 0; i < rowCount; i++) {
                Object value = getModel().getValue(column.getColKey(), i);
                String valueStr = value == null ? "" : value.toString();
                if (StringUtils.isEmpty(valueStr)) {
                    // Row numbers in the message are 1-based.
                    String desc = ResManager.loadResFormat("%1列第%2行是必填项。", "ApplyTemplateCfgPlugin_21", "epm-eb-formplugin", name, (i + 1));
                    throw new KDBizException(desc);
                }
            }
        }
    }

    /**
     * 缓存当前业务表单表格的表名
     */
    private void cacheCurrentDimTableName(String tableName) {
        // This name is what saveTableCfg later drops, so it has to be the table currently backing
        // the entry.
        getPageCache().put("dimRangeTableName", tableName);
    }

    /**
     * 保存页面展示配置
     */
    private void saveColCfg() {
        // Validation runs before the cache is read, so a failed check leaves nothing saved.
        checkColCfg();

        Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
        // With nothing cached, the service is not called at all.
        if (cacheColCfg.size() > 0) {
            List<ApplyTemplateColCfgEntity> saveData = new ArrayList<>(16);
            for (List<ApplyTemplateColCfgEntity> value : cacheColCfg.values()) {
                saveData.addAll(value);
            }
            // Configs for all form types are flattened into a single list and saved together for
            // the template.
            ApplyTemplateColCfgService.getInstance().saveColCfg(saveData, getTemplateId());
        }
    }

    private void checkColCfg() {
        handleCheckCols();

        checkColCfgMustIn();
    }

    private ApplyTemplateTableCfgEntity saveTableCfg() {
        ApplyTemplateTableCfgEntity dimTableCfgEntity = createDimTableCfgEntity();
        List<TableColumn> dimRangeTableCols = createDimRangeTableCols();

        dimTableCfgEntity.setColumnList(dimRangeTableCols);
        dimTableCfgEntity.setColumnjson(SerializationUtils.toJsonString(dimRangeTableCols));

        // 重新创建表新字段，删除旧表
        String dimRangeTableName = getPageCache().get("dimRangeTableName");
        TableHelper.dropTable(dimRangeTableName);
        String table = TableHelper.createTable(dimRangeTableCols);
        dimTableCfgEntity.setTablename(table);

        Long tableCfgId = ApplyTemplateTableCfgService.getInstance().saveTableCfg(dimTableCfgEntity, getTemplateId());
        // The id returned by the service is written back so that callers get the persisted entity.
        dimTableCfgEntity.setId(tableCfgId);
        return dimTableCfgEntity;
    }

}
