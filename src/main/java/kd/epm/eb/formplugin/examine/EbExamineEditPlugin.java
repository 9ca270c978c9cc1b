/*
 * Drives the edit page of an examine rule. It loads a saved rule or starts a new one, lets the
 * user pick a main dimension, and builds formula operands from a member tree and a per-dimension
 * entry grid. It also edits group and dimension ranges, which are rendered as clickable HTML in a
 * custom control. Working state lives in the page cache as serialized strings: "examineModelPojo"
 * holds the range model, "formulaInfo_cache" maps operand keys to ExamineFormulaInfo, and
 * "currentmemberkey" names the operand being edited. Saving runs in two phases: a toolbar click
 * asks the formula control for its text, and the control's "getNewText" event validates, writes
 * the fields and then clicks the real save button.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dao.variable.VariableDto;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.TreeNodeUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.bean.DimensionView;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;


/**
 * Form plugin for the examine-rule edit page. It renders the current rule model as Vue HTML inside
 * the custom control "customcontrolap", and handles that control's clicks through the listener
 * interfaces it implements.
 * 勾稽关系定义编辑页面
 *
 * Description 勾稽编辑页面
 *
 */
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, CellClickListener, Serializable {
    /**
     * Page-cache key of the Base64-serialized two-level DynamicInfoCollection that describes range
     * dimensions and their members; getDimRangeInfo and updateDimRangeCache use the same literal.
     */
    private static final String dimrange_cache = "dimrange_cache";
    /**
     * Page-cache key for the Base64-serialized map from operand key (formult…) to
     * ExamineFormulaInfo. getFormulaInfo reads it and updataFormulaInfoCache writes it, and every
     * change to an operand must pass through that writer to survive the request.
     */
    public static final String formulaInfo_cache = "formulaInfo_cache";
    public static final String formulaInfo_template_cache = "formulaInfo_template_cache";
    /**
     * dealFormulaStr writes this placeholder in place of each {"key"} operand.
     * changeObject2StrB4Save then replaces every occurrence with markStr2, so each operand becomes
     * the single character '?', which checkFormulaFormat scans.
     */
    private static final String markStr = "$$pp$$";
    private static final Character markStr2 = '?';
    /**
     * Key of the custom control that shows the formula text. It receives JSON commands of the form
     * {operate, data}, where operate is one of getNewText, updateText, addText or rebuildText.
     */
    private static final String customControlKey = "examineformultext";
    /**
     * preTag and endTag open and close the {"key","text",…} payload that showAllFormula builds for
     * an updateText command.
     */
    private static final String preTag = "{\"";
    private static final String endTag = "\"}";
    /**
     * Prefix of operand keys. handleShowNameAndSelectDim appends the current time in milliseconds,
     * and newChangeFormulaStr2Map appends the time plus a running index so that keys made in one
     * loop stay distinct.
     */
    public static final String formultKeyPre = "formult";
    /**
     * Prefix of the per-dimension keys dimtext0, dimtext1, …; initDBStrToInfoModel assigns them
     * and addDimClickListener registers a click listener for each one.
     */
    private static final String dimShowKeyPre = "dimtext";
    protected static final String CLICK_NODE_PAGE_PARAM = "clickNodePageParam";
    private static final String FORMULA_DIM_EDIT = "formuladimedit";
    private static final String DIMENSION_LIST_KEY = "dimensionlist";
    private static final String BUSINESS_MODEL_KEY = "businessmodel";
    private static final String BIZ_MODEL_DIMS = "bizmodelDims";
    private static final String MODEL_KEY = "model";
    private static final String EXAMINE_GROUP_CLOSECALLBACK = "examineGroupCloseCallBack";
    private static final String EXAMINE_GROUP_LIST_CLOSE_CALL_BACK = "examineGroupListCloseCallBack";
    /**
     * Custom parameter that showExamineGroupEditF7 sets to "1" when it opens the group form in
     * view status.
     */
    private static final String LOCK_SIGN = "needLockMemberScope";

    /**
     * Guard read by propertyChanged: while it is true, changes to maindimension, member and
     * membernum are not processed. showFormulaDim, setDimMember and the membEdit event set it
     * before they write grid values themselves.
     */
    private boolean notChange = false;
    /**
     * Suffix of dataset grouping nodes in the account tree: buildAccountTree appends it to the
     * dataset id, and treeNodeClick ignores node ids that end with it.
     */
    private static final String DATASET_NODE_SIGN="_D";
    //公式树搜索

    private static final String TREEVIEWAP21 = "treeviewap21";
    /**
     * The tree key and these four cache keys always travel together in a TreeSearchParam. They
     * hold the cached tree, the list of hits, the focused hit and the previously highlighted node,
     * so the Enter search and the previous/next buttons share one search state.
     */
    private static final String TREEVIEWAPCACHE21 = "treeviewapCacheKey21";
    private static final String TREEVIEWAPLIST21 = "treeviewapList21";
    private static final String TREEVIEWAPFOCUS21 = "treeviewapFocus21";
    private static final String TREEVIEWAPOLDNODECACHE21 = "treeviewapOldNodeCache21";

    /**
     * SEARCHBEFORE21 and SEARCHNEXT21 are the keys of the buttons that step backwards and forwards
     * through the hits of the member-tree search.
     */
    private static final String SEARCHBEFORE21 = "searchbefore21";

    private static final String SEARCHNEXT21 = "searchnext21";


    /**
     * 通用维度
     */
    private static Set<String> publicDimNumbers = new HashSet<>();

    /**
     * Dimensions of the business model. click and showFormulaDim load them on first need and reuse
     * them for the rest of the plugin instance's life.
     */
    private List<Dimension> bizAllDims;

    static {
        // Filled once at class load with seven system dimensions. initDimensionList queries which
        // of them exist in the model and which no operand uses yet.
        publicDimNumbers.add(SysDimensionEnum.Entity.getNumber());
        publicDimNumbers.add(SysDimensionEnum.BudgetPeriod.getNumber());
        publicDimNumbers.add(SysDimensionEnum.Version.getNumber());
        publicDimNumbers.add(SysDimensionEnum.Currency.getNumber());
        publicDimNumbers.add(SysDimensionEnum.DataType.getNumber());
        publicDimNumbers.add(SysDimensionEnum.ChangeType.getNumber());
        publicDimNumbers.add(SysDimensionEnum.AuditTrail.getNumber());
    }

    /**
     * Binds the control mappings of the registered dynamic page when one exists. It then hides the
     * advconap1 container for a record opened in ADDNEW status, before any data is loaded.
     */
    @Override
    public void initialize() {

        super.initialize();
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(this.getView());
        }

        // 初始化按钮是否显示
        final OperationStatus status = getView().getFormShowParameter().getStatus();


        if (OperationStatus.ADDNEW.equals(status)) {
            getView().setVisible(false, new String[]{"advconap1"});
        }
    }

    /**
     * Registers every event source this plugin handles: F7 filtering for ebtemplates and
     * formulatemplate, toolbar item clicks, button and label clicks, node clicks on the member
     * tree, cell clicks on the dimension grid, and Enter in the tree search box. The listeners
     * must exist before the page renders, because the HTML callbacks and F7 results arrive through
     * them.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        BasedataEdit edit = this.getControl("ebtemplates");
        edit.addBeforeF7SelectListener(this);

        addItemClickListeners("toolbarap");
        addItemClickListeners("advcontoolbarap", "advcontoolbarap2", "baseinfo", "adddimmension", "addgroup", "advcontoolbarap21");

        // The label and button keys registered here are the ones that click() later dispatches on.
        // A key left out of this list never reaches click().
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
                // Empty text shows a hint and runs no search. Otherwise the lowercased, trimmed
                // text is passed to TreeSearchUtil with the same five keys that click() uses for
                // previous/next, so both act on one result list and focus.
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
        // Fills the maindimension combo with the business model's dimensions, leaving out
        // BudgetPeriod, Currency and InternalCompany. The default item is the one whose id equals
        // maindimensionidLong, else Account, else the first item. Nothing is set when the list is
        // empty.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<ComboItem> comboItemList = new ArrayList<>(16);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
        ComboItem maindimensionComboItem = null;
        ComboItem accountComboItem = null;
        for (Dimension dimension : dimensionList) {
            if (!(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()))) {
                // Item values have the form "<id>-<number>", for example id 123 and number Account
                // give "123-Account". getMainDimensionNumber, showAllFormula and showDimmensionF7
                // split this value on '-'.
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
        if (maindimensionComboItem != null) {
            getModel().setValue("maindimension", maindimensionComboItem.getValue());
        } else {
            // The early return keeps the Account default from being overwritten by the first-item
            // fallback below.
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

        // When a dynamic page is registered and knows an element for the requested key, that
        // element's control is handed out with this plugin as its click listener. The cast assumes
        // such elements are text edits.
        super.onGetControl(e);
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (null != c) {
                TextEdit nus = (TextEdit) c.getControl(getView());
                nus.addClickListener(this);
                e.setControl(nus);
            }
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {

        // Hands the model a clone of the original main entity type instead of the original. A
        // CloneNotSupportedException is rethrown as an unchecked RuntimeException.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        super.beforeItemClick(evt);
        // New and copy first run the add-permission check. It throws a KDBizException to stop the
        // click when the user lacks the right.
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
        // With no model id, no check is made. A result of 0 from checkItemPermission means the
        // item is not granted; the user may still go on with root permission on the model,
        // otherwise a KDBizException stops the action.
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        Long userId = UserUtils.getUserId();
        int is = checkItemPermission(userId, modelId, this.getBizAppId(), "eb_examinelist", key);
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

        // Validating items (barsave, baraddnew) do not save here. They set an operation name and
        // ask the formula control for its text, and the control's reply reaches customEvent and
        // then dealNewTextCommand. Other items act at once. A KDBizException passes through
        // unchanged; any other exception is logged and replaced by a generic error carrying the
        // request trace id.
        try {
            super.itemClick(evt);
            String itemKey = evt.getItemKey();
            String operation = null;
            switch (itemKey) {
                case "barsave":
                    Object name = getView().getModel().getValue("name");
                    // A blank name is rejected before the formula text is fetched, so an unnamed
                    // rule never reaches number generation.
                    if (null == name || StringUtils.isBlank(name.toString())) {
                        throw new KDBizException(ResManager.loadResFormat("名称不能为空", "EbExamineEditPlugin_41",
                                "epm-eb-formplugin"));
                    }
                    // Save needs at least one group in the cached range model. invokeCustom is the
                    // only writer of that cache entry, so it exists once the page has rendered.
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
                    // Copies the rule with the current id through the service and only shows a
                    // success tip; the page keeps showing the rule it had.
                    Object id = getModel().getValue("id");
                    Set<Long> ids = new HashSet<>(16);
                    ids.add(Long.parseLong(id.toString()));
                    ExamineServiceImpl.getInstance().copyExamine(ids, getModelId());
                    getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ExamineListPlugin_40", "epm-eb-formplugin"));
                    break;
                case "btn_showname":
                    // The show-type codes used everywhere in this class: "1" names, "2" numbers,
                    // and any other value "name:number".
                    showCheckRangeScopeAndFormula("1");
                    break;
                case "btn_shownumber":
                    showCheckRangeScopeAndFormula("2");
                    break;
                case "btn_shownameandnumber":
                    showCheckRangeScopeAndFormula("3");
                    break;
                case "barclose":
                    // Asks for confirmation when the model reports changes or when the
                    // "datachange" flag was set. That flag marks edits that live only in the page
                    // cache (range model, formula cache), which the model's change state does not
                    // include.
                    final String datachange = (String) getPageCache().get("datachange");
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
                // The pending operation is cached under currentOperation so that
                // dealNewTextCommand, running in a later request, knows whether to continue a save
                // or an add-new.
                CustomControl custom = getView().getControl(customControlKey);
                getPageCache().put("currentOperation", operation);

                JSONObject data = new JSONObject();
                data.put("operate", "getNewText");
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
        // Passes the current failover settings, remark colour and view flag to the settings
        // dialog. The dialog returns a Base64 map that closedCallBack handles under the action id
        // examineParamSetting.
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

        // Turns off the platform's dirty check when the page closes. Unsaved changes are handled
        // by the barclose confirmation, which also counts the page-cache flag.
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
        // Sends one updateText payload for all operands, of the form
        // {"key1","label1","key2","label2"}. Each label is the main dimension caption, followed by
        // the caption of the operand's member in that dimension, joined by '|'. Example: show type
        // "2", main dimension Account and operand formult1 holding member 1001 give the fragment
        // formult1","Account|1001.
        Map<String, ExamineFormulaInfo> formultInfo = getFormulaInfo();
        // With no operands nothing is sent, so the trailing-separator trim below never runs on an
        // empty builder.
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
            // Only the first info of the main dimension is used (break); an operand with no member
            // of that dimension shows the dimension caption alone.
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
            // Drops the trailing '|'. The builder always holds at least the dimension caption and
            // one '|', so the result is never shorter than the caption.
            String newShowVal = showVal.substring(0,showVal.length()-1);
            sb.append(infoEntry.getKey());
            sb.append("\",\"");
            sb.append(newShowVal);
            sb.append("\",\"");
        }
        // Removes the "\",\"" separator after the last pair and then closes the object with
        // endTag.
        sb = new StringBuilder(sb.substring(0,sb.length() - "\",\"".length() ));
        sb.append(endTag);

        data.put("data", sb.toString());
        customControl.setData(data);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {

        // Only the barclose confirmation is handled: the view closes, without saving, when the
        // result value matches Yes.
        super.confirmCallBack(evt);
        final String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "barclose":
                if (MessageBoxResult.Yes.getValue() == evt.getResult().getValue()) {
                    this.getView().close();
                }
                break;
            default:
        }
    }

	@Override
	public void afterCreateNewData(EventObject e) {
		// Starts a new rule from the examineBaseInfo passed by the opener or cached. It sets
		// group, main dimension, model, view combo, member tree, labels, empty caches, a cleared
		// formula control, dimension lists, the formula-setting sub-page and default fields, then
		// renders the default range model. The order matters: maindimension must be cached before
		// getMainDimensionNumber runs, and mutigroup must be set before initExamineModelPojo reads
		// it.
		try {
			super.afterCreateNewData(e);
			ExamineBaseInfo examineBaseInfo = getExamineBaseInfo();
			String groupId = examineBaseInfo.getGroup();
			// The group comes from the base info and otherwise from the "groupId" page-cache
			// entry.
			if (groupId == null) {
				groupId = (String) getPageCache().get("groupId");
			}
			Long modelId = getModelId();
			// getModelId falls back to the base info. A null model id aborts initialisation with a
			// business error.
			if (modelId == null) {
				throw new KDBizException(ResManager.loadKDString("体系不存在", "BizModelSelectPlugin_2", "epm-eb-formplugin", new Object[0]));
			}
			String mainDimension = examineBaseInfo.getMainDimension();
			// The "<id>-<number>" value is cached and set on the model before anything asks
			// getMainDimensionNumber; without it that method would fall back to Account.
			if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(mainDimension)) {
				this.getPageCache().put("maindimension", mainDimension);
				this.getModel().setValue("maindimension", mainDimension);
			}
			this.getModel().setValue("model", modelId);
			this.getView().setVisible(false, new String[] { "spreadap", "formulatemplate", "formulashowname" });
			this.getView().setVisible(false, new String[] { "flexpanelap1" });
			Dimension dimension = getIModelCacheHelper().getDimension(getMainDimensionNumber());
			// Dimensions in View.NoViewDimNums have no view choice, so the view combo is hidden.
			// For the others the view list is filled first, because initDimMemberTree reads
			// combofield to choose the view.
			if (View.NoViewDimNums.contains(dimension.getNumber())) {
				this.getView().setVisible(false, new String[] { "combofield" });
			} else {
				this.getView().setVisible(true, new String[] { "combofield" });
				initViewList(dimension.getId(), getModelId());
			}
			this.initDimMemberTree(dimension.getNumber());
			this.initExamineBaseInfo(examineBaseInfo);
			// Null removes both caches, so a new rule starts without operands or ranges left over
			// in the page cache.
			this.updataFormulaInfoCache(null);
			this.updateDimRangeCache(null);
			//初始化控件
			CustomControl customControl = (CustomControl)this.getControl("examineformultext");
			// rebuildText with empty data clears the formula editor.
			JSONObject data = new JSONObject();
			data.put("operate", "rebuildText");
			data.put("data", "");
			customControl.setData(data);
			initDimensionList(modelId);
			// The main dimension's id is passed so that its combo item, rather than Account or the
			// first item, becomes the default.
			initDimList(dimension.getId(), Long.valueOf(modelId.toString()));
			this.showExamineFormulaSetting(OperationStatus.ADDNEW, null);
			this.getView().setVisible(true, new String[] { "ebtemplates" });
			this.getModel().setValue("number", "");
			this.getModel().setValue("group", groupId);
			this.getModel().setValue("mutigroup", new Object[] { groupId });
			this.getModel().setValue("remarkcolor", "red");
			// Resets the dirty flag after these programmatic defaults, so closing without real
			// edits asks no question.
			this.getModel().setDataChanged(Boolean.FALSE);
			cacheUserdefinedDims();
			// Builds the default range model only after mutigroup holds the group. invokeCustom
			// then renders it and stores it as "examineModelPojo", which save and the delete
			// handlers need.
			ExamineModelPojo examineModelPojo = initExamineModelPojo();
			this.invokeCustom(examineModelPojo, this.getView());
		} catch (KDBizException e2) {
			throw e2;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(
					ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
		}
	}

	/**
	 * 初始化树控件
	 * @param mainDimensionNumber
	 */
	private void initDimMemberTree(String mainDimensionNumber) {
		// Rebuilds treeviewap21 for the given dimension. A root node with empty text holds either
		// dataset groups of account members (for Account) or the dimension's root member subtree.
		// The view is the business model's default for dimensions without a view choice, otherwise
		// the combofield value. The new tree is cached for searching and under treeviewap21_cache,
		// and old search state is cleared, so previous/next never walks a stale tree.
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		Dimension dimension = modelCacheHelper.getDimension(mainDimensionNumber);
		TreeNode rootNode = new TreeNode(null, StringUtils.EMPTY, "root");
		Long viewId;
		if (View.NoViewDimNums.contains(mainDimensionNumber)) {
			viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(this.getBizModelId(), dimension.getNumber());
		} else {
			String combofield = (String)this.getModel().getValue("combofield");
			viewId = IDUtils.toLong(combofield);
		}
		Member rootMember = modelCacheHelper.getRootMember(dimension.getNumber(), viewId);
		// 科目维度按数据集构建
		if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
			buildAccountTree(rootNode, this.getBizModelId(), rootMember);
		} else {
			TreeNode tn = buildTreeNode(rootMember, rootNode.getId());
			rootNode.addChild(tn);
		}
		rootNode.setIsOpened(Boolean.TRUE);
		// dimTree
		TreeView accountTree = (TreeView)this.getControl("treeviewap21");
		accountTree.deleteAllNodes();

		// For AuditTrail, when the root has a child numbered BudgetOccupation, that child's id is
		// passed to TreeNodeUtils.filter on the new tree before it is shown. Other dimensions skip
		// this step.
		LambdaUtils.run(() ->{
			if (!SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
				return;
			}

			List<Member> childrenMemberList = rootMember.getChildren();
			if (org.apache.commons.collections4.CollectionUtils.isEmpty(childrenMemberList)) {
				return;
			}

			Member budgetOccupationMember = childrenMemberList.stream()
					.filter(item -> "BudgetOccupation".equals(item.getNumber()))//预算占用
					.findFirst().orElse(null);
			if (budgetOccupationMember == null) {
				return;
			}

			Set<String> filterIdStringSet = new LinkedHashSet<>(16);
			filterIdStringSet.add(ObjUtils.getString(budgetOccupationMember.getId()));
			TreeNodeUtils.filter(rootNode, filterIdStringSet);
		});

		accountTree.addNode(rootNode);

		// Opens the first level in the node objects, which are then stored in both caches below.
		List<TreeNode> childrenTreeNodeList = rootNode.getChildren();
		if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
			for (TreeNode treeNode : childrenTreeNodeList) {
				treeNode.setIsOpened(true);
			}
		}
		// cache
		F7TreeUtils.cacheTreeNodeData(this.getPageCache(), "treeviewapCacheKey21", rootNode);
		// Clears hits and focus from any earlier search so previous/next starts from the rebuilt
		// tree.
		TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam(
				"treeviewap21",
				"treeviewapCacheKey21",
				"treeviewapList21",
				"treeviewapFocus21",
				"treeviewapOldNodeCache21"
		));
		this.getOrCacheTreeNode("treeviewap21", rootNode);
		// The label above the tree shows the dimension name the tree was built for.
		Label label = (Label)this.getControl("labelap31");
		label.setText(dimension.getName());
	}

	private void initViewList(Long maindimensionidLong, Long modelId) {
		// Fills combofield with the dimension's views from ViewGroupManager, keeping only those in
		// the business model's view group. A null list from the model cache means no restriction.
		// The default is the business model's own view for the main dimension when it is non-null
		// and non-zero, else the first item.
		List<Long> views = this.getIModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(this.getBizModelId(), this.getMainDimensionNumber());
		DynamicObjectCollection dynamicObjects = ViewGroupManager.getInstance().getViewByDimensionId(modelId, maindimensionidLong);
		List<ComboItem> comboItemList = new ArrayList<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			if (views == null || views.contains(dynamicObject.getLong("id"))) {
				ComboItem comboItem = new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("id"));
				comboItemList.add(comboItem);
			}
		}
		Long viewId = this.getIModelCacheHelper().getViewByBusModelAndDimNumber(this.getBizModelId(), this.getMainDimensionNumber());
		ComboEdit comboEdit = (ComboEdit)this.getControl("combofield");
		comboEdit.setComboItems(comboItemList);
		if (viewId != null && viewId != 0L) {
			this.getModel().setValue("combofield", viewId);
		} else if (comboItemList.size() > 0) {
			this.getModel().setValue("combofield", comboItemList.get(0).getValue());
		}
	}

	private TreeNode getOrCacheTreeNode(String treeKeyString, TreeNode treeNode) {
		// Dual use. With a null node it reads the tree cached under key + "_cache". With a node it
		// stores it and returns null. Example: ("treeviewap21", root) writes treeviewap21_cache.
		String cacheKey = treeKeyString + "_cache";
		if (treeNode == null) {
			return F7TreeUtils.getCacheTreeNodeData(this.getPageCache(), cacheKey);
		} else {
			F7TreeUtils.cacheTreeNodeData(this.getPageCache(), cacheKey, treeNode);
			return null;
		}
	}

	//构建科目维度树
	private void buildAccountTree(TreeNode rootTreeNode, Long bizModelIdLong, Member rootAccountMember) {
		// Groups the account root's direct children by dataset, keeping only datasets of the
		// business model, and records the smallest member seq of each dataset. Dataset nodes get
		// the id "<datasetId>_D" and are ordered by that smallest seq; each member subtree is
		// added under its dataset in seq order. Example: seq 5 (dataset A), 2 (B), 3 (A) give the
		// order B (min 2), then A (min 3).
		Map<Long, List<Member>> dataSetMemberMap = new HashMap<>(16);
		Map<Long, Integer> dataSetIdMinMemberSeqMap = new HashMap<>(16);
		// With a null or zero business model id, or no children under the root, both maps stay
		// empty and no member is placed under a dataset.
		if (bizModelIdLong != null && !bizModelIdLong.equals(0L) && rootAccountMember.getChildren() != null) {
			List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
			for (Member member : rootAccountMember.getChildrenNotWithCosmic()) {
				if (!dataSetIdLongList.contains(member.getDatasetId())) {
					continue;
				}
				dataSetMemberMap.computeIfAbsent(member.getDatasetId(), k -> new ArrayList<>(16)).add(member);
				Integer minMemberSeqInteger = dataSetIdMinMemberSeqMap.get(member.getDatasetId());
				// Keeps the smaller seq seen so far for the dataset, so the map ends with each
				// dataset's minimum.
				if (minMemberSeqInteger != null && minMemberSeqInteger <= member.getSeq()) {
					continue;
				}
				dataSetIdMinMemberSeqMap.put(member.getDatasetId(), member.getSeq());
			}
		}
		String selectFieldArrayString = "id,name,number";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				"getdataset",
				"eb_dataset",
				selectFieldArrayString,
				new QFilter("id", "in", dataSetMemberMap.keySet()).toArray(),
				null
		)) {
			// Rows are keyed by the string form of the dataset id. With no rows the method returns
			// and the root gets no children.
			Map<String, Map<String, Object>> columnMap = DbUtils.getColumnMap(dataSet, selectFieldArrayString, "id");
			if (MapUtils.isEmpty(columnMap)) {
				return;
			}

			List<Long> dataSetIdLongList = dataSetIdMinMemberSeqMap.entrySet().stream()
					.sorted(Map.Entry.comparingByValue())
					.map(Map.Entry::getKey).collect(Collectors.toList());
			// When isNewEbForm() is true, every dataset node is labelled with the Account number
			// and Chinese name instead of the dataset's own name.
			String rootNodeText = isNewEbForm() ? SysDimensionEnum.Account.getNumber() + " " + SysDimensionEnum.Account.getChineseName() : null;
			for (Long dataSetIdLong : dataSetIdLongList) {
				Map<String, Object> map = columnMap.get(ObjUtils.getString(dataSetIdLong));
				TreeNode dataSetTreeNode = new TreeNode(
						rootTreeNode.getId(),
						dataSetIdLong + "_D",
						rootNodeText == null ? ObjUtils.getString(map.get("name")) : rootNodeText
				);
				dataSetTreeNode.setIsOpened(true);
				rootTreeNode.addChild(dataSetTreeNode);

				List<Member> memberList = dataSetMemberMap.get(dataSetIdLong);
				if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberList)) {
					continue;
				}

				// Members are sorted by seq so the tree follows the model's member order, not the
				// cache's list order.
				memberList = memberList.stream()
						.sorted(Comparator.comparing(BaseCache::getSeq))
						.collect(Collectors.toList());
				for (Member member : memberList) {
					dataSetTreeNode.addChild(buildTreeNode(member, dataSetIdLong.toString()));
				}
			}
		}
	}

	private TreeNode buildTreeNode(Member parentMember, String parentIdString) {
		// Recursively builds a node with the member id as id and "<number> <name>" as text, for
		// example "1001 Cash". It descends through getChildrenNotWithCosmic with children sorted
		// by seq, so the recursion depth equals the depth of the member hierarchy.
		TreeNode treeNode = new TreeNode(parentIdString,
				String.valueOf(parentMember.getId()),
				parentMember.getNumber() + " " + parentMember.getName()
		);

		List<Member> memberList = parentMember.getChildrenNotWithCosmic();
		if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberList)) {
		    return treeNode;
		}

		memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
        for (Member member : memberList) {
			treeNode.addChild(buildTreeNode(member, treeNode.getId()));
        }
		return treeNode;
	}
	/**
	 * 初始化考核体系基本信息
	 *
	 * @param examineBaseInfo
	 */
	private void initExamineBaseInfo(ExamineBaseInfo examineBaseInfo) {
		// Copies the base info into model fields and into the read-only summary labels. The status
		// label shows the enabled text only when status is exactly the string "true".
		this.getModel().setValue("number", examineBaseInfo.getNumber());
		Label shownumber = (Label) this.getControl("shownumber");
		shownumber.setText(examineBaseInfo.getNumber());
		this.getModel().setValue("name", examineBaseInfo.getName());
		Label showname = (Label) this.getControl("showname");
		showname.setText(examineBaseInfo.getName());
		Label showdim = (Label) this.getControl("showdim");
		// A non-blank main dimension is also cached, so getMainDimensionNumber resolves the new
		// value when the label is filled.
		if (StringUtils.isNotBlank(examineBaseInfo.getMainDimension())) {
			this.getModel().setValue("maindimension", examineBaseInfo.getMainDimension());
			this.getPageCache().put("maindimension", examineBaseInfo.getMainDimension());
			Dimension dimension = this.getIModelCacheHelper().getDimension(getMainDimensionNumber());
			if (dimension != null) {
				showdim.setText(dimension.getName());
			}
		}
		Label showstatus = (Label) this.getControl("showstatus");
		if ("true".equals(examineBaseInfo.getStatus())) {
			showstatus.setText(ResManager.loadKDString("启用", "ApproveTypeListPlugin_14", "epm-eb-formplugin", new Object[0]));
		} else {
			showstatus.setText(ResManager.loadKDString("禁用", "ApproveTypeListPlugin_15", "epm-eb-formplugin", new Object[0]));
		}
		Label showexplain = (Label) this.getControl("showexplain");
		showexplain.setText(examineBaseInfo.getExplain());
		this.getModel().setValue("checkinfluence", examineBaseInfo.getCheckInfluence());
		this.getModel().setValue("ebtemplates", examineBaseInfo.getEbtemplates());
		this.getModel().setValue("applytemplates", examineBaseInfo.getApplyTemplates());
		this.getModel().setValue("explain", examineBaseInfo.getExplain());
		this.getModel().setValue("status", examineBaseInfo.getStatus());
		this.getModel().setValue("templatetype", examineBaseInfo.getTemplateType());
	}

	/**
	 * 获取全部维度
	 */
	private List<DimensionItem> getAllDims(Long dataSetId, Long bizModel){
		// Dimension source by precedence: the dataset's dimensions when dataSetId is non-zero,
		// else the business model's, else every dimension of the model. Null and 0 are treated
		// alike. Each dimension becomes a DimensionItem tagged with the panel key flexpanelap13.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		List<Dimension> dimensionList = null;
		if (null != dataSetId && dataSetId != 0L){ //应用已选数据集展示维度
			dimensionList = modelCacheHelper.getDimensionList(dataSetId);
		} else if (null != bizModel && bizModel != 0L){ // 应用已关联体系展示维度
			dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModel);
		} else {  //显示全部维度
			dimensionList = modelCacheHelper.getDimensionList();
		}
		List<DimensionItem> dimensionItems = dimensionList.stream().map(d -> new DimensionItem(d.getId(),d.getName(),d.getNumber(),d.getMemberModel(),d.getSeq(),"flexpanelap13")).collect(Collectors.toList());
		return dimensionItems;
	}

	/**
	 * 初始化编辑页面添加考核组织、维度范围信息。
	 * @return ExamineModelPojo
	 */
	private ExamineModelPojo initExamineModelPojo() {
		// Builds the default range model for a new rule or a changed main dimension: red remark
		// colour, show type "1", and the groups currently in mutigroup. It adds a Metric range
		// preset to Money unless Metric is the main dimension, and an empty Account range unless
		// Account is. Example: main dimension Account gives one range, Metric holding Money.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		ExamineModelPojo examineModelPojo = new ExamineModelPojo();
		examineModelPojo.setRemarkColor("red");
		examineModelPojo.setShowType("1");

		List<ExamineRangePojo> examineDimensionExamineRangePojoList = new ArrayList<>();
		examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);

		String mainDimensionNumber = getMainDimensionNumber();
		if (!SysDimensionEnum.Metric.getNumber().equals(mainDimensionNumber)) {
			examineDimensionExamineRangePojoList.add(LambdaUtils.get(() -> {
				ExamineRangePojo examineRangePojo = new ExamineRangePojo();
				examineRangePojo.setNameString(SysDimensionEnum.Metric.getChineseName());
				examineRangePojo.setNumberString(SysDimensionEnum.Metric.getNumber());
				List<MemberCondition> memberConditionList = new ArrayList<>();
				examineRangePojo.setExamineRangeMemberConditionList(memberConditionList);
				memberConditionList.add(LambdaUtils.get(() -> {
					MemberCondition memberCondition = new MemberCondition();
					//默认使用Money度量
					Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),
							null, "Money");
					if (member != null) {
						memberCondition.setId(member.getId().toString());
						memberCondition.setName(member.getName());
						memberCondition.setNumber(member.getNumber());
						// ONLY restricts the range to the member itself; invokeCustom renders the
						// name of this range after the member.
						memberCondition.setRange(String.valueOf(RangeEnum.ONLY.getIndex()));
					}
					return memberCondition;
				}));
				return examineRangePojo;
			}));
		}

		if (!SysDimensionEnum.Account.getNumber().equals(mainDimensionNumber)) {
			examineDimensionExamineRangePojoList.add(LambdaUtils.get(() -> {
				ExamineRangePojo examineRangePojo = new ExamineRangePojo();
				examineRangePojo.setNameString(SysDimensionEnum.Account.getChineseName());
				examineRangePojo.setNumberString(SysDimensionEnum.Account.getNumber());
				List<MemberCondition> memberConditionList = new ArrayList<>();
				examineRangePojo.setExamineRangeMemberConditionList(memberConditionList);
				return examineRangePojo;
			}));
		}

		DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("mutigroup");
		// Group ids come from the fbasedataid object of each mutigroup row, and the service
		// returns the full groups, with their member range maps, for the rendered model.
		Set<Long> ids = rows.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
		Set<ExamineGroup> examineGroups = ExamineServiceImpl.getInstance().listExamineGroupByIds(this.getModelId(), ids);
		examineModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
		return examineModelPojo;
	}

	private String getMainDimensionNumber() {
		// Resolves the number part of the "<id>-<number>" main-dimension value, preferring the
		// page cache over the model, and writes a found value back to the cache. Example:
		// "42-Entity" returns Entity. A blank value, or one without '-', returns Account. Code
		// that changes the model value must remove the cache entry first, as propertyChanged does.
		String maindimension = this.getPageCache().get("maindimension");
		if (StringUtils.isBlank(maindimension)) {
			maindimension = (String) this.getModel().getValue("maindimension");
		}
		if (!StringUtils.isBlank(maindimension)) {
			this.getPageCache().put("maindimension", maindimension);
			String[] s = maindimension.split("-");
			if (s != null && s.length > 1) {
				return s[1];
			}
		}
		return SysDimensionEnum.Account.getNumber();
	}

    /**
     * 根据模型生成HTML，并更新到自定义控件
     *
     * @param examineModelPojo 规则配置模型
     * @param formView 考核规则编辑页面视图
     */
    public void invokeCustom(ExamineModelPojo examineModelPojo, IFormView formView) {
        // Renders the model as two rows under one root div. Row one lists each group as a
        // clickable caption followed by {dim(member.range, …, Remove(…)) …} and a close icon; row
        // two lists each range dimension with its members and icons. Clicks post the custom events
        // clickExamineGroup, delExamineGroup, clickExamineRangePojo, delMember and delDimension
        // back to customEvent. Finally the model is cached as "examineModelPojo"; this method is
        // the class's only writer of that entry.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        // 消息Msg
        AtomicReference<String> msg = new AtomicReference<>("");
        // 填充元素pojo，返回html片段
        String htmlString = LambdaUtils.get(() -> {
            // 元素列表，后续用于解析成html片段
            List<ElementPojo> elementPojoList = new ArrayList<>(16);
            // 父层元素
            ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                // The root element carries the fixed key ORIGIN_STRING. In view status it is
                // dimmed and ignores pointer events, so no icon in the rendered fragment can be
                // clicked.
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 唯一Key
                elementPojo.setUniqueKeyString("ORIGIN_STRING");
                // 样式
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                // 宽度释放
                stylePojo.setWidthString("100%");
                if (isViewStatus()) {
                    // 透明度
                    stylePojo.setOpacityString("0.6");
                    // 指针不可点击
                    stylePojo.setPointerEventsString("none");
                }
                // 背景色
                stylePojo.setBackgroundColorString("white");
                // 文字不换行
                stylePojo.setWhiteSpaceString("nowrap");
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // 第一层
            ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                // Row one: every group block below is parented to this element.
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 样式
                StylePojo stylePojo = new StylePojo();
                // 行高
                stylePojo.setLineHeightString("20px");
                // 左侧边距
                stylePojo.setLeftString("10px");
                // 宽度释放
                stylePojo.setWidthString("100%");
                // 文字自动换行
                stylePojo.setWhiteSpaceString("normal");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(zeroElementPojo);
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // 第一层-左侧-部分1
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 内容 勾稽分组
                elementPojo.setValueString(ResManager.loadKDString("勾稽分组","EbExamineEditPlugin_37","epm-eb-formplugin" ,new Object[0]));
                // 样式
                StylePojo stylePojo = new StylePojo();
                stylePojo.setDisplayString("inline");
                stylePojo.setMarginRightString("10px");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);
                // 父层元素
                elementPojo.setParentElementPojo(elementPojo1Sub1);
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // 第一层
            ElementPojo elementPojo1Sub2 = LambdaUtils.get(() -> {
                // Row two: the range label and every dimension block below are parented to this
                // element.
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 样式
                StylePojo stylePojo = new StylePojo();
                // 行高
                stylePojo.setLineHeightString("20px");
                // 左侧边距
                stylePojo.setLeftString("10px");
                // 宽度释放
                stylePojo.setWidthString("100%");
                // 文字自动换行
                stylePojo.setWhiteSpaceString("normal");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(zeroElementPojo);
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // 第一层-勾稽分组
            for (ExamineGroup examineGroup : examineModelPojo.getExamineGroupExamineRangePojoList()) {
                // 第二层
                ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
                    // One block per group. Every piece of the group's text below is parented to
                    // this element, in the order in which the pieces are added to the list.
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // 第三层
                ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                    // The group caption follows the show-type convention; this same three-way
                    // choice is repeated for dimensions, views and members below.
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容
                    String groupName;
                    if ("1".equals(examineModelPojo.getShowType())) {
                        groupName = examineGroup.getName();
                    } else if ("2".equals(examineModelPojo.getShowType())) {
                        groupName = examineGroup.getNumber();
                    } else {
                        groupName = examineGroup.getName() + ":" + examineGroup.getNumber();
                    }
                    elementPojo.setValueString(groupName);
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 鼠标变手
                    stylePojo.setCursorString("pointer");
                    // 字体颜色蓝色
                    stylePojo.setColorString("#5582F3");
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 事件
                    Map<String, String> attributeMap = new LinkedHashMap<>(16);
                    LambdaUtils.run(() -> {
                        // 公共事件
                        EventPojo eventPojo = new EventPojo();
                        // pageId and customcontrolap route the click back to this page's custom
                        // control, which calls windowFrontMethodProxyV2 and raises the custom
                        // event named in the script.
                        eventPojo.setPageIdString(formView.getPageId());
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        // 阻止冒泡
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxyV2");
                        // 脚本列表
                        EvalPojo evalPojo = new EvalPojo();
                        List<String> evalStringList = new ArrayList<>(16);
                        // The group is sent as Base64-encoded JSON, so quotes and braces inside it
                        // cannot break the inline script. customEvent decodes it with
                        // getBase64unEncodeString before reading it as an ExamineGroup.
                        evalStringList.add(
                                StrUtils.format(
                                        "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'examineGroup', '{}'));",
                                        "clickExamineGroup",
                                        StrUtils.getBase64EncodeString(JsonUtils.getJsonString(examineGroup))
                                )
                        );
                        evalPojo.setEvalStringList(evalStringList);
                        eventPojo.setEvalPojo(evalPojo);
                        // 增加事件
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                    // 填充到元素
                    elementPojo.setAttributeMap(attributeMap);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // {
                // 第三层
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容
                    elementPojo.setValueString("{");
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // xxx(xxx.xxx,xxx.xxx)
                for (Map.Entry<String, List<MemberCondition>> entry : examineGroup.getDimMemberRangeInfo().entrySet()) {
                    // 第三层
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                        // The dimension caption comes from the model cache by the map key, so the
                        // key must be a dimension number known to the model.
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 维度
                        Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                        // 内容
                        String dimName = "";
                        if ("1".equals(examineModelPojo.getShowType())) {
                            dimName = dimension.getName();
                        } else if ("2".equals(examineModelPojo.getShowType())) {
                            dimName = dimension.getNumber();
                        } else {
                            dimName = dimension.getName() + ":" + dimension.getNumber();
                        }
                        elementPojo.setValueString(dimName + "(");
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                    // 范围
                    // 排除移除
                    List<MemberCondition> normalList = entry.getValue().stream().filter(e -> e.getRemoveBoolean() == null || e.getRemoveBoolean().equals(Boolean.FALSE)).collect(Collectors.toList());
                    int curr = 0;
                    // xxx.xxx
                    for (MemberCondition memberCondition : normalList) {
                        // curr counts the rendered members so that " , " is placed after every
                        // member except the last. Example: three members give separators after the
                        // first and the second.
                        curr++;
                        // viewName:
                        ElementPojo elementPojo1Sub1Sub1Sub1Sub0 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 视图
                            String name = "";
                            // A member with a view id is prefixed by a grey "view:" caption when
                            // the view is found in the dimension.
                            if (StringUtils.isNotEmpty(memberCondition.getViewId())) {
                                View view = modelCacheHelper.getDimension(entry.getKey()).getView(Long.parseLong(memberCondition.getViewId()));
                                if (view != null) {
                                    if ("1".equals(examineModelPojo.getShowType())) {
                                        name = view.getName();
                                    } else if ("2".equals(examineModelPojo.getShowType())) {
                                        name = view.getNumber();
                                    } else {
                                        name = view.getName() + ":" + view.getNumber();
                                    }
                                    name = name + ":";
                                }
                            }
                            // 内容
                            elementPojo.setValueString(name);
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            // 灰色
                            stylePojo.setColorString("#989898");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // 第四层
                        // memberName
                        ElementPojo elementPojo1Sub1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 成员
                            String name = "";
                            if ("1".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getName();
                            } else if ("2".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getNumber();
                            } else {
                                name = memberCondition.getName() + ":" + memberCondition.getNumber();
                            }
                            // 内容
                            elementPojo.setValueString(name + "." + RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange())).getName());
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // 非最后一个成员增加分割符(, )
                        if (curr != normalList.size()) {
                            // 第四层
                            LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                // 内容
                                elementPojo.setValueString(" , ");
                                // 样式
                                StylePojo stylePojo = new StylePojo();
                                // 行内元素
                                stylePojo.setDisplayString("inline");
                                elementPojo.setStylePojo(stylePojo);
                                elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                                // 添加到列表
                                elementPojoList.add(elementPojo);
                                return elementPojo;
                            });
                        }
                    }
                    // Members flagged for removal; curr is reset so their separators are counted
                    // the same way.
                    List<MemberCondition> removeList = entry.getValue().stream().filter(e -> e.getRemoveBoolean() != null && e.getRemoveBoolean().equals(Boolean.TRUE)).collect(Collectors.toList());
                    curr = 0;
                    // remove
                    if (!removeList.isEmpty()) {
                        // 第四层
                        LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 内容
                            elementPojo.setValueString(", Remove( ");
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            stylePojo.setColorString("red");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // xxx.xxx
                        for (MemberCondition memberCondition : removeList) {
                            curr++;
                            // viewName:
                            ElementPojo elementPojo1Sub1Sub1Sub1Sub0 = LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                // 视图
                                String name = "";
                                if (StringUtils.isNotEmpty(memberCondition.getViewId())) {
                                    View view = modelCacheHelper.getDimension(entry.getKey()).getView(Long.parseLong(memberCondition.getViewId()));
                                    if (view != null) {
                                        if ("1".equals(examineModelPojo.getShowType())) {
                                            name = view.getName();
                                        } else if ("2".equals(examineModelPojo.getShowType())) {
                                            name = view.getNumber();
                                        } else {
                                            name = view.getName() + ":" + view.getNumber();
                                        }
                                        name = name + ":";
                                    }
                                }
                                // 内容
                                elementPojo.setValueString(name);
                                // 样式
                                StylePojo stylePojo = new StylePojo();
                                // 行内元素
                                stylePojo.setDisplayString("inline");
                                // 灰色
                                stylePojo.setColorString("#989898");
                                elementPojo.setStylePojo(stylePojo);
                                elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                                // 添加到列表
                                elementPojoList.add(elementPojo);
                                return elementPojo;
                            });
                            // 第四层
                            // memberName
                            ElementPojo elementPojo1Sub1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                // 成员
                                String name = "";
                                if ("1".equals(examineModelPojo.getShowType())) {
                                    name = memberCondition.getName();
                                } else if ("2".equals(examineModelPojo.getShowType())) {
                                    name = memberCondition.getNumber();
                                } else {
                                    name = memberCondition.getName() + ":" + memberCondition.getNumber();
                                }
                                // 内容
                                elementPojo.setValueString(name + "." + RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange())).getName());
                                // 样式
                                StylePojo stylePojo = new StylePojo();
                                // 行内元素
                                stylePojo.setDisplayString("inline");
                                elementPojo.setStylePojo(stylePojo);
                                elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                                // 添加到列表
                                elementPojoList.add(elementPojo);
                                return elementPojo;
                            });
                            // 最后一个成员不需要增加分割符(, )
                            if (curr != removeList.size()) {
                                // 第四层
                                LambdaUtils.get(() -> {
                                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                    // 内容
                                    elementPojo.setValueString(" , ");
                                    // 样式
                                    StylePojo stylePojo = new StylePojo();
                                    // 行内元素
                                    stylePojo.setDisplayString("inline");
                                    elementPojo.setStylePojo(stylePojo);
                                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                                    // 添加到列表
                                    elementPojoList.add(elementPojo);
                                    return elementPojo;
                                });
                            }
                        }
                        // )
                        LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 内容
                            elementPojo.setValueString(" )");
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            stylePojo.setColorString("red");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                    }
                    // xxx)
                    LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 内容
                        elementPojo.setValueString(")");
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }
                // }
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容
                    elementPojo.setValueString("}");
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // X
                LambdaUtils.get(() -> {
                    // The red close icon posts delExamineGroup with the group id. customEvent then
                    // removes the group with an equal id string from the cached model.
                    ElementPojo elementPojo = ElementUtils.create("i");
                    // 类
                    List<String> classStringList = new ArrayList<>(16);
                    classStringList.add("el-icon-circle-close");
                    elementPojo.setClassStringList(classStringList);
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setColorString("red");
                    elementPojo.setStylePojo(stylePojo);
                    // 事件
                    Map<String, String> attributeMap = new LinkedHashMap<>(16);
                    LambdaUtils.run(() -> {
                        // 公共事件
                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(formView.getPageId());
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        // 阻止冒泡
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxyV2");
                        // 脚本列表
                        EvalPojo evalPojo = new EvalPojo();
                        List<String> evalStringList = new ArrayList<>(16);
                        evalStringList.add(
                                StrUtils.format(
                                        "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'id', '{}'));",
                                        "delExamineGroup", examineGroup.getId()
                                )
                        );
                        evalPojo.setEvalStringList(evalStringList);
                        eventPojo.setEvalPojo(evalPojo);
                        // 增加事件
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                    // 填充到元素
                    elementPojo.setAttributeMap(attributeMap);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // 间隔
                LambdaUtils.get(() -> {
                    // A spacer element separates this group block from the next.
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容
                    elementPojo.setValueString("&nbsp");
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
            }
            // 第一层-维度范围
            LambdaUtils.get(() -> {
                // Label of row two; the dimension blocks follow it on the same row.
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 内容 维度范围
                elementPojo.setValueString(ResManager.loadKDString("维度范围","EbExamineEditPlugin_39","epm-eb-formplugin",new Object[0]));
                // 样式
                StylePojo stylePojo = new StylePojo();
                stylePojo.setDisplayString("inline");
                stylePojo.setMarginRightString("10px");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo1Sub2);
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // 第一层
            ElementPojo elementPojo2 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 样式
                StylePojo stylePojo = new StylePojo();
                stylePojo.setColorString("#5582F3");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo1Sub2);
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // A one-element array because lambdas can only capture effectively final locals. It
            // makes the missing-view error show at most once per render.
            boolean[] hasToast = {false};
            // 维度列表
            for (ExamineRangePojo examineRangePojo : examineModelPojo.getExamineDimensionExamineRangePojoList()) {
                // 第二层
                ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
                    // One block per range dimension, parented to row two.
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub2);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // 第三层
                ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                    // The dimension caption is taken from the range's own name and number strings,
                    // not from the model cache, so ranges built without names (for example for an
                    // unknown dimension) show empty text.
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容 xxx
                    String dimName = "";
                    if ("1".equals(examineModelPojo.getShowType())) {
                        dimName = examineRangePojo.getNameString();
                    } else if ("2".equals(examineModelPojo.getShowType())) {
                        dimName = examineRangePojo.getNumberString();
                    } else {
                        dimName = examineRangePojo.getNameString() + ":" + examineRangePojo.getNumberString();
                    }
                    elementPojo.setValueString(dimName);
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 鼠标变手
                    stylePojo.setCursorString("pointer");
                    // 字体颜色蓝色
                    stylePojo.setColorString("#5582F3");
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 事件
                    Map<String, String> attributeMap = new LinkedHashMap<>(16);
                    LambdaUtils.run(() -> {
                        // 公共事件
                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(formView.getPageId());
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        // 阻止冒泡
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxyV2");
                        // 脚本列表
                        EvalPojo evalPojo = new EvalPojo();
                        List<String> evalStringList = new ArrayList<>(16);
                        // The whole range is sent as Base64 JSON. customEvent decodes it and opens
                        // the range F7 with its conditions as defaults.
                        evalStringList.add(
                                StrUtils.format(
                                        "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'examineRangePojo', '{}'));",
                                        "clickExamineRangePojo",
                                        StrUtils.getBase64EncodeString(JsonUtils.getJsonString(examineRangePojo))
                                )
                        );
                        evalPojo.setEvalStringList(evalStringList);
                        eventPojo.setEvalPojo(evalPojo);
                        // 增加事件
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                    // 填充到元素
                    elementPojo.setAttributeMap(attributeMap);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                // {
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容
                    elementPojo.setValueString("{");
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                /* 1☆★★☆★★☆★★☆★★☆★★☆★★☆★★☆★★ 成员范围变动 ★★☆★★☆★★☆★★☆★★☆★★☆★★☆★★☆★1 */
                // 排除移除
                List<MemberCondition> normalList = examineRangePojo.getExamineRangeMemberConditionList().stream().filter(e -> e.getRemoveBoolean() == null || e.getRemoveBoolean().equals(Boolean.FALSE)).collect(Collectors.toList());
                int curr = 0;
                // xxx.xxx
                for (MemberCondition memberCondition : normalList) {
                    curr++;
                    // viewName:
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub0 = LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 视图
                        String name = "";
                        if (StringUtils.isNotEmpty(memberCondition.getViewId())) {
                            View view = null;
                            // 容错：视图取不到时只提示一次
                            try {
                                view = modelCacheHelper.getDimension(examineRangePojo.getNumberString()).getView(Long.parseLong(memberCondition.getViewId()));
                            } catch (Exception e) {
                                log.error(e);
                                if (!hasToast[0]) {
                                    getView().showErrorNotification(ResManager.loadResFormat("成员【%1】对应的视图不存在，请检查。","EbExamineEditPlugin_76","epm-eb-formplugin",new Object[]{memberCondition.getNumber()}));
                                    hasToast[0] = true;
                                }
                            }
                            if (view != null) {
                                if ("1".equals(examineModelPojo.getShowType())) {
                                    name = view.getName();
                                } else if ("2".equals(examineModelPojo.getShowType())) {
                                    name = view.getNumber();
                                } else {
                                    name = view.getName() + ":" + view.getNumber();
                                }
                                name = name + ":";
                            }
                        }
                        // 内容
                        elementPojo.setValueString(name);
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        // 灰色
                        stylePojo.setColorString("#989898");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                    // memberName
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 成员
                        String name = "";
                        if ("1".equals(examineModelPojo.getShowType())) {
                            name = memberCondition.getName();
                        } else if ("2".equals(examineModelPojo.getShowType())) {
                            name = memberCondition.getNumber();
                        } else {
                            name = memberCondition.getName() + ":" + memberCondition.getNumber();
                        }
                        // 内容
                        elementPojo.setValueString(name + ".");
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                    // 范围名称
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 成员范围枚举
                        RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange()));
                        // 内容
                        elementPojo.setValueString(rangeByVal.getName());
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                    // X
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub3 = LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.create("i");
                        // 类
                        List<String> classStringList = new ArrayList<>(16);
                        classStringList.add("el-icon-circle-close");
                        elementPojo.setClassStringList(classStringList);
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);
                        // 事件
                        Map<String, String> attributeMap = new LinkedHashMap<>(16);
                        LambdaUtils.run(() -> {
                            // 公共事件
                            EventPojo eventPojo = new EventPojo();
                            eventPojo.setPageIdString(formView.getPageId());
                            eventPojo.setCustomControlKeyString("customcontrolap");
                            // 阻止冒泡
                            eventPojo.setPreventDefaultBoolean(true);
                            eventPojo.setMethodNameString("windowFrontMethodProxyV2");
                            // 脚本列表
                            EvalPojo evalPojo = new EvalPojo();
                            List<String> evalStringList = new ArrayList<>(16);
                            // delMember carries the dimension number and member id. customEvent
                            // removes every condition of that dimension with an equal id.
                            evalStringList.add(
                                    StrUtils.format(
                                            "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}', 'memberId', '{}'));",
                                            "delMember", examineRangePojo.getNumberString(), memberCondition.getId()
                                    )
                            );
                            evalPojo.setEvalStringList(evalStringList);
                            eventPojo.setEvalPojo(evalPojo);
                            // 增加事件
                            attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                        });
                        // 填充到元素
                        elementPojo.setAttributeMap(attributeMap);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                    // 非最后一个成员增加分割符(, )
                    if (curr != normalList.size()) {
                        // 第三层
                        LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 内容
                            elementPojo.setValueString(" , ");
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                    }
                }
                /* 2☆★★☆★★☆★★☆★★☆★★☆★★☆★★☆★★ 成员移除变动 ★★☆★★☆★★☆★★☆★★☆★★☆★★☆★★☆★2 */
                List<MemberCondition> removeList = examineRangePojo.getExamineRangeMemberConditionList().stream().filter(e -> e.getRemoveBoolean() != null && e.getRemoveBoolean().equals(Boolean.TRUE)).collect(Collectors.toList());
                curr = 0;
                // remove
                if (!removeList.isEmpty()) {
                    // 第三层
                    LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 内容
                        elementPojo.setValueString(", Remove( ");
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                    // xxx.xxx
                    for (MemberCondition memberCondition : removeList) {
                        curr++;
                        // viewName:
                        ElementPojo elementPojo1Sub1Sub1Sub1Sub0 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 视图
                            String name = "";
                            if (StringUtils.isNotEmpty(memberCondition.getViewId())) {
                                View view = modelCacheHelper.getDimension(examineRangePojo.getNumberString()).getView(Long.parseLong(memberCondition.getViewId()));
                                if (view != null) {
                                    if ("1".equals(examineModelPojo.getShowType())) {
                                        name = view.getName();
                                    } else if ("2".equals(examineModelPojo.getShowType())) {
                                        name = view.getNumber();
                                    } else {
                                        name = view.getName() + ":" + view.getNumber();
                                    }
                                    name = name + ":";
                                }
                            }
                            // 内容
                            elementPojo.setValueString(name);
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            // 灰色
                            stylePojo.setColorString("#989898");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // 第四层
                        // memberName
                        ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 成员
                            String name = "";
                            if ("1".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getName();
                            } else if ("2".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getNumber();
                            } else {
                                name = memberCondition.getName() + ":" + memberCondition.getNumber();
                            }
                            // 内容
                            elementPojo.setValueString(name + ".");
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // 第四层
                        // 范围名称
                        ElementPojo elementPojo1Sub1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // 成员范围枚举
                            RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange()));
                            // 内容
                            elementPojo.setValueString(rangeByVal.getName());
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            // 行内元素
                            stylePojo.setDisplayString("inline");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // X
                        ElementPojo elementPojo1Sub1Sub1Sub1Sub3 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.create("i");
                            // 类
                            List<String> classStringList = new ArrayList<>(16);
                            classStringList.add("el-icon-circle-close");
                            elementPojo.setClassStringList(classStringList);
                            // 样式
                            StylePojo stylePojo = new StylePojo();
                            stylePojo.setColorString("red");
                            elementPojo.setStylePojo(stylePojo);
                            // 事件
                            Map<String, String> attributeMap = new LinkedHashMap<>(16);
                            LambdaUtils.run(() -> {
                                // 公共事件
                                EventPojo eventPojo = new EventPojo();
                                eventPojo.setPageIdString(formView.getPageId());
                                eventPojo.setCustomControlKeyString("customcontrolap");
                                // 阻止冒泡
                                eventPojo.setPreventDefaultBoolean(true);
                                eventPojo.setMethodNameString("windowFrontMethodProxyV2");
                                // 脚本列表
                                EvalPojo evalPojo = new EvalPojo();
                                List<String> evalStringList = new ArrayList<>(16);
                                evalStringList.add(
                                        StrUtils.format(
                                                "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}', 'memberId', '{}'));",
                                                "delMember", examineRangePojo.getNumberString(), memberCondition.getId()
                                        )
                                );
                                evalPojo.setEvalStringList(evalStringList);
                                eventPojo.setEvalPojo(evalPojo);
                                // 增加事件
                                attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                            });
                            // 填充到元素
                            elementPojo.setAttributeMap(attributeMap);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            // 添加到列表
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        // 最后一个成员不需要增加分割符(, )
                        if (curr != removeList.size()) {
                            // 第四层
                            LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                // 内容
                                elementPojo.setValueString(" , ");
                                // 样式
                                StylePojo stylePojo = new StylePojo();
                                // 行内元素
                                stylePojo.setDisplayString("inline");
                                elementPojo.setStylePojo(stylePojo);
                                elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                                // 添加到列表
                                elementPojoList.add(elementPojo);
                                return elementPojo;
                            });
                        }
                    }
                    // )
                    LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // 内容
                        elementPojo.setValueString(" )");
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        // 行内元素
                        stylePojo.setDisplayString("inline");
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }
                // }
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // 内容
                    elementPojo.setValueString("}");
                    // 样式
                    StylePojo stylePojo = new StylePojo();
                    // 行内元素
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    // 添加到列表
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
                /* 3☆★★☆★★☆★★☆★★☆★★☆★★☆★★☆★★ 维度删除变动 ★★☆★★☆★★☆★★☆★★☆★★☆★★☆★★☆★3 */
                // Ⅹ（度量、科目维度不可删除）
                if (!SysDimensionEnum.Metric.getNumber().equals(examineRangePojo.getNumberString())
                        && !SysDimensionEnum.Account.getNumber().equals(examineRangePojo.getNumberString())
                ) {
                    LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.create("i");
                        // 类
                        List<String> classStringList = new ArrayList<>(16);
                        classStringList.add("el-icon-circle-close");
                        elementPojo.setClassStringList(classStringList);
                        // 样式
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);
                        // 事件
                        Map<String, String> attributeMap = new LinkedHashMap<>(16);
                        LambdaUtils.run(() -> {
                            // 公共事件
                            EventPojo eventPojo = new EventPojo();
                            eventPojo.setPageIdString(formView.getPageId());
                            eventPojo.setCustomControlKeyString("customcontrolap");
                            // 阻止冒泡
                            eventPojo.setPreventDefaultBoolean(true);
                            eventPojo.setMethodNameString("windowFrontMethodProxyV2");
                            // 脚本列表
                            EvalPojo evalPojo = new EvalPojo();
                            List<String> evalStringList = new ArrayList<>(16);
                            evalStringList.add(
                                    StrUtils.format(
                                            "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}'));",
                                            "delDimension", examineRangePojo.getNumberString()
                                    )
                            );
                            evalPojo.setEvalStringList(evalStringList);
                            eventPojo.setEvalPojo(evalPojo);
                            // 增加事件
                            attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                        });
                        // 填充到元素
                        elementPojo.setAttributeMap(attributeMap);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        // 添加到列表
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }
            }
            // The flat list, whose entries point to their parents, is turned into one HTML
            // fragment.
            return ElementUtils.getString(elementPojoList, false);
        });
        // 填充元素pojo，返回html片段
        String htmlString1 = LambdaUtils.get(() -> {
            // 元素列表，后续用于解析成html片段
            List<ElementPojo> elementPojoList = new ArrayList<>(16);
            // 父层元素
            ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 类
                elementPojo.setClassStringList(Lists.newArrayList("block"));
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            // 设置颜色
            ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.create("el-color-picker");
                Map<String, String> attributeMap = new LinkedHashMap<>();
                attributeMap.put("v-model","commonComponentModelPojo.prefabricatedValueString");
                elementPojo.setAttributeMap(attributeMap);
                // 样式
                StylePojo stylePojo = new StylePojo();
                // 宽度
                stylePojo.setWidthString("40px");
                stylePojo.setHeightString("20px");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(zeroElementPojo);
                // 添加到列表
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            return ElementUtils.getString(elementPojoList, false);
        });
        if (StringUtils.isNotEmpty(msg.toString())) {
            // 给出提示
            getView().showTipNotification(msg.toString());
        }
        // 通用组件模型
        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
        // 设置vue文本
        commonComponentModelPojo.setVueHtmlString(htmlString);
        // 根样式
        StylePojo rootStylePojo = new StylePojo();
        // css
        commonComponentModelPojo.setRootStylePojo(rootStylePojo);

        // 缓存规则模型
        getPageCache().put("examineModelPojo", JsonUtils.getJsonString(examineModelPojo));
        // 更新模型元素
        RuleJsUtils.invokeCustom((CustomControl) getView().getControl("customcontrolap"), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);
    }

    /**
     *
     * 获取该模型数据集上的维度，缓存该模型上的自定义维度
     */
    private void cacheUserdefinedDims() {
        // Queries every dataset of the business model for its dimension entries and caches a
        // lower-cased number→name map as Base64 under bizmodelDims. Each dataset–dimension pair is
        // one row, so a dimension shared by several datasets is written once per dataset, and the
        // last name written stays. Example: "Product" is stored under the key "product".
        Map<String, String> numberNameMap = new HashMap<>(16);
        QFilter qf = new QFilter("businessmodel", "=", getBizModelId());
        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset",
                "entryentity.datasetdim.number,entryentity.datasetdim.name",
                qf.toArray());
        if (datasets != null) {
            for (DynamicObject dataset : datasets) {
                String num = dataset.getString("entryentity.datasetdim.number");
                if(StringUtils.isNotBlank(num)){
                    numberNameMap.put(num.toLowerCase(), dataset.getString("entryentity.datasetdim.name"));
                }

            }
        }
        getPageCache().put("bizmodelDims", SerializationUtils.serializeToBase64(numberNameMap));
    }

    /**
     * 初始化维度下拉框
     */
    private void initDimensionList(Object modelId) {
        //当前分组下已经添加了公式的动态属性
        Set<Object> hadDimNums = new HashSet<>(16);
        // Selects in dimensionlist the public dimensions of the model that no cached operand uses
        // yet. Used numbers are the dimNum values of every ExamineFormulaInfo. With an empty
        // formula cache, as right after afterCreateNewData clears it, there is nothing to exclude.
        Map<String, ExamineFormulaInfo> examineFormulaInfoMap = getFormulaInfo();
        examineFormulaInfoMap.values().forEach(examineInfo ->
                hadDimNums.addAll(examineInfo.getDynamicInfoCollection().getAllValOfOneProp("dimNum"))
        );
        // 当前模型上尚未添加的公共维度
        QFilter qf = new QFilter("number", "in", publicDimNumbers).and("model", "=", modelId);
        qf.and("number", "not in", hadDimNums);
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id", qf.toArray());
        if (dims != null) {
            // 当前分组还可以选的指标
            Object[] dimIds = new Object[dims.size()];
            for (int i = 0; i < dims.size(); i++) {
                dimIds[i] = dims.get(i).getLong("id");
            }
            this.getModel().setValue("dimensionlist", dimIds);
        }
    }

    /**
     * 按当前勾稽关系已保存的维度分组初始化维度列表
     */
    private void initPublicDimensionList() {
        // For a saved rule, reads its dimension-group rows straight from t_eb_examine_dimgrop by
        // the form's primary key and selects those base data ids in dimensionlist. No rows leaves
        // the field as it was.
        Long examineId = ConvertUtils.toLong(((BaseShowParameter) getView().getFormShowParameter()).getPkId());
        String sql = "select fbasedataid from t_eb_examine_dimgrop where fid=" + examineId;
        try (DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sql, null)) {
            List<Object> dimsIds = new ArrayList<>(16);
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                dimsIds.add(row.getLong("fbasedataid"));
            }
            if (!dimsIds.isEmpty()) {
                this.getModel().setValue("dimensionlist", dimsIds.toArray());
            }
        }
    }

    /**
     *  动态属性值改变监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to field edits; only the new value of the first change set is read. The same
        // exception policy applies as in itemClick.
        try {
            super.propertyChanged(e);
            String propKey = e.getProperty().getName();
            Object newVal = e.getChangeSet()[0].getNewValue();

            switch (propKey) {
                case "maindimension": {//主维度
                    // notChange is set while this plugin writes grid values itself; a
                    // main-dimension change seen then is not acted on.
                    if(notChange){
                        return;
                    }
                    // Removes the cached main dimension so getMainDimensionNumber reads the new
                    // combo value. The range model is then rebuilt from defaults, which discards
                    // any ranges edited so far, and the formula text is rebuilt.
                    getPageCache().remove(propKey);
                    //生成表达式输入控件
                    invokeCustom(initExamineModelPojo(), getView());

                    //重建公式文本
                    CustomControl custom = (CustomControl) this.getView().getControl("examineformultext");
                    JSONObject data = new JSONObject();
                    data.put("operate", "rebuildText");
                    data.put("data", TimeServiceHelper.getTimeStamp());
                    custom.setData(data);

                    ExamineBaseInfo examineBaseInfo = getExamineBaseInfo();
                    // 模板类型为true时不设置视图和成员树
                    if (!"true".equals(examineBaseInfo.getTemplateType())) {
                        if (View.NoViewDimNums.contains(getMainDimensionNumber())) {
                            this.getView().setVisible(false, "combofield");
                        } else {
                            this.getView().setVisible(true, "combofield");
                            Dimension dimension = this.getIModelCacheHelper().getDimension(getMainDimensionNumber());
                            initViewList(dimension.getId(), getModelId());
                        }
                        initDimMemberTree(getMainDimensionNumber());
                    }

                    //切换页签选中公式配置
                    Tab tab = (Tab)this.getView().getControl("tabap2");
                    if(tab!=null){
                        tab.activeTab("formlasetting");
                    }
                    // Tells the embedded eb_examine_formula_config page the new main dimension
                    // number and the templatetype flag, so it can refresh its own state.
                    Boolean isApply = (Boolean) this.getModel().getValue("templatetype");
                    // 通知公式配置页面主维度已变更
                    CommandParam com1 =
                            new CommandParam("eb_examine", "eb_examine_formula_config", "mainDimensionChange",
                                    new Object[]{getMainDimensionNumber(),isApply});
                    sendMsg(this.getView(), com1);
                    break;
                }
                case "combofield": {
                    // A new view changes which members exist, so the tree is rebuilt with the
                    // selected view.
                    initDimMemberTree(getMainDimensionNumber());
                    break;
                }
                case "membernum": // 逐行设置成员时候
                case "member":
                    // A grid member edit is applied to the current operand only when it comes from
                    // the user, not from this plugin filling the grid.
                    if(!notChange){
                        handleDimMemberChange(propKey, newVal);
                    }
                    break;
                case "ebtemplates": {
                    // 通知公式配置页面初始化模板
                    CommandParam com1 = new CommandParam("eb_examine", "eb_examine_formula_config", "initTemplate", new Object[]{});
                    sendMsg(this.getView(), com1);
                    break;
                }
                case "failoverway": {
                    // The old value is cleared because its allowed range may differ;
                    // updateFailoverVal then swaps the field metadata to the range of the new way.
                    this.getModel().setValue("failoverval", null);
                    updateFailoverVal(newVal);
                    break;
                }
                case "templatetype":
                    handleTemplateTypeChange(propKey, newVal);
                    break;
                case "formulatemplate": {
                    // Links the chosen template to the operand being edited and relabels it; with
                    // no current operand the template choice is not stored anywhere.
                    String currentmemberkey = getPageCache().get("currentmemberkey");
                    ExamineFormulaInfo examineFormulaInfo = null;
                    if (!StringUtils.isEmpty(currentmemberkey)) {
                        Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
                        examineFormulaInfo = formulaInfo.get(currentmemberkey);
                        if (examineFormulaInfo != null) {
                            DynamicObject formulatemplate = (DynamicObject) this.getModel().getValue("formulatemplate");
                            if (formulatemplate != null) {
                                examineFormulaInfo.setTemplateId(formulatemplate.getLong("id"));
                                examineFormulaInfo.setTemplateName(formulatemplate.getString("name"));
                            } else {
                                examineFormulaInfo.setTemplateId(null);
                                examineFormulaInfo.setTemplateName("");
                            }
                            updataFormulaInfoCache(formulaInfo);
                            handleShowNameAndSelectDim(examineFormulaInfo.getDynamicInfoCollection(), "formulaEdit", examineFormulaInfo);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (KDBizException e2) {
            throw e2;
        } catch (Exception e2) {
            log.error(e2);
            throw new KDBizException(ResManager
                .loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
                    new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    /**
     * 按是否模板类型折叠下方面板，并重置公式面板
     */
    private void handleTemplateTypeChange(String propKey, Object newVal) {
        // true hides the lower panel and collapses splitpanelap9, false shows both again. In
        // either case the formula sub-page is reopened in EDIT status without an event, so its
        // openType follows templatetype.
        SplitContainer splRptRule = (SplitContainer) getControl("splitcontainerap4");
        if((Boolean)newVal){
            splRptRule.hidePanel(SplitDirection.down, true );
            splRptRule.setCollapse("splitpanelap9", true);
        }else{
            splRptRule.hidePanel(SplitDirection.down, false );
            splRptRule.setCollapse("splitpanelap9", false);
        }
        // 重置公式面板
        showExamineFormulaSetting(OperationStatus.EDIT, null);
    }

    /**
     * 处理表格改变事件
     */
    private void handleDimMemberChange(String propKey, Object newVal) {
        // Applies a member chosen in a grid row to the operand being edited (currentmemberkey) or,
        // when none is, to a new operand. The choice arrives through the page cache under the
        // property key as a one-element JSON list {id, number, name, viewid} stored by
        // closedCallBack("member"). Clearing removes the dimension's info, and for Account also
        // the account and dataset ids; setting adds or updates it.
        try {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            EntryGrid entryentity = this.getView().getControl("entryentity");
            int sizeInt = entryentity.getEntryData().getEndIndex();
            // The current row lies beyond the grid's end index when the grid was rebuilt after the
            // F7 opened. Example: row index 4 with end index 4 fails, because 4 + 1 > 4.
            if (rowIndex + 1 > sizeInt) {
                throw new KDBizException(
                        ResManager.loadKDString("成员范围可能发生变动，请重新打开成员范围",
                                "RuleManagePlugin3_41", "epm-eb-formplugin", new Object[]{}));
            }
            Dimension dimension =
                    this.getIModelCacheHelper().getDimension(this.getModel().getValue("dimnumber", rowIndex).toString());
            String dimNum = dimension.getNumber();
            String value;
            // An empty new value also clears membernum in the row and the cached selection for
            // this property.
            if (newVal == null || "".equals(newVal)) {
                value = "";
                this.getModel().setValue("membernum", "", rowIndex); //清除成员信息
                getPageCache().remove(propKey);
            } else {
                value = (String) this.getModel().getValue("membernum", rowIndex);
            }


            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            String currentmemberkey = getPageCache().get("currentmemberkey");
            // optionType "formulaEdit" is passed on as backKey, so handleShowNameAndSelectDim
            // updates the existing operand text instead of adding a new operand.
            String optionType = "add";
            DynamicInfoCollection formulaInfo = null;
            ExamineFormulaInfo examineFormulaInfo = null;
            //编辑的时候
            if (!StringUtils.isEmpty(currentmemberkey)) {
                examineFormulaInfo = getFormulaInfo().get(currentmemberkey);
                if (examineFormulaInfo != null) {
                    formulaInfo = examineFormulaInfo.getDynamicInfoCollection();
                }
                optionType = "formulaEdit";
            }
            // Properties of a new operand: id, number, name, dimNum, templateId, templateName,
            // viewNum.
            if (formulaInfo == null) {
                //创建勾稽成员信息集合
                formulaInfo =
                        new DynamicInfoCollection(
                                ResManager.loadKDString("勾稽成员信息", "ExamineMemberEditPlugin_0",
                                        "epm-eb-formplugin",
                                        new Object[]{}), new String[]{"id", "number", "name", "dimNum", "templateId", "templateName", "viewNum"});
            }
            //成员
            DynamicInfoCollection.InfoObject infoObject = formulaInfo.getInfoByOneProp("dimNum", dimension.getNumber());
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(value)) { // 清除选中值
                //按选中行重置公式的显示名称和参与维度
                resetFormulaInfoSelectDim(examineFormulaInfo);
                if (infoObject != null) {
                    // 处理科目
                    if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                        // 将科目相关信息也清除掉
                        formulaInfo.setAccountId(0L);
                        formulaInfo.setDatasetId(0L);
                    }
                    // 移除该维度的成员信息
                    formulaInfo.removeInfoByOneProp("dimNum", dimension.getNumber());
                }
            } else {  // 设置选中值
                // 处理从缓存中取出来的值
                String infoString = this.getPageCache().get(propKey);
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(infoString)) {
                    return;
                }
                // Only the first element is used; the member F7 is single-select.
                List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(infoString, List.class);
                Map<String, Object> map = list.get(0);// 因为是单选，只要第一个即可
                if (infoObject == null) {
                    // The view number is resolved from viewid through the dimension's views; an
                    // unknown view leaves viewNum unset.
                    String viewNum = null;
                    Object viewid = map.get("viewid");
                    if (viewid != null) {
                        View view = dimension.getView(IDUtils.toLong(viewid));
                        if (view != null) {
                            viewNum = view.getNumber();
                        }
                    }
                    // The first four values are given by position; a view number is then set by
                    // name, so it lands on its declared property whatever the collection's layout.
                    formulaInfo.addInfo(new Object[]{map.get("id"), map.get("number"), map.get("name"), dimNum});
                    if (viewNum != null) {
                        formulaInfo.getInfoByOneProp("dimNum", dimNum).setValueByPropName("viewNum", viewNum);
                    }
                } else {  //更新该维度已有的成员信息
                    // An existing member of the dimension is overwritten in place; the id is
                    // parsed to Long here, while addInfo stores the map value as it is.
                    infoObject.setValueByPropName("id", Long.parseLong(map.get("id").toString()));
                    infoObject.setValueByPropName("number", map.get("number").toString());
                    infoObject.setValueByPropName("name", map.get("name").toString());
                    Object viewid = map.get("viewid");
                    if (viewid != null) {
                        View view = dimension.getView(IDUtils.toLong(viewid));
                        if (view != null) {
                            infoObject.setValueByPropName("viewNum", view.getNumber());
                        }
                    }
                }

                if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                    //更新科目ID和数据集ID
                    Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, map.get("number").toString());
                    if (account == null) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("请先选择“科目”。",
                                        "ExamineMemberEditPlugin_2", "epm-eb-formplugin",
                                        new Object[]{}));
                        return;
                    }
                    formulaInfo.setAccountId(account.getId());
                    formulaInfo.setDatasetId(account.getDatasetId());
                }
            }
            // A new account can switch the dataset, so the grid is rebuilt for the new dataset's
            // dimensions before the operand is relabelled.
            if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                showFormulaDim(examineFormulaInfo);
            }
            newDealFormulaMembBackInfo(formulaInfo, optionType, examineFormulaInfo);
        } catch (KDBizException e2) {
            throw e2;
        } catch (Exception e2) {
            log.error("handleDimMemberChange error:", e2);
            throw new KDBizException(ResManager
                .loadKDString("维度成员改变处理出现异常。", "ExamineMemberEditPlugin_4",
                    "epm-eb-formplugin", new Object[]{}));
        }
    }

    // 按表格选中行重置公式的显示名称和参与维度
    private void resetFormulaInfoSelectDim(ExamineFormulaInfo examineFormulaInfo) {
        // Recomputes the display name and selectDim from the grid rows currently selected,
        // skipping rows with no member. Each used row adds its dimension name, '|' and member name
        // to the label, and its dimension number to selectDim, joined by '|'. When no row is
        // usable, the old display name is kept and selectDim falls back to the main dimension
        // number.
        EntryGrid entryentity = this.getView().getControl("entryentity");
        if (examineFormulaInfo == null) {
            return;
        }
        int[] selectRows = entryentity.getSelectRows();
        StringBuilder showVal = new StringBuilder();
        StringBuilder selectDim = new StringBuilder();
        for (int selectRow : selectRows) {
            DynamicObject dataentity = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", selectRow);
            if(dataentity == null || StringUtils.isEmpty( dataentity.getString("member"))){
                // 没有行会有空的，筛一下
                continue;
            }
            // 存名称
            showVal.append(dataentity.getString("dim")).append("|").append(dataentity.getString("member"));
            selectDim.append(dataentity.getString("dimNumber")).append("|");
        }
        if(showVal.length()>0){
            examineFormulaInfo.setFormulaShowName(showVal.toString());
        }
        if(selectDim.length()>0){
            examineFormulaInfo.setSelectDim(selectDim.substring(0, selectDim.length() - 1));
        }else{
            examineFormulaInfo.setSelectDim(getMainDimensionNumber());
        }
    }

    /**
     * 成员处理完成后返回的信息
     */
    private void newDealFormulaMembBackInfo(DynamicInfoCollection formulaMemberInfo, String backKey, ExamineFormulaInfo examineFormulaInfo) {
        // With a null examineFormulaInfo (a new operand from the tree), showFormulaDim does
        // nothing, because the new info object is created inside handleShowNameAndSelectDim and
        // not returned.
        handleShowNameAndSelectDim(formulaMemberInfo, backKey, examineFormulaInfo);
        showFormulaDim(examineFormulaInfo);
    }

    /**
     * 公式显示的名称，以及参与的维度
     */
    private void handleShowNameAndSelectDim(DynamicInfoCollection formulaMemberInfo, String backKey, ExamineFormulaInfo examineFormulaInfo) {
        // Builds the operand's label, sends it to the formula control and stores the info in the
        // formula cache. Label order: the template name, then caption|member for each info whose
        // dimension is in selectDim. If that gives nothing, main-dimension caption|member is used;
        // if that is empty too, the main-dimension caption alone. Example: type "1", selectDim
        // "Entity", Entity member HQ give "<Entity name>|HQ".
        StringBuilder showVal = new StringBuilder();
        if (examineFormulaInfo!=null) {
            // Resetting from the grid first makes selectDim reflect the rows ticked right now
            // rather than the stored value.
            resetFormulaInfoSelectDim(examineFormulaInfo);
            if (examineFormulaInfo.getTemplateName() != null) {
                showVal.append(examineFormulaInfo.getTemplateName()).append('|');// 放入模板
            }
        }
        String showType = (String) this.getView().getPageCache().get("showType");
        // 给个默认值
        showType = kd.epm.eb.common.utils.StringUtils.isEmpty(showType)? "1":showType;

        StringBuilder mainDimInfo = new StringBuilder();
        // 获取主维度
        Object maindimension = this.getView().getModel().getValue("maindimension");
        // With no main dimension, a tip is shown and nothing is stored or sent.
        if (maindimension == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin",
                            new Object[]{}));
            return;
        }
        // 拿到主维度
        String[] split = maindimension.toString().split("-");
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(Long.parseLong(split[0])));

        // 拿出参与的维度
        String[] splitDim = null;
        if (examineFormulaInfo != null && StringUtils.isNotEmpty(examineFormulaInfo.getSelectDim())) {
            splitDim = examineFormulaInfo.getSelectDim().split("\\|");
        }

        //勾稽成员信息名称
        for (DynamicInfoCollection.InfoObject info : formulaMemberInfo.getValues()) {
            // 主维度
            if (dimension.getNumber().equals((String) info.getValueByPropName("dimNum"))) {
                if("1".equals(showType)){
                    mainDimInfo.append(dimension.getName()).append('|').append((String) info.getValueByPropName("name"));
                }else if("2".equals(showType)){
                    mainDimInfo.append(dimension.getNumber()).append('|').append((String) info.getValueByPropName("number"));
                }else {
                    mainDimInfo.append(dimension.getName()).append(":").append(dimension.getNumber()).append('|').append((String) info.getValueByPropName("name")).append(":").append((String) info.getValueByPropName("number"));
                }
                mainDimInfo.append('|');
            }
            if (splitDim != null && splitDim.length > 0) {
                for (String dim:splitDim) {
                    if(dim.equals(info.getValueByPropName("dimNum"))){
                        Dimension dimension1 = modelCacheHelper.getDimension(dim);
                        if("1".equals(showType)){
                            showVal.append(dimension1.getName()).append("|").append((String) info.getValueByPropName("name"));
                        }else if ("2".equals(showType)) {
                            showVal.append(dim).append("|").append((String) info.getValueByPropName("number"));
                        } else {
                            showVal.append(dimension1.getName()).append(":").append(dimension1.getNumber())
                                .append("|").append((String) info.getValueByPropName("name")).append(":")
                                .append((String) info.getValueByPropName("number"));
                        }
                        showVal.append('|');
                    }
                }
            }
        }
        if (showVal.length() == 0) {
            if(mainDimInfo.length()!=0){
                showVal.append(mainDimInfo);
            }else{
                if("1".equals(showType)){
                    showVal.append(dimension.getName());
                }else if("2".equals(showType)){
                    showVal.append(dimension.getNumber());
                }else {
                    showVal.append(dimension.getName()).append(":").append(dimension.getNumber());
                }
                showVal.append('|');
            }

        }
        // After the fallbacks the label holds at least the main dimension caption and one '|', so
        // this branch is the one taken in practice.
        if(showVal.length()!=0){
            CustomControl customControl = this.getView().getControl("examineformultext");
            // New operands get "formult" plus the current time in milliseconds; edits reuse
            // currentmemberkey and the key already in the editor.
            String memberKey = "formult" + System.currentTimeMillis();
            Map<String, ExamineFormulaInfo> formultInfo = getFormulaInfo();
            String newShowVal = showVal.substring(0, showVal.length() - 1);
            this.getModel().setValue("formulashowname", newShowVal);
            // Edits send updateText {"key","label"}; additions send addText built by packAddText.
            if(backKey.equals("formulaEdit")){ //编辑前端那边没有插入
                memberKey = this.getPageCache().get("currentmemberkey");
                JSONObject data = new JSONObject();
                data.put("operate", "updateText");
                StringBuilder sb = new StringBuilder();
                sb.append("{\"");
                sb.append(memberKey);
                sb.append("\",\"");
                sb.append(newShowVal);
                sb.append("\"}");
                data.put("data", sb.toString());
                customControl.setData(data);
            }else{
                customControl.setData(packAddText(memberKey,newShowVal));
            }

            // The operand just written becomes the current one, so the next grid edit applies to
            // it.
            getPageCache().put("currentmemberkey", memberKey);
            this.getView().sendFormAction(this.getView());
            formulaMemberInfo.setName(newShowVal);
            if(examineFormulaInfo == null){
                examineFormulaInfo = new ExamineFormulaInfo();
            }
            examineFormulaInfo.setFormulaShowName(newShowVal);
            examineFormulaInfo.setDynamicInfoCollection(formulaMemberInfo);
            // Puts the info under its key and writes the whole map back, because getFormulaInfo
            // returns a fresh deserialized map each call.
            formultInfo.put(memberKey, examineFormulaInfo);
            updataFormulaInfoCache(formultInfo);
            // Marks the page dirty for the barclose check and shows the formula details panel
            // flexpanelap6.
            this.getView().getPageCache().put("datachange","true");//数据变动处理
            this.getView().setVisible(true,"flexpanelap6");
        }else {
            throw new KDBizException(ResManager
                    .loadKDString("成员信息返回出错", "EbExamineEditPlugin_18",
                            "epm-eb-formplugin", new Object[]{}));
        }
    }

    /**
     * 重建容差值字段：值为 "A" 时范围为 [0,9999999]，否则为 [0,1]
     *
     * @param newVal
     */
    private void updateFailoverVal(Object newVal) {
        // Rebuilds the failoverval control on the client as a required decimal with scale 10 that
        // shows zero. Its range is [0,9999999] when the failover way is "A", else [0,1]. It is
        // called on a failoverway change and after a rule loads.
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey("failoverval");
        fieldAp.setName(new LocaleString(ResManager.loadKDString("容差值", "EbExamineEditPlugin_0", "epm-eb-formplugin", new Object[0])));
        DecimalField field = new DecimalField();
        field.setKey("failoverval");
        fieldAp.setField((Field) field);
        field.setMustInput(true);
        field.setScale(10);
        field.setZeroShow(true);
        if (newVal.equals("A")) {
            field.setDataScope("[0,9999999]");
        } else {
            field.setDataScope("[0,1]");
        }
        getView().updateControlMetadata(fieldAp.getKey(), fieldAp.createControl());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After a save: writes an addnew or save log depending on form status, clears the model's
        // examine cache, and records member references for every range condition and every operand
        // through MemberQuoteService. It then reselects the current operand when not in template
        // mode and clears both dirty markers. The "new" operation reopens the base-info dialog
        // instead.
        try {
            super.afterDoOperation(args);
            String opType = ((FormOperate) args.getSource()).getType();
            if ("save".equals(opType)) {
                OperationStatus status = getView().getFormShowParameter().getStatus();
                if (OperationStatus.ADDNEW.equals(status)) {
                    writeLog("addnew", new MultiLangEnumBridge("勾稽关系新增", "ExamineListPlugin_50", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("勾稽关系新增成功", "ExamineListPlugin_51", "epm-eb-formplugin"));
                } else {
                    writeLog("save", new MultiLangEnumBridge("勾稽关系修改", "ExamineListPlugin_59", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("勾稽关系修改成功", "ExamineListPlugin_60", "epm-eb-formplugin"));
                }
                // Clears the model's cached examine rules, so readers of the local cache, such as
                // checkExamineRange on the next save, fetch them again.
                ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
                Long modelId = getModelId();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
                List<MemberQuoteDao> quotes = Lists.newLinkedList();
                Long resourceId = (Long) getModel().getValue("id");
                String rangeStrs = (String) getModel().getValue("rangediminfo");
                if (StringUtils.isNotBlank(rangeStrs)) {
                    // rangediminfo maps each dimension number to its member conditions, in the
                    // format written by newReduceDimRange2DBStr.
                    Map<String, List<MemberCondition>> parseDimRangeMap = ObjectSerialUtil.parseObject(rangeStrs, new TypeReference<Map<String, List<MemberCondition>>>() {
                    });
                    for (Map.Entry<String, List<MemberCondition>> dimMemberConditionEntry : parseDimRangeMap.entrySet()) {
                        String dimensionNumber = dimMemberConditionEntry.getKey();
                        Dimension dimension = dimensionMap.get(dimensionNumber);
                        List<MemberCondition> dimMemberCondition = dimMemberConditionEntry.getValue();
                        if (CollectionUtils.isNotEmpty(dimMemberCondition)) {
                            for (MemberCondition memberCondition : dimMemberCondition) {
                                String memberNumber = memberCondition.getNumber();
                                // A variable is recorded through its eb_periodvariable id in the
                                // same model and dimension, typed VARIABLE; ordinary members are
                                // looked up by view and number.
                                if (TemplateVarCommonUtil.checkIsVar(memberNumber, dimensionNumber)) {
                                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId).and("dimension.id", "=", dimension.getId()).and("number", "=", memberNumber).toArray());
                                    if (dynamicObject != null) {
                                        quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), Long.valueOf(dynamicObject.getLong("id")), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine, resourceId));
                                    }
                                } else {
                                    Member member = dimension.getMember(IDUtils.toLong(memberCondition.getViewId()), memberNumber);
                                    if (member != null) {
                                        quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(), MemberQuoteResourceEnum.Examine, resourceId));
                                    }
                                }
                            }
                        }
                    }
                }
                // Operand members are matched by number only through getStructOfMember, since
                // operands store no view id.
                for (ExamineFormulaInfo examineFormulaInfo : getFormulaInfo().values()) {
                    for (DynamicInfoCollection.InfoObject tempList : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
                        String dimensionNumber = (String) tempList.getValueByPropName("dimNum");
                        String memberNumber = (String) tempList.getValueByPropName("number");
                        Dimension dimension = dimensionMap.get(dimensionNumber);
                        if (TemplateVarCommonUtil.checkIsVar(memberNumber, dimension.getNumber())) {
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId).and("dimension.id", "=", dimension.getId()).and("number", "=", memberNumber).toArray());
                            if (dynamicObject != null) {
                                quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), Long.valueOf(dynamicObject.getLong("id")), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine, resourceId));
                            }
                        } else {
                            Member member = dimension.getStructOfMember(memberNumber);
                            if (member != null) {
                                quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(), MemberQuoteResourceEnum.Examine, resourceId));
                            }
                        }
                    }
                }
                // Only a non-empty list is sent to the service.
                if (!quotes.isEmpty()) {
                    DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",
                            new Object[]{quotes});
                }
                String currentMemberKey = getPageCache().get("currentmemberkey");
                Boolean isApply = (Boolean) getModel().getValue("templatetype");
                if (org.apache.commons.lang.StringUtils.isNotEmpty(currentMemberKey) && !isApply) {
                    showFormulaDimByCurrMemKey(currentMemberKey);
                }
                // Both markers are cleared: the page-cache flag for cache-only edits and the
                // model's own flag.
                getPageCache().put("datachange", "false");
                getModel().setDataChanged(Boolean.FALSE);
            } else if ("new".equals(opType)) {
                showExamineBaseInfo();
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            this.log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Before Save, collects the Account member numbers of every selected group's range map.
        // checkRange then requires range accounts and group accounts to belong to one dataset.
        try {
            super.beforeDoOperation(args);
            if (args.getSource() instanceof Save) {
                MulBasedataDynamicObjectCollection mutigroup = (MulBasedataDynamicObjectCollection) getModel().getValue("mutigroup");
                Set<String> allGroupAccount = new HashSet<String>(16);
                if (CollectionUtils.isNotEmpty(mutigroup)) {
                    // Reads base data ids straight from the fbasedataid_id column of the
                    // multi-select rows.
                    Set<Long> ids = mutigroup.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    Set<ExamineGroup> examineGroups = ExamineServiceImpl.getInstance().listExamineGroupByIds(getModelId(), ids);
                    examineGroups.forEach(x -> {
                        Set<String> memNum = x.getDimMemberRangeMap().get(SysDimensionEnum.Account.getNumber());
                        if (CollectionUtils.isNotEmpty(memNum)) {
                            allGroupAccount.addAll(memNum);
                        }
                    });
                }
                String rangeStrs = (String) getModel().getValue("rangediminfo");
                checkRange(rangeStrs, allGroupAccount);
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            this.log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    private void checkRange(String rangeStrs, Set<String> allGroupAccount) {
        // For the Account entry of rangediminfo, the first account's dataset is the reference. Any
        // later range account from another dataset, or any group account from another dataset,
        // throws. Example: range 1001 (dataset 7) and 2001 (dataset 9) fail at 2001; range 1001
        // (7) with group account 3001 (9) fails at once. Other dimensions are not checked.
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        if (org.apache.commons.lang.StringUtils.isNotBlank(rangeStrs)) {
            Map<String, List<MemberCondition>> parseDimRangeMap = ObjectSerialUtil.parseObject(rangeStrs, new TypeReference<Map<String, List<MemberCondition>>>() {
            });
            for (Map.Entry<String, List<MemberCondition>> dimMemberConditionEntry : parseDimRangeMap.entrySet()) {
                String dimensionNumber = dimMemberConditionEntry.getKey();
                List<MemberCondition> dimMemberCondition = dimMemberConditionEntry.getValue();
                Long datasetIdLong = null;
                if (CollectionUtils.isNotEmpty(dimMemberCondition)) {
                    for (MemberCondition memberCondition : dimMemberCondition) {
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, memberCondition.getNumber());
                            Long itemDatasetIdLong = accountMember.getDatasetId();
                            if (datasetIdLong == null) {
                                datasetIdLong = itemDatasetIdLong;
                            } else if (!datasetIdLong.equals(itemDatasetIdLong)) {
                                throw new KDBizException(ResManager.loadKDString("检查范围中科目的所有成员必须属于同一个数据集，请检查。", "EbExamineEditPlugin_54", "epm-eb-formplugin", new Object[0]));
                            }
                            for (String number : allGroupAccount) {
                                Member accountMember1 = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                                if (!datasetIdLong.equals(accountMember1.getDatasetId())) {
                                    throw new KDBizException(ResManager.loadKDString("检查范围中科目的所有成员必须属于同一个数据集，请检查。", "EbExamineEditPlugin_54", "epm-eb-formplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void changeObject2StrB4Save(String number, String formulaStr) {
        // Turns the editor text into the stored formula and validates it. It drops operands no
        // longer in the text, replaces each {"key"} with '?' while collecting infos in text order,
        // and checks operators. It then computes rangediminfo, requires a main-dimension member in
        // each operand, builds and parses the stored string and mock-checks it. Last it writes
        // formula and formulaextend and, for enabled rules, checks for range overlap with other
        // rules.
        Map<String, ExamineFormulaInfo> formulaMembInfo = getFormulaInfo();
        Iterator<Map.Entry<String, ExamineFormulaInfo>> ite = formulaMembInfo.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, ExamineFormulaInfo> next = ite.next();
            // An operand is kept when its key occurs anywhere in the text as a substring.
            if (!formulaStr.contains(next.getKey())) {
                ite.remove();
            }
        }
        List<ExamineFormulaInfo> formulaMembs = new ArrayList<>(16);
        formulaStr = dealFormulaStr(formulaStr, formulaMembInfo, formulaMembs);
        // After this step each operand is the single character '?', the form checkFormulaFormat
        // expects.
        formulaStr = formulaStr.replaceAll("\\$\\$pp\\$\\$", markStr2.toString());
        Set<String> memberShowKeys = formulaMembInfo.keySet();
        Iterator<String> iterator = memberShowKeys.iterator();
        List<Integer> errorIndex = new ArrayList<>(16);
        int i = 0;
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!formulaMembInfo.containsKey(key)) {
                errorIndex.add(i);
                iterator.remove();
            }
            i++;
        }
        if (!errorIndex.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            char[] chars = formulaStr.toCharArray();
            i = 0;
            for (int j = 0; j < formulaStr.length(); j++) {
                if (chars[j] != markStr2 || !errorIndex.contains(i++)) {
                    sb.append(chars[j]);
                }
            }
            formulaStr = sb.toString();
        }
        String errorInfo = checkFormulaFormat(formulaStr);
        if (org.apache.commons.lang.StringUtils.isNotBlank(errorInfo)) {
            throw new KDBizException(errorInfo);
        }

        if (org.apache.commons.lang.StringUtils.isNotBlank(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        updataFormulaInfoCache(formulaMembInfo);
        // When a rule loads, newChangeFormulaStr2Map reads this list back by index, one entry per
        // operand.
        List<ExamineFormulaExtend> examineFormulaExtends = formulaMembInfo.values().stream().map(x -> ExamineFormulaExtend.mapOf(x)).collect(Collectors.toList());
        IDataModel dataModel = getModel();
        // Besides building rangediminfo, this call runs the range validations; any of its
        // exceptions aborts the save before formula is written.
        String rangeDimStr = newReduceDimRange2DBStr(formulaMembInfo);
        dataModel.setValue("rangediminfo", rangeDimStr);
        for (ExamineFormulaInfo examineFormulaInfo : formulaMembs) {
            // Every operand in the text must carry a member of the main dimension.
            DynamicInfoCollection.InfoObject dimNum = examineFormulaInfo.getDynamicInfoCollection().getInfoByOneProp("dimNum", getMainDimensionNumber());
            if (dimNum == null) {
                throw new KDBizException(ResManager.loadKDString("请设置公式的勾稽关系维度成员。", "EbExamineEditPlugin_51", "epm-eb-formplugin", new Object[0]));
            }
        }
        // The stored string is built from the '?' text and the operands in text order.
        String finalFormulaStr = ExamineServiceHelper.reduceFormulaModel2DBStr(formulaStr, formulaMembs);
        //校验公式是否有错误
        IExpress express;
        // Any parse failure is logged and reported as the generic formula-format error.
        try {
            express = ExamineUtils.parse(finalFormulaStr);
        } catch (Exception e) {
            this.log.error("examine:" + e);
            errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
            throw new KDBizException(errorInfo);
        }
        //检查公式格式是否是真公式
        ExamineUtils.tryOnceMockCheck(number, express, getModelId());

        dataModel.setValue("formula", finalFormulaStr);
        dataModel.setValue("formulaextend", JsonUtils.getJsonString(examineFormulaExtends));
        String currId = dataModel.getValue("id").toString();
        //启用状态下校验与其他相同公式的维度范围是否重复（排除自己）
        String status = dataModel.getValue("status").toString();
        // Overlap with other rules is checked only for enabled rules (status "true").
        if ("true".equals(status)) {
            checkExamineRange(finalFormulaStr, rangeDimStr, currId);
        }
    }

    private void checkExamineRange(String finalFormulaStr, String rangeDimStr, String id) {
        // Compares this rule with other rules of the model whose stored formula string is equal,
        // skipping itself by id. Two rules conflict unless some shared dimension has two non-empty
        // member sets with no common member. If they share no range dimension at all, there is no
        // conflict. Example: Entity {A,B} against {B,C} share B and throw; {A} against {C} are
        // allowed.
        List<ExamineDto> examineDtos = ExamineServiceImpl.getInstance().listExamineFromLocalCache(getModelId()).getExamineDtoList();
        Map<String, Set<String>> rangeDimInfo = ExamineUtils.parseDimRangeStrToMap(rangeDimStr, getModelId(), getBizModelId());
        if (examineDtos != null) {
            for (ExamineDto examineDto : examineDtos) {
                if (examineDto.getId().toString().equals(id)) {
                    continue;
                }
                if (examineDto.getFormulaStr().equals(finalFormulaStr)) {
                    final Collection<String> examineAuditPojoNumberStringIntersectionSet = org.apache.commons.collections4.CollectionUtils.intersection(rangeDimInfo.keySet(), examineDto.getScopes().keySet());
                    if (org.apache.commons.collections4.CollectionUtils.isEmpty(examineAuditPojoNumberStringIntersectionSet)) {
                        continue;
                    }
                    boolean existEmptyMemberNumberStringIntersectionSet = false;
                    for (String ruleAuditPojoNumberString : examineAuditPojoNumberStringIntersectionSet) {
                        final Set<String> memberNumberStringSet = rangeDimInfo.get(ruleAuditPojoNumberString);
                        final Set<String> previousMemberNumberStringSet = examineDto.getScopes().get(ruleAuditPojoNumberString);
                        // An empty set on either side does not mark the dimension as disjoint, so
                        // it never clears a conflict.
                        if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberNumberStringSet) || org.apache.commons.collections4.CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                            continue;
                        }
                        final Collection<String> memberNumberStringIntersectionSet = org.apache.commons.collections4.CollectionUtils.intersection(memberNumberStringSet, previousMemberNumberStringSet);
                        if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberNumberStringIntersectionSet)) {
                            existEmptyMemberNumberStringIntersectionSet = true;
                            break;
                        }
                    }
                    if (!existEmptyMemberNumberStringIntersectionSet) {
                        throw new KDBizException(ResManager.loadResFormat("%1与%2勾稽关系的适用范围重复，请检查",
                                "EbExamineEditPlugin_66", "epm-eb-formplugin",
                                new Object[]{getModel().getValue("number"), examineDto.getNumber()}));
                    }
                }
            }
        }
    }

    private String newReduceDimRange2DBStr(Map<String, ExamineFormulaInfo> formulaMembInfo) {
        // Validates the range model against the operands and returns the rangediminfo JSON, which
        // maps each dimension number to its conditions and leaves out dimensions without any. A
        // blank model cache returns "". As a side effect, group and mutigroup are set from the
        // model's groups. When the main dimension is not Account, or not Metric, a non-empty range
        // for that dimension is required.
        String json = getPageCache().get("examineModelPojo");
        if (StringUtils.isBlank(json)) {
            return "";// 未进入 关联维度设置
        }
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
        List<ExamineRangePojo> examineDimensionExamineRangePojoList =
                examineModelPojo.getExamineDimensionExamineRangePojoList();
        Set<ExamineGroup> examineGroupExamineRangePojoList = examineModelPojo.getExamineGroupExamineRangePojoList();
        Set<String> examineGroupRangeDims = new HashSet<>(16);
        Set<Long> groupIds = new HashSet<>(16);

        // Each group id is written to the group field in turn, so the field ends at the last group
        // of the set's iteration.
        examineGroupExamineRangePojoList.stream().forEach(x -> {
            examineGroupRangeDims.addAll(x.getDimMemberRangeMap().keySet());
            getModel().setValue("group", x.getId());
            groupIds.add(x.getId());
            getModel().setValue("group", x.getId());
        });
        // 保存所有组信息
        getModel().setValue("mutigroup", groupIds.toArray());
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Set<String> formulaDims = new HashSet<>(16);
        // 含公式中的维度
        formulaMembInfo.values().stream()
                .forEach(x -> x.getDynamicInfoCollection().getValues().stream().forEach(infoObject -> formulaDims
                        .add((String) infoObject.getValueByPropName("dimNum"))));

        // 适用范围里有设置的 维度
        Set<String> examineRangeDims = examineDimensionExamineRangePojoList.stream()
                .filter(examineRangePojo1 -> examineRangePojo1.getExamineRangeMemberConditionList() != null
                        && !examineRangePojo1.getExamineRangeMemberConditionList().isEmpty())
                .map(examineRangePojo1 -> examineRangePojo1.getNumberString()).collect(Collectors.toSet());
        for (ExamineFormulaInfo examineFormulaInfo : formulaMembInfo.values()) {
            // 业务域的维度
            Set<String> currDataSetDims = getAllDims(examineFormulaInfo.getDynamicInfoCollection().getDatasetId(), null)
                    .stream().map(x -> x.getNumber()).collect(Collectors.toSet());

            // 当前公式涉及的维度
            Set<String> currFormulaDimNums = examineFormulaInfo.getDynamicInfoCollection().getValues().stream()
                    .map(infoObject -> (String) infoObject.getValueByPropName("dimNum"))
                    .collect(Collectors.toSet());
            for (String dimNum : currDataSetDims) {
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                if (dimension == null) {
                    throw new KDBizException(
                            ResManager.loadResFormat("维度不存在：%1。", "RuleManageQueryOp_6", "epm-eb-formplugin", dimNum));
                }
                // 维度 在 模型关系里
                if (dimNum.equals(getMainDimensionNumber())) {
                    if (!currFormulaDimNums.contains(dimNum)) {
                        throw new KDBizException(
                                ResManager.loadResFormat("表达式左右都必须设置指定勾稽关系维度成员”%1(%2)“。", "EbExamineEditPlugin_64",
                                        "epm-eb-formplugin", dimension.getName(), dimension.getNumber()));
                    }
                }
                // 维度 不在 模型关系里
                else if (!currFormulaDimNums.contains(dimNum) && formulaDims.contains(dimNum)
                        && !examineRangeDims.contains(dimNum) && !examineGroupRangeDims.contains(dimNum)) {
                    throw new KDBizException(
                            ResManager.loadResFormat("维度“%1”，“%2” 需在公式成员或检查范围中设置。", "EbExamineEditPlugin_34",
                                    "epm-eb-formplugin", dimension.getName(), dimension.getNumber()));
                }
            }
            // check 业务域维度是否设置完整(卡控自定义维度)
            if (examineFormulaInfo.getDynamicInfoCollection().getDatasetId() != 0) {
                // 业务域的自定义维度
                Set<String> noDefineDims =
                        modelCacheHelper.getDimensionList(examineFormulaInfo.getDynamicInfoCollection().getDatasetId())
                                .stream().filter(x -> !x.isPreset()).map(x -> x.getNumber()).collect(Collectors.toSet());

                for (String dimNum : noDefineDims) {
                    if (!currFormulaDimNums.contains(dimNum) && !examineRangeDims.contains(dimNum)) {
                        Member member =
                                modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L,
                                        examineFormulaInfo.getDynamicInfoCollection().getAccountId());
                        if (member == null) {
                            throw new KDBizException(ResManager.loadResFormat("维度成员不存在：%1。", "RuleManageQueryOp_7",
                                    "epm-eb-formplugin",
                                    examineFormulaInfo.getDynamicInfoCollection().getAccountId()));
                        }
                        Dimension dimension = modelCacheHelper.getDimension(dimNum);
                        if (dimension == null) {
                            throw new KDBizException(
                                    ResManager.loadResFormat("维度不存在：%1。", "RuleManageQueryOp_6", "epm-eb-formplugin", dimNum));
                        }
                        throw new KDBizException(
                                ResManager.loadResFormat("科目“%1(%2)”对应的“%3(%4)”维度未指定成员取值，请检查设置。", "EbExamineEditPlugin_36",
                                        "epm-eb-formplugin", member.getName(), member.getNumber(), dimension.getName(),
                                        dimension.getNumber()));
                    }
                }
            }
        }
        // 检查当前模型的关系维度在 检查范围里是否存在
        if (!SysDimensionEnum.Account.getNumber().equals(getMainDimensionNumber())) {
            Optional<ExamineRangePojo> first = examineDimensionExamineRangePojoList.stream()
                    .filter(x -> SysDimensionEnum.Account.getNumber().equals(x.getNumberString())).findFirst();
            if (first.isPresent() == false) {
                throw new KDBizException(
                        ResManager.loadKDString("勾稽维度非科目维度时，检查范围中必须设置科目维度成员。", "EbExamineEditPlugin_35",
                                "epm-eb-formplugin", new Object[0]));
            }
            ExamineRangePojo examineRangePojo = first.get();
            if (examineRangePojo == null) {
                throw new KDBizException(
                        ResManager.loadKDString("勾稽维度非科目维度时，检查范围中必须设置科目维度成员。", "EbExamineEditPlugin_35",
                                "epm-eb-formplugin", new Object[0]));
            }
            if (examineRangePojo.getExamineRangeMemberConditionList() == null
                    || examineRangePojo.getExamineRangeMemberConditionList().isEmpty()) {
                throw new KDBizException(
                        ResManager.loadKDString("勾稽维度非科目维度时，检查范围中必须设置科目维度成员。", "EbExamineEditPlugin_35",
                                "epm-eb-formplugin", new Object[0]));
            }

        }

        if (!SysDimensionEnum.Metric.getNumber().equals(getMainDimensionNumber())) {
            // 勾稽关系非度量维度 检查范围中必须设置度量维度成员。
            Optional<ExamineRangePojo> first = examineDimensionExamineRangePojoList.stream()
                    .filter(x -> SysDimensionEnum.Metric.getNumber().equals(x.getNumberString())).findFirst();
            if (first.isPresent() == false) {
                throw new KDBizException(
                        ResManager.loadKDString("勾稽维度非度量维度时，检查范围中必须设置度量维度成员。", "EbExamineEditPlugin_77",
                                "epm-eb-formplugin", new Object[0]));
            }
            ExamineRangePojo examineRangePojo = first.get();
            if (examineRangePojo == null) {
                throw new KDBizException(
                        ResManager.loadKDString("勾稽维度非度量维度时，检查范围中必须设置度量维度成员。", "EbExamineEditPlugin_77",
                                "epm-eb-formplugin", new Object[0]));
            }
            if (examineRangePojo.getExamineRangeMemberConditionList() == null
                    || examineRangePojo.getExamineRangeMemberConditionList().isEmpty()) {
                throw new KDBizException(
                        ResManager.loadKDString("勾稽维度非度量维度时，检查范围中必须设置度量维度成员。", "EbExamineEditPlugin_77",
                                "epm-eb-formplugin", new Object[0]));
            }

        }

        // Only dimensions with at least one condition are stored; the other ranges are dropped
        // from rangediminfo.
        Map<String, List<MemberCondition>> dimInfoMap = new HashMap<>(examineDimensionExamineRangePojoList.size());
        for (ExamineRangePojo dim : examineDimensionExamineRangePojoList) {
            String dimNum = dim.getNumberString();
            List<MemberCondition> memberConditionList = dim.getExamineRangeMemberConditionList();
            if (CollectionUtils.isNotEmpty(memberConditionList)) {
                dimInfoMap.put(dimNum, memberConditionList);
            }
        }
        return SerializationUtils.toJsonString(dimInfoMap);
    }

    /**
     * 校验表达式的格式
     *
     * @param formulaStr
     */
    private String checkFormulaFormat(String formulaStr) {
        // Scans the '?' text and returns a localized message for a leading '+', a leading "--", an
        // operator followed by '+' or by "--", or a '?' followed by '?' or a digit; otherwise it
        // returns null. Two-character comparisons skip their second character. Examples: "?+-?"
        // passes, "?-+?" fails and "??=?" fails.
        String errorInfo = null;
        char[] chars = formulaStr.toCharArray();
        int length = formulaStr.length();
        StringBuilder sb = new StringBuilder();
        if (chars[0] == '+') {
            return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
        }
        if (chars[0] == '-' && length > 1 && chars[1] == '-') {
            return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
        }

        int operatorCount = 0;

        for (int j = 0; j < length; j++) {
            switch (chars[j]) {
                case '=':
                    operatorCount++;
                    break;
                case '<':
                    operatorCount++;
                    // In "<>", "<=" and ">=" the index moves past the second character, so '=' is
                    // not counted again.
                    if (j + 1 < length && (chars[j + 1] == '>' || chars[j + 1] == '=')) {
                        sb.append(chars[j]);
                        j++;
                    }
                    break;
                case '>':
                    operatorCount++;
                    if (j + 1 < length && chars[j + 1] == '=') {
                        sb.append(chars[j]);
                        j++;
                    }
                    break;
                case '+':
                case '*':
                case '/':
                case '-':
                    if (j + 1 < length && chars[j + 1] == '+') {
                        return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                    if (j + 1 < length && chars[j + 1] == '-' && j + 2 < length && chars[j + 2] == '-') {
                        return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                    break;
                case '?':
                    if(j + 1 < length && (chars[j + 1] == markStr2 || (chars[j + 1] <= '9' && chars[j + 1] >= '0'))){
                        return ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                default:
                    break;

            }

            sb.append(chars[j]);
        }
        return errorInfo;
    }

    private String verifyNameAndNumber() {
        // Returns a message when another eb_examine of the same model (by group.model, excluding
        // the current id) already uses this name and/or number, otherwise an empty string. The
        // message joins a name fragment, a number fragment and an "exists" fragment as they apply.
        IDataModel dataModel = this.getModel();
        String name = (String) dataModel.getValue("name");
        String number = (String) dataModel.getValue("number");
        StringBuilder errorInfo = new StringBuilder();
        long modelId = this.getModelId();
        QFilter qModel = new QFilter("group.model", "=", modelId);
        QFilter qName = new QFilter("name", "=", name);
        QFilter qNumber = new QFilter("number", "=", number);
        Object id = dataModel.getValue("id");
        if (id != null) {
            qModel.and("id", "!=", id);
        }
        if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qName})) {
            errorInfo.append(
                    ResManager.loadKDString("名称", "EbExamineEditPlugin_10", "epm-eb-formplugin", new Object[0]));
        }
        if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qNumber})) {
            errorInfo.append(
                    ResManager.loadKDString("编码", "EbExamineEditPlugin_11", "epm-eb-formplugin", new Object[0]));
        }

        if (errorInfo.length() != 0) {
            errorInfo.append(
                    ResManager.loadKDString("已存在。", "EbExamineEditPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
        return errorInfo.toString();
    }

    private String dealFormulaStr(String formulaStr, Map<String, ExamineFormulaInfo> formulaMembInfo,
                                  List<ExamineFormulaInfo> formulaMembs) {
        // Replaces every {"key"} operand with $$pp$$ and appends the cached info of each known key
        // to formulaMembs in text order. An opening {" followed by another {" before any "} is
        // written back as text. Afterwards placeholders, quoted literals, operators, digits,
        // brackets, dots, @NOTNULL, IF, OR, AND and commas are stripped, and anything left is
        // reported as invalid. Example: {"formult1"}+{"formult2"}=0 becomes $$pp$$+$$pp$$=0 and
        // passes.
        char[] formulaChar = formulaStr.toCharArray();
        char openBrace = '{';
        char openQuote = '"';
        char closeQuote = '"';
        char closeBrace = '}';
        StringBuilder newStr = new StringBuilder();
        StringBuilder memberKeyChar = new StringBuilder();
        int strLength = formulaStr.length();
        for (int i = 0; i < strLength; i++) {
            if (formulaChar[i] == openBrace && i + 1 < strLength && formulaChar[i + 1] == openQuote) {
                boolean matched = false;
                for (int j = i + 2; j < strLength; j++) {
                    // A closing quote directly followed by '}' ends the key; i jumps to the brace
                    // so the outer loop continues after the operand.
                    if (formulaChar[j] == closeQuote && j + 1 < strLength && formulaChar[j + 1] == closeBrace) {
                        i = j + 1;
                        matched = true;
                        break;
                    } else if (formulaChar[j] == openBrace && j + 1 < strLength && formulaChar[j + 1] == openQuote) {
                        i = j - 1;
                        break;
                    } else {
                        memberKeyChar.append(formulaChar[j]);
                    }
                }
                if (formulaMembInfo.get(memberKeyChar.toString()) != null) {
                    formulaMembs.add(formulaMembInfo.get(memberKeyChar.toString()));
                }
                if (matched) {
                    newStr.append("$$pp$$");

                } else {
                    newStr.append(openBrace);
                    newStr.append(openQuote);
                    newStr.append(memberKeyChar);

                }
                memberKeyChar.setLength(0);
            } else {
                newStr.append(formulaChar[i]);
            }
        }
        if (StringUtils.isBlank(newStr.toString())) {
            throw new KDBizException(
                    ResManager.loadKDString("请先编辑公式", "EbExamineEditPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        String finalStr =
                newStr.toString().replaceAll("\\$\\$pp\\$\\$", "").replaceAll("'([^'])*'", "")
                        .replaceAll("[\\+\\-\\*\\/\\(\\)\\.=><0-9]", "").replaceAll("@NOTNULL", "").replaceAll("IF", "")
                        .replaceAll("OR", "").replaceAll("AND", "").replaceAll(",", "").trim();
        if (!finalStr.equals("")) {
            throw new KDBizException(
                    ResManager.loadResFormat("公式存在无效字符：%1。", "EbExamineEditPlugin_4", "epm-eb-formplugin", finalStr));
        }
        return newStr.toString();

    }

    /**
     * 获取缓存中的适用范围数据集
     */
    private DynamicInfoCollection getDimRangeInfo() {
        // 获取页面缓存
        DynamicInfoCollection dimInfo = null;
        // Reads the collection cached by updateDimRangeCache, or returns a new empty one with the
        // properties id, number, lowNumber, name and members. The collection built by
        // initDBStrToInfoModel also has showCtrlKey.
        String dimCacheStr = getPageCache().get("dimrange_cache");
        if (dimCacheStr != null) {
            // 获取后将字符串反序列化
            dimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(dimCacheStr);
        }
        if (dimInfo == null) {
            dimInfo = new DynamicInfoCollection(
                    ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin", new Object[0]),
                    new String[]{"id", "number", "lowNumber", "name", "members"});
        }
        return dimInfo;
    }

    private void updateDimRangeCache(DynamicInfoCollection dimInfo) {
        // Null removes the entry; anything else is stored Base64-serialized.
        if (dimInfo != null) {
            getPageCache().put("dimrange_cache", SerializationUtils.serializeToBase64(dimInfo));
        } else {
            getPageCache().remove("dimrange_cache");
        }
    }

    /**
     * 添加维度点击侦听事件
     */
    private void addDimClickListener() {
        // Registers click listeners for dimtext0 to dimtext(n-1), one per cached range dimension,
        // matching the keys initDBStrToInfoModel assigns. It runs in registerListener, so only
        // dimensions cached by then get listeners.
        DynamicInfoCollection dimInfo = getDimRangeInfo();
        if (dimInfo != null && !dimInfo.isEmpty()) {
            int dimCount = dimInfo.getValues().size();
            String[] dimKeys = new String[dimCount];
            for (int i = 0; i < dimCount; i++) {
                dimKeys[i] = "dimtext" + i;
            }
            addClickListeners(dimKeys);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Handles label and button clicks: showname and shownumber open the base info, and close
        // hides the formula panel and shows advconap11. float opens the floating formula page,
        // searchbefore21 and searchnext21 move through the tree search hits, and member opens the
        // member F7 for the current grid row.
        try {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        //底部查看
        if ("showname".equals(key)||"shownumber".equals(key)) {
            showExamineBaseInfo();
        }

        if ("close".equals(key)) {
            getView().setVisible(false, "flexpanelap19");
            getView().setVisible(true, "advconap11");

        } else if ("float".equals(key)) {
            //执行浮动 修改操作
            floatExamineFormulaSetting();
        } else if (key.equals("searchbefore21")) {
            //往上查找前一条记录
            TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap21", "treeviewapCacheKey21", "treeviewapList21",
                    "treeviewapFocus21", "treeviewapOldNodeCache21", TreeSearchUtil.SearchBtnStatus.LEFT));

        } else if (key.equals("searchnext21")) {
            //往下查找后一条记录
            TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap21", "treeviewapCacheKey21", "treeviewapList21",
                    "treeviewapFocus21", "treeviewapOldNodeCache21", TreeSearchUtil.SearchBtnStatus.RIGHT));
        } else if (key.equals("member")) {
            //维度成员点击
            int currentDimRowInt = this.getModel().getEntryCurrentRowIndex("entryentity");

            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", currentDimRowInt);
            if(dynamicObject==null) {
                throw new KDBizException(ResManager.loadKDString("成员范围单据体行获取异常，请联系管理员。","EbExamineEditPlugin_71","epm-eb-formplugin",new Object[0]));
            }
            String dimensionNumberString = dynamicObject.getString("dimnumber");
            // The current row's member is preselected: a variable by its id from ReportVarUtil, an
            // ordinary member by view and number. The view id stays 0 when the row has no view or
            // its view number is not found.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( this.getModelId());

            if (bizAllDims==null) {
                bizAllDims = modelCacheHelper.getDimensionListByBusModel(this.getBizModelId());
            }
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
            Set<Long> selectIds = Sets.newLinkedHashSet();
            String memberNumStr = dynamicObject.getString("membernum");
            String viewnum = dynamicObject.getString("viewnum");
            Long viewId=0L;
            if(StringUtils.isNotEmpty(viewnum)) {
                DimensionView viewByViewNum = getViewByViewNum(viewnum, dimension.getId());
                if(viewByViewNum!=null) {
                    viewId= viewByViewNum.getId();
                }
            }
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(memberNumStr)) {
                if(TemplateVarCommonUtil.checkIsVar(memberNumStr,dimensionNumberString)){//变量
                    VariableDto variableDto = ReportVarUtil.queryVariable(this.getModelId() ,dimensionNumberString, memberNumStr);
                    if(variableDto!=null){
                        selectIds.add(variableDto.getId());
                    }
                }else {
                    Member member = modelCacheHelper.getMember(dimensionNumberString, viewId, memberNumStr);
                    if (member != null) {
                        selectIds.add(member.getId());
                    }
                }

            }
            // The action id "member" brings the result to the member branch of closedCallBack.
            openSingleViewpointF7(this.getModelId(), dimensionNumberString, viewId, selectIds, new CloseCallBack(this, key));
        }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }


    public void openSingleViewpointF7(Long modelid, String dimKey, Long viewId, Set<Long> oldValues, CloseCallBack closeCallBack ) {

        // Opens a single-select member F7 for dimKey, returning a DynamicObjectCollection with all
        // data, with permission checks and an uncut tree. Metric leaves out ENUM-type members.
        // Account and Metric cannot select the root and offer no variables; other dimensions allow
        // views and variables. With no model id or no callback nothing opens.
        if (modelid == null || closeCallBack == null) {
            return;
        }

        Long businessModelId = getBizModelId();
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelid,NewF7Utils.getDimension(modelid,dimKey));
        f7Param.setHideDecompose(false);
        if(IDUtils.isNotNull(businessModelId)){
            f7Param.setBusModelId(businessModelId);
        }
        //指标维排除 枚举
        if(SysDimensionEnum.Metric.getNumber().equals(dimKey)) {
            List<String> notNumber = Collections.singletonList(MetricDataTypeEnum.ENUM.getIndex());
            f7Param.addCustomFilter(new QFilter("datatype", "not in",notNumber));
        }

        if("Account".equals(dimKey) || SysDimensionEnum.Metric.getNumber().equals(dimKey)) {
            //科目/指标维 单选 不可选根节点
            f7Param.setCanSelectRoot(false);
            //不支持 输入变量
            f7Param.setShowVariable(false);
        }else {
            //非科目/指标维度 单选支持查视图
            f7Param.setEnableView(true);
            //支持 输入变量
            f7Param.setShowVariable(true);
        }
        f7Param.setViewId(viewId);
        f7Param.setSelectIds(oldValues);
        f7Param.setReturnClassName(DynamicObjectCollection.class.getName());
        f7Param.setReturnAllData(true);
        f7Param.setVerifyPermission(true);
        f7Param.setCutTree(false);
        NewF7Utils.openF7(getView(), f7Param, closeCallBack);
    }

    private void showExamineBaseInfo(){
        // Refreshes the cached base info from the current fields and opens eb_examine_base_info
        // modally with it serialized. The result comes back under addExamineBaseInfo. Only the
        // template set that matches templatetype is copied: applytemplates for "true", otherwise
        // ebtemplates.
        ExamineBaseInfo examineBaseInfo = this.getExamineBaseInfo();
        examineBaseInfo.setGroup(this.getPageCache().get("groupId"));
        examineBaseInfo.setExplain((String) this.getModel().getValue("explain"));
        examineBaseInfo.setStatus(String.valueOf(this.getModel().getValue("status")));
        examineBaseInfo.setNumber((String) this.getModel().getValue("number"));
        examineBaseInfo.setName((String) this.getModel().getValue("name"));
        examineBaseInfo.setCheckInfluence(  (String)this.getModel().getValue("checkinfluence"));
        examineBaseInfo.setMainDimension(  (String)this.getModel().getValue("maindimension"));
        examineBaseInfo.setTemplateType(String.valueOf(this.getModel().getValue("templatetype")));
        if("true".equals(examineBaseInfo.getTemplateType()))
        {
            MulBasedataDynamicObjectCollection applyTemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("applytemplates");
            examineBaseInfo.setApplyTemplates(applyTemplates);
        }else{
            MulBasedataDynamicObjectCollection ebtemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("ebtemplates");
            examineBaseInfo.setEbtemplates( ebtemplates);

        }

        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> paramsMap = new HashMap<>(16);
        showParameter.setStatus(OperationStatus.EDIT);
        paramsMap.put("examineBaseInfo", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(examineBaseInfo));
        paramsMap.put("isViewStatus", isViewStatus());
        showParameter.setCaption(ResManager.loadKDString("勾稽关系基本信息", "ExamineListPlugin_47", "epm-eb-formplugin", new Object[0]));
        showParameter.setFormId("eb_examine_base_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(paramsMap);
        CloseCallBack closeCallBack = new CloseCallBack(this, "addExamineBaseInfo");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }


    private ExamineBaseInfo getExamineBaseInfo() {
        // Page cache first (written by afterLoadData and the base-info callback), otherwise the
        // opener's custom parameter; the string is decoded with ObjectSerialUtil.
        String examineBaseInfoString = this.getPageCache().get("examineBaseInfo");
        if(kd.epm.eb.common.utils.StringUtils.isEmpty(examineBaseInfoString)){
            examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
        }
        return (ExamineBaseInfo) kd.epm.eb.common.utils.ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
    }

    private Long getBizModelId(){
        // The business model id is cached under businessmodel after the first read from the base
        // info.
        String bizModel = this.getPageCache().get("businessmodel");
        if(StringUtils.isEmpty(bizModel)){
            ExamineBaseInfo examineBaseInfo = this.getExamineBaseInfo();
            Long bizModelId = examineBaseInfo.getBizModelId();
            this.getPageCache().put("businessmodel", String.valueOf(bizModelId));
            return bizModelId;
        }else{
            return  Long.parseLong(bizModel);
        }
    }

    /**
     * 维度成员F7 选择维度成员 输入编码 名称 设置范围
     * @param key 按钮key
     * @param number 维度number
     * @param rootid 维度rootid
     */
    private void showMulTiF7(String key, String number, long rootid,ExamineRangePojo examineRangePojo) {
        // Opens the range F7 for one dimension with its existing conditions as defaults. With a
        // range (the clickExamineRange path) the view comes from the first condition, excluded ids
        // from removed conditions and selected ids from all. Without one, conditions are rebuilt
        // from a JSON list cached under the key, or under the number for InterCompany. Metric uses
        // a leaf-only single F7 without TEXT, DATE and ENUM metrics; other dimensions use the
        // range F7.
        long modelId = getModelId();
        // Caching the model id here lets getModelId read it without decoding the base info again.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        List<QFilter> qFilters = Collections.singletonList(new QFilter("model", "=", modelId));
        long bizModelId = getBizModelId();
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        Set<Long> excludeIds = Sets.newHashSet();
        Long viewid= 0L;
        Set<Long> ids=null;
        List<MemberCondition> membersRange;
        if(examineRangePojo==null){
            // 当传参为null 的时候，采取这种方式获取最近一次输入范围的结果，获取的时候内部往来维特殊处理
            String cacheKey = number.equals(DimTypesEnum.INTERCOMPANY.getNumber())?number:key;
            List<Map<String,String>> membColl = SerializationUtils.fromJsonString(this.getPageCache().get(cacheKey),List.class);

            //后面统一用 membersRange 这个参数
            membersRange = new ArrayList<>(membColl.size());
            for (Map<String, String> map : membColl) {
                MemberCondition memberCondition= new MemberCondition(map.get("number"),map.get("name"),"",map.get("scope"));
                if(TemplateVarCommonUtil.checkIsVar(map.get("number"),number)){
                    memberCondition.setVariable(true);
                }
                membersRange.add(memberCondition);
            }
        }else{
            // 当传参不为null的时候，根据传参的结果获取，对之前的结果进行回显
             membersRange = examineRangePojo.getExamineRangeMemberConditionList();
            // 如果传参不为空，则采用参数的结果
            if(membersRange != null && !membersRange.isEmpty()){
                String viewStr = membersRange.get(0).getViewId();
                if(StringUtils.isNotEmpty(viewStr)) {
                    viewid = Long.parseLong(viewStr);
                }
                // 获取已经排除的数据id
                excludeIds = membersRange.stream()
                        .filter(e->{return e.getRemoveBoolean() != null && e.getRemoveBoolean().equals(Boolean.TRUE);})
                        .map( e-> {
                            return ObjUtils.getLong(e.getId());
                        }).collect(Collectors.toSet());
                // 获取已经选择的数据id
                ids = membersRange.stream().map(x -> Long.valueOf(x.getId())).collect(Collectors.toSet());
            }
        }
        // Ids are blanked only after excludeIds and ids have been taken from them. The range came
        // decoded from the event, so the cached model keeps its ids.
        if (CollectionUtils.isNotEmpty(membersRange)){
            for (MemberCondition memberCondition : membersRange) {
                memberCondition.setId("");
            }
        }
        // clickExamineRangeCallBack reads this entry to choose the result handler.
        this.getPageCache().put("dimNumber",number);

        //根据维度编码 实例化 f7弹窗
        if (SysDimensionEnum.Metric.getNumber().equals(number)) {
            // ids 为成员的id集合
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,NewF7Utils.getDimension(modelId,SysDimensionEnum.Metric.getNumber()),ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModel.getLong("id"));
            f7Param.setOnlySelLeaf( true);
            List<String> notNumber = Arrays.asList(MetricDataTypeEnum.TEXT.getIndex(),
                    MetricDataTypeEnum.DATE.getIndex(),
                    MetricDataTypeEnum.ENUM.getIndex());
            f7Param.addCustomFilter(new QFilter("datatype", "not in",notNumber));
            if(ids != null && !ids.isEmpty()){
                f7Param.setSelectIds(ids);
            }
            NewF7Utils.openF7(getView(), f7Param, closeCallBack);

        } else if (SysDimensionEnum.Entity.getNumber().equals(number)) {
            RangeF7Param param = new RangeF7Param();
            param.setBizModelId(bizModelId);
            param.setCloseCallBack(closeCallBack);
            param.setqFilters(qFilters);
            param.setSign(number);
            param.setOpenProperty(true);
            param.setQueryDecompose(true);
            // The Entity F7 loads the permission tree, allows variables, reads member properties
            // and decomposition, and offers views and exclusion.
            param.setNeedPermCheck(true);  //加载授权树
            param.setIsNeedVar("isNeedVar"); //允许变量-如果用到变量需要设置
            param.setCon_list(membersRange);
            param.setEnableView(true);
            param.setShowExclude(true);
            // 设置排除范围默认选项
            param.setExcludeMemberIds(excludeIds);


            FormShowParameter formShowParameter = new FormShowParameter();
            param.setShowParameter(formShowParameter);
            CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Entity.getNumber(), viewid, this.getView(), param);
        } else {
            RangeF7Param param = new RangeF7Param();
            param.setEnableView(false);
            param.setCloseCallBack(closeCallBack);
            param.setNeedPermCheck(true);

            //启用业务模型 每个维度所用的业务模型
            param.setBizModelId(bizModelId);
            param.setCon_list(membersRange);
            //开启成员属性设置
            param.setOpenProperty(true);
            param.setEnableView(true);
            param.setShowExclude(true);
            // 设置排除范围默认选项
            param.setExcludeMemberIds(excludeIds);
            // Account ranges are offered no variables; all other dimensions are.
            if (!SysDimensionEnum.Account.getNumber().equals(number)) {
                param.setIsNeedVar("isNeedVar");
            }
            CustomF7utils.openCustomF7Range(getModelId(), number, viewid, getView(), param); //弹出范围选择框
        }
    }

    private boolean isViewStatus() {
        return false;
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Loads a saved rule. It makes sure mutigroup holds at least the header group, rebuilds
        // and caches the base info from the fields, and fills the labels and the main-dimension
        // list. It then opens the formula sub-page, restores the formula and range caches, view
        // list, member tree, dimension list and user-defined dimensions, and sets the failover
        // field, then renders the range HTML. Parse errors end in a load error that carries the
        // trace id.
        try {
        String gropId = this.getModel().getDataEntity().getString("group.id");
        DynamicObjectCollection mutigroup = this.getModel().getDataEntity().getDynamicObjectCollection("mutigroup");
        // An empty mutigroup is filled with the header group so the group list is never empty.
        if (mutigroup==null||mutigroup.isEmpty()) {
            this.getModel().setValue("mutigroup", new Object[]{gropId});
        }
        ExamineBaseInfo examineBaseInfo = this.getExamineBaseInfo();
        examineBaseInfo.setGroup(gropId);
        examineBaseInfo.setExplain((String) this.getModel().getValue("explain"));
        examineBaseInfo.setStatus(String.valueOf(this.getModel().getValue("status")));
        examineBaseInfo.setNumber((String) this.getModel().getValue("number"));
        examineBaseInfo.setName((String) this.getModel().getValue("name"));
        examineBaseInfo.setCheckInfluence(  (String)this.getModel().getValue("checkinfluence"));
        examineBaseInfo.setMainDimension(  (String)this.getModel().getValue("maindimension"));
        examineBaseInfo.setTemplateType(String.valueOf(this.getModel().getValue("templatetype")));
        if("true".equals(examineBaseInfo.getTemplateType()))
        {
            MulBasedataDynamicObjectCollection applytemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("applytemplates");
            // Rows whose base data no longer resolves are dropped before the base info is cached.
            applytemplates.removeIf(x->x.getDynamicObject("fbasedataid")==null);
            examineBaseInfo.setApplyTemplates(applytemplates);
        }else{
            MulBasedataDynamicObjectCollection ebtemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("ebtemplates");
            ebtemplates.removeIf(x->x.getDynamicObject("fbasedataid")==null);
            examineBaseInfo.setEbtemplates( ebtemplates);
        }
        this.initExamineBaseInfo(examineBaseInfo);
        // Later getExamineBaseInfo calls return these loaded values instead of the opener's
        // parameter.
        this.getPageCache().put("examineBaseInfo", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(examineBaseInfo));

        //隐藏“勾稽关系设置”区域
        getView().setVisible(false, new String[]{"flexpanelap1", "formulatemplate", "formulashowname"});

        this.getPageCache().put("groupId", gropId);
        long modelId = examineBaseInfo.getModelId();
        Dimension dimension = getIModelCacheHelper().getDimension(getMainDimensionNumber());
        this.initDimList(dimension.getId(), modelId);

        showExamineFormulaSetting(OperationStatus.ADDNEW, null);

        // The formula and range caches are restored before the tree and grid code that reads them
        // runs.
        this.initDBStrToInfoModel();
        //初始化视图列表
        if(View.NoViewDimNums.contains( dimension.getNumber())){
            getView().setVisible(false,"combofield");
        }else {
            getView().setVisible(true,"combofield");
            initViewList(dimension.getId(), this.getModelId());
        }
        this.initDimMemberTree(this.getMainDimensionNumber());
        this.initPublicDimensionList();
        this.getView().getFormShowParameter().getStatus();
        // Resets the dirty flag after the loading writes, so an untouched rule closes without a
        // question.
        this.getModel().setDataChanged(false);
        cacheUserdefinedDims();
        updateFailoverVal(this.getModel().getValue("failoverway"));
            initDimRange();
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("勾稽关系解析出错，请联系管理员[tranceId:%1]。", "ExamineListPlugin_73", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    private void initDimRange(){
        //初始化返回对象
        ExamineModelPojo examineModelPojo = new ExamineModelPojo();
        examineModelPojo.setRemarkColor((String) this.getModel().getValue("remarkcolor"));
        examineModelPojo.setShowType(""+1);

        // 获取勾稽分组范围
        DynamicObjectCollection rows = (DynamicObjectCollection) getModel().getValue("mutigroup");
        // A null mutigroup collection stops loading with a business error.
        if(rows==null){
            throw new KDBizException(ResManager.loadKDString("勾稽分组不存在","EbExamineEditPlugin_67","epm-eb-formplugin",new Object[]{}));
        }
        Set<Long> ids = rows.stream().filter(x->x.getDynamicObject("fbasedataid")!=null).map(x->x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        examineModelPojo.setExamineGroupExamineRangePojoList(ExamineServiceImpl.getInstance().listExamineGroupByIds(this.getModelId(),ids));

        // 获取维度范围,然后将json 转回去
        String rangediminfo = (String) this.getModel().getValue("rangediminfo");
        Map<String, List<MemberCondition>> parseDimRangeMap = ObjectSerialUtil.parseObject(rangediminfo, new TypeReference<Map<String, List<MemberCondition>>>(){} );

        List<ExamineRangePojo> examineDimensionExamineRangePojoList = new ArrayList<>(parseDimRangeMap.size());
        examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);
        ExamineRangePojo examineRangePojo;

        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
            examineRangePojo = new ExamineRangePojo();
            examineDimensionExamineRangePojoList.add(examineRangePojo);
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            if(dimension==null)continue;
            examineRangePojo.setIdString(dimension.getId().toString());
            examineRangePojo.setNameString(dimension.getName());
            examineRangePojo.setNumberString(dimension.getNumber());
            examineRangePojo.setExamineRangeMemberConditionList(
                    parseDimRangeMap.get(dimension.getNumber()));
        }

        this.invokeCustom(examineModelPojo, this.getView());
    }

	private void initDBStrToInfoModel() {
		// Converts the stored strings back into page-cache models. rangediminfo becomes a
		// two-level collection (dimension → members with id, number, name, pid, scope), and each
		// dimension gets a dimtextN key. Names and ids are refreshed from the member tables, or
		// from eb_periodvariable for variables. formula and formulaextend go to
		// newChangeFormulaStr2Map.
		IDataModel dataModel = (IDataModel) getModel();
		//加载范围定义信息
		String dimRangeStr = (String) dataModel.getValue("rangediminfo");
		//加载公式信息
		String formulaStr = (String) dataModel.getValue("formula");
		//加载公式扩展信息
		String formulaextend = (String) dataModel.getValue("formulaextend");

		// 1.创建 ”适用范围“对应的外层DynamicInfoCollection，用于控制适用范围的数据源绑定。
		if (!StringUtils.isBlank(dimRangeStr)) {
			DynamicInfoCollection dimInfo = new DynamicInfoCollection(
					ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin", new Object[0]),
					new String[]{"id", "number", "lowNumber", "name", "showCtrlKey", "members"});

			// 2.创建 ”适用范围“对应的内层DynamicInfoCollection，用于控制维度和成员的数据源绑定
			// 3.先将dimRangeStr串行化为Map结构，便于以下代码待用。
			Map<String, List<MemberCondition>> dimMembNumMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.parseObject(dimRangeStr,
					new TypeReference<Map<String, List<MemberCondition>>>() {
					}, new Feature[0]);
			DynamicInfoCollection dimMembInfos = null;
			int count = 0;
			List<MemberCondition> membList = null;
			for (Map.Entry<String, List<MemberCondition>> entry : dimMembNumMap.entrySet()) {
				String dimNum = entry.getKey();
				membList = entry.getValue();

				dimMembInfos = new DynamicInfoCollection(
						ResManager.loadKDString("维度成员信息", "EbExamineEditPlugin_16", "epm-eb-formplugin",
								new Object[0]),
						new String[]{"id", "number", "name", "pid", "scope"});
				// count++ gives dimtext0, dimtext1, … in the map's iteration order.
				String showKey = "dimtext" + count++;
				// 3.1 DimMembInfoList中按照维度成员的number信息填充维度成员的name和id信息。
				for (MemberCondition memb : membList) {
					dimMembInfos.addInfo(new Object[]{memb.getId(), memb.getNumber(), memb.getName(), "",
							memb.getRange()});
				}
				// 3.2 填充dimInfoList中的元信息。
				dimInfo.addInfo(new Object[]{null, dimNum, dimNum.toLowerCase(), null, showKey, dimMembInfos});

			}
			// 4.将 ”适用范围“对应的Map数据源存入pageCache中。
			// （1）查询所有适用范围维度的维度成员信息，和保存的number是匹配的。
			Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfoByMemberCondition(
					dimMembNumMap, getModelId());
			DynamicInfoCollection membFullInfo = null;
			DynamicInfoCollection membersInfo = null;
			DynamicInfoCollection.InfoObject fullMemb = null;
			// （2）遍历所有infoObject，成员如果有values，则遍历其中所有的成员，按照维度和成员的number的匹配，设置name和id值
			for (DynamicInfoCollection.InfoObject dim : dimInfo.getValues()) {
				String dimNum = (String) dim.getValueByPropName("number");
				membFullInfo = dimMembFullInfo.get(dimNum);
				membersInfo = (DynamicInfoCollection) dim.getValueByPropName("members");
				for (DynamicInfoCollection.InfoObject memb : membersInfo.getValues()) {
					String membNum = (String) memb.getValueByPropName("number");
					// A variable is looked up by model and number only, not by dimension.
					if (TemplateVarCommonUtil.checkIsVar(membNum, dimNum)) {
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_periodvariable",
								"id,name", new QFilter("model", "=", getModelId()).and("number", "=",
										membNum).toArray());
						memb.setValueByPropName("name", dynamicObject.getString("name"));
						memb.setValueByPropName("id", dynamicObject.getString("id"));
					} else {
						// Ordinary members take name and id from the full member info of their
						// dimension, matched by number.
						fullMemb = membFullInfo.getInfoByOneProp("number", membNum);
						memb.setValueByPropName("name", fullMemb.getValueByPropName("name"));
						memb.setValueByPropName("id", fullMemb.getValueByPropName("id"));
					}
				}
			}
			updateDimRangeCache(dimInfo);
		}

		//5.将公式信息存入pageCache中。
		newChangeFormulaStr2Map(formulaStr, formulaextend);
	}


	private void newChangeFormulaStr2Map(String formulaStr, String formulaextend) {
		// Rebuilds the formula editor from the stored formula. findMembInfoStr extracts the
		// operand texts and returns a string in which each operand starts with '#' and its segment
		// ends at 'K', as the scan below expects. mapDimMembNums turns the texts into
		// ExamineFormulaInfo objects in the same order. Each '#' takes the next info, gets a
		// formult key, applies its formulaextend entry and template name, and emits
		// {"key","label"}; other characters are copied.
		try {
			//1.抽取公式串中所有的维度成员公式。
			List<String> membInfoStrList = new ArrayList<>(10);
			formulaStr = ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
			//2.遍历membInfoStrList，串行化为ExamineFormulaInfo信息加入examineFormulaInfos中。
			List<ExamineFormulaInfo> examineFormulaInfos = new ArrayList<>(10);
			Map<String, Set<ExamineViewMember>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(
					examineFormulaInfos, membInfoStrList, null, null);
			//加载模板名称信息。
			Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(getModelId());

			List<ExamineFormulaExtend> examineFormulaExtends = null;
			if (StringUtils.isNotEmpty(formulaextend)) {
				examineFormulaExtends = JsonUtils.readValue(formulaextend,
						new com.fasterxml.jackson.core.type.TypeReference<List<ExamineFormulaExtend>>() {
						});
			}

			//3.查询全量维度成员信息。
			Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums,
					getModelId());
			//4.填充范围定义信息。
			char[] newChars = formulaStr.toCharArray();
			int count = 0;
			String showKey = null;
			ExamineFormulaInfo formMember = null;
			Map<String, ExamineFormulaInfo> memberMap = new LinkedHashMap<>();
			StringBuilder showVal = new StringBuilder(),
					mainDimInfo = new StringBuilder();
			DynamicInfoCollection.InfoObject dimMembInfo = null;
			StringBuilder sb = new StringBuilder();
			Boolean isParam = true;
			IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
			for (int i = 0; i < formulaStr.length(); i++) {
				if (newChars[i] == '#') {
					//一个成员分隔符.
					isParam = false;
					// count indexes both the info list and the extend list, pairing them by
					// position.
					formMember = examineFormulaInfos.get(count);
					// "formult" + millis + count keeps keys distinct within one load, for example
					// formult<millis>0 and formult<millis>1.
					showKey = "formult" + System.currentTimeMillis() + count;
					if (examineFormulaExtends != null) {
						ExamineFormulaExtend examineFormulaExtend = examineFormulaExtends.get(count);
						formMember.setFormulaShowName(examineFormulaExtend.getFormulaShowName());
						formMember.setSelectDim(examineFormulaExtend.getSelectDim());
						if (StringUtils.isNotEmpty(examineFormulaExtend.getLinkTemplateId())) {
							formMember.setTemplateId(Long.parseLong(examineFormulaExtend.getLinkTemplateId()));
						}
					}
					count++;
					memberMap.put(showKey, formMember);
					//====设置模板名称。
					if (formMember.getTemplateId() != null) {
						String templateName = templateInfoMap.get(formMember.getTemplateId());
						formMember.setTemplateName(templateName);
						showVal.append(templateName).append('|');
					}
					//====设置显示名称信息。
					String[] split = null;
					if (StringUtils.isNotEmpty(formMember.getSelectDim())) {
						split = formMember.getSelectDim().split("\\|");
					}
					boolean hasSelect = false;
					for (DynamicInfoCollection.InfoObject memb : formMember.getDynamicInfoCollection().getValues()) {
						String dimN = (String) memb.getValueByPropName("dimNum");
						//Dataset维度不显示
						if ("dataset".equalsIgnoreCase(dimN)) {
							continue;
						}
						String membN = (String) memb.getValueByPropName("number");
						// An unknown member shows an error naming the dimension and number, and is
						// skipped instead of failing the load.
						dimMembInfo = dimMembFullInfo.get(dimN).getInfoByOneProp("number", membN);
						if (dimMembInfo == null) {//成员不存在时提示并跳过，避免抛异常
							getView().showErrorNotification(
									ResManager.loadResFormat("%1维度%2编码的成员不存在。",
											"EbExamineEditPlugin_74", "epm-eb-formplugin",
											new Object[]{dimN, membN}));
							continue;
						}
						String name = (String) dimMembInfo.getValueByPropName("name");
						String id = (String) dimMembInfo.getValueByPropName("id");
						memb.setValueByPropName("name", name);
						memb.setValueByPropName("id", id);
						if (dimN.equals(getMainDimensionNumber())) {
							Dimension dimension = getIModelCacheHelper().getDimension(dimN);
							mainDimInfo.append(dimension.getName());
							mainDimInfo.append('|');
							mainDimInfo.append(name);
							mainDimInfo.append('|');
						}
						// 显示所选维度的名称
						if (split != null && split.length > 0) {
							for (String dim : split) {
								if (dim.equals(dimN)) {
									Dimension dimension = modelCacheHelper.getDimension(dimN);
									showVal.append(dimension.getName());
									showVal.append('|');
									showVal.append(name);
									showVal.append('|');
									hasSelect = true;
								}
							}
						}
					}
					// With nothing from selectDim, the main dimension caption and member name are
					// used.
					if (StringUtils.isEmpty(showVal.toString()) || !hasSelect) {
						showVal.append(mainDimInfo);
					}
					if (!StringUtils.isEmpty(showVal.toString())) {
						sb.append("{\"").append(showKey).append("\",\"").append(showVal.substring(0,
								showVal.length() - 1)).append("\"}");
						showVal.setLength(0);
						mainDimInfo.setLength(0);
						// After a label is emitted, the four characters after '#' are skipped; the
						// characters up to the next 'K' are then dropped by isParam.
						i += 4;
					}
				} else if (!isParam && newChars[i] == 'K') {
					isParam = true;
				} else if (isParam) {
					sb.append(newChars[i]);
				}
			}
			//账户id处理
			if (dimMembFullInfo.get("Account") != null) {
				QFilter qf = new QFilter("id", "in", Convert.toLongArray(dimMembFullInfo.get("Account").getAllValOfOneProp("id")));
				DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "id,dataset.id", qf.toArray());
				for (ExamineFormulaInfo val : memberMap.values()) {
					for (DynamicObject account : accounts) {
						long accountId = account.getLong("id");
						Object valOfOnePropByAnotherProp = val.getDynamicInfoCollection().getValOfOnePropByAnotherProp("id", "dimNum", "Account");
						Long currAccountId = valOfOnePropByAnotherProp == null ? 0L : Long.parseLong(String.valueOf(valOfOnePropByAnotherProp));
						if (accountId == currAccountId) {
							val.getDynamicInfoCollection().setAccountId(accountId);
							val.getDynamicInfoCollection().setDatasetId(account.getLong("dataset.id"));
							break;
						}
					}
				}
			}
			// The cache is written before the editor is rebuilt, so events from the rebuilt text
			// find their keys.
			updataFormulaInfoCache(memberMap);
			CustomControl control = (CustomControl) this.getControl("examineformultext");
			final JSONObject data = new JSONObject();
			data.put("operate", "rebuildText");
			data.put("data", sb.toString());
			if (isViewStatus()) {
				data.put("isView", "true");
			}
			control.setData(data);
		} catch (KDBizException e) {
			throw e;
		} catch (Exception e) {
			log.error(e);
			throw new KDBizException(
					ResManager.loadKDString("钩稽关系解析出错", "EbExamineEditPlugin_73", "epm-eb-formplugin",
							new Object[0]));
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		// Dispatches events from the rendered HTML and the formula editor. These cover range and
		// group clicks (Base64 JSON payloads), formula-page switches, operand selection
		// (membEdit), save continuation (getNewText), cache pruning (refreshCache), and deletions
		// and additions of members, groups and dimensions. Each deletion edits the cached model,
		// re-renders it and marks the page dirty.
		try {
			super.customEvent(e);
			String actionName = e.getEventName();
			switch (actionName) {
				case "clickExamineRangePojo":
					// 维度
					JsonNode jsonNode = JsonUtils.readTree(e.getEventArgs());
					ExamineRangePojo examineRangePojo = JsonUtils.readValue(
							StrUtils.getBase64unEncodeString(
									jsonNode.get(FrontUtils.getNameString(ExamineRangePojo.class)).textValue()),
							ExamineRangePojo.class);
					// "clickExamineRange" becomes the close-callback key; closedCallBack matches
					// it with contains.
					showMulTiF7("clickExamineRange", examineRangePojo.getNumberString(), 0L, examineRangePojo);
					break;
				case "clickExamineGroup":
					// 组
					JsonNode examineGroupJson = JsonUtils.readTree(e.getEventArgs());
					ExamineGroup examineGroup = JsonUtils.readValue(
							StrUtils.getBase64unEncodeString(
									examineGroupJson.get(FrontUtils.getNameString(ExamineGroup.class)).textValue()),
							ExamineGroup.class);
					showExamineGroupEditF7(examineGroup);
					break;
				case "f(x)":
					showExamineFormulaSetting(OperationStatus.ADDNEW, e);
					break;

				case "isTemplate":   //应用模板
					showExamineFormulaSetting(OperationStatus.ADDNEW, e);
					break;
				case "isDim"://切换到维度关系
					showExamineFormulaSetting(OperationStatus.ADDNEW, e);
					break;
				case "membEdit":
					// notChange is set first because filling the grid writes member values. In
					// template mode the formula page reopens in EDIT; otherwise the operand named
					// by currentKey is selected and the dirty flag reset after the grid is filled.
					notChange = true;
					Boolean isApply = (Boolean) getModel().getValue("templatetype");
					if (isApply) {
						showExamineFormulaSetting(OperationStatus.EDIT, e);
					} else {
						JSONObject param = JSONObject.parseObject(e.getEventArgs());
						String currentMemberKey = param.getString("currentKey");
						getPageCache().put("currentmemberkey", currentMemberKey);
						showFormulaDimByCurrMemKey(currentMemberKey);
						getModel().setDataChanged(false);
					}
					break;
				case "getNewText":
					String newFormulaStr = String.valueOf(e.getEventArgs());
					// Newlines, control characters and spaces are removed before parsing, so the
					// later checks never see whitespace.
					newFormulaStr = newFormulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
					dealNewTextCommand(newFormulaStr);
					break;
				case "refreshCache":
					String formulaStr = String.valueOf(e.getEventArgs());
					formulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
					updateFormulaCacheFromHtml(formulaStr);
					break;
				case "delMember": {
					JsonNode jsonNode1 = JsonUtils.readTree(e.getEventArgs());
					String dimNumber = jsonNode1.get("dimNumber").textValue();
					String memberId = jsonNode1.get("memberId").textValue();
					String json = (String) getPageCache().get("examineModelPojo");
					ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
					List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
					for (ExamineRangePojo examineRangePojo1 : examineDimensionExamineRangePojoList) {
						if (examineRangePojo1.getNumberString().equals(dimNumber)) {
							List<MemberCondition> examineRangeMemberConditionList = examineRangePojo1.getExamineRangeMemberConditionList();
							// Drops every condition of the dimension whose id equals the clicked
							// one.
							examineRangeMemberConditionList = examineRangeMemberConditionList.stream().filter(x -> !x.getId().equals(memberId)).collect(Collectors.toList());
							examineRangePojo1.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
						}
					}
					invokeCustom(examineModelPojo, getView());
					getPageCache().put("datachange", "true");
					break;
				}
				case "delExamineGroup": {
					JsonNode ExamineGroupJsonNode1 = JsonUtils.readTree(e.getEventArgs());
					String id = ExamineGroupJsonNode1.get("id").textValue();
					String delExamineGroupjson = (String) getPageCache().get("examineModelPojo");
					ExamineModelPojo delExamineGroupModelPojo = JsonUtils.readValue(delExamineGroupjson, ExamineModelPojo.class);
					// Ids are compared as strings because the event carries text.
					Set<ExamineGroup> examineGroups = delExamineGroupModelPojo.getExamineGroupExamineRangePojoList().stream().filter(x -> !x.getId().toString().equals(id)).collect(Collectors.toSet());
					delExamineGroupModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
					invokeCustom(delExamineGroupModelPojo, getView());
					getPageCache().put("datachange", "true");
					break;
				}

				case "addDimension":
					// 选择维度
					showDimmensionF7();
					break;
				case "delDimension": {
					// 删除维度
					JsonNode jsonNode2 = JsonUtils.readTree(e.getEventArgs());
					String dimNumber = jsonNode2.get("dimNumber").textValue();
					String json = (String) getPageCache().get("examineModelPojo");
					ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
					List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
					examineDimensionExamineRangePojoList = examineDimensionExamineRangePojoList.stream().filter(x -> !x.getNumberString().equals(dimNumber)).collect(Collectors.toList());
					examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);
					invokeCustom(examineModelPojo, getView());
					getPageCache().put("datachange", "true");
					break;
				}
				case "addExamineGroup":
					showExamineGroupListF7();
					break;
			}
		} catch (KDBizException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new KDBizException(
					ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。",
							"EbExamineEditPlugin_75", "epm-eb-formplugin",
							new Object[]{RequestContext.get().getTraceId()}));
		}

	}

	private void showFormulaDimByCurrMemKey(String currentMemberKey) {
		// Shows the template and label fields. For a cached operand it fills the grid and relabels
		// it. It then activates formlascope1 in tabap21, and also selects it when
		// tab2_activity_key is formlascope.
		this.getView().setVisible(true, "formulatemplate", "formulashowname");

		ExamineFormulaInfo examineFormulaInfo = getFormulaInfo().get(currentMemberKey);
		if (examineFormulaInfo != null) {
			showFormulaDim(examineFormulaInfo);
			handleShowNameAndSelectDim(examineFormulaInfo.getDynamicInfoCollection(), "formulaEdit", examineFormulaInfo);
		}
		if (isViewStatus()) {
			getView().setEnable(false, "flexpanelap13");
		}
		Tab tab = (Tab) this.getView().getControl("tabap21");
		String tab2ActivityKey = (String) getPageCache().get("tab2_activity_key");
		if ("formlascope".equals(tab2ActivityKey)) {
			tab.selectTab("formlascope1");
		}
		tab.activeTab("formlascope1");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Every F7 routed here is limited to the current model. formulatemplate also gets the
		// model id as a custom parameter and is limited to templates of the business model's
		// datasets that are not read-only.
		final String f7Key = event.getProperty().getName();
		ListShowParameter showP = ((ListShowParameter) event.getFormShowParameter());
		List<QFilter> qs = showP.getListFilterParameter().getQFilters();
		Long modelId = getModelId();
		qs.add(new QFilter("model", "=", modelId));
		switch (f7Key) {
			case "formulatemplate":
				event.getFormShowParameter().setCustomParam("analysis.modelId", getModelId());
				addTemplateFilter(qs);
				break;
		}
	}

	private void addTemplateFilter(List<QFilter> qs) {
		// 查询业务模型下所有数据集的模板。
		StringBuilder tempSql = (new StringBuilder()).append("select t2.fid ").append("from t_eb_dataset t1 ").append("left join t_eb_template t2 on t1.fid=t2.fdatasetid ").append("where t1.fbizmodelid=").append(this.getBizModelId());
		Set<Long> ids = new HashSet(16);
		DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), tempSql.toString(), (Object[]) null);
		Throwable primaryError = null;

		try {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				ids.add(row.getLong("fid"));
			}
		} catch (Throwable queryError) {
			primaryError = queryError;
			throw queryError;
		} finally {
			if (ds != null) {
				if (primaryError != null) {
					try {
						ds.close();
					} catch (Throwable closeError) {
						primaryError.addSuppressed(closeError);
					}
				} else {
					ds.close();
				}
			}

		}

		qs.add((new QFilter("id", "in", ids)).and("isreadonly", "!=", "1"));
	}

    /**
     * 显示勾稽公式选维度的界面
     *
     * @param examineFormulaInfo 当前的勾稽公式信息
     */
    private void showFormulaDim(ExamineFormulaInfo examineFormulaInfo) {
        // Rebuilds entryentity with one row per dimension of the operand's dataset, or of the
        // business model when datasetId is 0. Each row gets the dimension number and name, plus
        // member number, name, view number and view name where the operand has a member. Rows in
        // selectDim and the main-dimension row are selected. formulashowname gets the stored label
        // or "main dim|member"; formulatemplate gets the template or empty.
        if (examineFormulaInfo == null) {
            return;
        }
        int currentDimRowInt = this.getModel().getEntryCurrentRowIndex("entryentity");
        //数据集维度
        long datasetId = examineFormulaInfo.getDynamicInfoCollection().getDatasetId();
        Set<String> dataSetDims = getAllDims(datasetId, this.getBizModelId()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
        //业务模型维度
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        if (bizAllDims == null) {
            bizAllDims = modelCacheHelper.getDimensionListByBusModel(this.getBizModelId());
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        //显示公式维度面板
        this.getView().setVisible(true, new String[]{"flexpanelap811"});
        String mainDimensionNumber = this.getMainDimensionNumber();
        // notChange is set before rows are written, so the member and membernum writes below are
        // not taken as user edits.
        this.notChange = true;
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData("entryentity");
        // Row order follows the iteration order of the dimension number set.
        this.getModel().batchCreateNewEntryRow("entryentity", dataSetDims.size());
        //行索引
        int rowIndex = 0;
        StringBuilder defShowName = new StringBuilder();
        String selectDim = examineFormulaInfo.getSelectDim();
        String[] split = null;
        List<Integer> selectRows = new ArrayList<>(16);
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(selectDim)) {
            split = selectDim.split("\\|");
        }
        //所有的维度视图
        Map<Long, List<DimensionView>> viewByModelId = ViewGroupManager.getInstance().getViewByModelId(this.getModelId());
        for (String dimNum : dataSetDims) {
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            dimNum = dimension.getNumber();
            dataModel.setValue("dimnumber", dimNum, rowIndex);
            String dimName = dimension.getName();
            dataModel.setValue("dim", dimName, rowIndex);
            if (split != null) {
                for (String dim : split) {
                    if (dim.equals(dimNum)) {
                        selectRows.add(rowIndex);
                    }
                }
            }
            if (examineFormulaInfo != null && examineFormulaInfo.getDynamicInfoCollection() != null &&
                    !examineFormulaInfo.getDynamicInfoCollection().isEmpty()) {
                StringBuilder sb = new StringBuilder();
                //数据集中的维度
                for (DynamicInfoCollection.InfoObject infoObject : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
                    if (dimension.getNumber().equals(infoObject.getValueByPropName("dimNum").toString())) {
                        String name = infoObject.getValueByPropName("name") == null ? "" : infoObject.getValueByPropName("name").toString();
                        if (mainDimensionNumber.equals(infoObject.getValueByPropName("dimNum").toString())) {
                            entryGrid.selectRows(rowIndex);
                            defShowName.append(dimName).append("|").append(name);
                        }
                        if (infoObject.getValueByPropName("number") != null) {
                            dataModel.setValue("membernum", infoObject.getValueByPropName("number").toString(), rowIndex);
                        }
                        if (infoObject.getValueByPropName("name") != null) {
                            dataModel.setValue("member", name, rowIndex);
                            sb.append(name).append(",");
                        }
                        if (infoObject.getValueByPropName("viewNum") != null) {
                            dataModel.setValue("viewnum", infoObject.getValueByPropName("viewNum").toString(), rowIndex);
                            List<DimensionView> dimensionViews = viewByModelId.get(dimension.getId());
                            if (CollectionUtils.isNotEmpty(dimensionViews)) {
                                Optional<DimensionView> first = dimensionViews.stream().filter(x -> x.getNumber().equals(infoObject.getValueByPropName("viewNum"))).findFirst();
                                if (first.isPresent()) {
                                    dataModel.setValue("view", first.get().getName(), rowIndex);
                                }
                            }
                        }
                    }
                }
            }
            rowIndex++;
        }
        //默认选中当前行的勾稽公式维度行
        if (selectRows.size() > 0) {
            // Selects the selectDim rows and passes the previous current row as the focus row.
            entryGrid.selectRows(selectRows.stream().mapToInt(Integer::intValue).toArray(), currentDimRowInt);
        }
        //默认显示的选中维度
        getModel().setValue("formulashowname", kd.epm.eb.common.utils.StringUtils.isEmpty(examineFormulaInfo.getFormulaShowName()) ? defShowName.toString()
                : examineFormulaInfo.getFormulaShowName());
        if (examineFormulaInfo.getTemplateId() != null) {
            getModel().setValue("formulatemplate", examineFormulaInfo.getTemplateId());
        } else {
            getModel().setValue("formulatemplate", "");
        }
    }

    /**
     * 根据前端传过来的维度+维度视图获取真实的维度视图
     *
     * @param viewNum    视图编码
     * @param dimsionId  维度id
     */
    private DimensionView getViewByViewNum(String viewNum,Long dimsionId){
        // Returns the first view of the dimension whose number matches, among the model's views,
        // or null.
        Map<Long, List<DimensionView>> viewByModelId = ViewGroupManager.getInstance().getViewByModelId(this.getModelId());
        List<DimensionView> dimensionViews = viewByModelId.get(dimsionId);
        if (CollectionUtils.isNotEmpty(dimensionViews)) {
            Optional<DimensionView> first = dimensionViews.stream().filter(x -> x.getNumber().equals(viewNum)).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return null;
    }

    /**
     * 显示维度F7选择界面
     */
    private void showDimmensionF7() {
        // Opens a multi-select epm_dimension list limited to business-model dimensions not yet
        // used as the main dimension, as a range dimension or in any selected group's range map.
        // Example: model {Entity, Account, Metric, Product}, main Account and a Metric range leave
        // Entity and Product, minus group dimensions. The result arrives as addDimension.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("epm_dimension", true);
        QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
        Set<String> addDims = getAllDims(null, this.getBizModelId()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
        Object maindimension = this.getModel().getValue("maindimension");
        // 清除单据头已选的勾稽关系维度
        if (maindimension != null) {
            String[] s = maindimension.toString().split("-");
            if (s != null && s.length > 1) {
                addDims.remove(s[1]);
            }
        }
        // 清除这一轮已操作的勾稽关系维度
        String json = getPageCache().get("examineModelPojo");
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        if (examineDimensionExamineRangePojoList != null && !examineDimensionExamineRangePojoList.isEmpty()) {
            addDims.removeAll(examineDimensionExamineRangePojoList.stream().map(x -> x.getNumberString()).collect(Collectors.toSet()));
        }
        // 清除这一轮已操作的分组勾稽关系维度
        Set<ExamineGroup> examineGroups = examineModelPojo.getExamineGroupExamineRangePojoList();
        if (examineGroups != null && !examineGroups.isEmpty()) {
            for (ExamineGroup examineGroup : examineGroups) {
                if (examineGroup.getDimMemberRangeMap() != null) {
                    addDims.removeAll(examineGroup.getDimMemberRangeMap().keySet());
                }
            }
        }
        qfBuilder.add(new QFilter("number", "in", addDims));
        showParameter.setCloseCallBack(new CloseCallBack(this, "addDimension"));
        showParameter.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
        this.getView().showForm(showParameter);
    }

    /**
     * 显示勾稽关系公式项设置
     */
    private void showExamineFormulaSetting(OperationStatus operationStatus, CustomEventArgs e) {
        // Embeds eb_examine_formula_config in flexpanelap24 with the page id
        // <pageId>_<currentMemberKey>. openType is isDim in template mode, which also collapses
        // the lower panel, else the event name or isTemplate. An EDIT with an event takes
        // currentKey from its JSON. A floating page is closed first. If a page with the same id is
        // open, it gets openType through sendMsg instead.
        this.getView().setVisible(true, new String[]{"flexpanelap19"});
        Boolean isApply = (Boolean) getModel().getValue("templatetype");
        String openType;
        if (isApply) {
            openType = "isDim";
            //收起下方的维度分割面板
            SplitContainer splRptRule = this.getControl("splitcontainerap4");
            splRptRule.hidePanel(SplitDirection.down, true);
            splRptRule.setCollapse("splitpanelap9", true);
        } else {
            openType = e == null ? "isTemplate" : e.getEventName();
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        String currentMemberKey = "";
        if (e != null && operationStatus.equals(OperationStatus.EDIT)) {
            JSONObject param = JSONObject.parseObject(e.getEventArgs());
            currentMemberKey = param.getString("currentKey");
            getPageCache().put("currentmemberkey", currentMemberKey);
            formShowParameter.setCustomParam("currentmemberkey", currentMemberKey);
        }
        getPageCache().put("openType", openType);
        String floatPageId = getPageCache().get("floatPageId");
        if (StringUtils.isNotEmpty(floatPageId)) {
            IFormView floatView = this.getView().getView(floatPageId);
            if (floatView != null) {
                floatView.close();
            }
        }
        if (hasMutexPageOpen(currentMemberKey)) {
            CommandParam com = new CommandParam("eb_examine", "eb_examine_formula_config", openType, new Object[]{this.getMainDimensionNumber(), currentMemberKey});
            sendMsg(getView(), com);
            return;
        }

        String pageId = this.getView().getPageId() + "_" + currentMemberKey;
        cachePageId(getPageCache(), "eb_examine_formula_config", pageId);
        formShowParameter.setCustomParam("openType", openType);
        formShowParameter.setCustomParam("isViewStatus", this.isViewStatus());
        formShowParameter.setCustomParam("mainDimensionNumber", this.getMainDimensionNumber());
        // 传递体系和业务模型
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("bizModelId", getBizModelId());
        formShowParameter.setFormId("eb_examine_formula_config");
        formShowParameter.setCaption(ResManager.loadKDString("勾稽公式项设置", "EbExamineEditPlugin_65", "epm-eb-formplugin", new Object[0]));
        StyleCss css = new StyleCss();
        css.setWidth("100%");
        css.setHeight("100%");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap24");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setPageId(pageId);
        // The status is cached because floatExamineFormulaSetting opens the floating copy with the
        // same status.
        getPageCache().put("operationStatus", SerializationUtils.toJsonString(operationStatus));
        formShowParameter.setStatus(operationStatus);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开浮动界面
     */
    private void floatExamineFormulaSetting() {
        // Hides the embedded panel and opens the same config form floating bottom-left at 80%×60%,
        // with the page id <pageId>_<key>float, reusing the cached openType and operationStatus.
        // The floatClosed callback shows flexpanelap19 again.
        this.getView().setVisible(false, new String[]{"flexpanelap19"});
        FormShowParameter formShowParameter = new FormShowParameter();
        String currentMemberKey = getPageCache().get("currentmemberkey");
        formShowParameter.setCustomParam("currentmemberkey", currentMemberKey);
        if (hasMutexPageOpen(currentMemberKey + "float")) {
            return;
        }
        String pageId = this.getView().getPageId() + "_" + currentMemberKey + "float";
        cachePageId(getPageCache(), "eb_examine_formula_config", pageId);

        getPageCache().put("floatPageId", pageId);
        String openType = getPageCache().get("openType");
        formShowParameter.setCustomParam("openType", openType);
        formShowParameter.setCustomParam("isViewStatus", this.isViewStatus());
        formShowParameter.setCustomParam("mainDimensionNumber", this.getMainDimensionNumber());
        // 传递体系和业务模型
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("bizModelId", getBizModelId());
        formShowParameter.setFormId("eb_examine_formula_config");
        formShowParameter.setCaption(ResManager.loadKDString("勾稽公式项设置", "EbExamineEditPlugin_65", "epm-eb-formplugin", new Object[0]));
        StyleCss css = new StyleCss();
        css.setWidth("80%");
        css.setHeight("60%");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomLeft);
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.getOpenStyle().setNoSwitchFocus(false);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setPageId(pageId);
        String operationStatusString = getPageCache().get("operationStatus");
        OperationStatus operationStatus = SerializationUtils.fromJsonString(operationStatusString, OperationStatus.class);
        formShowParameter.setStatus(operationStatus);
        this.getView().showForm(formShowParameter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "floatClosed"));
        this.getView().showForm(formShowParameter);
    }

    private boolean hasMutexPageOpen(String formId) {
        // The argument is a page-id suffix: true when a child view "<pageId>_<suffix>" exists.
        // Example: page P1 with formult5 checks P1_formult5.
        String pageId = this.getView().getPageId();
        return this.getView().getView(pageId + "_" + formId) != null;
    }

    /**
     * 勾稽关系分组F7界面
     */
    private void showExamineGroupListF7() {
        // Opens the group selector with model, business model and a JSON set of the group ids
        // already in the cached model. The selection returns as a Set<Long> under
        // examineGroupListCloseCallBack and replaces the group list.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_examinecategory_f7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> paramsMap = new HashMap<>(16);
        paramsMap.put("model", this.getModelId());
        paramsMap.put("businessmodel", getBizModelId());
        String json = getPageCache().get("examineModelPojo");
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
        Set<Long> ids = examineModelPojo.getExamineGroupExamineRangePojoList().stream().map(x -> x.getId()).collect(Collectors.toSet());
        paramsMap.put("currentids", JsonUtils.getJsonString(ids));
        showParameter.setCustomParams(paramsMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, "examineGroupListCloseCallBack"));
        showParameter.setCaption(ResManager.loadKDString("勾稽关系分组", "ExamineCategoryAddPlugin_14", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * 勾稽关系分组查看界面
     */
    private void showExamineGroupEditF7(kd.epm.eb.common.examine.domain.ExamineGroup examineGroup) {
        // Opens one group's form in VIEW status. It passes a serialized TreeNode (id, parent id,
        // name) as clickNodePageParam and needLockMemberScope "1".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_examinecategory");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> paramsMap = new HashMap<>(16);
        paramsMap.put("model", this.getModelId());
        paramsMap.put("businessmodel", examineGroup.getBizModelId());
        TreeNode clickNode = new TreeNode();
        clickNode.setId(examineGroup.getId().toString());
        clickNode.setParentid(examineGroup.getParentId().toString());
        HashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("name", examineGroup.getName());
        clickNode.setData(map);

        paramsMap.put("clickNodePageParam", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(clickNode));
        showParameter.setCustomParams(paramsMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, "examineGroupCloseCallBack"));
        // 以查看状态打开
        paramsMap.put("needLockMemberScope", "1");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCaption(ResManager.loadKDString("勾稽关系分组", "ExamineCategoryAddPlugin_14", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * 移除公式文本中已不存在的公式信息缓存
     */
    private Map<String, ExamineFormulaInfo> updateFormulaCacheFromHtml(String newFormulaStr) {
        // Removes cached operands whose key does not occur in the editor text and writes the cache
        // back. Example: text holding only formult1 drops formult2.
        Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
        Iterator<Map.Entry<String, ExamineFormulaInfo>> it = formulaInfo.entrySet().iterator();
        String showKey = null;
        while (it.hasNext()) {
            showKey = it.next().getKey();
            if (newFormulaStr.indexOf(showKey) == -1) {
                it.remove();
            }
        }
        updataFormulaInfoCache(formulaInfo);
        return formulaInfo;
    }

    /**
     * 模板内容变化,前端回传command
     */
    private void dealNewTextCommand(String newFormulaStr) {
        // 获得当前操作
        String operation = getPageCache().get("currentOperation");
        switch (operation) {
            case "beforeSave":
            case "beforeAddNew":
                // 生成基于所选成员、勾稽点的唯一编码
                String number = (String) this.getModel().getValue("number");
                String mainDimensionNumber = getMainDimensionNumber();
                if (StringUtils.isBlank(mainDimensionNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin", new Object[]{}));
                    return;
                }
                // 获得主维度选择的成员
                String memberNumber = "";
                Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
                // The first operand in cache order that holds a main-dimension member supplies the
                // member for the number.
                for (ExamineFormulaInfo dynamicInfoCollection : formulaInfo.values()) {
                    DynamicInfoCollection.InfoObject infoObject = dynamicInfoCollection.getDynamicInfoCollection().getInfoByOneProp("dimNum", mainDimensionNumber);
                    if (infoObject != null) {
                        memberNumber = (String) infoObject.getValueByPropName("number");
                        break;
                    }
                }
                if (StringUtils.isBlank(memberNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("公式中缺少勾稽关系维度成员，请检查。", "EbExamineEditPlugin_55", "epm-eb-formplugin", new Object[]{}));
                    return;
                }
                if (StringUtils.isBlank(number)) {
                    // 新建单据
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_examine_number_agc");
                    dynamicObject.set("number", mainDimensionNumber + ":" + memberNumber);
                    dynamicObject.set("modelid", this.getModelId());
                    String newNumber = getNewNumber(dynamicObject);
                    this.getModel().setValue("number", newNumber);
                    Label shownumber = this.getControl("shownumber");
                    shownumber.setText(newNumber);
                } else if (number.contains("copy")) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_examine_number_agc");
                    dynamicObject.set("number", mainDimensionNumber + ":" + memberNumber);
                    dynamicObject.set("modelid", this.getModelId());
                    String newNumber = getNewNumber(dynamicObject);
                    this.getModel().setValue("number", newNumber);
                    Label shownumber = this.getControl("shownumber");
                    shownumber.setText(newNumber);
                }
                // 验证数据合法性，如果不合法，则提示错误信息
                String errorInfo = verifyNameAndNumber();
                if (StringUtils.isNotEmpty(errorInfo)) {
                    this.getView().showTipNotification(errorInfo);
                    break;
                }
                // 根据公式信息缓存修改单据中公式字符串
                changeObject2StrB4Save(number, newFormulaStr);

                // The click fires the platform save or add-new; beforeDoOperation and
                // afterDoOperation follow.
                String controlKey = operation.toLowerCase().replaceAll("before", "btn");
                Button btnSave = this.getControl(controlKey);
                btnSave.click();
                break;
            default:
                break;
        }

    }

    private String getNewNumber(DynamicObject dynamicObject) {
        // Asks the code rule for eb_examine_number_agc, strips leading zeros and appends the
        // result to the object's number after '_'. Example: "Account:1001" with code "00042" gives
        // "Account:1001_42". A number that already exists in the model makes it recurse for a
        // fresh code.
        String number = CodeRuleServiceUtils.getNumber("eb_examine_number_agc", dynamicObject);
        if (number == null) {
            throw new KDBizException(ResManager.loadKDString("平台编码生成器获取编码失败，请重试。", "EbExamineEditPlugin_52", "epm-eb-formplugin", new Object[0]));
        }
        number = dynamicObject.get("number") + ("_" + number.replaceAll("^(0+)", ""));
        if (QueryServiceHelper.exists("eb_examine", new QFilter("number", "=", number).and("model", "=", getModelId()).toArray())) {
            number = getNewNumber(dynamicObject);
        }
        return number;
    }

    private void updataFormulaInfoCache(Map<String, ExamineFormulaInfo> info) {
        // Null removes the entry; otherwise the whole map is stored Base64-serialized.
        if (info == null) {
            this.getPageCache().remove("formulaInfo_cache");
        } else {
            this.getPageCache().put("formulaInfo_cache", SerializationUtils.serializeToBase64(info));
        }
    }

    /**
     * 公式与分组，关联信息
     *
     * @return
     */
    private Map<String, ExamineFormulaInfo> getFormulaInfo() {
        // Each call returns a newly deserialized map, or an empty LinkedHashMap when none is
        // cached, so changes survive only when written back through updataFormulaInfoCache.
        Map<String, ExamineFormulaInfo> fromulaInfo = null;
        String infoStr = this.getPageCache().get("formulaInfo_cache");
        if (infoStr != null) {
            fromulaInfo = (Map<String, ExamineFormulaInfo>) SerializationUtils.deSerializeFromBase64(infoStr);
        }
        if (fromulaInfo == null) {
            fromulaInfo = new LinkedHashMap<String, ExamineFormulaInfo>();
        }
        return fromulaInfo;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Routes dialog results by action id. The checks run in order, and clickExamineRange and
        // addDimension match with contains. The final fallback treats any other result as a
        // ListSelectedRowCollection and writes each primary key to the field named by the action
        // id, so the last one is kept.
        try {
            super.closedCallBack(closedCallBackEvent);
            String key = closedCallBackEvent.getActionId();
            if(key.equals("examineGroupListCloseCallBack")){
                //不能直接拿到，从新查询... ...
                Set<Long> returnData = (Set<Long>) closedCallBackEvent.getReturnData();
                if(returnData!=null&&returnData.size()>0){
                    String examineModelPojoString = (String) this.getPageCache().get("examineModelPojo");
                    ExamineModelPojo examineModelPojo= JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);

                    Set<ExamineGroup> examineGroups=ExamineServiceImpl.getInstance()
                            .listExamineGroupByIds(this.getModelId(), returnData).stream().collect(Collectors.toSet());
                    examineModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
                    this.invokeCustom(examineModelPojo, this.getView());
                }
                return;
            }

            if (key.contains("clickExamineRange")) {
                clickExamineRangeCallBack(closedCallBackEvent);
                return;
            }

            if (key.contains("addDimension")) {
                addDimensionCallBack(closedCallBackEvent);
                this.getPageCache().put("datachange", "true");
                return;
            }
            // failoverway is set first because its change handler clears failoverval, which is
            // then set from the returned map.
            if ("examineParamSetting".equals(key)) {
                String returnData = (String) closedCallBackEvent.getReturnData();
                if (StringUtils.isNotBlank(returnData)) {
                    Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(returnData);
                    this.getModel().setValue("failoverway", dataMap.get("failoverway"));
                    this.getModel().setValue("failoverval", dataMap.get("failoverval"));
                    this.getModel().setValue("remarkcolor", dataMap.get("remarkcolor"));
                }
                return;
            }

            if ("addExamineBaseInfo".equals(key)) {
                String returnData = (String) closedCallBackEvent.getReturnData();
                if (StringUtils.isNotBlank(returnData)) {
                    // The returned string replaces the cached base info, and the labels are
                    // refilled from it.
                    ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) SerializationUtils.deSerializeFromBase64(returnData);
                    this.getPageCache().put("examineBaseInfo", returnData);
                    initExamineBaseInfo(examineBaseInfo);
                }
                return;
            }
            if ("floatClosed".equals(key)) {
                this.getView().setVisible(true, "flexpanelap19");
                return;
            }

            // The single choice is stored as a JSON list under both member and membernum, because
            // handleDimMemberChange reads the entry named after whichever property changed.
            if ("member".equals(key)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                if (rows != null && rows.size() > 0) {
                    DynamicObject dynamicObject = rows.get(0);
                    List<Map<String, Object>> list = new ArrayList<>(rows.size());
                    StringBuilder sb = new StringBuilder();

                    Map<String, Object> map = new HashMap<>(16);
                    map.put("id",dynamicObject.getLong("id"));
                    map.put("number",dynamicObject.getString("number"));
                    map.put("name",dynamicObject.getString("name"));
                    map.put("viewid",dynamicObject.getString("viewid"));
                    sb.append(dynamicObject.getString("name"));
                    sb.append(",");
                    list.add(map);

                    this.getPageCache().put("member", SerializationUtils.toJsonString(list));
                    this.getPageCache().put("membernum", SerializationUtils.toJsonString(list));

                    this.getPageCache().put("datachange", "true");

                    setDimMember(dynamicObject.getString("name"),dynamicObject.getString("number"),dynamicObject.getLong("viewid"));
                }
                return;
            }

            //以下，单选/多选F7
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData != null && returnData.size() > 0) {
                for (ListSelectedRow listSelectedRow : returnData) {
                    this.getModel().setValue(key, listSelectedRow.getPrimaryKeyValue());
                }
                this.getPageCache().put("datachange", "true");
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("\u64cd\u4f5c\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458[tranceId:%1]\u3002", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    public void setDimMember(String name,String number, Long viewId) {
        // Writes an F7 choice into the current grid row: the view name when a non-zero view id
        // resolves, then membernum, then member. notChange is set just before member is written,
        // so of the two member writes only membernum can reach handleDimMemberChange.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int sizeInt=((EntryGrid)this.getView().getControl("entryentity")).getEntryData().getEndIndex();
        //这种情况是第一个维度成员范围过滤 但是后来删除了第一个维度 rowIndex+1>sizeInt
        if(rowIndex+1>sizeInt){
            throw new KDBizException(ResManager.loadKDString("成员范围可能发生变动，请重新打开成员范围", "RuleManagePlugin3_41",
                    "epm-eb-formplugin", new Object[]{}));
        }

        if(viewId != null && viewId != 0){
            View view = this.getIModelCacheHelper().getDimension((String) this.getModel().getValue("dimnumber", rowIndex)).getView(viewId);
            if(view != null){
                this.getModel().setValue("view", view.getName(), rowIndex);
            }
        }

        if(number == null){
            this.getModel().setValue("membernum",null,rowIndex);

        }else{
            this.getModel().setValue("membernum",number,rowIndex);
        }

        notChange = true;
        this.getModel().setValue("member", name, rowIndex);
    }

    /**
     * 编辑维度获得选择的成员回调
     *
     * @param evt
     */
    private void addDimensionCallBack(ClosedCallBackEvent evt) {

        // Adds one empty range per selected dimension id to the cached model and renders it again;
        // ids the model cache does not know are skipped.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (returnData != null && returnData.size() > 0) {
            String examineModelPojoString = (String) this.getPageCache().get("examineModelPojo");
            ExamineModelPojo examineModelPojo= JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
            //原有的表达式范围
            List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            for (ListSelectedRow selectedRow : returnData) {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                Dimension dimension = modelCacheHelper.getDimension(Long.parseLong(selectedRow.getPrimaryKeyValue().toString()));
                if (dimension == null) {
                    continue;
                }
                examineRangePojo.setNameString(dimension.getName());
                examineRangePojo.setNumberString(dimension.getNumber());
                List<MemberCondition> examineRangeMemberConditionList = new java.util.ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                examineDimensionExamineRangePojoList.add(examineRangePojo);
            }
            this.invokeCustom(examineModelPojo, this.getView());
        }
    }

    private void clickExamineRangeCallBack(ClosedCallBackEvent evt) {
        // Picks the result handler by the dimension number cached when the F7 opened: Metric,
        // Entity or any other dimension.
        String dimNumber = (String) this.getPageCache().get("dimNumber");
        String examineModelPojoString = (String) this.getPageCache().get("examineModelPojo");
        ExamineModelPojo examineModelPojo= JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
        if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            closeCallBackMetricSel(examineModelPojo, evt);
        } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            closeCallBackOrgSel(examineModelPojo, evt);
        } else {
            closeCallBackOtherDimSel(dimNumber, examineModelPojo, evt);
        }
    }

    /**
     * 编辑新增数据组
     *
     * @param key
     * @param text
     * @return
     */
    public static Object packAddText(String key, String text) {
        // Builds the addText command with data '{"key","text"}'. Example: ("formult1",
        // "Account|Cash") gives data {"formult1","Account|Cash"}.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append(key);
        sb.append("\",\"");
        sb.append(text);
        sb.append("\"}");
        JSONObject data = new JSONObject();
        data.put("operate", "addText");
        data.put("data", sb.toString());
        return data;
    }

    @Override
    public Long getModelId() {
        // The model id is cached under KEY_MODEL_ID, else read from the base info and then cached.
        Long modelId = 0L;
        String modelIdString = (String) this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelIdString)) {
            ExamineBaseInfo examineBaseInfo = this.getExamineBaseInfo();
            modelId = examineBaseInfo.getModelId();
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        } else {
            modelId = Long.parseLong(modelIdString);
        }
        return modelId;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A click on a member node of treeviewap21 creates a new operand. The member is resolved
        // in the main dimension and current view (none for NoViewDimNums) and packed with view
        // number and name, plus account and dataset ids for Account, then passed on as an
        // addition. Dataset nodes (_D) and blank ids are ignored.
        try {
            TreeNodeClickListener.super.treeNodeClick(evt);
            String key = ((Control) evt.getSource()).getKey();
            if ("treeviewap21".equals(key)) {

                this.getView().setVisible(true, "formulatemplate", "formulashowname");

                String nodeId = evt.getNodeId().toString();
                if (StringUtils.isBlank(nodeId) || nodeId.endsWith("_D")) {
                    return;
                }

                //构建勾稽成员信息
                DynamicInfoCollection membInfo = new DynamicInfoCollection(ResManager.loadKDString("勾稽成员信息", "ExamineServiceHelper_1", "epm-eb-business", new Object[0]),
                        new String[]{"id", "number", "name", "dimNum", "viewNum", "viewName"});
                //获得维度和一个viewid
                String mainDimensionNumber = this.getMainDimensionNumber();//维度number
                Long viewId = null;//viewId

                IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
                if (!View.NoViewDimNums.contains(mainDimensionNumber)) {
                    viewId = IDUtils.toLong(this.getModel().getValue("combofield"));
                }


                Member member = modelCacheHelper.getMember(this.getMainDimensionNumber(), IDUtils.toLong(viewId), IDUtils.toLong(evt.getNodeId()));
                // When the member is not found, the empty collection is still passed on, and the
                // new operand is labelled with the main dimension caption alone.
                if (member != null) {
                    View view = modelCacheHelper.getDimension(mainDimensionNumber).getView(viewId);
                    String viewNumber = view == null ? "" : view.getNumber();
                    String viewName = view == null ? "" : view.getName();
                    membInfo.addInfo(new Object[]{member.getId(), member.getNumber(), member.getName(), member.getDimension().getNumber(), viewNumber, viewName});
                    if (SysDimensionEnum.Account.getNumber().equals(member.getDimension().getNumber())) {
                        membInfo.setDatasetId(member.getDatasetId());//将账户属性的值设置到信封中
                        membInfo.setAccountId(member.getId());
                    }
                }
                this.newDealFormulaMembBackInfo(membInfo, "add", null);
                return;
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("\u64cd\u4f5c\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458[tranceId:%1]\u3002", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    /**
     * 其他维度，选择成员后回填到 勾稽的表达式
     * @param dimNumber
     * @param examineModelPojo
     * @param evt
     */
    private void closeCallBackOtherDimSel(String dimNumber, ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {

        // Replaces the conditions of the matching range with the F7 rows. A type equal to the
        // Property index marks a property condition, exclude sets the remove flag, and variables
        // are recognised by number. An empty result keeps the old conditions.
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null || returnData.size() == 0) {
            return;
        }
        /** "mid,number,name,scope,type,longnumber,viewid,exclude"*/
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (!examineRangePojo.getNumberString().equals(dimNumber)) {
                continue;
            }
            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(returnData.size());
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
            for (DynamicObject dynamicObject : returnData) {

                MemberCondition memberCondition = new MemberCondition();
                examineRangeMemberConditionList.add(memberCondition);

                String number = dynamicObject.getString("number");
                memberCondition.setId(dynamicObject.getString("mid"));
                memberCondition.setNumber(number);
                memberCondition.setName(dynamicObject.getString("name"));
                memberCondition.setRange(dynamicObject.getString("scope"));
                String type = dynamicObject.getString("type");
                memberCondition.setProp(RangeF7PropertyCataEnum.Property.getIndex().equals(type));
                memberCondition.setLongnumber(dynamicObject.getString("longnumber"));
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(number, dimNumber));
                memberCondition.setRemoveBoolean(dynamicObject.getBoolean("exclude"));
                memberCondition.setViewId(dynamicObject.getString("viewid"));

            }
        }
        this.invokeCustom(examineModelPojo, this.getView());
    }

    /**
     * 组织维度选择成员后回填到 勾稽的表达式
     *
     * @param examineModelPojo
     * @param evt
     */
    private void closeCallBackOrgSel(ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {

        // Same mapping as closeCallBackOtherDimSel, applied to the Entity range.
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null || returnData.size() == 0) {
            return;
        }
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (!examineRangePojo.getNumberString().equals(SysDimensionEnum.Entity.getNumber())) {
                continue;
            }
            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(returnData.size());
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
            for (DynamicObject dynamicObject : returnData) {
                MemberCondition memberCondition = new MemberCondition();
                examineRangeMemberConditionList.add(memberCondition);
                memberCondition.setId(dynamicObject.getString("mid"));
                memberCondition.setNumber(dynamicObject.getString("number"));
                memberCondition.setName(dynamicObject.getString("name"));
                memberCondition.setRange(dynamicObject.getString("scope"));
                memberCondition.setLongnumber(dynamicObject.getString("longnumber"));
                String type = dynamicObject.getString("type");
                memberCondition.setProp(RangeF7PropertyCataEnum.Property.getIndex().equals(type));
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(dynamicObject.getString("number"), SysDimensionEnum.Entity.getNumber()));
                memberCondition.setRemoveBoolean(dynamicObject.getBoolean("exclude"));
                memberCondition.setViewId(dynamicObject.getString("viewid"));
            }
        }

        this.invokeCustom(examineModelPojo, this.getView());
    }

    /**
     * 指标维度，选择成员后回填到 勾稽的表达式
     * @param examineModelPojo
     * @param evt
     */
    private void closeCallBackMetricSel(ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {

        // Only the first selected row is used. The Metric range becomes that member with the ONLY
        // range, or empty when its memberid is not in the model cache.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        ListSelectedRow listSelectedRow = returnData.get(0);
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {

            if (!examineRangePojo.getNumberString().equals(SysDimensionEnum.Metric.getNumber())) {
                continue;
            }

            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(1);
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);

            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            Long memberidLong = Convert.toLong(dataMap.get("memberid"));
            Member member = this.getIModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), 0L, memberidLong);
            if (member != null) {
                MemberCondition memberCondition = new MemberCondition();
                memberCondition.setId(String.valueOf(dataMap.get("memberid")));
                memberCondition.setNumber(String.valueOf(dataMap.get("number")));
                memberCondition.setName(String.valueOf(dataMap.get("name")));
                memberCondition.setRange(String.valueOf(RangeEnum.ONLY.getIndex()));
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(String.valueOf(dataMap.get("number")), SysDimensionEnum.Metric.getNumber()));
                examineRangeMemberConditionList.add(memberCondition);
            }
        }
        this.invokeCustom(examineModelPojo, this.getView());

    }

    @Override
    public void cellClick(CellClickEvent evt) {
        // A cell event with the field key "0" relabels the current operand from the grid selection
        // and rebuilds the grid. Other keys, or no current operand, change nothing.
        try {
            String fieldKey = evt.getFieldKey();
            String memberKey = StringUtils.EMPTY;
            Map<String, ExamineFormulaInfo> formulaInfo = null;
            switch (fieldKey) {
                case "0":
                    memberKey = this.getPageCache().get("currentmemberkey");
                    if (StringUtils.isEmpty(memberKey)) {
                        return;
                    }
                    formulaInfo = this.getFormulaInfo();
                    ExamineFormulaInfo examineFormulaInfo = formulaInfo.get(memberKey);
                    if (examineFormulaInfo != null) {
                        newDealFormulaMembBackInfo(examineFormulaInfo.getDynamicInfoCollection(), "formulaEdit", examineFormulaInfo);
                    }
                    break;
                default:
                    break;
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("\u64cd\u4f5c\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458[tranceId:%1]\u3002", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
