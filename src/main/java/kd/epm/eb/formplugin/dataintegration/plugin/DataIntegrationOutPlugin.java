/*
 * Backs the form for an output data integration plan, which maps the dimensions of a budget
 * dataset onto the fields of a target integration object. A target is either a table or entity
 * whose property list fills the metric and primary-key combos and the mapping rows, or a SERVICE
 * object on an EAS database link. For an EAS target, the rows come from a dimension list returned
 * by the eb_easlist modal, and that list is kept as JSON in the page cache. The deleteentry check
 * and save-time validation read that cache, so the EAS model must be chosen in the same page
 * session. On save, beforeDoSave validates the rows, calls DataIntegrationService.createOutPlan
 * with an id it generates when needed, and writes the plan's id, source object, trigger and table
 * name back to the model. Duplicate member mappings are collected into the base class's
 * dimToDimMappingIdMap.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationPlan;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.dataintegration.entity.EasDimension;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据集成表(输出方案)插件. <br/>
 */

public class DataIntegrationOutPlugin extends AbstractDataIntegrationPlugin {

    private static final Log log = LogFactory.getLog(DataIntegrationOutPlugin.class);

    /**
     * Field keys used below; only TARGETOBJ_KEY and SOURCESYS_KEY get F7 filters in
     * beforeF7Select, and EASMODEL_KEY is the button key handled in click.
     */
    private static final String TARGETOBJ_KEY = "targetobj";
    private static final String DIMMAPENTITY_KEY = "dimmapentity";
    private static final String DIMSOURCENAME_KEY = "dimsourcename";
    private static final String FIXEDMEMBER_KEY = "fixedmember";
    private static final String DIMMEMBMAP_KEY = "dimmembmap";
    private static final String SOURCESYS_KEY = "sourcesys";
    private static final String METRICFIELD_KEY = "srcsinglemetric";
    private static final String PKFIELD_KEY = "pkfield";
    private static final String EASMODEL_KEY = "easmodel";
    private static final String EASEDITSTATUS_KEY = "easeditstatus";

    /**
     * Action id given to the eb_easlist close callback; closedCallBack compares it ignoring case
     * to route the return data to easListCloseCallBack.
     */
    private static final String EASLIST_CLOSE = "easlist_close";

    /**
     * Page cache key for the JSON list of EAS dimensions; it stays empty until an EAS model is
     * picked in this page session, and getEasDimlistCache then yields an empty list.
     */
    private static final String EASDIMLIST_CACHE = "easdimlist_cache";

    /**
     * 注册F7选择监听和按钮点击监听
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Only these two F7 fields get the listener, so beforeF7Select adds filters for them and
        // for nothing else.
        this.addF7SelectListener(this, new String[]{TARGETOBJ_KEY, SOURCESYS_KEY,});
        this.addClickListeners(new String[]{
                EASMODEL_KEY, //EAS模型
        });
    }

    /**
     * 新建数据后事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject newDatasetObj = (DynamicObject) this.getModel().getValue("datasetid");
        // Passing FALSE keeps any dimsourcename values already on the rows and only rebuilds the
        // combo list from the dataset's dimensions; the datasetid change handler passes TRUE
        // instead.
        this.updateMapEntity4Dataset(newDatasetObj, Boolean.FALSE);
        // The integration range entry is refreshed with the same false flag used for the mapping
        // combo.
        updateIntegrationRangeEntry(false);
    }

    /**
     * 加载数据完毕后事件
     *
     * @param e
     */
    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        DynamicObject newDatasetObj = (DynamicObject) this.getModel().getValue("datasetid");
        // Combo items live on the control rather than in the saved data, so they are rebuilt after
        // each load exactly as after creation.
        this.updateMapEntity4Dataset(newDatasetObj, Boolean.FALSE);
        updateIntegrationRangeEntry(false);
    }

    /**
     * 重写按钮事件
     *
     * @param evt
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);


        // 处理按钮事件
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        if (EASMODEL_KEY.equals(key)) {
            showEasListPage();
        }
    }

    /**
     * 选择eas模型
     */
    private void showEasListPage() {
        // targetsys is filled in propertyChanged from the target object's group, so it is null
        // until a target object has been chosen.
        DynamicObject targetsys = (DynamicObject) this.getModel().getValue("targetsys");
        if (targetsys == null) {
            throw new KDBizException(ResManager.loadKDString("请选择目标集成对象。", "DataIntegrationOutPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        final FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("eb_easlist");
        // The close callback carries EASLIST_CLOSE so closedCallBack can tell this modal's result
        // apart from other callbacks.
        fsp.setCloseCallBack(new CloseCallBack(this, EASLIST_CLOSE));
        // The modal receives the target system's number as dsNumber.
        fsp.setCustomParam("dsNumber", targetsys.getString("number"));
        this.getView().showForm(fsp);
    }


    /**
     * 值更新事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propName = e.getProperty().getName();
        switch (propName) {
            case TARGETOBJ_KEY:
                // A new target object invalidates the metric field, the key field and every
                // mapping row, so all three are cleared before rebuilding. If these setValue calls
                // raise this event again, the METRICFIELD_KEY and PKFIELD_KEY branches skip blank
                // values and do nothing.
                final DynamicObject newTarObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                this.getModel().setValue(METRICFIELD_KEY, null);
                this.getModel().setValue(PKFIELD_KEY, null);
                this.getModel().deleteEntryData(DIMMAPENTITY_KEY);

                Long tarSysId = null;
                if (newTarObj != null) {
                    final DynamicObject tarSysObj = (DynamicObject) newTarObj.getDynamicObject("group");
                    if (tarSysObj != null) {
                        tarSysId = tarSysObj.getLong("id");
                    }
                    // 更新-源维度字段名称
                    this.updateDimMapEntity4TarObj(newTarObj);
                }
                // targetsys becomes null when the target is cleared or has no group.
                this.getModel().setValue("targetsys", tarSysId);

                // Must run after targetsys is set, because for non-table targets setTarVisible
                // calls getIscDatabaseType, which reads targetsys.
                setTarVisible();
                break;
            // Choosing a metric or key field rebuilds the mapping rows, but
            // updateDimMapEntity4TarObj only does so once both fields are filled.
            case METRICFIELD_KEY:
                final DynamicObject tarObj = (DynamicObject) this.getModel().getValue(TARGETOBJ_KEY);
                final String metricField = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isNotBlank(metricField)) {
                    this.updateDimMapEntity4TarObj(tarObj);
                }
                break;
            case PKFIELD_KEY:
                final DynamicObject tar = (DynamicObject) this.getModel().getValue(TARGETOBJ_KEY);
                final String pkField = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isNotBlank(pkField)) {
                    this.updateDimMapEntity4TarObj(tar);
                }
                break;
            case "datasetid":
                // TRUE clears dimsourcename on every row, since the old dimension numbers may not
                // exist in the newly chosen dataset.
                this.updateMapEntity4Dataset((DynamicObject) e.getChangeSet()[0].getNewValue(), Boolean.TRUE);
                updateIntegrationRangeEntry(true);
                break;
            // The combo value is the dimension number, copied into dimsource. A new source
            // dimension drops the row's member mapping and fixed-member flag, which belonged to
            // the previous choice.
            case DIMSOURCENAME_KEY:
                Object newValueSrcName = e.getChangeSet()[0].getNewValue();
                final int rowIndex = e.getChangeSet()[0].getRowIndex();
                if (newValueSrcName != null) {
                    this.getModel().setValue("dimsource", newValueSrcName, rowIndex);
                    this.getModel().setValue(DIMMEMBMAP_KEY, null, rowIndex);
                    this.getModel().setValue(FIXEDMEMBER_KEY, Boolean.FALSE, rowIndex);
                } else {
                    this.getModel().setValue("dimsource", null, rowIndex);
                }
                break;
            case FIXEDMEMBER_KEY:
                // A row uses either a fixed member number or a source dimension with a member
                // mapping. Ticking the flag clears the mapping and the source name, and enables
                // manual entry in dimmembnum. Clearing the source name re-enters the
                // DIMSOURCENAME_KEY branch with null, which empties dimsource.
                final Boolean fixedmember = (Boolean) e.getChangeSet()[0].getNewValue();
                final int rowIndexFixedmember = e.getChangeSet()[0].getRowIndex();
                if (fixedmember != null && fixedmember.equals(Boolean.TRUE)) {
                    this.getModel().setValue(DIMMEMBMAP_KEY, null, rowIndexFixedmember);
                    this.getModel().setValue(DIMSOURCENAME_KEY, null, rowIndexFixedmember);
                    this.getView().setEnable(Boolean.TRUE, rowIndexFixedmember, new String[]{"dimmembnum"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, rowIndexFixedmember, new String[]{"dimmembnum"});
                    this.getModel().setValue("dimmembnum", null, rowIndexFixedmember);
                }
                break;
            case DIMMEMBMAP_KEY:
                // Picking a mapping unticks fixedmember, whose false branch then disables and
                // clears dimmembnum.
                final Object newDimmebMap = e.getChangeSet()[0].getNewValue();
                final int rowIndexMap = e.getChangeSet()[0].getRowIndex();
                if (newDimmebMap != null) {
                    this.getModel().setValue(FIXEDMEMBER_KEY, Boolean.FALSE, rowIndexMap);
                    DynamicObject dynamicObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
                    String dimNum = null;
                    // viewId stays 0 when the mapping's sourcesysinfo JSON has no view key.
                    Long viewId = 0L;
                    if (dynamicObject != null) {
                        String sourcesysinfo = dynamicObject.getString("sourcesysinfo");
                        if (StringUtils.isNotEmpty(sourcesysinfo)) {
                            Map map = JSON.parseObject(sourcesysinfo, Map.class);
                            if (map.containsKey("view")) {
                                viewId = IDUtils.toLong(map.get("view"));
                            }

                            if (map.containsKey("dim")) {
                                // The dim entry of sourcesysinfo holds a dimension id, resolved
                                // through the model cache to get its number.
                                Dimension dim = getIModelCacheHelper().getDimension(IDUtils.toLong(map.get("dim")));
                                if (dim != null) {
                                    dimNum = dim.getNumber();
                                }
                            }
                        }
                    }

                    // The dimension number and view id go to the base class's range-entry handling
                    // only when the dimension resolved; otherwise nothing else happens.
                    if (StringUtils.isNotEmpty(dimNum)) {
                        this.clearIntegrationRangeEntryWhenViewChange(dimNum, viewId);
                    }
                }
                break;
            default:
                break;
        }

    }


    /**
     * 更新-源维度字段名称
     *
     * @param newDatasetObj
     * @param needClear
     */
    private void updateMapEntity4Dataset(final DynamicObject newDatasetObj, boolean needClear) {
        final IDataModel dataModel = this.getModel();
        int dimMampEntityRowCount;
        int index;
        // When clearing, each row's dimsourcename is set to null, which through propertyChanged
        // also empties dimsource.
        if (needClear) {
            dimMampEntityRowCount = dataModel.getEntryRowCount(DIMMAPENTITY_KEY);
            for (index = 0; index < dimMampEntityRowCount; ++index) {
                dataModel.setValue("dimsourcename", null, index);
            }
        }

        final List<ComboItem> itemList = new ArrayList<>(10);
        // With no dataset the combo is set to an empty list, so no source dimension can be chosen.
        if (null != newDatasetObj) {
            final IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            final List<Dimension> dims = cacheHelper.getDimensionList(newDatasetObj.getLong("id"));
            for (final Dimension dim : dims) {
                final String name = dim.getName();
                final String number = dim.getNumber();
                // The combo shows the dimension name and stores the dimension number.
                final ComboItem item = new ComboItem(new LocaleString(name), number);
                itemList.add(item);
            }
        }

        final ComboEdit dimCombo = (ComboEdit) this.getControl("dimsourcename");
        dimCombo.setComboItems(itemList);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        String operation = ((FormOperate) args.getSource()).getOperateKey();
        // Deleting a mapping row of an EAS service target is cancelled when the page cache has no
        // EAS dimension list, for example on a reopened plan before the EAS model is chosen again.
        if ("deleteentry".equals(operation)) {// 明细删除时，二开单据要重新调用接口获取维度，值存在页面缓存中
            DynamicObject tarObj = (DynamicObject) this.getModel().getValue("targetobj");
            String tarType = tarObj.getString("type");
            String iscDatabaseType = getIscDatabaseType();
            if ("SERVICE".equalsIgnoreCase(tarType) && "eas".equalsIgnoreCase(iscDatabaseType)) {
                List<EasDimension> easDimlistCache = getEasDimlistCache();
                if (easDimlistCache.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法删除行，原因：编辑时删除行必须重新选择EAS模型。", "DataIntegrationOutPlugin_2", "epm-eb-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }

    }

    /**
     * 保存前事件
     */
    @Override
    protected void beforeDoSave() {
        super.beforeDoSave();

        // 校验目标集成对象
        final Long tarObjId = (Long) this.getPropValueOfF7Obj("targetobj", "id");
        if (this.getSelectedTarObjIds().contains(tarObjId)) {
            throw new KDBizException(ResManager.loadKDString("目标集成对象已在其他集成方案中被选择。", "DataIntegrationOutPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

        // 基础校验
        baseValidate();

        // 获取维度映射：源/目标
        final DynamicObjectCollection dimMaperList = this.getModel().getEntryEntity(DIMMAPENTITY_KEY);
        // 度量值字段
        final String metricField = (String) this.getModel().getValue(METRICFIELD_KEY);
        // 主键字段
        final String pkField = (String) this.getModel().getValue(PKFIELD_KEY);
        final DynamicObject tarObj = (DynamicObject) this.getModel().getValue("targetobj");

        String tarType = tarObj.getString("type");
        String iscDatabaseType = this.getIscDatabaseType();
        // Save proceeds for an EAS service target, or for a target whose metric and key fields are
        // both filled and differ. Any other case ends in the exception below.
        if (("SERVICE".equalsIgnoreCase(tarType) && "eas".equalsIgnoreCase(iscDatabaseType)) // 二开单据
                || (!StringUtils.isAnyBlank(metricField, pkField) // 连接单表和实体单据
                && !metricField.equals(pkField))) {
            // 校验维度范围定义信息
            checkInterRangeInfo();

            // 校验维度下的视图是否有多个
            checkDimView();

            // A new record has id 0 or null. A global id is generated first so the plan created
            // below and this form share the same id, which is written back at once.
            Long id = (Long) this.getModel().getValue("id");
            if (null == id || id == 0) {
                id = DBServiceHelper.genGlobalLongId();
            }

            // createOutPlan takes the current mapping rows and the two field names. The plan it
            // returns supplies the source object, trigger id and table name stored on the form.
            DataIntegrationPlan plan = DataIntegrationService
                    .getInstance()
                    .createOutPlan(id, this.getModelId(), this.getDatasetId(),
                            (Long) this.getPropValueOfF7Obj(SOURCESYS_KEY, "id"),
                            tarObjId, dimMaperList, metricField, pkField);

            this.getModel().setValue("id", id);
            this.getModel().setValue("sourceobj", plan.getSrcObjId());
            this.getModel().setValue("triggerid", plan.getTriggerId());
            this.getModel().setValue("tablename", plan.getTableName());


        } else {
            throw new KDBizException(ResManager.loadKDString("度量值字段和主键字段不能相同。", "DataIntegrationOutPlugin_12", "epm-eb-formplugin", new Object[0]));
        }


    }

    /**
     * 数据完整性校验
     */
    private void baseValidate() {
        // getDataEntity(true) includes the entry rows, so the mapping collection below is
        // complete.
        final DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE.booleanValue());


        final DynamicObjectCollection dimMapInfo = dataEntity.getDynamicObjectCollection(DIMMAPENTITY_KEY);
        // Each row needs a source dimension or a fixed member number. The first row with neither
        // stops the save.
        for (DynamicObject row : dimMapInfo) {
            String dimsource = row.getString("dimsource");
            String dimmembnum = row.getString("dimmembnum");
            Long dimMemMapId = row.getLong("dimmembmap_id");
            if (StringUtils.isBlank(dimsource) && StringUtils.isBlank(dimmembnum)) {
                throw new KDBizException(ResManager.loadKDString("维度映射分录有行未选择源维度且未输入指定维度成员。", "DataIntegrationOutPlugin_3", "epm-eb-formplugin", new Object[0]));
            }
            // dimMemMapId不是日期和非成员区域的才进行重复性校验
            if (!View.NoViewDimNums.contains(dimsource) && IDUtils.isNotEmptyLong(dimMemMapId)) {
                // Groups the member-mapping ids by the row's source dimension into a map
                // declared in the base class.
                dimToDimMappingIdMap.computeIfAbsent(dimsource, e -> new HashSet<>(16)).add(dimMemMapId);
            }
        }

        DynamicObject tarObj = (DynamicObject) this.getModel().getValue("targetobj");
        String tarType = tarObj.getString("type");
        String iscDatabaseType = this.getIscDatabaseType();
        // For an EAS service target, the rows must cover the Account, Metric, BudgetPeriod,
        // Version and Currency dimensions, checked in that order; the first one missing stops the
        // save.
        if ("SERVICE".equalsIgnoreCase(tarType) && "eas".equalsIgnoreCase(iscDatabaseType)) {
            if (!dimMapInfo.stream().anyMatch((e) -> {
                return SysDimensionEnum.Account.getNumber().equals(e.getString("dimsource"));
            })) {
                throw new KDBizException(ResManager.loadKDString("源维度必须选择科目维度。", "DataIntegrationOutPlugin_4", "epm-eb-formplugin", new Object[0]));
            }

            if (!dimMapInfo.stream().anyMatch((e) -> {
                return SysDimensionEnum.Metric.getNumber().equals(e.getString("dimsource"));
            })) {
                throw new KDBizException(ResManager.loadKDString("源维度必须选择度量维度。", "DataIntegrationOutPlugin_5", "epm-eb-formplugin", new Object[0]));
            }

            if (!dimMapInfo.stream().anyMatch((e) -> {
                return SysDimensionEnum.BudgetPeriod.getNumber().equals(e.getString("dimsource"));
            })) {
                throw new KDBizException(ResManager.loadKDString("源维度必须选择预算期间维度。", "DataIntegrationOutPlugin_6", "epm-eb-formplugin", new Object[0]));
            }

            if (!dimMapInfo.stream().anyMatch((e) -> {
                return SysDimensionEnum.Version.getNumber().equals(e.getString("dimsource"));
            })) {
                throw new KDBizException(ResManager.loadKDString("源维度必须选择版本维度。", "DataIntegrationOutPlugin_7", "epm-eb-formplugin", new Object[0]));
            }

            if (!dimMapInfo.stream().anyMatch((e) -> {
                return SysDimensionEnum.Currency.getNumber().equals(e.getString("dimsource"));
            })) {
                throw new KDBizException(ResManager.loadKDString("源维度必须选择币种维度。", "DataIntegrationOutPlugin_8", "epm-eb-formplugin", new Object[0]));
            }
            // Every row that has a source dimension must also have a member mapping. The error
            // message names the row by its dimsourcename.
            for (DynamicObject row : dimMapInfo) {
                String dimsourcename = row.getString("dimsourcename");
                String dimsource = row.getString("dimsource");
                if (StringUtils.isNotBlank(dimsource)) {
                    DynamicObject dimmembmap = row.getDynamicObject("dimmembmap");
                    if (dimmembmap == null) {
                        throw new KDBizException(ResManager.loadResFormat("%1的成员映射不能为空。", "DataIntegrationOutPlugin_new_01", "epm-eb-formplugin", new Object[]{dimsourcename}));
                    }
                }
            }
        }

        if ("eas".equalsIgnoreCase(iscDatabaseType) && "SERVICE".equalsIgnoreCase(tarType)) { // 保存时，二开单据重新校验
            // This cross-check runs only for a plan not yet saved (id 0), and it uses the EAS
            // dimension list in the page cache. If the cache is empty, both maps are empty and
            // nothing is reported.
            if (this.getModel().getValue("id").equals(0L)) {
                List<EasDimension> easDimlist = this.getEasDimlistCache();

                // Keys each EAS dimension by its dimnumber, keeping the first when two share one.
                Map<String, EasDimension> dimnumberMap = easDimlist.stream().collect(Collectors.toMap(EasDimension::getDimnumber, e -> e, (v1, v2) -> v1));
                Set<String> dimtargetSet = dimMapInfo.stream().map(e -> e.getString("dimtarget")).collect(Collectors.toSet());
                // Keeps the EAS entries whose srcnumber appears as a row's dimtarget, the value
                // updateDimMapEntity4Eas wrote into each row.
                List<EasDimension> dimMapperList = easDimlist.stream().filter((e) -> {
                    return dimtargetSet.contains(e.getSrcnumber());
                }).collect(Collectors.toList());
                // Two mapped entries with the same dimnumber stop the save. Example: cache A(src
                // a, dim X), B(src b, dim X), C(src c, dim Y). Rows targeting a, b and c collide
                // on X and report a---b.
                Map<String, EasDimension> dimnumberMapperMap = dimMapperList.stream().collect(Collectors.toMap(EasDimension::getDimnumber, (e) -> {
                    return e;
                }, (v1, v2) -> {
                    throw new KDBizException(ResManager.loadResFormat("存在维度重复成员：%1---%2。", "DataIntegrationOutPlugin_10_repair", "epm-eb-formplugin", new Object[]{v1.getSrcnumber(), v2.getSrcnumber()}));
                }));

                // 每个EAS维度都必须有映射
                for (Map.Entry<String, EasDimension> entry : dimnumberMap.entrySet()) {
                    String dimnumber = entry.getKey();
                    EasDimension easDimension = entry.getValue();
                    if (!dimnumberMapperMap.containsKey(dimnumber)) {
                        throw new KDBizException(ResManager.loadResFormat("缺少EAS维度映射:%1。", "DataIntegrationOutPlugin_11_repair", "epm-eb-formplugin", new Object[]{easDimension.getDimname()}));
                    }
                }
            }
        }
    }

    /**
     * 绑定数据后事件
     *
     * @param ent
     */
    @Override
    public void afterBindData(final EventObject ent) {
        super.afterBindData(ent);
        final DynamicObject tarObj = (DynamicObject) this.getModel().getValue("targetobj");
        // Only a saved plan (id not 0) gets its field combos rebuilt from the target object and
        // its per-row dimmembnum enable state restored; a new form has no rows to restore.
        if (!getModel().getValue("id").equals(0L)) {
            this.checkTarObjChange(tarObj);

            this.setTarDimMemberEnable();
        }
        setTarVisible();

        // The integration range entry is bound after visibility is set, and this happens for new
        // and saved plans alike.
        interRangeEntryBindData();
    }

    /**
     * Enable state is held by the view, not the data, so it is reapplied per row: dimmembnum is
     * editable only where fixedmember is ticked.
     */
    private void setTarDimMemberEnable() {
        DynamicObjectCollection dimMaperList = this.getModel().getEntryEntity("dimmapentity");
        for (int i = 0; i < dimMaperList.size(); i ++) {
            DynamicObject mapper = (DynamicObject) dimMaperList.get(i);
            boolean fixedmember = mapper.getBoolean("fixedmember");
            if (fixedmember) {
                getView().setEnable(Boolean.TRUE, i, new String[]{"dimmembnum"});
            } else {
                getView().setEnable(Boolean.FALSE, i, new String[]{"dimmembnum"});

            }
        }
    }

    /**
     * 检查目标集成对象元数据的变化
     *
     * @param tarObj
     */
    private void checkTarObjChange(final DynamicObject tarObj) {
        // Only table and entity targets have a property list to refill the metric and key combos.
        // SERVICE targets return at once.
        final String tarType = tarObj.getString("type");
        if (!"TABLE".equalsIgnoreCase(tarType) && !"ENTITY".equalsIgnoreCase(tarType)) {
            return;
        }

        // 获取维度映射分录
        getModel().getEntryEntity(DIMMAPENTITY_KEY);

        // 获取目标集成对象属性信息
        final DynamicObjectCollection props = tarObj.getDynamicObjectCollection("prop_entryentity");

        this.setComboList(props);
    }

    /**
     * 更新维度映射
     *
     * @param newTarObj
     */
    private void updateDimMapEntity4TarObj(DynamicObject newTarObj) {
            /*
              获取目标集成对象属性信息
             */
        if (null == newTarObj) {
            // A cleared target leaves the combos and rows as they are.
            return;
        }
        // 再次加载目标对象
        newTarObj = BusinessDataServiceHelper.loadSingle(newTarObj.getLong("id"),
                "isc_metadata_schema");

        // 获取目标集成对象后检查类型：实体单据和单表
        final String tarType = newTarObj.getString("type");
        if (!"TABLE".equalsIgnoreCase(tarType) && !"ENTITY".equalsIgnoreCase(tarType)) {
            return;
        }

        // 更新-度量值/主键字段下拉列表
        final DynamicObjectCollection props = newTarObj.getDynamicObjectCollection("prop_entryentity");
        this.setComboList(props);

        final String metricField = (String) this.getModel().getValue(METRICFIELD_KEY);
        final String pkField = (String) this.getModel().getValue(PKFIELD_KEY);

        if (StringUtils.isAnyBlank(metricField, pkField))
            return;

        // Equal fields only raise a short tip here; beforeDoSave is where they are refused.
        if (metricField.equals(pkField)) {
            this.getView().showTipNotification(ResManager.loadKDString("度量值字段和主键字段不能相同。", "DataIntegrationOutPlugin_12", "epm-eb-formplugin", new Object[0]), 1500);
        }

        // 排除
        if (StringUtils.isAnyBlank(metricField, pkField))
            return;

        // The metric and key fields are not dimensions, so they are excluded from the rows.
        // Example: props amount, pk, org, period with metric amount and key pk give two rows, org
        // and period.
        final Set<String> excludeField = new HashSet<>(Arrays.asList(metricField, pkField));

        final IDataModel dataModel = this.getModel();
        // 删除维度映射
        dataModel.deleteEntryData(DIMMAPENTITY_KEY);

        // 更新-源维度字段分组信息
        dataModel.batchCreateNewEntryRow(DIMMAPENTITY_KEY, props.size() - excludeField.size());
        int rowIdx = 0;
        for (int i = 0; i < props.size(); i++) {
            final DynamicObject prop = (DynamicObject) props.get(i);
            final String name = prop.getString("prop_label");
            final String number = prop.getString("prop_name");
            if (excludeField.contains(number))
                continue;

            dataModel.setValue("dimtarget", number, rowIdx);
            dataModel.setValue("dimtargetname", name, rowIdx);
            // New rows start with fixedmember unticked, so dimmembnum is disabled to match.
            this.getView().setEnable(Boolean.FALSE, rowIdx, new String[]{"dimmembnum"});
            rowIdx++;
        }
        this.getView().updateView(DIMMAPENTITY_KEY);
    }


    /**
     * Builds one mapping row per EAS dimension, in list order. dimtarget gets the EAS srcnumber,
     * which is what baseValidate later matches against the cached list.
     */
    private void updateDimMapEntity4Eas(List<EasDimension> easDimensions) {
        final IDataModel dataModel = this.getModel();
        // 删除维度映射
        dataModel.deleteEntryData(DIMMAPENTITY_KEY);

        // 更新-源维度字段分组信息
        dataModel.batchCreateNewEntryRow(DIMMAPENTITY_KEY, easDimensions.size());
        int rowIdx = 0;
        for (int i = 0; i < easDimensions.size(); i++) {
            final EasDimension easDim = easDimensions.get(i);
            final String name = easDim.getDimname();
            final String number = easDim.getSrcnumber();

            dataModel.setValue("dimtarget", number, rowIdx);
            dataModel.setValue("dimtargetname", name, rowIdx);
            rowIdx++;
        }
        this.getView().updateView(DIMMAPENTITY_KEY);
    }


    /**
     * 更新-度量值/主键字段下拉列表
     *
     * @param props
     */
    private void setComboList(final DynamicObjectCollection props) {
        // Both combos get the same item list, so either field may be any property of the target
        // object.
        final List<ComboItem> comboList = this.getComboList(props);
        final ComboEdit metricFieldCombo = (ComboEdit) this.getControl("srcsinglemetric");
        metricFieldCombo.setComboItems(comboList);

        final ComboEdit pkFieldCombo = (ComboEdit) this.getControl("pkfield");
        pkFieldCombo.setComboItems(comboList);
    }

    /**
     * 根据目标对象是否是二开单据设置
     */
    private void setTarVisible() {
        final DynamicObject tarObj = (DynamicObject) this.getModel().getValue(TARGETOBJ_KEY);
        // With no target object, all four target-specific fields are hidden.
        if (tarObj == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"pkfield", "srcsinglemetric", "easmodel", "easeditstatus"});
            return;
        }
        final String tarType = tarObj.getString("type");
        if ("TABLE".equalsIgnoreCase(tarType) || "ENTITY".equalsIgnoreCase(tarType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"pkfield", "srcsinglemetric"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"easmodel", "easeditstatus"});
        } else {
            // Any target that is neither a table nor an entity must sit on an EAS database link.
            // Otherwise the EAS fields are hidden and an error is raised.
            final String databaseType = this.getIscDatabaseType();
            if (!"eas".equalsIgnoreCase(databaseType)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"easmodel", "easeditstatus"});
                throw new KDBizException(ResManager.loadKDString("目标集成对象不是EAS系统对象，请重新选择。", "DataIntegrationOutPlugin_13", "epm-eb-formplugin", new Object[0]));
            }

            // EAS targets use no key field, so it is emptied before the key and metric fields are
            // hidden and the EAS model fields are shown.
            this.getModel().setValue(PKFIELD_KEY, null);
            this.getView().setVisible(Boolean.TRUE, new String[]{"easmodel", "easeditstatus"});
            this.getView().setVisible(Boolean.FALSE, new String[]{PKFIELD_KEY, METRICFIELD_KEY});
        }
    }

    private String getIscDatabaseType() {
        // Follows targetsys to its isc_data_source record, then to its dblink, then to the
        // isc_database_link record, and returns that record's database_type. Any failure along the
        // chain, including a missing target system, is logged and surfaces as the single
        // connection-error message.
        try {
            //目标集成系统
            final DynamicObject targetSys = (DynamicObject) this.getModel().getValue("targetsys");
            if (targetSys == null) {
                throw new KDBizException(ResManager.loadKDString("请选择目标集成对象。", "DataIntegrationOutPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
            // 加载目标集成系统数据源
            DynamicObject iscDataSource = BusinessDataServiceHelper
                    .loadSingle(targetSys.getLong("id"), "isc_data_source");

            // 根据数据源-数据库链接元数据加载对象
            DynamicObject dblink = iscDataSource.getDynamicObject("dblink");
            DynamicObject iscDbLink = BusinessDataServiceHelper.loadSingle(dblink.getLong("id"), "isc_database_link");


            // 返回数据库连接类型
            return iscDbLink.getString("database_type");
        } catch (Exception e) {
            log.error("服务连接异常,请检查。" + e.getMessage(), e);
            throw new KDBizException(ResManager.loadKDString("服务连接异常，请检查。", "DataIntegrationOutPlugin_16", "epm-eb-formplugin", new Object[0]));
        }
    }

    private List<ComboItem> getComboList(final DynamicObjectCollection props) {
        // Each item shows prop_label and stores prop_name, so the metric and key values are
        // property names.
        final List<ComboItem> itemList = new ArrayList<>(props.size());
        for (final DynamicObject prop : props) {
            final String name = prop.getString("prop_label");
            final String number = prop.getString("prop_name");
            final ComboItem item = new ComboItem(new LocaleString(name), number);
            itemList.add(item);
        }
        return itemList;
    }

    /**
     * F7选择前置事件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        final String propKey = beforeF7SelectEvent.getProperty().getName();
        final ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        final ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
        switch (propKey) {
            case TARGETOBJ_KEY:
                // Target objects are limited to TABLE and SERVICE types, and objects already used
                // by another output plan of this dataset are hidden.
                filterParameter.getQFilters().add(new QFilter("type", "in", Arrays.asList("TABLE", "SERVICE")));
                filterParameter.getQFilters().add(new QFilter("id", "not in", this.getSelectedTarObjIds()));
                break;
            case SOURCESYS_KEY:
                // Source systems are limited to data sources whose database link type is self.
                filterParameter.getQFilters().add(new QFilter("dblink.database_type", "=", "self"));
                break;
            default:
                break;
        }
    }

    /**
     * 获取已在其他方案中选择的目标集成对象ID
     *
     * @return
     */
    private Set<Long> getSelectedTarObjIds() {
        final Set<Long> tarObjIds = Sets.newHashSetWithExpectedSize(20);

        // Collects the target objects of the other output plans on the same dataset. A saved
        // plan's own id is excluded, while a new plan (id 0) compares against all of them.
        final QFBuilder qfBuilder = new QFBuilder("datasetid", "=", this.getDatasetId());
        qfBuilder.add(new QFilter("type", "=", "output"));

        final Long id = (Long) this.getModel().getValue("id");
        if (!id.equals(0L)) {
            qfBuilder.add("id", "!=", id);
        }

        // 查询
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_integration", "targetobj", qfBuilder.toArrays(), null)) {
            while (dataSet.hasNext()) {
                tarObjIds.add(dataSet.next().getLong("targetobj"));
            }
        }

        return tarObjIds;
    }

    /**
     * 窗口关闭回调事件
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        final String actionId = evt.getActionId();

        if (EASLIST_CLOSE.equalsIgnoreCase(actionId)) { //选择EAS模型
            easListCloseCallBack(evt);
        }
    }

    /**
     * 选择EAS模型回调事件
     *
     * @param evt
     */
    protected void easListCloseCallBack(ClosedCallBackEvent evt) {
        // The modal returns a JSON string holding easModel and dimList, where dimList is itself a
        // JSON array of EAS dimensions. A null or blank return means the modal was closed without
        // a choice, and nothing changes.
        Object returnData = evt.getReturnData();
        if (returnData == null || StringUtils.isBlank(returnData.toString()))
            return;
        Map<String, Object> returnMap = SerializationUtils.fromJsonString((String) returnData, Map.class);
        String dimJson = (String) returnMap.get("dimList");
        List<EasDimension> easDimensions = SerializationUtils.fromJsonStringToList(dimJson, EasDimension.class);
        String easModel = (String) returnMap.get("easModel");
        // The EAS model is stored even when the dimension list is empty. In that case the rows and
        // the page cache keep their previous contents.
        this.getModel().setValue("easModel", easModel);
        if (CollectionUtils.isEmpty(easDimensions)) {
            return;
        }
        // Rows must be rebuilt before enable states are reapplied. The list is then cached for the
        // deleteentry check and the save-time cross-check.
        updateDimMapEntity4Eas(easDimensions);
        this.setTarDimMemberEnable();
        setEasDimlistCache(easDimensions);
    }

    private void setEasDimlistCache(List<EasDimension> easDimensions) {
        this.getPageCache().put(EASDIMLIST_CACHE, SerializationUtils.toJsonString(easDimensions));
    }

    /**
     * Returns an empty list when no EAS model was picked in this page session, which both callers
     * treat as no cached dimensions.
     */
    private List<EasDimension> getEasDimlistCache() {
        String dimlistJson = this.getPageCache().get(EASDIMLIST_CACHE);
        if (StringUtils.isBlank(dimlistJson)) {
            return Collections.EMPTY_LIST;
        }
        List<EasDimension> easDimensions = (List) SerializationUtils.fromJsonStringToList(dimlistJson, EasDimension.class);
        return easDimensions;
    }

    @Override
    List<Dimension> getIntegrationRangeDimensions() {
        // Without a dataset there are no dimensions to offer for the integration range.
        long datasetId = getDatasetId();
        if (IDUtils.isEmptyLong(datasetId)) {
            return new ArrayList(0);
        }
        return getIModelCacheHelper().getDimensionList(datasetId);
    }

    @Override
    DataIntegrationType getDataIntegrationType() {
        return DataIntegrationType.OUTPUT;
    }

    @Override
    QFilter getDimMappingFilter() {
        // The mapping F7 needs the row's source dimension first; without it a tip is shown and
        // null is returned. Null is also returned when the number is not in the model cache.
        String dimNum = (String) this.getModel().getValue("dimsource");
        if (StringUtils.isEmpty(dimNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源字段名称。", "DataIntegrationPlugin_11", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(dimNum);

        if (dimension == null) {
            return null;
        }

        Long modelId = this.getModelId();
        Long datasetId = this.getDatasetId();
        Long dimensionId = dimension.getId();
        // The filter covers the model, the dataset, the dimension's id and the views that the
        // dataset uses for this dimension number.
        List<Long> viewId = modelCacheHelper.getViewGroupViewsByDataSetAndDimNumber(datasetId, dimNum);

        return EASDataIntegrationUtil.getEbDimMemberMapFilter(modelId, datasetId, dimensionId, viewId);
    }

    @Override
    String getDimMappingFieldKey() {
        // Literal strings equal to DIMMEMBMAP_KEY and DIMMAPENTITY_KEY; keep them in step with
        // those constants.
        return "dimmembmap";
    }

    @Override
    String getDimMappingEntryKey() {
        return "dimmapentity";
    }

    @Override
    Long getDimMappingEntryView(String dimnumber) {
        // Returns the view id from the sourcesysinfo of the member mapping on the first row whose
        // dimsource matches. It returns 0 when there are no rows, no matching row, no mapping, or
        // no view key.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DIMMAPENTITY_KEY);

        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(entryEntity)) {
            return 0L;
        }

        Optional<DynamicObject> bcmdimtarnumber = entryEntity.stream().filter(
                x -> dimnumber.equals(x.getString("dimsource"))).findFirst();

        if (bcmdimtarnumber.isPresent()) {
            DynamicObject dynamicObject = bcmdimtarnumber.get();
            DynamicObject bcmdimmemmap = dynamicObject.getDynamicObject(DIMMEMBMAP_KEY);
            if (bcmdimmemmap != null) {
                String info = bcmdimmemmap.getString("sourcesysinfo");
                if (StringUtils.isNotEmpty(info)) {
                    Map<String, Object> map = JSON.parseObject(info, Map.class);
                    if (map.containsKey("view")) {
                        return IDUtils.toLong(map.get("view"));
                    }
                }
            }
        }

        return 0L;
    }

    @Override
    Long getpointTarEntryView(String dimnumber) {
        return null;
    }
}
