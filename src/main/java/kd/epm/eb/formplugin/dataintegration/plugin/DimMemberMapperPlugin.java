/*
 * Drives a form that maps members of a dimension in a source model to members of a dimension in a
 * different target model, kept as entry rows of source and target number, name and enabled state.
 * Header pickers cascade: changing a model clears its dimension, and changing a dimension clears
 * its view and the whole mapping entry. Each picker's list is filtered by the choices already
 * made. Row members are picked through a member selector whose close callback writes name and
 * number back to the current row. Excel export writes the rows into a template, while import opens
 * a modal upload form whose result is merged into the rows; saving is gated by number, name, entry
 * and duplicate-member checks.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.dataintegration.entity.ModelDimMemberMapObj;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * 维度映射插件
 */
public class DimMemberMapperPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {


    /**
     * 源体系
     */
    private final static String SRCMODEL_KEY="srcmodel";

    /**
     * 目标体系
     */
    private final static String TARMODEL_KEY="tarmodel";


    /**
     * 源维度
     */
    private final static String SRCDIM_KEY="srcdim";


    /**
     * 源维度视图
     */
    private final static String SRCDIMVIEW_KEY="srcdimview";

    /**
     * 目标维度
     */
    private final static String TARDIM_KEY="tardim";

    /**
     * 目标维度视图
     */
    private final static String TARDIMVIEW_KEY="tardimview";

    /**
     * 映射关系
     */
    private final static String MEMBERMAPENTITY_KEY="membermapentity";

    /**
     * Entry field that shows the chosen source member's name; clicking it opens the member
     * selector, and the matching number is kept in srcmembernumber on the same row.
     */
    private final static String SRCMEMBERNAME_KEY="srcmembername";

    /**
     * Entry field that shows the chosen target member's name; it works like the source field, but
     * its selector allows only leaf members, and the number is kept in tarmembernumber.
     */
    private final static String TARMEMBERNAME_KEY="tarmembername";


    /**
     * Name of the number property, read from dimension records and used as the field for number
     * filters in the pickers.
     */
    private final static String NUMBER = "number";



    /**
     * Dimension numbers left out of both dimension pickers through a not_in filter, so
     * BudgetPeriod and Version cannot be chosen as source or target dimension.
     */
    private static List<String> enableDims = Arrays.asList("BudgetPeriod","Version");



    /**
     * Wires toolbar clicks for import and export, the pre-open filters on the model, dimension and
     * view pickers, and the click handlers on the two member-name fields that open the member
     * selector.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 工具栏
        this.addItemClickListeners("toolbarap", "advcontoolbarap1");
        // 绑定F7选择前事件
        this.addF7SelectListener(TARMODEL_KEY,SRCDIM_KEY,SRCDIMVIEW_KEY,TARDIM_KEY,TARDIMVIEW_KEY);
        // 绑定控件点击事件
        this.addClickListeners(SRCMEMBERNAME_KEY, TARMEMBERNAME_KEY);
    }



    /**
     * Attaches this plugin as the before-F7 listener of each named basedata control; a key with no
     * matching control on the form is skipped rather than failing.
     */
    private void addF7SelectListener(String... keys){
        for(String key : keys){
            final BasedataEdit basedataEdit = this.getControl(key);
            if(basedataEdit != null){
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // For a new record the source model comes from the opener's modelId custom parameter and
        // is then locked, so the user cannot pick another source model.
        Long modelId =  (Long) formShowParameter.getCustomParam("modelId");
        this.getModel().setValue("srcmodel", modelId);
        this.getView().setEnable(Boolean.FALSE, new String[]{"srcmodel"});
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Number, name and source model become read-only once a record is loaded; this matches
        // checkNumber, which validates the number only for a new record.
        this.getView().setEnable(false,"number","name","srcmodel");
        // 方案引用禁用
        if(isBeQuoteByScheme()){
            this.getView().setEnable(false,SRCDIM_KEY,SRCDIMVIEW_KEY,TARMODEL_KEY,TARDIM_KEY,TARDIMVIEW_KEY,"status");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName=e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is read; rowIndex matters only for the two entry name
        // fields, and newValue is the value after the change.
        int rowIndex = changeSet[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();

        // Each header change clears what depends on it: model clears dimension, dimension clears
        // view and all mapping rows, and view clears all mapping rows, because existing rows name
        // members of the old selection.
        switch (propName){
            case SRCMODEL_KEY:
                this.getModel().setValue(SRCDIM_KEY,null);
                break;
            case TARMODEL_KEY:
                this.getModel().setValue(TARDIM_KEY,null);
                break;
            case SRCDIM_KEY:
                this.getModel().setValue(SRCDIMVIEW_KEY,null);
                this.getModel().deleteEntryData(MEMBERMAPENTITY_KEY);

                // 重置控件visible
                setViewVisible(((DynamicObject)getModel().getDataEntity().get("srcdim")),SRCDIMVIEW_KEY);
                break;
            case TARDIM_KEY:
                this.getModel().setValue(TARDIMVIEW_KEY,null);
                this.getModel().deleteEntryData(MEMBERMAPENTITY_KEY);

                // 重置控件visible
                setViewVisible(((DynamicObject)getModel().getDataEntity().get("tardim")),TARDIMVIEW_KEY);
                break;
            case TARDIMVIEW_KEY:
            case SRCDIMVIEW_KEY:
                this.getModel().deleteEntryData(MEMBERMAPENTITY_KEY);
                break;
            case TARMEMBERNAME_KEY:
                // Clearing a member name also blanks the stored number on the same row, so a row
                // does not keep a number with no name shown.
                if(newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    this.getModel().setValue("tarmembernumber","",rowIndex);
                }
                break;
            case SRCMEMBERNAME_KEY:
                if(StringUtils.isEmpty((String)newValue)) {
                    this.getModel().setValue("srcmembernumber","",rowIndex);
                }
                break;
        }

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only btn_import and btn_export act here; any other item key is left to super.itemClick,
        // which has already run.
        switch(key) {
            case "btn_import":
                importExcel();
                break;
            case "btn_export":
                exportExcel();
                break;
            default:
                break;
        }
    }


    /**
     * Excel导出
     */
    private void exportExcel() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 加载模板
        BgExcelWriter bgExcelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("dataintegration/modelMembermap.xlsx");

        // 标题
        CellStyle style  = POIUtils.getErrorStyle(bgExcelWriter.getWorkbook());
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setAlignment(HorizontalAlignment.CENTER);
        // Writing starts at the top-left cell, and the calls below write, in order, the title, the
        // hint, the column headers and then one row per mapping.
        bgExcelWriter.setStarPosition(0, 0);
        bgExcelWriter.createRow(style, new Object[]{ResManager.loadKDString("体系间成员映射模板", "DimMemberMapperPlugin_14", "epm-eb-formplugin")});


        // 提示语
        style  = POIUtils.getErrorStyle(bgExcelWriter.getWorkbook());
        bgExcelWriter.createRow(style, new Object[]{ResManager.loadKDString("红色*必填","DimMemberMapperPlugin_15","epm-eb-formplugin")});

        // 列头
        bgExcelWriter.createRow(style, new Object[]{
                ResManager.loadKDString("*源成员编码","DimMemberMapperPlugin_16","epm-eb-formplugin"),
                ResManager.loadKDString("*目标成员编码","DimMemberMapperPlugin_17","epm-eb-formplugin"),
                ResManager.loadKDString("*状态","DimMemberMapperPlugin_18","epm-eb-formplugin")
        });


        // excel内容
        DynamicObjectCollection membermapentity = dataEntity.getDynamicObjectCollection(MEMBERMAPENTITY_KEY);
        // Each entry row becomes one line holding source number, target number and a localized
        // enabled or disabled label derived from the state flag; these are the same two labels
        // offered in the status drop-down, so exported values are among its choices.
        for (DynamicObject d : membermapentity) {

            String srcmembernumber = d.getString("srcmembernumber");
            String tarmembernumber = d.getString("tarmembernumber");
            boolean state = d.getBoolean("state");

            bgExcelWriter.createRow(new Object[]{srcmembernumber, tarmembernumber, state? ResManager.loadKDString("启用", "OffsetRuleListPlugin_5", "epm-eb-formplugin") :ResManager.loadKDString("禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin")});

        }


        // 下拉框

        String[] statusOpt = new String[]{ResManager.loadKDString("启用", "OffsetRuleListPlugin_5", "epm-eb-formplugin"),ResManager.loadKDString("禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin")};


        // 设置状态列下拉框
        bgExcelWriter.setDropDownBox(statusOpt,3,100,2,2);

        // %1 is replaced by the current date in yyyyMMdd form followed by .xlsx.
        String fileName = ResManager.loadResFormat("体系间成员映射_%1","DimMemberMapperPlugin_new_01","epm-eb-formplugin",new Object[]{DateFormatUtils.format(new Date(), "yyyyMMdd") + ".xlsx"});

        // The workbook is turned into a download URL, and the client is told to fetch it through a
        // download action.
        final String url = bgExcelWriter.getDownloadUrl(fileName);
        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download", url);

    }


    /**
     * Excel导入
     */
    private void importExcel() {
        // Import needs both dimensions; if either is missing, a tip is shown and no form opens.
        DynamicObject srcdim = (DynamicObject) this.getModel().getValue(SRCDIM_KEY);
        if (srcdim == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择源维度。", "DataIntegrationMapPlugin_7", "epm-eb-formplugin"));
            return;
        }
        DynamicObject tardim = (DynamicObject) this.getModel().getValue(TARDIM_KEY);
        if (tardim == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择目标维度。", "DataIntegrationMapPlugin_8", "epm-eb-formplugin"));
            return;
        }

        String srcDimNumber = srcdim.getString(NUMBER);
        // 0 means no view and is what gets passed when the source dimension does not take one.
        Long srcViewId = 0L;
        // 检查源维度视图
        final SysDimensionEnum srcDimEnum = SysDimensionEnum.getEnumByNumber(srcDimNumber);
        // A source view is required for a dimension number with no SysDimensionEnum entry and for
        // Entity, InternalCompany and ChangeType, the same set for which setViewVisible shows the
        // field.
        if (srcDimEnum == null || SysDimensionEnum.Entity == srcDimEnum || SysDimensionEnum.InternalCompany == srcDimEnum || SysDimensionEnum.ChangeType == srcDimEnum) {
            DynamicObject dimViewObj = (DynamicObject) this.getModel().getValue(SRCDIMVIEW_KEY);
            if (dimViewObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择源维度视图。", "DataIntegrationMapPlugin_21", "epm-eb-formplugin"));
                return;
            }
            srcViewId = dimViewObj.getLong("id");
        }

        String tarDimNumber = tardim.getString(NUMBER);
        Long tarViewId = 0L;
        // 检查目标维度视图
        final SysDimensionEnum tarDimEnum = SysDimensionEnum.getEnumByNumber(tarDimNumber);
        // The target side uses a narrower set without ChangeType, so a ChangeType target passes 0
        // as its view id even when a view is chosen.
        if (tarDimEnum == null || SysDimensionEnum.Entity == tarDimEnum || SysDimensionEnum.InternalCompany == tarDimEnum) {
            DynamicObject dimViewObj = (DynamicObject) this.getModel().getValue(TARDIMVIEW_KEY);
            if (dimViewObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择目标维度视图。", "DataIntegrationMapPlugin_22", "epm-eb-formplugin"));
                return;
            }
            tarViewId = dimViewObj.getLong("id");
        }

        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "epm_import");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The model ids are read directly: a target dimension can only be picked after a target
        // model, and changing the target model clears the dimension, so a set target dimension
        // comes with a set target model.
        showParameter.setCustomParam("srcModel", this.getModel().getDataEntity().getDynamicObject(SRCMODEL_KEY).getLong("id"));
        showParameter.setCustomParam("srcDimNumber", srcDimNumber);
        showParameter.setCustomParam("srcViewId", srcViewId);
        showParameter.setCustomParam("tarModel", this.getModel().getDataEntity().getDynamicObject(TARMODEL_KEY).getLong("id"));
        showParameter.setCustomParam("tarDimNumber", tarDimNumber);
        showParameter.setCustomParam("tarViewId", tarViewId);
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        // The generic epm_import form is extended with the upload plugin and receives the six
        // custom parameters above; its result comes back through the import_close callback handled
        // in closedCallBack.
        showParameter.addCustPlugin("kd.epm.eb.formplugin.dataintegration.plugin.DimMemberUploadPlugin");
        showParameter.setCloseCallBack(new CloseCallBack(this, "import_close"));
        showParameter.setCaption(ResManager.loadKDString("成员映射导入", "DataIntegrationMapPlugin_17", "epm-eb-formplugin"));
        this.getView().showForm(showParameter);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(args.getSource() instanceof FormOperate){
            String operation = ((FormOperate) args.getSource()).getOperateKey();
            // 点击保存
            if("save".equals(operation)){

                // 校验编码、名称和映射明细
                if(checkNumber() || checkName() || checkEntryEntity()){
                    args.setCancel(true);
                    return;
                }
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection membermapentity = dataEntity.getDynamicObjectCollection(MEMBERMAPENTITY_KEY);

                // These number-to-name maps let the duplicate messages show a member's name; when
                // a number repeats, the merge keeps the name from the first row.
                final Map<String, String> srcMemberMap = membermapentity.stream().collect(Collectors.toMap(e -> e.getString("srcmembernumber"), e -> e.getString("srcmembername"), (v1, v2) -> v1));
                final Map<String, String> tarMemberMap = membermapentity.stream().collect(Collectors.toMap(e -> e.getString("tarmembernumber"), e -> e.getString("tarmembername"), (v1, v2) -> v1));

                // 检查源成员是否重复
                Map<String, Integer> srcMembernumberCount = membermapentity.stream().collect(Collectors.toMap(e -> e.getString("srcmembernumber"), e -> 1, Integer::sum));
                srcMembernumberCount.entrySet().stream().anyMatch(e-> {
                    if(e.getValue() > 1){
                        throw new KDBizException(ResManager.loadResFormat("源维度成员存在重复元素%1。","DimMemberMapperPlugin_new_02","epm-eb-formplugin",new Object[]{srcMemberMap.get(e.getKey())}));
                    }
                    return e.getValue()>1;
                });

                // 检查目标成员是否重复
                Map<String, Integer> tarMembernumberCount = membermapentity.stream().collect(Collectors.toMap(e -> e.getString("tarmembernumber"), e -> 1, Integer::sum));
                tarMembernumberCount.entrySet().stream().anyMatch(e-> {
                    if(e.getValue() > 1){
                        throw new KDBizException(ResManager.loadResFormat("目标维度成员存在重复元素%1。","DimMemberMapperPlugin_new_03","epm-eb-formplugin",new Object[]{tarMemberMap.get(e.getKey())}));
                    }
                    return e.getValue()>1;
                });

            }
        }

    }

    /**
     * Returns true after showing a tip when the name is empty; true tells beforeDoOperation to
     * cancel the save.
     */
    private boolean checkName() {
        Object name = this.getModel().getValue("name");
        if(StringUtils.isEmpty(String.valueOf(name))){
            this.getView().showTipNotification(ResManager.loadKDString("请填写名称。","DimMemberMapperPlugin_new_04","epm-eb-formplugin"));
            return true;
        }
        return false;
    }


    @Override
    public void afterBindData(EventObject ent) {
        // Visibility of the view fields is derived again on every bind, so a new or loaded record
        // shows the view fields that fit its saved dimensions.
        super.afterBindData(ent);
        DynamicObject srcDim = (DynamicObject) getModel().getDataEntity().get(SRCDIM_KEY);
        DynamicObject tarDim = (DynamicObject) getModel().getDataEntity().get(TARDIM_KEY);
        setViewVisible(srcDim, SRCDIMVIEW_KEY);
        setViewVisible(tarDim,TARDIMVIEW_KEY);
    }

    private void setViewVisible(DynamicObject dim, String dimviewKey) {
        // The field is hidden first, so a null dimension or a non-matching one leaves it hidden;
        // it is shown only for a number with no SysDimensionEnum entry or for Entity,
        // InternalCompany or ChangeType.
        this.getView().setVisible(false, new String[]{dimviewKey});

        if(dim == null){
            return;
        }
        String dimNumber = dim.getString("number");
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
        if (dimEnum == null || SysDimensionEnum.Entity == dimEnum || SysDimensionEnum.InternalCompany == dimEnum || SysDimensionEnum.ChangeType == dimEnum) {
            this.getView().setVisible(true, new String[]{dimviewKey});
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Filters are added to the picker's list before it opens, and each case narrows the list
        // by the choices already made. The dimension and view cases throw, so the picker does not
        // open, until their parent field is set.
        final String propKey = beforeF7SelectEvent.getProperty().getName();
        final ListFilterParameter lfp = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        final List<QFilter> qFilters = lfp.getQFilters();

        switch (propKey) {
            case SRCMODEL_KEY: {
                DynamicObject tarModel = (DynamicObject) this.getModel().getDataEntity().get(TARMODEL_KEY);
                if(tarModel != null){
                    // Excludes the target model so that the source and target models differ.
                    qFilters.add(new QFilter("id", QCP.not_equals, tarModel.getLong("id")));
                }
                break;
            }
            case TARMODEL_KEY:{
                DynamicObject srcModel = (DynamicObject) this.getModel().getDataEntity().get(SRCMODEL_KEY);
                if (srcModel != null) {
                    // Unlike the other cases, this builds a filter list from the control's own
                    // filters, the model filter derived from the parent view and the exclusion of
                    // the source model, and then replaces the picker's list filter parameter with
                    // it.
                    List<QFilter> filters = ((BasedataEdit)beforeF7SelectEvent.getSource()).getQFilters();
                    // A null list from the control is replaced by an empty one, so the filters
                    // below have a list to go into.
                    if (filters == null){
                        filters = new ArrayList<>(16);
                    }
                    filters.addAll(ModelUtil.getModelFilter(this.getView().getParentView()));
                    filters.add(new QFilter("id", QCP.not_equals, srcModel.getLong("id")));
                    ListShowParameter lsp = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    lsp.setListFilterParameter(new ListFilterParameter(filters, null));
                }
                break;

            }
            case SRCDIM_KEY : {
                DynamicObject srcModel = (DynamicObject) this.getModel().getDataEntity().get(SRCMODEL_KEY);
                DynamicObject tarModel = (DynamicObject) this.getModel().getDataEntity().get(TARMODEL_KEY);
                if(srcModel != null){
                    // Example: source model 1 and target model 2 yield model = 1, number not in
                    // (BudgetPeriod, Version) and model ≠ 2.
                    qFilters.add(new QFilter("model", QCP.equals, srcModel.getLong("id")));
                    qFilters.add(new QFilter(NUMBER, QCP.not_in, enableDims));
                    if(tarModel != null){
                        qFilters.add(new QFilter("model", QCP.not_equals, tarModel.getLong("id")));
                    }

                }else{
                    throw new KDBizException(ResManager.loadKDString("请选择源体系。","DimMemberMapperPlugin_2","epm-eb-formplugin"));
                }
                break;

            }
            case TARDIM_KEY : {
                DynamicObject srcModel = (DynamicObject) this.getModel().getDataEntity().get(SRCMODEL_KEY);
                DynamicObject tarModel = (DynamicObject) this.getModel().getDataEntity().get(TARMODEL_KEY);
                if(tarModel != null){
                    // Mirror of the source case, keyed on the target model.
                    qFilters.add(new QFilter("model", QCP.equals, tarModel.getLong("id")));
                    qFilters.add(new QFilter(NUMBER, QCP.not_in, enableDims));
                    if(srcModel != null){
                        qFilters.add(new QFilter("model", QCP.not_equals, srcModel.getLong("id")));
                    }

                }else{
                    throw new KDBizException(ResManager.loadKDString("请选择目标体系。","DimMemberMapperPlugin_3","epm-eb-formplugin"));
                }
                break;

            }
            case SRCDIMVIEW_KEY : {
                DynamicObject srcModel = (DynamicObject) this.getModel().getDataEntity().get(SRCMODEL_KEY);
                DynamicObject srcDim = (DynamicObject) this.getModel().getDataEntity().get(SRCDIM_KEY);
                if(srcDim != null){
                    // The source model is read without a null check; srcdim can only be chosen
                    // once a source model is set, because the srcdim case throws otherwise.
                    qFilters.add(new QFilter("model", QCP.equals, srcModel.getLong("id")));
                    qFilters.add(new QFilter("dimension", QCP.equals, srcDim.getLong("id")));
                }else{
                    throw new KDBizException(ResManager.loadKDString("请选择源维度。","DimMemberMapperPlugin_4","epm-eb-formplugin"));
                }
                break;
            }case TARDIMVIEW_KEY : {
                DynamicObject tarModel = (DynamicObject) this.getModel().getDataEntity().get(TARMODEL_KEY);
                DynamicObject tarDim = (DynamicObject) this.getModel().getDataEntity().get(TARDIM_KEY);
                if(tarDim != null){
                    // Same reasoning as the source view: tardim is only choosable after a target
                    // model is set.
                    qFilters.add(new QFilter("model", QCP.equals, tarModel.getLong("id")));
                    qFilters.add(new QFilter("dimension", QCP.equals, tarDim.getLong("id")));
                }else{
                    throw new KDBizException(ResManager.loadKDString("请选择目标维度。","DimMemberMapperPlugin_5","epm-eb-formplugin"));
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case SRCMEMBERNAME_KEY:
                DynamicObject srcDim = (DynamicObject) getModel().getDataEntity().get(SRCDIM_KEY);
                DynamicObject tarDim = (DynamicObject) getModel().getDataEntity().get(TARDIM_KEY);
                // Both dimensions must be chosen before either member can be picked, so rows are
                // only filled once both sides of the mapping are known.
                if(srcDim == null || tarDim == null){
                    throw new KDBizException(ResManager.loadKDString("请选择源维度和目标维度。","DimMemberMapperPlugin_6","epm-eb-formplugin"));

                }
                DynamicObject srcDimView = (DynamicObject) getModel().getDataEntity().get(SRCDIMVIEW_KEY);
                DynamicObject srcModel = (DynamicObject) getModel().getDataEntity().get(SRCMODEL_KEY);

                final SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(srcDim.getString("number"));
                // Here a view is demanded only for a number with no SysDimensionEnum entry or for
                // Entity; other dimensions open the selector with view id 0 when no view is set.
                if ((dimEnum == null || SysDimensionEnum.Entity == dimEnum) && srcDimView == null) {
                    throw new KDBizException(ResManager.loadKDString("请选择源维度视图。","DimMemberMapperPlugin_7","epm-eb-formplugin"));
                }

                showDimMemberSelectPage(srcModel,srcDim,srcDimView, SRCMEMBERNAME_KEY);
                break;
            case TARMEMBERNAME_KEY:
                srcDim = (DynamicObject) getModel().getDataEntity().get(SRCDIM_KEY);
                tarDim = (DynamicObject) getModel().getDataEntity().get(TARDIM_KEY);
                if(srcDim == null || tarDim == null){
                    throw new KDBizException(ResManager.loadKDString("请选择源维度和目标维度。","DimMemberMapperPlugin_6","epm-eb-formplugin"));

                }

                DynamicObject tarModel = (DynamicObject) getModel().getDataEntity().get(TARMODEL_KEY);
                DynamicObject tarDimView = (DynamicObject) getModel().getDataEntity().get(TARDIMVIEW_KEY);

                final SysDimensionEnum dimEnum2 = SysDimensionEnum.getEnumByNumber(tarDim.getString("number"));
                // Same view rule as the source side, applied to the target dimension and view.
                if ((dimEnum2 == null || SysDimensionEnum.Entity == dimEnum2) && tarDimView == null) {
                    throw new KDBizException(ResManager.loadKDString("请选择目标维度视图。","DimMemberMapperPlugin_8","epm-eb-formplugin"));
                }

                showDimMemberSelectPage(tarModel,tarDim,tarDimView, TARMEMBERNAME_KEY);
                break;
            default:
                break;
        }
    }



    private void showDimMemberSelectPage(DynamicObject bizModel, DynamicObject dim, DynamicObject dimView,String fieldKey) {

        // The callback id carries the field key after '!', as in dimMemberSelect!tarmembername,
        // and closedCallBack splits it off to know which pair of row fields to fill.
        CloseCallBack closeCallBack = new CloseCallBack(this, "dimMemberSelect!" + fieldKey);

        // 0 is passed to the cache lookups and to the selector when no view is set.
        long viewId = 0L;
        if(dimView != null){
            viewId = dimView.getLong("id");
        }
        List<QFilter> qFilters = new ArrayList<>(16);
        // 过滤BG-模型的枚举成员"EBChanges"
        long modelId = bizModel.getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String changeTypeNumber = SysDimensionEnum.ChangeType.getNumber();
        // Applies only in a model that isBGMDModel reports and only for the ChangeType dimension:
        // every member that getAllMembers returns under EBChanges, found in the model cache for
        // this view, is excluded by number. If EBChanges is not found, no filter is added.
        if (ModelServiceHelper.isBGMDModel(modelId) && changeTypeNumber.equals(dim.getString("number"))) {
            // EBChanges下的所有成员不能选择
            final Member ebChangesMember = modelCacheHelper.getMember(changeTypeNumber, viewId, "EBChanges");
            if (ebChangesMember != null) {
                final List<String> allMembers = ebChangesMember.getAllMembers().stream().map(e -> e.getNumber()).collect(Collectors.toList());

                qFilters.add(new QFilter("number", QCP.not_in,allMembers));
            }
        }

        // Target members must be leaves, while source members may be any member except the root,
        // since setCanSelectRoot is false below.
        boolean isonleaf = fieldKey.startsWith("tar")?true:false;

        IDataModel dataModel = this.getModel();
        Long selectId = 0L;
        // The selector pre-selects the current row's member: the stored number is looked up in the
        // model cache for this dimension and view, and selectId stays 0 when the row has no number
        // or the number is not found.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(MEMBERMAPENTITY_KEY);
        if(SRCMEMBERNAME_KEY.equals(fieldKey)){
            String srcmembernumber = (String) dataModel.getValue("srcmembernumber",rowIndex);
            Member member = modelCacheHelper.getMember(dim.getString("number"), viewId, srcmembernumber);
            if(member != null){
                selectId = member.getId();
            }
        }else if (TARMEMBERNAME_KEY.equals(fieldKey)) {
            String tarmembernumber = (String) dataModel.getValue("tarmembernumber",rowIndex);
            Member member = modelCacheHelper.getMember(dim.getString("number"), viewId, tarmembernumber);
            if(member != null){
                selectId = member.getId();
            }
        }

        // Opens a single-selection member selector for this model and dimension that returns
        // ListSelectedRow data, without loading the default business model, verifying permission
        // or cutting the tree.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                NewF7Utils.getDimension(modelId, dim.getString(NUMBER)), ListSelectedRow.class.getName());
        f7Param.setViewId(viewId);
        f7Param.setSelectId(selectId);
        f7Param.setLoadDefaultBusModel(false);
        f7Param.setOnlySelLeaf(isonleaf);
        f7Param.addCustomFilter(qFilters);
        f7Param.setCanSelectRoot(false);
        f7Param.setVerifyPermission(false);
        f7Param.setCutTree(false);

        NewF7Utils.openF7(this.getView(),f7Param,closeCallBack);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent ent) {
        super.closedCallBack(ent);
        String actionId = ent.getActionId();
        // A null result leaves the row unchanged, an empty selection clears both name and number,
        // and otherwise the first selected row's name and number are written.
        if(actionId.startsWith("dimMemberSelect")){
            ListSelectedRowCollection backData = (ListSelectedRowCollection) ent.getReturnData();
            if(backData == null){
                return;
            }
            String fieldKey = actionId.split("!")[1];
            IDataModel dataModel = this.getModel();
            // The current row is read at close time, so it is expected to be the row whose member
            // field was clicked when the selector opened.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(MEMBERMAPENTITY_KEY);
            if(SRCMEMBERNAME_KEY.equals(fieldKey)){
                if(backData.isEmpty()){
                    dataModel.setValue("srcmembername", null, rowIndex);
                    dataModel.setValue("srcmembernumber", null, rowIndex);
                }else{
                    dataModel.setValue("srcmembername", backData.get(0).getName(), rowIndex);
                    dataModel.setValue("srcmembernumber", backData.get(0).getNumber(), rowIndex);
                }
            }else if (TARMEMBERNAME_KEY.equals(fieldKey)) {
                if(backData.isEmpty()){
                    dataModel.setValue("tarmembername", null, rowIndex);
                    dataModel.setValue("tarmembernumber", null, rowIndex);
                }else{
                    dataModel.setValue("tarmembername", backData.get(0).getName(), rowIndex);
                    dataModel.setValue("tarmembernumber", backData.get(0).getNumber(), rowIndex);
                }
            }
        }else if("import_close".equals(actionId)){
            // Import returns a list of mapping objects; an empty or null list leaves the rows
            // untouched.
            List<ModelDimMemberMapObj> mapObjList = (List)ent.getReturnData();
            if(CollectionUtils.isNotEmpty(mapObjList)){
                refreshDataEntity(mapObjList);
            }
        }
    }

    private void refreshDataEntity(List<ModelDimMemberMapObj> mapObjList) {
        IDataModel dataModel = this.getModel();

        DynamicObject dataEntity = dataModel.getDataEntity(true);
        DynamicObjectCollection oldDataList = dataEntity.getDynamicObjectCollection(MEMBERMAPENTITY_KEY);

        // 相同的更新
        for(int i=0;i<oldDataList.size();i++){
            // Existing rows are matched by source number, and the first imported object with that
            // number overwrites the row's five fields. Example: rows A→X and B→Y with import A→Z
            // and C→W give A→Z, B→Y, C→W.
            DynamicObject row = oldDataList.get(i);
            String srcmembernumber = row.getString("srcmembernumber");
            String tarmembernumber = row.getString("tarmembernumber");
            Iterator<ModelDimMemberMapObj> ite = mapObjList.iterator();
            while (ite.hasNext()){
                ModelDimMemberMapObj obj = ite.next();
                // Rows are matched on the source number, so an imported row updates the existing
                // mapping of the same source member.
                if(obj.getSrcmembernumber().equals(srcmembernumber)){
                    dataModel.setValue("srcmembername", obj.getSrcmembername(),i);
                    dataModel.setValue("srcmembernumber", obj.getSrcmembernumber(),i);
                    dataModel.setValue("tarmembername", obj.getTarmembername(),i);
                    dataModel.setValue("tarmembernumber", obj.getTarmembernumber(),i);
                    dataModel.setValue("state", obj.getState(),i);
                    // Removing the object mutates the list handed back by the import form, so only
                    // unmatched objects reach the append loop. The break limits each row to one
                    // match, so a second imported object with the same source number is appended
                    // and later rejected by the save duplicate check.
                    ite.remove();
                    break;
                }
            }
        }

        // 新增的加进来
        for (ModelDimMemberMapObj obj : mapObjList) {

            // Each remaining object is appended in import order as a new entry row.
            int newRowIndex = this.getModel().createNewEntryRow(MEMBERMAPENTITY_KEY);
            dataModel.setValue("srcmembername", obj.getSrcmembername(),newRowIndex);
            dataModel.setValue("srcmembernumber", obj.getSrcmembernumber(),newRowIndex);
            dataModel.setValue("tarmembername", obj.getTarmembername(),newRowIndex);
            dataModel.setValue("tarmembernumber", obj.getTarmembernumber(),newRowIndex);
            dataModel.setValue("state", obj.getState(),newRowIndex);
        }
    }


    /**
     * 检查明细数据-源/目标成员是否为空
     */
    private boolean checkEntryEntity(){
        // Returns true after a tip when there are no rows or when any row lacks a source or target
        // member name; names are checked rather than numbers, and the selector and import fill
        // both together.
        DynamicObjectCollection  entryEntity= this.getModel().getEntryEntity(MEMBERMAPENTITY_KEY);
        if(entryEntity.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("成员映射关系不允许为空。","DimMemberMapperPlugin_9","epm-eb-formplugin"));
            return Boolean.TRUE;
        } else {
            final List<DynamicObject> collect = entryEntity.stream().filter(e ->
                    StringUtils.isEmpty(e.getString("srcmembername"))
                            || StringUtils.isEmpty(e.getString("tarmembername"))).collect(Collectors.toList());
            if (collect.size() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("成员映射关系中源维度成员、目标维度成员不能为空。","DimMemberMapperPlugin_10","epm-eb-formplugin"));
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }


    /**
     * 检查是否被方案引用
     */
    private boolean isBeQuoteByScheme(){
        // Looks for this record's id as dimmapentity.membermap in eb_modelupload; any match means
        // an upload scheme uses this mapping.
        long id = (long)this.getModel().getValue("id");
        QFilter qFilter = new QFilter("dimmapentity.membermap", QCP.equals, id);
        return QueryServiceHelper.exists("eb_modelupload", new QFilter[]{qFilter});
    }


    /**
     * 校验编码
     */
    private boolean checkNumber(){
        // Only new records are validated, because the number is locked after load and after a
        // successful save.
        if(!isAddNew()){
            // 非新增不做判断
            return Boolean.FALSE;
        }
        String number = this.getModel().getValue("number").toString();
        if (!CheckStringsUtil.checkNumber(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码只能以数字、半角字母、小数点组成，且不能存在两个连续的小数点以及以小数点开头和结尾。","DimMemberMapperPlugin_11","epm-eb-formplugin"));
            return Boolean.TRUE;
        }
        // Uniqueness is scoped to the source model, so the same number may exist under a different
        // source model.
        QFilter qFilter = new QFilter("number", QCP.equals, number);
        qFilter.and("srcmodel",QCP.equals,((DynamicObject)this.getModel().getValue("srcmodel")).getLong("id"));
        if(QueryServiceHelper.exists("eb_dim_membermap", new QFilter[]{qFilter})){
            this.getView().showTipNotification(ResManager.loadKDString("该编码在该源体系已经存在。","DimMemberMapperPlugin_12","epm-eb-formplugin"));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private boolean isAddNew(){
        // A record counts as new while its id is still 0, which holds until its first save.
        long id = (long)this.getModel().getValue("id");

        return id == 0L;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        final OperationResult operationResult = evt.getOperationResult();
        final String operateKey = evt.getOperateKey();
        // After a successful save the record is no longer new, so number, name and source model
        // are locked the same way afterLoadData locks them for loaded records.
        if("save".equals(operateKey) && operationResult.isSuccess()){
            // 设置禁用
            this.getView().setEnable(false,"number","name","srcmodel");
        }
    }
}
