package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, CellClickListener, Serializable {
    private static final String dimrange_cache = "dimrange_cache";
    public static final String formulaInfo_cache = "formulaInfo_cache";
    public static final String formulaInfo_template_cache = "formulaInfo_template_cache";
    private static final String markStr = "$$pp$$";
    private static final Character markStr2 = '?';
    private static final String customControlKey = "examineformultext";
    private static final String preTag = "{\"";
    private static final String endTag = "\"}";
    public static final String formultKeyPre = "formult";
    private static final String dimShowKeyPre = "dimtext";
    protected static final String CLICK_NODE_PAGE_PARAM = "clickNodePageParam";
    private static final String FORMULA_DIM_EDIT = "formuladimedit";
    private static final String DIMENSION_LIST_KEY = "dimensionlist";
    private static final String BUSINESS_MODEL_KEY = "businessmodel";
    private static final String BIZ_MODEL_DIMS = "bizmodelDims";
    private static final String MODEL_KEY = "model";
    private static final String EXAMINE_GROUP_CLOSECALLBACK = "examineGroupCloseCallBack";
    private static final String EXAMINE_GROUP_LIST_CLOSE_CALL_BACK = "examineGroupListCloseCallBack";
    private static final String LOCK_SIGN = "needLockMemberScope";

    private boolean notChange = false;
    private static final String DATASET_NODE_SIGN="_D";
    //公式树搜索

    private static final String TREEVIEWAP21 = "treeviewap21";
    private static final String TREEVIEWAPCACHE21 = "treeviewapCacheKey21";
    private static final String TREEVIEWAPLIST21 = "treeviewapList21";
    private static final String TREEVIEWAPFOCUS21 = "treeviewapFocus21";
    private static final String TREEVIEWAPOLDNODECACHE21 = "treeviewapOldNodeCache21";

    private static final String SEARCHBEFORE21 = "searchbefore21";

    private static final String SEARCHNEXT21 = "searchnext21";


    /**
     * 通用维度
     */
    private static Set<String> publicDimNumbers = new HashSet<>();

    private List<Dimension> bizAllDims;

    static {
        publicDimNumbers.add(SysDimensionEnum.Entity.getNumber());
        publicDimNumbers.add(SysDimensionEnum.BudgetPeriod.getNumber());
        publicDimNumbers.add(SysDimensionEnum.Version.getNumber());
        publicDimNumbers.add(SysDimensionEnum.Currency.getNumber());
        publicDimNumbers.add(SysDimensionEnum.DataType.getNumber());
        publicDimNumbers.add(SysDimensionEnum.ChangeType.getNumber());
        publicDimNumbers.add(SysDimensionEnum.AuditTrail.getNumber());
    }

    @Override
    public void initialize() {

        super.initialize();
        // getPage may return null; mapping and the control lookup in onGetControl only run when a
        // page exists.
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(this.getView());
        }

        // 初始化按钮是否显示
        final OperationStatus status = getView().getFormShowParameter().getStatus();


        // The advanced-condition panel is hidden while a new record is being created.
        if (OperationStatus.ADDNEW.equals(status)) {
            getView().setVisible(false, new String[]{"advconap1"});
        }
    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        BasedataEdit edit = this.getControl("ebtemplates");
        edit.addBeforeF7SelectListener(this);

        addItemClickListeners("toolbarap");
        addItemClickListeners("advcontoolbarap", "advcontoolbarap2", "baseinfo", "adddimmension", "addgroup", "advcontoolbarap21");

        addClickListeners(FORMULA_DIM_EDIT, "searchbefore", "searchnext", "searchbefore1", "searchnext1", "searchbefore2", "searchnext2", "shownumber", "showname",
                "float", "close",SEARCHBEFORE21,SEARCHNEXT21,"member");
        //被公式编辑框使用，对公式文本选中数据，给予点击后选中对应项的功能
        addDimClickListener();

        BasedataEdit formulatemplate = (BasedataEdit) this.getControl("formulatemplate");
        formulatemplate.addBeforeF7SelectListener(this);

        TreeView treeView21 = this.getControl(TREEVIEWAP21);
        treeView21.addTreeNodeClickListener(this);

        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addCellClickListener(this);


        Search search2 = getControl("searchap21");
        search2.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Searches ignore case and surrounding spaces; empty input shows a hint instead of
                // searching.
                if (event.getText() != null && !"".equals(event.getText())) {
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(),
                            new TreeSearchUtil.TreeSearchParam(TREEVIEWAP21, TREEVIEWAPCACHE21, TREEVIEWAPLIST21, TREEVIEWAPFOCUS21, TREEVIEWAPOLDNODECACHE21));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请输入名称，按回车键确认。", "BgTemplateListPlugin_0", "epm-eb-formplugin", new Object[0]));
                }
            }
        });

    }

    /**
     * 维度列表
     */
    private void initDimList(Long maindimensionidLong, Long modelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<ComboItem> comboItemList = new ArrayList<>(16);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
        ComboItem maindimensionComboItem = null;
        ComboItem accountComboItem = null;
        for (Dimension dimension : dimensionList) {
            // Budget period, currency and internal company are never offered as the main
            // dimension.
            if (!(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()))) {
                ComboItem comboItem = new ComboItem(new LocaleString(dimension.getName()), dimension.getId() + "-" + dimension.getNumber());
                comboItemList.add(comboItem);
                // 从多个主维度中选择一个默认主维度，第一选择：勾稽维度，第二选择：科目，第三选择：第一个维度
                if (maindimensionidLong != null && maindimensionidLong.equals(dimension.getId())) {
                    maindimensionComboItem = comboItem;
                }
                if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                    accountComboItem = comboItem;
                }
            }
        }

        // 默认一个维度
        ComboEdit comboEdit = this.getControl("maindimension");
        comboEdit.setComboItems(comboItemList);
        // Priority order: the given main dimension id, then Account, then the first listed
        // dimension. With an empty list no value is set.
        if (maindimensionComboItem != null) {
            getModel().setValue("maindimension", maindimensionComboItem.getValue());
        } else {
            if (accountComboItem != null) {
                getModel().setValue("maindimension", accountComboItem.getValue());
                return;
            }
            if (comboItemList.size() > 0) {
                getModel().setValue("maindimension", comboItemList.get(0).getValue());
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {

        super.onGetControl(e);
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (null != c) {
                // Every control found by sign is assumed to be a TextEdit; it gets this plugin as
                // click listener before being handed back.
                TextEdit nus = (TextEdit) c.getControl(getView());
                nus.addClickListener(this);
                e.setControl(nus);
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {

        try {
            // Each form gets its own clone of the entity type, so changes made for this form do
            // not reach the shared original. A failed clone is rethrown unchecked.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        super.beforeItemClick(evt);
        switch (evt.getItemKey()) {
            case "baraddnew":
            case "copy":
                /**
                 * 校验新增权限
                 **/
                doCheckPermission("47156aff000000ac");
                break;
            default:
        }

    }

    /**
     * 校验新增权限
     **/
    private void doCheckPermission(String key) {
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        Long userId = UserUtils.getUserId();
        int is = checkItemPermission(userId, modelId, this.getBizAppId(), "eb_examinelist", key);
        // A result of 0 means no item permission; the user may still add if they have root
        // permission on the model. With no model id the check is skipped entirely.
        if (is == 0) {
            boolean b = MemberPermHelper.ifUserHasRootPermByModel(userId, modelId);
            if (b) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("您没有勾稽关系的新增权限。", "", "epm-eb-formplugin"));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        try {
            super.itemClick(evt);
            String itemKey = evt.getItemKey();
            String operation = null;
            switch (itemKey) {
                case "barsave":
                    Object name = getView().getModel().getValue("name");
                    if (null == name || StringUtils.isBlank(name.toString())) {
                        throw new KDBizException(ResManager.loadResFormat("名称不能为空", "EbExamineEditPlugin_41",
                                "epm-eb-formplugin"));
                    }
                    String examineModelPojoString = (String) getPageCache().get("examineModelPojo");
                    // 勾稽对象
                    ExamineModelPojo examineModelPojo = JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
                    // 分组维度校验
                    if (CollectionUtils.isEmpty(examineModelPojo.getExamineGroupExamineRangePojoList())) {
                        throw new KDBizException(ResManager.loadResFormat("勾稽分组不能为空。", "EbExamineEditPlugin_63",
                                "epm-eb-formplugin"));
                    }
                    // 保存校验
                    operation = "beforeSave";
                    break;
                case "baraddnew":
                    Object name1 = getView().getModel().getValue("name");
                    if (null == name1 || StringUtils.isBlank(name1.toString())) {
                        throw new KDBizException(ResManager.loadResFormat("名称不能为空", "EbExamineEditPlugin_41",
                                "epm-eb-formplugin"));
                    }
                    operation = "beforeAddNew";
                    break;
                case "copy":
                    Object id = getModel().getValue("id");
                    Set<Long> ids = new HashSet<>(16);
                    // Assumes the current bill has an id; a null or non-numeric id throws and ends
                    // up as the generic trace-id error.
                    ids.add(Long.parseLong(id.toString()));
                    ExamineServiceImpl.getInstance().copyExamine(ids, getModelId());
                    getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ExamineListPlugin_40", "epm-eb-formplugin"));
                    break;
                case "btn_showname":
                    showCheckRangeScopeAndFormula("1");
                    break;
                case "btn_shownumber":
                    showCheckRangeScopeAndFormula("2");
                    break;
                case "btn_shownameandnumber":
                    showCheckRangeScopeAndFormula("3");
                    break;
                case "barclose":
                    final String datachange = (String) getPageCache().get("datachange");
                    // Unsaved work is detected either by the model's dirty state or by the
                    // "datachange" page-cache flag, which covers edits the model does not track.
                    if (this.getModel().getDataChanged() || "true".equals(datachange)) {
                        this.getView().showConfirm(ResManager.loadKDString("检测到有未保存的更改内容。若直接退出，这些更改将丢失，确认退出？", "OffsetRuleSettingPlugin_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("barclose", this));
                    } else {
                        this.getView().close();
                    }
                    break;
                case "paramsetting":
                    // 参数设置
                    showParamSettingF7();
                    break;
                case "baseinfo":
                    showExamineBaseInfo();
                    break;
                case "addgroup":
                    showExamineGroupListF7();
                    break;
                case "adddimmension":
                    showDimmensionF7();
                    break;
                default:
                    break;
            }

            // 保存更新公式文本
            if (operation != null) {
                CustomControl custom = getView().getControl(customControlKey);
                getPageCache().put("currentOperation", operation);

                JSONObject data = new JSONObject();
                data.put("operate", "getNewText");
                // The timestamp makes each payload differ from the last one, so the custom control
                // receives a new value and runs getNewText even on repeated clicks. The operation
                // cached above tells the later callback whether to continue with save or add-new.
                data.put("data", TimeServiceHelper.getTimeStamp());// 告知自定义控件执行
                custom.setData(data);
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    private void showParamSettingF7() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("failoverval", getModel().getValue("failoverval"));
        formShowParameter.setCustomParam("failoverway", getModel().getValue("failoverway"));
        formShowParameter.setCustomParam("remarkcolor", getModel().getValue("remarkcolor"));
        formShowParameter.setCustomParam("isViewStatus", isViewStatus());
        formShowParameter.setFormId("examine_param_setting");
        formShowParameter.setCaption(ResManager.loadKDString("勾稽参数设置", "EbExamineEditPlugin_53",
                "epm-eb-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "examineParamSetting"));
        getView().showForm(formShowParameter);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        super.beforeClosed(e);
        // 关闭数据变更检测框
        e.setCheckDataChange(false);
    }

    private void showCheckRangeScopeAndFormula(String showType) {
        // 缓存展示方式
        getPageCache().put("showType", showType);
        String json = (String) getPageCache().get("examineModelPojo");
        // 勾稽对象
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
        examineModelPojo.setShowType(showType);
        // 校验范围展示
        invokeCustom(examineModelPojo, getView());
        // 公式展示
        showAllFormula(showType);
    }

    private void showAllFormula(String showType) {
        Map<String, ExamineFormulaInfo> formultInfo = getFormulaInfo();
        if (formultInfo.isEmpty()) {
            return;
        }
        CustomControl customControl = this.getView().getControl(customControlKey);
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");

        StringBuilder sb = new StringBuilder();
        sb.append(preTag);
        for (Map.Entry<String,ExamineFormulaInfo>infoEntry:formultInfo.entrySet()){
            StringBuilder showVal = new StringBuilder();
            // 获取主维度
            Object maindimension = this.getView().getModel().getValue("maindimension");
            if (null == maindimension) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin"));
                return;
            }
            // The combo value has the form id-number, as built in initDimList, so split[0] is the
            // dimension id. Long.parseLong throws NumberFormatException if the value does not
            // start with a numeric id.
            String[] split = maindimension.toString().split("-");
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(Long.parseLong(split[0])));
            if("1".equals(showType)){
                showVal.append(dimension.getName());
            }else if("2".equals(showType)){
                showVal.append(dimension.getNumber());
            }else{
                showVal.append(dimension.getName()).append(":").append(dimension.getNumber());
            }
            showVal.append('|');
            final DynamicInfoCollection dynamicInfoCollection = infoEntry.getValue().getDynamicInfoCollection();
            // Only the first member whose dimNum matches the main dimension is shown; the break
            // below stops the scan. If none matches, the entry shows just the dimension text.
            for (DynamicInfoCollection.InfoObject info:dynamicInfoCollection.getValues()){
                final String infoDimNum = (String) info.getValueByPropName("dimNum");
                if(!dimension.getNumber().equals(infoDimNum)){
                    continue;
                }
                if("1".equals(showType)){
                    showVal.append((String) info.getValueByPropName("name"));
                }else if("2".equals(showType)){
                    showVal.append((String) info.getValueByPropName("number"));
                }else{
                    showVal.append((String) info.getValueByPropName("name")).append(":").append((String) info.getValueByPropName("number"));
                }
                showVal.append('|');
                break;
            }
            // Drops the trailing '|' separator. The builder always holds the dimension text plus
            // '|', so it is never empty here; if a member matched, only its own trailing '|' is
            // removed, e.g. "Account|Cash|" becomes "Account|Cash".
            String newShowVal = showVal.substring(0,showVal.length()-1);
            sb.append(infoEntry.getKey());
            sb.append("\",\"");
            sb.append(newShowVal);
            sb.append("\",\"");
        }
        // Strips the "\",\"" separator left after the last entry, so the result is
        // {"key1","val1","key2","val2"}. This relies on the map being non-empty, which the early
        // return above guarantees; with no entries the cut would eat into preTag.
        sb = new StringBuilder(sb.substring(0,sb.length() - "\",\"".length() ));
        sb.append(endTag);

        data.put("data", sb.toString());
        customControl.setData(data);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {

        super.confirmCallBack(evt);
        final String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "barclose":
                // Only Yes closes the form; any other answer keeps it open with its edits intact.
                if (MessageBoxResult.Yes.getValue() == evt.getResult().getValue()) {
                    this.getView().close();
                }
                break;
            default:
        }
    }

}
