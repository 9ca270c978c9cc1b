/*
 * Drives the edit form of an approval plan. It fills the combos and a left tree of templates from
 * the chosen model and business model, and keeps the template entry in step with checks in that
 * tree. It manages the auditor, centralized-scheme, adjustment-dimension and member entries
 * through modal dialogs, whose results come back in closedCallBack by action id.
 * Adjustment-dimension rows and their member rows are linked by a generated rowid that is stored
 * in the member row as relationrowid. The page cache carries state between events: the auditor row
 * last clicked, the row being edited in the user picker, the set of template ids, and each catalog
 * subtree as JSON. Saving validates the name and number, writes the checked templates and a
 * summary of template names, and keeps either the auditor entry or the centralized entry,
 * depending on the centralized switch.
 */
package kd.epm.eb.formplugin.centralapproval;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;
import kd.epm.eb.common.centralapproval.ApproverRelationEnum;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.entity.ApproveAdjDimDto;
import kd.epm.eb.common.centralapproval.entity.ApproveAdjMemberRangeDto;
import kd.epm.eb.common.centralapproval.entity.AuditorRelationEntity;
import kd.epm.eb.common.centralapproval.entity.AuditorRoleEntity;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.centralapproval.approveplan.helper.DynamicObjectParseHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 审批方案维护
 */
public class ApprovePlanEditPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener,
        TreeNodeCheckListener, RowClickEventListener {
    //左侧模板树
    private static final String TEMPLATETREE = "treeviewap";
    //最多20级
    private static final int MAX_LEVEL = 20;
    /**
     * Page-cache key for a JSON array of the ids of every template placed in the current tree.
     * getAllNode writes it; treeNodeCheck and dealBeforeApproveTemplate read it to tell template
     * nodes from catalog nodes.
     */
    private static final String TEMPLATECACHEIDS = "templatecacheids";
    //业务模型
    public static final String BIZMODEL = "bizmodel";
    public static final String MODEL = "model";
    /**
     * Template type offered in the left tree before approval. The value "2" switches the tree to
     * report templates and the beforereporttemp field; any other value keeps bill templates and
     * beforebilltemp.
     */
    public static final String BEFORE_MODE_TYPE = "beforeapptemplatetype";
    /**
     * Template type of the rows in the entryentity template entry. "2" means each row's
     * reporttemplate field is used, otherwise billtemplate; changing it deletes every row of that
     * entry.
     */
    public static final String MODE_TYPE = "apptemplatetype";
    public static final String APP_REL_TYPE = "apprelatype";
    public static final String BILL_ENTITY = "entryentity";
    /**
     * Bill-template entity. It is queried for the tree when the before type is not "2". On save it
     * is also the entity used to build the objects written to the before-approval field, whatever
     * the type.
     */
    public static final String templateEntity = "eb_applytemplate";
    /**
     * Selected columns for bill templates. templatetype is aliased as templatecatalog so
     * getAllNode reads the parent catalog under the same column name as in the report-template
     * query.
     */
    public static final String queryFiled = "id,name,number,templatetype as templatecatalog,templatestatus";
    /**
     * Entity of the plan itself: planExist checks that the form's id still exists here, and the
     * save check looks for duplicate numbers in it.
     */
    public static final String SAVE_ENTITY = "eb_centralappplanentity";
    public static final String BUSI_RANG = "busirang";

    private static final String EB_CENTRALAUDITORRELATION = "eb_centralauditorrelation";
    private static final String EB_CENTRALAUDITORROLE = "eb_centralauditorrole";
    private static final String EB_CENTRALADJSCHEME = "eb_centraladjscheme";
    private static final String EB_CENTRALADJDIM = "eb_centraladjdim";
    private static final String EB_CENTALADJSCHEMELIST = "eb_centaladjschemelist";
    private static final String BTN_ADDRELATION = "btn_addrelation";
    private static final String BTN_ADDROLE = "btn_addrole";
    private static final String BTN_ADDUSER = "btn_adduser";
    private static final String BTN_ADDDIMENSION = "btn_adddimension";
    private static final String BTN_ADJDIMMODIFY = "btn_adjdimmodify";
    private static final String BTN_ADJDIMREMOVE = "btn_adjdimremove";
    private static final String AUDITORENTRYENTITY = "auditorentryentity";
    private static final String CENTRALIZEDENTRYENTITY = "centralizedentryentity";
    private static final String ADJDIMENTRYENTITY = "adjdimentryentity";
    private static final String BTN_IMPORTSCHEME = "btn_importscheme";
    private static final String BTN_SAVESCHEME = "btn_savescheme";

    /**
     * Built lazily by getIModelCacheHelper. propertyChanged sets it back to null when the model
     * field changes, so dimension and view lookups follow the newly chosen model.
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * Wires the form's controls. The search buttons and the auditor range field go through click,
     * and the search box runs TreeSearchUtil on Enter with lower-cased, trimmed text. Each
     * basedata field that needs a filtered F7 goes to beforeF7Select, and tree checks go to
     * treeNodeCheck. Row clicks on the auditor grid are recorded so the auditorrange click knows
     * which row to edit.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        addClickListeners("searchbefore","searchnext","auditorrange");
        //左侧树勾选监听
        TreeView treeView = this.getView().getControl(TEMPLATETREE);
        treeView.addTreeNodeCheckListener(this);
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(event -> {
            // Pressing Enter with null or empty text only shows a hint and leaves the tree and
            // search state unchanged.
            if (event.getText() != null && !"".equals(event.getText())) {
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(),
                    new TreeSearchUtil.TreeSearchParam(TEMPLATETREE));
            } else {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请输入编码或名称，按回车键确认。", "ApprovePlanEditPlugin_01", "epm-eb-formplugin"));
            }
        });
        BasedataEdit busirRangEdit = (BasedataEdit) this.getControl("busirang");
        busirRangEdit.addBeforeF7SelectListener(this);
        //审批模型
        BasedataEdit appTypeEdit = (BasedataEdit) this.getControl("apptype");
        appTypeEdit.addBeforeF7SelectListener(this);
        //审批关系
        BasedataEdit appRelaEdit = (BasedataEdit) this.getControl("apprela");
        appRelaEdit.addBeforeF7SelectListener(this);
        BasedataEdit billTemplateEdit = (BasedataEdit) this.getControl("billtemplate");
        billTemplateEdit.addBeforeF7SelectListener(this);

        BasedataEdit reportTemplateEdit = (BasedataEdit) this.getControl("reporttemplate");
        reportTemplateEdit.addBeforeF7SelectListener(this);

        BasedataEdit centralizedscheme = (BasedataEdit)this.getControl("centralizedscheme");
        centralizedscheme.addBeforeF7SelectListener(this);

        BasedataEdit approveclassify = (BasedataEdit)this.getControl("approveclassify");
        approveclassify.addBeforeF7SelectListener(this);

        EntryGrid entryGrid = (EntryGrid) this.getControl("auditorentryentity");
        entryGrid.addRowClickListener(this);

        addItemClickListeners("toolbarap");

    }

    /**
     * Records the clicked auditor row in the page cache so a later auditorrange click opens the
     * editor for that row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        this.setAuditorEntryCurrentRow(row);
    }

    /**
     * Stored as a string under a fixed page-cache key. handleAddUserOperation writes -1 after
     * opening the picker, so the next auditorrange click needs a fresh row click.
     */
    private void setAuditorEntryCurrentRow(int row) {
        this.getPageCache().put("auditorentryentitycurrentRow", row + "");
    }

    /**
     * Returns -1 when nothing was stored, which click treats as no row chosen. Example: a stored
     * "2" gives 2, so the auditorrange click edits the third row.
     */
    private int getAuditorEntryCurrentRow() {
        String row = this.getPageCache().get("auditorentryentitycurrentRow");
        if (StringUtils.isNotEmpty(row)) {
            return Integer.parseInt(row);
        }
        return -1;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "searchbefore":
                //上一个查询结果
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                    new TreeSearchUtil.TreeSearchParam(TEMPLATETREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                //下一个查询结果
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                    new TreeSearchUtil.TreeSearchParam(TEMPLATETREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "auditorrange":
                // 审批人范围：按当前行的审批人类型打开人员、关系或角色选择界面，并带入当前值便于修改
                int currentRow = this.getAuditorEntryCurrentRow();
                // The click does nothing unless a row was clicked and that row has an auditor
                // type.
                if (currentRow == -1) {
                    return;
                }
                Object auditortype = this.getModel().getValue("auditortype", currentRow);
                if (auditortype == null) {
                    return;
                }
                // The row index travels with the dialog parameters. The role and relation
                // callbacks write to the row named in their returned entity and append a row only
                // when it is null or negative; the user picker keeps the index in the page cache
                // instead.
                Map<String, Object> params = new HashMap<>(16);
                params.put("row", currentRow);
                // A person passes its id so the list opens with that user preselected. A relation
                // passes its three relation fields, and a workflow role passes the role id and
                // billorgkey.
                ApproverTypeEnum approverEnumByValue = ApproverTypeEnum.getApproverEnumByValue(auditortype.toString());
                if (approverEnumByValue == ApproverTypeEnum.PERSON) {
                    DynamicObject person = (DynamicObject) this.getModel().getValue("person", currentRow);
                    params.put("person", person.getLong("id"));
                    this.handleAddUserOperation(params);
                } else if (approverEnumByValue == ApproverTypeEnum.RELATE) {
                    Object referenceperson = this.getModel().getValue("referenceperson", currentRow);
                    Object relation = this.getModel().getValue("relation", currentRow);
                    Object relationtype = this.getModel().getValue("relationtype", currentRow);
                    params.put("referenceperson", referenceperson);
                    params.put("relation", relation);
                    params.put("relationtype", relationtype);
                    this.handleAddRelationOperation(params);
                } else if (approverEnumByValue == ApproverTypeEnum.WORKFLOW_ROLE) {
                    DynamicObject wfrole = (DynamicObject) this.getModel().getValue("wfrole", currentRow);
                    Object billorgkey = this.getModel().getValue("billorgkey", currentRow);
                    params.put("roleId", wfrole.getLong("id"));
                    params.put("billorgkey", billorgkey);
                    this.handleAddRoleOperation(params);
                }
                break;
        }

    }

    /**
     * Mirrors a check or uncheck in the left tree into the template entry. It acts only when the
     * before and after template types are both set and equal, because tree nodes come from the
     * before-type entity while entry rows are filled in the after-type field. A template node
     * stands for itself; a catalog node is expanded through its cached JSON subtree into every
     * template beneath it. initNewRow then adds or removes the matching rows.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        Long nodeId = Long.parseLong(event.getNodeId().toString());
        Object beforeAppTemplateType = this.getModel().getValue(BEFORE_MODE_TYPE);
        Object appTemplateType = this.getModel().getValue(MODE_TYPE);
        if (beforeAppTemplateType == null || appTemplateType == null || !beforeAppTemplateType.equals(appTemplateType)) {
            return;
        }
        // Type "2" writes report templates and anything else writes bill templates, the same rule
        // dealApproveTemplate uses when summarising names.
        String appTemplateFiled = "billtemplate";
        if (appTemplateType != null && "2".equals(appTemplateType.toString())){
            appTemplateFiled = "reporttemplate"; 
        }
        String templateStrs = this.getPageCache().get(TEMPLATECACHEIDS);
        Set<String> templateIds = new HashSet<>(16);
        List<Long> children = new ArrayList<>();
        if (StringUtils.isNotEmpty(templateStrs)) {
            templateIds = JSON.parseObject(templateStrs, Set.class);
        }
        // Example: with template ids {"11","12"} cached, checking node 11 gives [11], and checking
        // a catalog whose cached subtree holds 11 and 12 gives [11, 12]. A catalog with no cached
        // subtree gives an empty list, and the event is ignored.
        if (templateIds.contains(nodeId.toString())) {
            children.add(nodeId);
        } else {
            String rootNodeStr = this.getPageCache().get(nodeId.toString());
            if (StringUtils.isNotEmpty(rootNodeStr)) {
                TreeNode rootNode = JSON.parseObject(rootNodeStr, TreeNode.class);
                getAllChildren(rootNode, children, templateIds);
            }
        }
        if (children == null || children.size() <= 0) {
            return;
        }
        this.initNewRow(children, event.getChecked(), appTemplateFiled);
        this.getView().updateView(BILL_ENTITY);
    }

    /**
     * Does nothing, not even the base handling, once the saved plan no longer exists. Otherwise it
     * reacts by key to the first change in the change set. A new model clears dependent fields and
     * rebuilds the tree, and a new before type rebuilds the tree from the other entity. A new
     * after type empties the template entry. A new business model clears dependent data, rebuilds
     * the tree and dimension combo, and empties the auditor and adjustment entries.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        boolean b = planExist();
        if (!b) {
            return;
        }
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        switch (key) {
            case MODEL:
                // Dropped before the rebuild because getIModelCacheHelper returns any helper it
                // already holds, which would still be the previous model's.
                this.modelCacheHelper = null;
                this.clearValueModelChange();
                this.initLeftTree();
                break;
            case BEFORE_MODE_TYPE:
                // 审批前单据模板类型
                this.initLeftTree();
                break;
            case MODE_TYPE:
                // 审批后单据模板类型
                this.getModel().deleteEntryData(BILL_ENTITY);
                break;
            case BUSI_RANG:
                this.clearValueRangChange();
                this.initLeftTree();
                this.initDimensionList();
                this.clearAuditInfo();
                break;
            case "dimension":
                this.handleDimensionPropChange(e);
                break;
            case "centralizedscheme":
                // Clearing a scheme leaves the row's summary columns as they were.
                if (newValue == null) {
                    return;
                }
                this.handleCentralizedSchemePropChange((DynamicObject) newValue, rowIndex);
                break;
            default:break;
        }
    }

    /**
     * Called when the business model changes; empties the auditor, centralized-scheme,
     * adjustment-dimension and member entries.
     */
    private void clearAuditInfo() {
        this.getModel().deleteEntryData(AUDITORENTRYENTITY);
        this.getModel().deleteEntryData(CENTRALIZEDENTRYENTITY);
        this.getModel().deleteEntryData(ADJDIMENTRYENTITY);
        this.getModel().deleteEntryData("adjmemberentryentity");
    }

    /**
     * Fills the summary columns of one centralized-scheme row from the chosen scheme. Accounts and
     * organisations are written as name_range pairs joined by commas, and approvers as names.
     * Approver names come only from the first organisation row whose checker list yields a name.
     * Example: organisation rows A with no checkers, B with X and Y, and C with Z give auditors
     * "X,Y". Afterwards, duplicate scheme rows are removed, which removes this row if an earlier
     * row holds the same scheme.
     */
    private void handleCentralizedSchemePropChange(DynamicObject dynamicObject, int rowIndex) {
        if (dynamicObject == null) {
            return;
        }
        List<String> accountNames = new ArrayList<>(16);
        List<String> orgNames = new ArrayList<>(16);
        List<String> approveUserNames = new ArrayList<>(16);
        DynamicObjectCollection accountEntryEntity = dynamicObject.getDynamicObjectCollection("entryentity1");
        for (DynamicObject object : accountEntryEntity) {
            DynamicObject account = object.getDynamicObject("accountnumber");
            // Account rows without an account add nothing to the summary.
            if (account == null) {
                continue;
            }
            // The range label is looked up in RangeEnum by the stored scope value.
            accountNames.add(account.getString("name") + "_" + RangeEnum.getRangeByVal(object.getInt("accountscope")).getName());
        }
        DynamicObjectCollection orgEntryEntity = dynamicObject.getDynamicObjectCollection("entryentity2");
        for (DynamicObject object : orgEntryEntity) {
            DynamicObject entityObj = object.getDynamicObject("entitynumber1");
            orgNames.add(entityObj.getString("name") + "_" + RangeEnum.getRangeByVal(object.getInt("orgscope")).getName());

            DynamicObjectCollection checker = object.getDynamicObjectCollection("checker");
            // Once names exist, later organisation rows still add their organisation, but not
            // their checkers.
            if (approveUserNames.size() > 0) {
                continue;
            }
            for (DynamicObject checkerObj : checker) {
                String name = checkerObj.getDynamicObject("fbasedataid").getString("name");
                approveUserNames.add(name);
            }
        }
        this.getModel().setValue("auditaccounts", String.join(",", accountNames), rowIndex);
        this.getModel().setValue("auditbudgetentity", String.join(",", orgNames), rowIndex);
        this.getModel().setValue("auditors", String.join(",", approveUserNames), rowIndex);

        this.deleteSameCentralSchemeRows();

    }

    /**
     * Keeps the first row for each scheme number and deletes every later row with the same number;
     * rows with no scheme are kept. Example: numbers S1, S2, S1 and an empty row give rows to
     * delete [2]. Indices are collected first and deleted in one call, so no deletion shifts an
     * index still to be removed.
     */
    private void deleteSameCentralSchemeRows() {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(CENTRALIZEDENTRYENTITY);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return;
        }
        Set<String> numbers = new HashSet<>(16);
        List<Integer> list = new ArrayList<>();
        int rowCount = this.getModel().getEntryEntity(CENTRALIZEDENTRYENTITY).getRowCount();
        for (int i = 0; i < rowCount; i++) {
            Object centralizedscheme = this.getModel().getValue("centralizedscheme", i);
            if (centralizedscheme == null) {
                continue;
            }
            String number = ((DynamicObject) centralizedscheme).getString("number");
            if (numbers.contains(number)) {
                list.add(i);
            } else {
                numbers.add(number);
            }
        }
        int[] rowsToDelete = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            rowsToDelete[i] = list.get(i);
        }
        this.getModel().deleteEntryRows(CENTRALIZEDENTRYENTITY, rowsToDelete);

    }

    /**
     * The combo value has the form "id#number", as built by initDimensionList. Example: "42#D1"
     * stores dimensionid 42 and dimensionnum D1 on the changed row and rebuilds the level combo
     * for D1. A cleared value resets the row to an empty number and id 0 and leaves the level
     * combo unchanged.
     */
    private void handleDimensionPropChange(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (newValue == null) {
            this.getModel().setValue("dimensionnum", "", rowIndex);
            this.getModel().setValue("dimensionid", 0, rowIndex);
            return;
        }
        String dimIdAndNumber = newValue.toString();
        String[] split = dimIdAndNumber.split("#");
        Long dimId = Long.parseLong(split[0]);
        String dimNumber = split[1];

        this.initDimMemberLevelCombo(dimNumber);

        this.getModel().setValue("dimensionnum", dimNumber, rowIndex);
        this.getModel().setValue("dimensionid", dimId, rowIndex);
    }

    /**
     * Builds the level options for one dimension. getAdjDimMemberLevel collects the levels of
     * members that have children, and ApproveAdjDimTypeEnum turns them into key and caption pairs
     * for that dimension. The first key in the map's iteration order is returned.
     */
    private String initDimMemberLevelCombo(String dimNumber) {
        ComboEdit dimmemlevel = (ComboEdit)this.getControl("dimmemlevel");

        Set<Integer> levels = this.getAdjDimMemberLevel(dimNumber);
        Map<String, String> typeOneLevels = ApproveAdjDimTypeEnum.getLevelsByDimNumber(dimNumber, levels);
        List<ComboItem> items = new ArrayList<>(16);
        String defaultKey = "";
        for (Map.Entry<String, String> entry : typeOneLevels.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (StringUtils.isEmpty(defaultKey)) {
                defaultKey = key;
            }
            //设置ComboItem
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(key);
            comboItem.setCaption(new LocaleString(value));
            items.add(comboItem);
        }
        //设置下拉框选项
        dimmemlevel.setComboItems(items);
        return defaultKey;
    }

    /**
     * Runs when a plan is loaded: the tree and combos are built from the bound values. The changed
     * flag is reset afterwards because building them writes values into the model, such as the
     * centralized summaries and range texts, so opening a plan does not count as an edit.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //加载左侧树
        this.initLeftTree();
        this.initPageData();
        //设置标识
        this.getModel().setDataChanged(false);
    }

    /**
     * For a new plan, the model comes from the parent view's model field, or from UserSelectUtil
     * when IDUtils.isNull reports that value as empty; with neither, creation fails with a
     * business exception. A focusNodeId passed by the caller becomes the approval classification.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = this.getModelId();

        Object focusNodeId = this.getView().getFormShowParameter().getCustomParam("focusNodeId");
        if (focusNodeId != null) {
            this.getModel().setValue("approveclassify", focusNodeId);
        }

        if (IDUtils.isNull(modelId)) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false);
        }
        if (IDUtils.isEmptyLong(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请选择预算体系。", "ApprovePlanEditPlugin_17", "epm-eb-formplugin"));
        }
        this.getModel().setValue(MODEL, modelId);
        this.initPageData();
    }

    /**
     * Reads the model from the parent view's model field, not from this form, and returns 0 when
     * there is no parent view or the field is empty. F7 filters and dialog parameters use this
     * value.
     */
    public Long getModelId() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IDataModel model = parentView.getModel();
            DynamicObject m = (DynamicObject)model.getValue(MODEL);
            if (m != null) {
                return m.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 初始化页面数据
     */
    private void initPageData(){
        // 初始化审批人类型列表
        this.initApproverTypeList();
        // The dimension combo and its levels depend on the business model and are skipped while
        // none is set.
        this.initDimensionList();
        this.initRangeTypeList();
        this.initDimMemberRange();
        this.initCentralSchemeData();

        this.setBatchApproverTypeDesc();

        this.setVisible();
    }

    private void setVisible() {
        this.getView().setVisible(false, "btn_addrow", "btn_deleterow", "labelap");
    }

    /**
     * Recomputes the approvetype text of every auditor row from its stored type, then refreshes
     * the grid once; an empty entry is left alone.
     */
    private void setBatchApproverTypeDesc() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(AUDITORENTRYENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        for (DynamicObject dynamicObject : entryEntity) {
            this.setApproverTypeDesc(dynamicObject);
        }
        this.getView().updateView(AUDITORENTRYENTITY);
    }

    /**
     * Person and workflow-role rows get the plain description. Any other type is shown as the
     * relation description plus the referenced field's name. That name comes from the first map in
     * the bill type's user field data that holds a non-empty value under the referenceperson key.
     * Example: referenceperson "f1" mapped to "Applicant" gives the relation description followed
     * by "-Applicant". Without a match, approvetype keeps its current value.
     */
    private void setApproverTypeDesc(DynamicObject dynamicObject) {
        String auditortype = dynamicObject.getString("auditortype");
        Object referenceperson = dynamicObject.get("referenceperson");
        ApproverTypeEnum approverEnumByValue = ApproverTypeEnum.getApproverEnumByValue(auditortype);
        if (approverEnumByValue == ApproverTypeEnum.PERSON) {
            dynamicObject.set("approvetype", ApproverTypeEnum.PERSON.getDesc());
        } else if (approverEnumByValue == ApproverTypeEnum.WORKFLOW_ROLE) {
            dynamicObject.set("approvetype", ApproverTypeEnum.WORKFLOW_ROLE.getDesc());
        } else {
            List<Map<String, String>> bosUserBaseEntityData = DynamicObjectParseHelper.getBosUserBaseEntityData(this.getBillType());
            for (Map<String, String> map : bosUserBaseEntityData) {
                String referencepersonName = map.get(referenceperson.toString());
                if (!StringUtils.isNotEmpty(referencepersonName)) {
                    continue;
                }
                dynamicObject.set("approvetype", ApproverTypeEnum.RELATE.getDesc() + "-" + referencepersonName);
                break;
            }
        }
    }

    /**
     * 初始化集中审批方案分录
     */
    private void initCentralSchemeData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CENTRALIZEDENTRYENTITY);

        // Reuses the property-change handler so loaded rows show the same summaries as freshly
        // picked ones; a row without a scheme is skipped by that handler's null check.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            this.handleCentralizedSchemePropChange(dynamicObject.getDynamicObject("centralizedscheme"), i);
        }
    }

    /**
     * Rebuilds the range text of each adjustment-dimension row. Member rows are first grouped by
     * relationrowid, and each dimension row then takes the group under its own rowid, so a row
     * with no linked members gets a null list. The dimension type is taken from the dimension
     * number when ApproveAdjDimTypeEnum knows it, and from the stored dimtype otherwise.
     */
    private void initDimMemberRange() {
        DynamicObjectCollection adjdimentryentity = this.getModel().getEntryEntity(ADJDIMENTRYENTITY);
        Map<String, ApproveAdjMemberRangeDto> memberRangeRows = new HashMap<>(16);

        Map<String, List<Map<String, String>>> maps = new HashMap<>(16);
        DynamicObjectCollection adjmemberentryentity = this.getModel().getEntryEntity("adjmemberentryentity");
        for (DynamicObject dynamicObject : adjmemberentryentity) {
            String relationrowid = dynamicObject.getString("relationrowid");
            List<Map<String, String>> members = maps.computeIfAbsent(relationrowid,t -> new ArrayList<>(16));
            Map<String, String> member = new HashMap<>(16);
            member.put("id", dynamicObject.getDynamicObject("memberid").getString("id"));
            member.put("basedataid", dynamicObject.getString("basedatatype"));
            member.put("name", dynamicObject.getDynamicObject("memberid").getString("name"));
            members.add(member);
        }

        for (int i = 0; i < adjdimentryentity.size(); i++) {
            DynamicObject dynamicObject = adjdimentryentity.get(i);
            String rowid = dynamicObject.getString("rowid");
            // Rows that share a rowid share one DTO, whose row index ends at the last such row.
            ApproveAdjMemberRangeDto approveAdjMemberRangeDto = memberRangeRows.computeIfAbsent(rowid, t -> new ApproveAdjMemberRangeDto());
            approveAdjMemberRangeDto.setRowIndex(i);

            List<Map<String, String>> members = maps.get(rowid);
            String rangetype = dynamicObject.getString("rangetype");
            String dimtype = dynamicObject.getString("dimtype");
            ApproveAdjDimTypeEnum typeByDimNumber = ApproveAdjDimTypeEnum.getTypeByDimNumber(dynamicObject.get("dimensionnum").toString());
            if (typeByDimNumber != null) {
                dimtype = typeByDimNumber.getValue();
            }
            String orgreferencefield = dynamicObject.getString("orgreferencefield");
            String dimmemlevel = dynamicObject.getString("dimmemlevel");

            ApproveAdjDimTypeEnum.RangeTypeEnum typeByValue = ApproveAdjDimTypeEnum.RangeTypeEnum.getTypeByValue(rangetype);
            ApproveAdjDimTypeEnum dimTypeEnum = ApproveAdjDimTypeEnum.getTypeByValue(dimtype);

            approveAdjMemberRangeDto.setMembers(members);
            approveAdjMemberRangeDto.setRangeType(typeByValue);
            approveAdjMemberRangeDto.setDimType(dimTypeEnum);
            approveAdjMemberRangeDto.setOrgReferenceField(orgreferencefield);
            approveAdjMemberRangeDto.setBillType(this.getBillType());
            approveAdjMemberRangeDto.setBillTypeName(this.getBillTypeName());
            approveAdjMemberRangeDto.setDimMemLevel(dimmemlevel);
            List<Map<String, String>> budgetEntityBaseEntityData = DynamicObjectParseHelper.getBudgetEntityBaseEntityData(this.getBillType());
            approveAdjMemberRangeDto.setBudgetEntityBaseEntityData(budgetEntityBaseEntityData);
            this.setDimMemberRange(approveAdjMemberRangeDto);
        }
    }

    /**
     * Turns a DTO into the dimmemrange text through ApproveAdjDimTypeEnum and writes it to the row
     * index the DTO carries.
     */
    private void setDimMemberRange(ApproveAdjMemberRangeDto approveAdjMemberRangeDto) {
        String dimMemRangeValue = ApproveAdjDimTypeEnum.getDimMemberRange(approveAdjMemberRangeDto, false);
        this.getModel().setValue("dimmemrange", dimMemRangeValue, approveAdjMemberRangeDto.getRowIndex());
    }

    /**
     * Fills the range-type combo with one item per RangeTypeEnum constant, in declaration order.
     */
    private void initRangeTypeList() {
        ApproveAdjDimTypeEnum.RangeTypeEnum[] values = ApproveAdjDimTypeEnum.RangeTypeEnum.values();
        List<ComboItem> comboItems = new ArrayList<>(16);
        String defaultValue = "";
        for (ApproveAdjDimTypeEnum.RangeTypeEnum value : values) {
            String rangeValue = value.getValue();
            String desc = value.getDesc();
            if (StringUtils.isEmpty(defaultValue)) {
                defaultValue = rangeValue;
            }
            //设置ComboItem
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(rangeValue);
            comboItem.setCaption(new LocaleString(desc));
            comboItems.add(comboItem);
        }
        //设置下拉框选项
        ComboEdit comboEdit = (ComboEdit)this.getControl("rangetype");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Adds one combo item per ApproverTypeEnum constant. The stored values are the ones
     * getApproverEnumByValue maps back in click and setApproverTypeDesc.
     */
    private void initApproverTypeList() {
        List<ComboItem> auditorTypeItems = new ArrayList<>(16);
        ComboEdit auditorCom = (ComboEdit)this.getControl("auditortype");
        for (ApproverTypeEnum value : ApproverTypeEnum.values()) {
            //设置ComboItem
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(value.getDesc()));
            comboItem.setValue(value.getValue());
            auditorTypeItems.add(comboItem);
        }
        //设置下拉框选项
        auditorCom.setComboItems(auditorTypeItems);
    }

    /**
     * Offers only those of the business model's dimensions that ApproveAdjDimTypeEnum accepts as
     * adjustment dimensions. Each is valued "id#number" so handleDimensionPropChange can split out
     * both parts. The level combo is then built for the first offered dimension.
     */
    private void initDimensionList() {
        Object businessModel = this.getModel().getValue(BUSI_RANG);
        if (businessModel != null) {
            DynamicObject businessModelObj = (DynamicObject) businessModel;
            List<Dimension> dimensions = this.getIModelCacheHelper().getDimensionListByBusModel(businessModelObj.getLong("id"));

            List<ComboItem> comboItems = new ArrayList<>(16);
            String defaultValue = "";
            for (Dimension value : dimensions) {
                String number = value.getNumber();
                //设置ComboItem
                ComboItem comboItem = new ComboItem();
                if (ApproveAdjDimTypeEnum.isAdjDim(number)) {
                    String idAndNumber = value.getId() + "#" + value.getNumber();
                    if (StringUtils.isEmpty(defaultValue)) {
                        defaultValue = idAndNumber;
                    }
                    comboItem.setValue(idAndNumber);
                    comboItem.setCaption(new LocaleString(value.getName()));
                    comboItems.add(comboItem);
                }
            }

            //设置下拉框选项
            ComboEdit comboEdit = (ComboEdit)this.getControl("dimension");
            comboEdit.setComboItems(comboItems);
            // With no dimension offered the default stays "", indexOf('#') gives -1, substring(0)
            // gives "", and the level combo is built for an empty number.
            this.initDimMemberLevelCombo(defaultValue.substring(defaultValue.indexOf('#') + 1));
        }
    }

    private IModelCacheHelper getIModelCacheHelper() {
        if (this.modelCacheHelper != null) {
            return this.modelCacheHelper;
        }
        // The cache helper is built from the form's model, or the parent's model id when the form
        // has none, and reused until the model changes.
        DynamicObject formModel = (DynamicObject) this.getModel().getValue(MODEL);
        this.modelCacheHelper = ModelCacheContext.getOrCreate(formModel != null ? formModel.getLong("id") : this.getModelId());
        return this.modelCacheHelper;
    }

    /**
     * Finds the view the business model uses for the dimension, loads its members, and gathers the
     * level of every member at any depth that has children. Throws through getBizModelId when no
     * business model is set.
     */
    private Set<Integer> getAdjDimMemberLevel(String dimNumber) {
        Long businessModelId = this.getBizModelId();
        Map<String, Long> dimViewMap = this.getIModelCacheHelper().getViewsByBusModel(businessModelId);
        Set<Integer> result = new HashSet<>(16);
        List<Member> members = this.getIModelCacheHelper().getMembers(dimViewMap.get(dimNumber), dimNumber);
        for (Member member : members) {
            this.getMemberAllChildren(member, result);
        }
        return result;
    }

    /**
     * Depth-first walk that adds a member's level only when the member has children, so leaf
     * levels are left out. Example: a level-1 member whose level-2 children are all leaves yields
     * {1}; a level-3 grandchild under one of them would add 2 as well.
     */
    private void getMemberAllChildren(Member member, Set<Integer> levels) {
        if (member == null) {
            return;
        }
        List<Member> memberChildren = member.getChildren();
        if (CollectionUtils.isEmpty(memberChildren)) {
            return;
        }
        levels.add(member.getLevel());
        for (Member memberChild : memberChildren) {
            this.getMemberAllChildren(memberChild, levels);
        }

    }


    /**
     * After a save, the number field is locked; the format and uniqueness checks in
     * beforeDoOperation run only while the plan is new. After either remove operation, the grid
     * selection is cleared with selectRows(-1).
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey,"save")) {
            //保存后禁用编码
            this.getView().setEnable(false, "number");
        } else if (StringUtils.equals(operateKey, BTN_ADJDIMREMOVE)){
            EntryGrid entryGrid = (EntryGrid) this.getControl(ADJDIMENTRYENTITY);
           entryGrid.selectRows(-1);
        } else if (StringUtils.equals(operateKey, "btn_auditorremove")) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(AUDITORENTRYENTITY);
            entryGrid.selectRows(-1);
        }
    }

    /**
     * Cancels any toolbar item except btn_closed when the saved plan no longer exists, so closing
     * remains possible.
     */
    public void beforeItemClick(BeforeItemClickEvent evt){
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, "btn_closed")) {
            return;
        }
        boolean b = planExist();
        if (!b) {
            evt.setCancel(true);
        }
    }

    /**
     * A plan not yet saved has an empty id and passes. A saved id must still exist in the plan
     * entity; otherwise a tip is shown and false is returned. propertyChanged, beforeItemClick and
     * beforeDoOperation use it.
     */
    private boolean planExist() {
        Object id = this.getModel().getValue("id");
        // 判断审批方案是否存在
        if (!IDUtils.isEmptyLong(IDUtils.toLong(id))) {
            boolean exists = QueryServiceHelper.exists(SAVE_ENTITY, id);
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("当前审批方案不存在。", "ApprovePlanEditPlugin_03", "epm-eb-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Routes each operation key to its handler. The button operations only open dialogs here, and
     * their results arrive in closedCallBack. Save runs its checks in order and cancels at the
     * first failure: the name first, then, for new plans, the number format and uniqueness within
     * the model. Template and entry processing follows, and dealBeforeApproveTemplate and
     * dealApproveTemplate may throw to stop the save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        boolean b = planExist();
        if (!b) {
            args.setCancel(true);
        }

        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey)) {
            DynamicObject planDyo = this.getModel().getDataEntity();
            Object pk = planDyo.getPkValue();

            String name = "";
            OrmLocaleValue nameLocal = (OrmLocaleValue) this.getModel().getValue("name");
            if (nameLocal != null) {
                name = nameLocal.getLocaleValue();
            }

            // A name made only of spaces fails, and so does a missing name, because it becomes the
            // empty string. Example: "   " trims to "" and the save is cancelled.
            if (name != null && StringUtils.isEmpty(name.trim())) {
                this.getView().showTipNotification(ResManager.loadKDString("名称不能全为空格，请修改后重试。",
                        "ApprovePlanEditPlugin_04", "epm-eb-formplugin"), 5000);
                args.setCancel(true);
                return;
            }
            // A null or zero primary key marks a plan that has not been saved yet; only then are
            // the number rules checked.
            if ((pk == null) || (Long.parseLong(pk.toString()) == 0)) {
                String number = planDyo.getString("number");
                DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
                Long modelId = model.getLong("id");

                if (!CheckStringsUtil.checkAllowNumStart(number)) {
                    this.getView().showTipNotification(ResManager.loadKDString("编码只能由半角数字和半角字母组成，请修改后重试。",
                            "ApprovePlanEditPlugin_05", "epm-eb-formplugin"), 5000);
                    args.setCancel(true);
                    return;
                }
                QFilter numberFilter = new QFilter("number", "=", number);
                QFilter modelFilter = new QFilter(MODEL, "=", modelId);
                // An existing plan with the same number in the same model blocks the save; the
                // filter lets numbers repeat across models.
                Map<Object, DynamicObject> numberMap = BusinessDataServiceHelper.loadFromCache(SAVE_ENTITY,
                        new QFilter[] {numberFilter, modelFilter});

                if ((numberMap != null) && (numberMap.size() > 0)) {
                    this.getView().showTipNotification(ResManager.loadKDString("方案编码已经存在。", "ApprovePlanEditPlugin_06", "epm-eb-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            //保存左侧树勾选的审批前模板
            dealBeforeApproveTemplate();
            //汇总审批模板名称
            this.dealApproveTemplate();
            
            //如果集中审批选中了，则手动删除审批人分录的数据，否则删除集中审批方案分录
            this.handleCentralizedStatusSave();

            // 删除审批人范围为空的行
            this.deleteAuditorRangeIsEmpty();
        } else if (StringUtils.equals(operateKey, BTN_ADDRELATION)) {
            this.handleAddRelationOperation(null);
        } else if (StringUtils.equals(operateKey, BTN_ADDROLE)) {
            this.handleAddRoleOperation(null);
        } else if (StringUtils.equals(operateKey, BTN_ADDUSER)) {
            this.handleAddUserOperation(null);
        } else if (StringUtils.equals(operateKey, BTN_SAVESCHEME)) {
            this.handleSaveSchemeOperation();
        } else if (StringUtils.equals(operateKey, BTN_IMPORTSCHEME)) {
            this.handleImportScheme();
        } else if (StringUtils.equals(operateKey, BTN_ADDDIMENSION)) {
            this.handleAddDimension();
        } else if (StringUtils.equals(operateKey, BTN_ADJDIMMODIFY)) {
            this.handleAdjDimModify();
        } else if (StringUtils.equals(operateKey, BTN_ADJDIMREMOVE)) {
            this.handleAdjDimRemove();
        }

    }

    /**
     * Drops auditor rows whose auditorrange text is empty. Indices are gathered first and removed
     * in one call so they stay valid.
     */
    private void deleteAuditorRangeIsEmpty() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(AUDITORENTRYENTITY);
        List<Integer> needDelIndexList = new ArrayList<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            String auditorrange = dynamicObject.getString("auditorrange");
            if (StringUtils.isEmpty(auditorrange)) {
                needDelIndexList.add(i);
            }
        }
        int[] del = new int[needDelIndexList.size()];
        for (int i = 0; i < del.length; i++) {
            del[i] = needDelIndexList.get(i);
        }
        this.getModel().deleteEntryRows(AUDITORENTRYENTITY, del);
    }

    /**
     * Deletes the member rows linked by relationrowid to each selected dimension row; the
     * dimension rows themselves are not deleted here. Selected rows without a rowid are skipped.
     * handleModifyDimensionAction also calls it to clear the old members before rewriting a row.
     */
    private void handleAdjDimRemove() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ADJDIMENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        List<Integer> deleteRowIndex = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            Object rowid = this.getModel().getValue("rowid", selectRow);
            if (rowid == null) {
                continue;
            }
            DynamicObjectCollection adjmemberentryentity = this.getModel().getEntryEntity("adjmemberentryentity");
            for (int i = 0; i < adjmemberentryentity.size(); i++) {
                DynamicObject dynamicObject = adjmemberentryentity.get(i);
                String relationrowid = dynamicObject.getString("relationrowid");
                if (StringUtils.equals(relationrowid, rowid.toString())) {
                    deleteRowIndex.add(i);
                }
            }
        }
        this.getModel().deleteEntryRows("adjmemberentryentity", deleteRowIndex.stream().mapToInt(Integer::valueOf).toArray());
    }

    /**
     * Requires a business model and exactly one selected row. The row used is the model's current
     * row of the entry. Its linked member ids and the whole row are Base64-serialized and passed
     * to the dimension dialog under action id BTN_ADJDIMMODIFY, so the result goes to
     * handleModifyDimensionAction rather than to the add path.
     */
    private void handleAdjDimModify() {
        Object businessModel = this.getModel().getValue(BUSI_RANG);
        if (businessModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "ApprovePlanEditPlugin_09", "epm-eb-formplugin"));
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl(ADJDIMENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行修改。", "ApprovePlanEditPlugin_08", "epm-eb-formplugin"));
            return;
        }
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ADJDIMENTRYENTITY);
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ADJDIMENTRYENTITY, entryCurrentRowIndex);
        String rowid = entryRowEntity.getString("rowid");

        List<Long> memberIds = new ArrayList<>(16);
        DynamicObjectCollection adjmemberentryentity = this.getModel().getEntryEntity("adjmemberentryentity");
        for (DynamicObject dynamicObject : adjmemberentryentity) {
            String relationrowid = dynamicObject.getString("relationrowid");
            if (StringUtils.equals(relationrowid, rowid)) {
                DynamicObject member = dynamicObject.getDynamicObject("memberid");
                long id = member.getLong("id");
                memberIds.add(id);
            }
        }

        DynamicObject businessModelObj = (DynamicObject) businessModel;

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EB_CENTRALADJDIM);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Object billtype = this.getModel().getValue("billtype");
        if (billtype != null) {
            formShowParameter.setCustomParam("billtype", billtype);
        }
        formShowParameter.setCustomParam("memberIds", SerializationUtils.serializeToBase64(memberIds));
        formShowParameter.setCustomParam("businessModelId", businessModelObj.getLong("id"));
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("currentSelectedRow", SerializationUtils.serializeToBase64(entryRowEntity));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, BTN_ADJDIMMODIFY));
        this.getView().showForm(formShowParameter);

    }

    /**
     * Opens the same dimension dialog as a modify, but without member ids or a current row, under
     * action id EB_CENTRALADJDIM, so the result becomes a new row. Unlike modify, a missing
     * business model throws instead of showing a tip.
     */
    private void handleAddDimension() {
        Object businessModel = this.getModel().getValue(BUSI_RANG);
        if (businessModel == null) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "ApprovePlanEditPlugin_09", "epm-eb-formplugin"));
        }
        DynamicObject businessModelObj = (DynamicObject) businessModel;
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EB_CENTRALADJDIM);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Object billtype = this.getModel().getValue("billtype");
        if (billtype != null) {
            formShowParameter.setCustomParam("billtype", billtype);
        }
        formShowParameter.setCustomParam("businessModelId", businessModelObj.getLong("id"));
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, EB_CENTRALADJDIM));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Keeps one way of approving in the saved plan: with the centralized switch on, every auditor
     * row is deleted; with it off, every centralized-scheme row is deleted.
     */
    private void handleCentralizedStatusSave() {
        Object centralizedstatus = this.getModel().getValue("centralizedstatus");
        boolean selected = (Boolean) centralizedstatus;
        if (selected) {
            this.getModel().deleteEntryData(AUDITORENTRYENTITY);
        } else {
            this.getModel().deleteEntryData(CENTRALIZEDENTRYENTITY);
        }
    }

    /**
     * Opens the scheme list for the business model and passes the model, bill type key and bill
     * type name. The chosen schemes come back Base64-serialized to handleImportSchemeAction.
     */
    private void handleImportScheme() {

        Object businessModel = this.getModel().getValue(BUSI_RANG);
        if (businessModel == null) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "ApprovePlanEditPlugin_09", "epm-eb-formplugin"));
        }
        DynamicObject businessModelObj = (DynamicObject) businessModel;

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EB_CENTALADJSCHEMELIST);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("businessModelId", businessModelObj.getLong("id"));
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("billType", this.getBillType());
        formShowParameter.setCustomParam("billTypeName", this.getBillTypeName());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, EB_CENTALADJSCHEMELIST));
        this.getView().showForm(formShowParameter);

    }

    /**
     * Sends two Base64 strings to the scheme dialog: the selected dimension rows that have a
     * rowid, and every member row linked to one of those rowids. No close callback is registered
     * for this dialog.
     */
    private void handleSaveSchemeOperation() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ADJDIMENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要生成方案的审批调整维度记录。", "ApprovePlanEditPlugin_10", "epm-eb-formplugin"));
            return;
        }
        Object businessModel = this.getModel().getValue(BUSI_RANG);
        if (businessModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "ApprovePlanEditPlugin_09", "epm-eb-formplugin"));
            return;
        }
        DynamicObject businessModelObj = (DynamicObject) businessModel;

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EB_CENTRALADJSCHEME);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("businessModelId", businessModelObj.getLong("id"));
        formShowParameter.setCustomParam("modelId", this.getModelId());

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ADJDIMENTRYENTITY);
        DynamicObjectCollection adjmemberentryentity = this.getModel().getEntryEntity("adjmemberentryentity");

        List<DynamicObject> params = new ArrayList<>(16);
        Set<String> rowidList = new HashSet<>(16);

        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(selectRow);
            String rowid = dynamicObject.getString("rowid");
            if (StringUtils.isEmpty(rowid)) {
                continue;
            }
            rowidList.add(rowid);
            params.add(entryEntity.get(selectRow));
        }

        List<DynamicObject> memberObjs = new ArrayList<>(16);
        for (DynamicObject dynamicObject : adjmemberentryentity) {
            String relationrowid = dynamicObject.getString("relationrowid");
            if (rowidList.contains(relationrowid)) {
                memberObjs.add(dynamicObject);
            }
        }
        formShowParameter.setCustomParam("adjdims", SerializationUtils.serializeToBase64(params));
        formShowParameter.setCustomParam("adjmembers", SerializationUtils.serializeToBase64(memberObjs));
        this.getView().showForm(formShowParameter);

    }

    /**
     * Opens the user list as a lookup in a 1060 by 680 modal. When editing, the current person is
     * preselected and the row index is stored under adduserrow; when adding, "-1" is stored. The
     * clicked-row cache is reset to -1 so a later auditorrange click needs a fresh row click.
     */
    private void handleAddUserOperation(Map<String, Object> params) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bos_user");
        showParameter.setFormId("bos_usertreelistf7");

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("680");
        css.setWidth("1060");
        showParameter.getOpenStyle().setInlineStyleCss(css);

        showParameter.setLookUp(true);
        showParameter.setCaption(ResManager.loadKDString("审批人-人员", "ApprovePlanEditPlugin_11", "epm-eb-formplugin"));
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_ADDUSER);
        if (params != null) {
            Object person = params.get("person");
            showParameter.setSelectedRow(person);
        }
        this.getPageCache().put("adduserrow", params != null ? String.valueOf(params.get("row")) : "-1");
        this.setAuditorEntryCurrentRow(-1);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the role dialog under action EB_CENTRALAUDITORROLE. When a bill type is set, the
     * budget-entity field data of that bill type is passed Base64-serialized under the key
     * bosUserBaseEntityData. Edit parameters from click are merged in last, so they replace any
     * earlier key of the same name.
     */
    private void handleAddRoleOperation(Map<String, Object> params) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EB_CENTRALAUDITORROLE);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, EB_CENTRALAUDITORROLE));
        String billType = this.getBillType();
        if (StringUtils.isNotEmpty(billType)) {
            List<Map<String, String>> bosUserBaseEntityData = DynamicObjectParseHelper.getBudgetEntityBaseEntityData(billType);
            formShowParameter.setCustomParam("bosUserBaseEntityData", SerializationUtils.serializeToBase64(bosUserBaseEntityData));
        }
        if (params != null) {
            formShowParameter.getCustomParams().putAll(params);
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * The billtype value carries the bill entity key before the first '#'. Example:
     * "eb_centralappbill#x" gives "eb_centralappbill"; an empty field gives "".
     */
    private String getBillType() {
        Object billtype = this.getModel().getValue("billtype");
        if (billtype == null) {
            return "";
        }
        return billtype.toString().split("#")[0];
    }

    /**
     * Maps bill entity keys to their localized display names. getBillTypeName looks it up with the
     * same key getBillType extracts.
     */
    private static Map<String, MultiLangEnumBridge> billTypeMap = new LinkedHashMap<>();

    static {
        billTypeMap.put("eb_centralappbill", getApproveBillTypeName());
    }

    private static MultiLangEnumBridge getApproveBillTypeName() {
        return new MultiLangEnumBridge("审批单据", "ApprovePlanEditPlugin_19", "epm-eb-formplugin");
    }

    private String getBillTypeName() {
        Object billtype = this.getModel().getValue("billtype");
        if (billtype == null) {
            return "";
        }
        return billTypeMap.get(billtype.toString().split("#")[0]).loadKDString();
    }

    /**
     * Opens the relation dialog under action EB_CENTRALAUDITORRELATION. It passes the bill type's
     * user field data from getBosUserBaseEntityData under bosUserBaseEntityData, then merges any
     * edit parameters from click.
     */
    private void handleAddRelationOperation(Map<String, Object> params) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EB_CENTRALAUDITORRELATION);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, EB_CENTRALAUDITORRELATION));
        String billType = this.getBillType();
        if (StringUtils.isNotEmpty(billType)) {
            List<Map<String, String>> bosUserBaseEntityData = DynamicObjectParseHelper.getBosUserBaseEntityData(billType);
            formShowParameter.setCustomParam("bosUserBaseEntityData", SerializationUtils.serializeToBase64(bosUserBaseEntityData));
        }
        if (params != null) {
            formShowParameter.getCustomParams().putAll(params);
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Dispatches on the action id given to each dialog's CloseCallBack. The two dimension dialogs
     * share one form, and their action id decides between appending a row and rewriting one.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (StringUtils.equals(actionId, EB_CENTRALAUDITORRELATION)) {
            this.handleAddRelationAction(event);
        } else if (StringUtils.equals(actionId, EB_CENTRALAUDITORROLE)) {
            this.handleAddRoleAction(event);
        } else if (StringUtils.equals(actionId, BTN_ADDUSER)) {
            this.handleAddUserAction(event);
        } else if (StringUtils.equals(actionId, EB_CENTALADJSCHEMELIST)) {
            this.handleImportSchemeAction(event);
        } else if (StringUtils.equals(actionId, EB_CENTRALADJDIM)) {
            this.handleAddDimensionAction(event);
        } else if (StringUtils.equals(actionId, BTN_ADJDIMMODIFY)) {
            this.handleModifyDimensionAction(event);
        }
    }

    /**
     * Takes the first selected row again, deletes its old member rows through handleAdjDimRemove,
     * then rewrites the row. setAdjDimEntryEntity gives it a fresh rowid and new member rows. A
     * null result changes nothing.
     */
    private void handleModifyDimensionAction(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        ApproveAdjDimDto approveAdjDimDto = (ApproveAdjDimDto) returnData;
        EntryGrid entryGrid = (EntryGrid) this.getControl(ADJDIMENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        this.handleAdjDimRemove();
        this.setAdjDimEntryEntity(approveAdjDimDto, selectRows[0]);
    }

    private void handleAddDimensionAction(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        ApproveAdjDimDto approveAdjDimDto = (ApproveAdjDimDto) returnData;
        // The new row is created before it is filled, so setAdjDimEntryEntity always writes to an
        // existing index.
        int newEntryRow = this.getModel().createNewEntryRow(ADJDIMENTRYENTITY);
        this.setAdjDimEntryEntity(approveAdjDimDto, newEntryRow);
    }

    /**
     * Writes a dialog result into one dimension row under a new lowercase short UUID rowid, which
     * links its member rows. Type, range text and member rows are written only when the dimension
     * number maps to an ApproveAdjDimTypeEnum; otherwise the row gets only the plain fields. The
     * dimension combo value is written last.
     */
    private void setAdjDimEntryEntity(ApproveAdjDimDto approveAdjDimDto, int rowIndex) {
        ApproveAdjDimTypeEnum typeByDimNumber = ApproveAdjDimTypeEnum.getTypeByDimNumber(approveAdjDimDto.getDimNum());
        ApproveAdjDimTypeEnum.RangeTypeEnum typeByValue = ApproveAdjDimTypeEnum.RangeTypeEnum.getTypeByValue(approveAdjDimDto.getRangeType());

        String rowId = Uuid8.generateShortUuid().toLowerCase();
        this.getModel().setValue("rowid", rowId, rowIndex);
        this.getModel().setValue("rangetype", approveAdjDimDto.getRangeType(), rowIndex);
        this.getModel().setValue("dimmemlevel", approveAdjDimDto.getDimMemLevel(), rowIndex);
        this.getModel().setValue("dimensionnum", approveAdjDimDto.getDimNum(), rowIndex);
        this.getModel().setValue("dimensionid", IDUtils.toLong(approveAdjDimDto.getDimId()), rowIndex);
        this.getModel().setValue("basedataid", approveAdjDimDto.getBaseDataId(), rowIndex);
        this.getModel().setValue("orgreferencefield", approveAdjDimDto.getReferenceField(), rowIndex);
        if (typeByDimNumber != null) {
            this.getModel().setValue("dimtype", typeByDimNumber.getValue(), rowIndex);

            ApproveAdjMemberRangeDto approveAdjMemberRangeDto = new ApproveAdjMemberRangeDto();
            List<Map<String, String>> members = approveAdjDimDto.getMembers();
            approveAdjMemberRangeDto.setRowIndex(rowIndex);
            approveAdjMemberRangeDto.setMembers(members);
            approveAdjMemberRangeDto.setDimType(typeByDimNumber);
            approveAdjMemberRangeDto.setRangeType(typeByValue);
            approveAdjMemberRangeDto.setBillTypeName(this.getBillTypeName());
            approveAdjMemberRangeDto.setBillType(this.getBillType());
            approveAdjMemberRangeDto.setOrgReferenceField(approveAdjDimDto.getReferenceField());
            List<Map<String, String>> budgetEntityBaseEntityData = DynamicObjectParseHelper.getBudgetEntityBaseEntityData(this.getBillType());
            approveAdjMemberRangeDto.setBudgetEntityBaseEntityData(budgetEntityBaseEntityData);
            approveAdjMemberRangeDto.setDimMemLevel(approveAdjDimDto.getDimMemLevel());
            this.setDimMemberRange(approveAdjMemberRangeDto);
            this.setMemberEntryEntity(members, rowId);
        }
        this.getModel().setValue("dimension", approveAdjDimDto.getDimension(), rowIndex);
    }

    /**
     * Appends one member row per map, each pointing to its dimension row through relationrowid and
     * holding the member id parsed from the map's string. Nothing is created for an empty list or
     * an empty rowid.
     */
    private void setMemberEntryEntity(List<Map<String, String>> members, String rowId) {
        if (CollectionUtils.isEmpty(members)) {
            return;
        }
        if (StringUtils.isEmpty(rowId)) {
            return;
        }
        int[] batchCreateNewEntryRow = this.getModel().batchCreateNewEntryRow("adjmemberentryentity", members.size());
        for (int i = 0; i < members.size(); i++) {
            Map<String, String> map = members.get(i);
            String id = map.get("id");
            String basedataid = map.get("basedataid");
            this.getModel().setValue("basedatatype", basedataid, batchCreateNewEntryRow[i]);
            this.getModel().setValue("relationrowid", rowId, batchCreateNewEntryRow[i]);
            this.getModel().setValue("memberid", IDUtils.toLong(id), batchCreateNewEntryRow[i]);
        }
    }

    /**
     * Appends each imported scheme's dimension rows to this form, and each new row gets a new
     * rowid. Its range text is computed from the source rows, whose member rows are still linked
     * by the source rowid. Schemes without dimension rows are skipped.
     */
    private void handleImportSchemeAction(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        List<DynamicObject> entity = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(returnData.toString());

        for (DynamicObject dynamicObject : entity) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection adjmemberentryentity = dynamicObject.getDynamicObjectCollection("adjmemberentryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                continue;
            }
            int[] batchCreateNewEntryRow = this.getModel().batchCreateNewEntryRow(ADJDIMENTRYENTITY, entryentity.size());
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject object = entryentity.get(i);
                String rowId = Uuid8.generateShortUuid().toLowerCase();
                this.getModel().setValue("rowid", rowId, batchCreateNewEntryRow[i]);
                this.getModel().setValue("dimension", object.get("dimension"), batchCreateNewEntryRow[i]);
                this.getModel().setValue("rangetype", object.get("rangetype"), batchCreateNewEntryRow[i]);
                this.getModel().setValue("dimmemlevel", object.get("dimmemlevel"), batchCreateNewEntryRow[i]);
                this.getModel().setValue("dimmemrange", this.getDimMeRange(object ,adjmemberentryentity), batchCreateNewEntryRow[i]);
                this.getModel().setValue("dimensionnum", object.get("dimensionnum"), batchCreateNewEntryRow[i]);
                // In the source row, dimensionid is a basedata object, so its id is read and
                // written here as a plain id.
                this.getModel().setValue("dimensionid", object.getDynamicObject("dimensionid").getLong("id"), batchCreateNewEntryRow[i]);
                ApproveAdjDimTypeEnum typeByDimNumber = ApproveAdjDimTypeEnum.getTypeByDimNumber(object.get("dimensionnum").toString());
                if (typeByDimNumber != null) {
                    this.getModel().setValue("dimtype", typeByDimNumber.getValue(), batchCreateNewEntryRow[i]);
                }
                this.getModel().setValue("basedataid", object.get("basedataid"), batchCreateNewEntryRow[i]);
                this.getModel().setValue("orgreferencefield", object.get("orgreferencefield"), batchCreateNewEntryRow[i]);
                if (CollectionUtils.isEmpty(adjmemberentryentity)) {
                    continue;
                }
                // Each imported dimension row gets its own copy of the member rows linked to it,
                // each linked through the new rowid.
                List<DynamicObject> ownMembers = adjmemberentryentity.stream()
                        .filter(m -> StringUtils.equals(m.getString("relationrowid"), object.getString("rowid")))
                        .collect(Collectors.toList());
                // A source row with no linked members gets a dimension row but no member rows.
                if (ownMembers.isEmpty()) {
                    continue;
                }
                int[] rows = this.getModel().batchCreateNewEntryRow("adjmemberentryentity", ownMembers.size());
                for (int j = 0; j < ownMembers.size(); j++) {
                    DynamicObject object1 = ownMembers.get(j);
                    this.getModel().setValue("basedatatype", object1.getString("basedatatype"), rows[j]);
                    this.getModel().setValue("memberid", object1.getDynamicObject("memberid").getLong("id"), rows[j]);
                    this.getModel().setValue("relationrowid", rowId, rows[j]);
                }
            }

        }


    }

    /**
     * Computes the range text of one source dimension row from the source member rows. They are
     * grouped by relationrowid, and the group under the row's own rowid is used. Unlike
     * initDimMemberRange, dimtype is read as stored rather than derived from the number. With one
     * range in the list, the join returns it unchanged.
     */
    private String getDimMeRange(DynamicObject dynamicObject, DynamicObjectCollection adjmemberentryentity) {
        List<String> approveRanges = new ArrayList<>(16);

        Map<String, List<Map<String, String>>> maps = new HashMap<>(16);
        for (DynamicObject memberObj : adjmemberentryentity) {
            String relationrowid = memberObj.getString("relationrowid");
            List<Map<String, String>> members = maps.computeIfAbsent(relationrowid, t -> new ArrayList<>(16));
            Map<String, String> member = new HashMap<>(16);
            member.put("id", memberObj.getDynamicObject("memberid").getString("id"));
            member.put("basedataid", memberObj.getString("basedatatype"));
            member.put("name", memberObj.getDynamicObject("memberid").getString("name"));
            members.add(member);
        }

        String dimmemlevel = dynamicObject.getString("dimmemlevel");

        String orgreferencefield = dynamicObject.getString("orgreferencefield");
        String rowid = dynamicObject.getString("rowid");

        List<Map<String, String>> members = maps.get(rowid);
        String rangetype = dynamicObject.getString("rangetype");
        String dimtype = dynamicObject.getString("dimtype");

        ApproveAdjDimTypeEnum.RangeTypeEnum typeByValue = ApproveAdjDimTypeEnum.RangeTypeEnum.getTypeByValue(rangetype);
        ApproveAdjDimTypeEnum dimTypeEnum = ApproveAdjDimTypeEnum.getTypeByValue(dimtype);

        ApproveAdjMemberRangeDto approveAdjMemberRangeDto = new ApproveAdjMemberRangeDto();
        approveAdjMemberRangeDto.setMembers(members);
        approveAdjMemberRangeDto.setRangeType(typeByValue);
        approveAdjMemberRangeDto.setDimType(dimTypeEnum);
        approveAdjMemberRangeDto.setOrgReferenceField(orgreferencefield);
        approveAdjMemberRangeDto.setBillType(this.getBillType());
        approveAdjMemberRangeDto.setBillTypeName(this.getBillTypeName());
        approveAdjMemberRangeDto.setDimMemLevel(dimmemlevel);
        List<Map<String, String>> budgetEntityBaseEntityData = DynamicObjectParseHelper.getBudgetEntityBaseEntityData(this.getBillType());
        approveAdjMemberRangeDto.setBudgetEntityBaseEntityData(budgetEntityBaseEntityData);
        String dimmemrange = ApproveAdjDimTypeEnum.getDimMemberRange(approveAdjMemberRangeDto, false);
        approveRanges.add(dimmemrange);
        return StringUtils.join(approveRanges, ";");
    }

    /**
     * Places each picked user in an auditor row. A user already present updates its existing row,
     * the first new user fills the row being edited, and any further user gets a new row. Example:
     * editing row 3 and picking U1 (already in row 0), U2 and U3 updates row 0, puts U2 in row 3
     * and appends U3. The edited-row cache is reset before the loop so an old value cannot be
     * reused.
     */
    private void handleAddUserAction(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        ListSelectedRowCollection selectedRow = (ListSelectedRowCollection)returnData;
        if (selectedRow.size() == 0) {
            return;
        }

        String editRow = this.getPageCache().get("adduserrow");
        int editRowIndex = StringUtils.isNotEmpty(editRow) ? Integer.parseInt(editRow) : -1;
        this.getPageCache().put("adduserrow", "-1");
        for (ListSelectedRow listSelectedRow : selectedRow) {
            String name = listSelectedRow.getName();
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            int modifyUserRowIndex = this.getModifyUserRowIndex(primaryKeyValue);
            if (modifyUserRowIndex == -1 && editRowIndex > -1) {
                modifyUserRowIndex = editRowIndex;
                editRowIndex = -1;
            }
            if (modifyUserRowIndex > -1) {
                this.getModel().setValue("auditorrange", name, modifyUserRowIndex);
                this.getModel().setValue("person", primaryKeyValue, modifyUserRowIndex);
                this.getModel().setValue("approvetype", ApproverTypeEnum.PERSON.getDesc(), modifyUserRowIndex);
                this.getModel().setValue("auditortype", ApproverTypeEnum.PERSON.getValue(), modifyUserRowIndex);
            } else {
                int newEntryRow = this.getModel().createNewEntryRow(AUDITORENTRYENTITY);
                this.getModel().setValue("auditorrange", name, newEntryRow);
                this.getModel().setValue("person", primaryKeyValue, newEntryRow);
                this.getModel().setValue("approvetype", ApproverTypeEnum.PERSON.getDesc(), newEntryRow);
                this.getModel().setValue("auditortype", ApproverTypeEnum.PERSON.getValue(), newEntryRow);
            }
        }

    }

    /**
     * Returns the first auditor row whose person has the given id, or -1. Rows without a person
     * object are skipped, and a person id of 0 never matches.
     */
    private int getModifyUserRowIndex(Object primaryKeyValue) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(AUDITORENTRYENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            Object person = dynamicObject.get("person");
            if (person instanceof DynamicObject) {
                long id = ((DynamicObject) person).getLong("id");
                if (id != Long.parseLong(primaryKeyValue.toString()) || id == 0) {
                    continue;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Refuses, with a tip, a role that is already present: a row with the same billorgkey and the
     * same range text as the role name. Rows missing either value are not compared. The result's
     * row decides between editing that row and appending a new one when it is null or negative.
     */
    private void handleAddRoleAction(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        AuditorRoleEntity roleEntity = (AuditorRoleEntity)returnData;

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(AUDITORENTRYENTITY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject dynamicObject : entryEntity) {
                String billorgkey = dynamicObject.getString("billorgkey");
                String auditorrange = dynamicObject.getString("auditorrange");
                if (StringUtils.isEmpty(billorgkey) || StringUtils.isEmpty(auditorrange)) {
                    continue;
                }
                String billorgkey1 = roleEntity.getBillorgkey();
                String roleName = roleEntity.getRoleName();
                boolean isEqual = StringUtils.equals(billorgkey, billorgkey1) && StringUtils.equals(auditorrange, roleName);
                if (isEqual) {
                    this.getView().showTipNotification(ResManager.loadKDString("角色已存在，无需重复新增。", "ApprovePlanEditPlugin_12", "epm-eb-formplugin"));
                    return;
                }
            }
        }

        Integer row = roleEntity.getRow();
        if (row == null || row < 0) {
            row = this.getModel().createNewEntryRow(AUDITORENTRYENTITY);
        }
        this.getModel().setValue("approvetype", ApproverTypeEnum.WORKFLOW_ROLE.getDesc(), row);
        this.getModel().setValue("auditortype", ApproverTypeEnum.WORKFLOW_ROLE.getValue(), row);

        Long roleId = roleEntity.getRoleId();
        String roleName = roleEntity.getRoleName();
        this.getModel().setValue("auditorrange", roleName, row);

        this.getModel().setValue("wfrole", roleId, row);
        this.getModel().setValue("billorgkey", roleEntity.getBillorgkey(), row);

    }

    /**
     * Refuses a relation whose relation, relation type and reference person all equal those of an
     * existing row; rows missing any of the three are not compared. Example: an existing row 1, 2,
     * f1 blocks a new 1, 2, f1 but not 1, 3, f1.
     */
    private void handleAddRelationAction(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        AuditorRelationEntity relationEntity = (AuditorRelationEntity)returnData;

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(AUDITORENTRYENTITY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject dynamicObject : entryEntity) {
                String relation = dynamicObject.getString("relation");
                String relationtype = dynamicObject.getString("relationtype");
                String referenceperson = dynamicObject.getString("referenceperson");
                if (StringUtils.isEmpty(relation) || StringUtils.isEmpty(relationtype) || StringUtils.isEmpty(referenceperson)) {
                    continue;
                }
                String referencepersonNew = relationEntity.getReferenceperson();
                Integer relationNew = relationEntity.getRelation();
                Integer relationtypeNew = relationEntity.getRelationtype();
                boolean isEqual = (Integer.parseInt(relation) == relationNew) && (Integer.parseInt(relationtype) == relationtypeNew) && StringUtils.equals(referencepersonNew, referenceperson);
                if (isEqual) {
                    this.getView().showTipNotification(ResManager.loadKDString("添加的关系已存在，无需重复新增。", "ApprovePlanEditPlugin_13", "epm-eb-formplugin"));
                    return;
                }
            }
        }

        Integer row = relationEntity.getRow();
        if (row == null || row < 0) {
            row = this.getModel().createNewEntryRow(AUDITORENTRYENTITY);
        }
        this.addOrModifyRelationRow(relationEntity, row);
    }

    /**
     * Writes one relation row. The description combines the relation type text with the reference
     * field's name when the bill type's user field data has that name. The range text is the
     * relation's description, or empty when ApproverRelationEnum has no entry for the value.
     */
    private void addOrModifyRelationRow(AuditorRelationEntity relationEntity, int row) {
        List<Map<String, String>> bosUserBaseEntityData = DynamicObjectParseHelper.getBosUserBaseEntityData(this.getBillType());
        for (Map<String, String> map : bosUserBaseEntityData) {
            String referencepersonName = map.get(relationEntity.getReferenceperson());
            if (!StringUtils.isNotEmpty(referencepersonName)) {
                continue;
            }
            this.getModel().setValue("approvetype", ApproverTypeEnum.RELATE.getDesc() + "-" + referencepersonName, row);
            break;
        }
        this.getModel().setValue("auditortype", ApproverTypeEnum.RELATE.getValue(), row);

        ApproverRelationEnum approverRelationEnum = ApproverRelationEnum.getByValue(relationEntity.getRelation());
        this.getModel().setValue("auditorrange", (approverRelationEnum == null) ? "" : approverRelationEnum.getDesc(), row);
        this.getModel().setValue("relation", relationEntity.getRelation(), row);
        this.getModel().setValue("relationtype", relationEntity.getRelationtype(), row);
        this.getModel().setValue("referenceperson", relationEntity.getReferenceperson(), row);
    }

    /**
     * 初始化左侧模板树
     */
    private void initLeftTree(){
        TreeView treeView = (TreeView)getControl(TEMPLATETREE);
        // The tree is cleared first, so a null root from getAllNode leaves it empty.
        treeView.deleteAllNodes();
        List<TreeNode> selectedTreeNode = new ArrayList<>();

        //加载左侧树
        TreeNode rootNode = getAllNode(selectedTreeNode);
        // Catalogs with no template below them are pruned before caching, so the tree shown and
        // treeCacheName hold only branches that lead to a template.
        this.deleteNoTempCatalog(rootNode);
        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(rootNode));

        if (rootNode != null) {
            // Overwrites the copy getAllNode cached under the root's id with the pruned tree.
            // Sub-catalog entries stay as getAllNode wrote them; getAllChildren collects only
            // template ids from them, so empty catalogs add nothing.
            this.getPageCache().put(rootNode.getId(), JSON.toJSONString(rootNode));
            rootNode.setParentid("");
            treeView.updateNode(rootNode);
            treeView.addNode(rootNode);
            treeView.expand(rootNode.getId());
            // Templates already saved in the before-approval field come back checked.
            if (selectedTreeNode.size() > 0) {
                treeView.checkNodes(selectedTreeNode);
            }
        }

        // Search results belong to the previous tree and are cleared.
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE));
    }
    /**
     * 按模板目录构建模板树
     * @param selectedTreeNode 选中的节点
     */
    private TreeNode getAllNode(List<TreeNode> selectedTreeNode){
        // Returns null, building nothing, until both a model and a business model are chosen.
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        long modelId = 0;
        if (model != null) {
            modelId = Long.parseLong(model.getPkValue().toString());
        }else{
            return null;
        }
        DynamicObject busiRang = (DynamicObject) this.getModel().getValue(BUSI_RANG);
        long rangId =  0;
        if (busiRang != null) {
            rangId = Long.parseLong(busiRang.getPkValue().toString());
        }else{
            return null;
        }

        // Templates are filtered by model and by the business model and model of their dataset.
        // Bill templates with status "0" are excluded; report templates use status "A" instead.
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter busiModelQf = new QFilter("dataset.businessmodel", "=", rangId);
        busiModelQf.and(new QFilter("dataset.model", "=", modelId));
        QFilter tempStatusQf = new QFilter("templatestatus", "!=", "0");

        Map<String,List<TreeNode>> map = new HashMap<>(16);
        Set<String> templateIds = new HashSet<>(16);
        Object beforeappmodel = this.getModel().getValue(BEFORE_MODE_TYPE);
        String entityName = templateEntity;
        String selectFileds = queryFiled;
        DynamicObjectCollection remplate = this.getModel().getEntryEntity("beforebilltemp");
        String templateCatalog = "eb_applytemplatelog";
        // Before type "2" switches the entity, columns, status filter, catalog entity and saved
        // field to the report-template ones.
        if(beforeappmodel != null && "2".equals(beforeappmodel.toString())){
            entityName = "eb_templateentity";
            selectFileds = "id,name,number,templatecatalog,templatetype,templatestatus";
            tempStatusQf = new QFilter("templatestatus", "!=", "A");
            templateCatalog = "eb_templatecatalog";
            remplate = this.getModel().getEntryEntity("beforereporttemp");
        }

        List<String> templateList = null;
        if (remplate != null) {
            // Ids already saved in the before-approval field; their nodes are returned through
            // selectedTreeNode to be checked.
            templateList = remplate.stream().map(remplateDo -> remplateDo.getString("fbasedataid_id")).collect(Collectors.toList());
        }
        
        try(DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryebtemplate",entityName,selectFileds,
            new QFilter[]{modelQf,busiModelQf,tempStatusQf},null)) {
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                String id = next.getString("id");
                treeNode.setId(id);
                templateIds.add(id);
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                // Template nodes carry flag "1" and catalog nodes flag "0"; getNeedDeleteList uses
                // these flags to keep catalogs that lead to a template.
                dataMap.put("type", "template");
                dataMap.put("flag", "1");
                treeNode.setData(dataMap);
                if (templateList != null && templateList.contains(id)) {
                    selectedTreeNode.add(treeNode);
                }
                // Templates are grouped by catalog id and attached when that catalog is read
                // below.
                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));

                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
            }
        }
        // Cached here so treeNodeCheck and the save step can tell template ids from catalog ids.
        this.getPageCache().put(TEMPLATECACHEIDS, JSON.toJSONString(templateIds));

        TreeNode rootNode = null;
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        // Catalogs come ordered by level and then sequence. The parent lookup in catalogMap needs
        // a parent row to have been read before its children. A row with an empty or "0" parent
        // becomes the root, and the last such row read wins.
        try(DataSet catalogDataSet = QueryServiceHelper.queryDataSet("querytemplatecatalog", templateCatalog, "id,name,number,parent", modelQf.toArray(), "level,sequence")) {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "templatecatalog");
                dataMap.put("flag", "0");
                treeNode.setData(dataMap);
                catalogMap.put(next.getString("id"), treeNode);
                String parent = next.getString("parent");
                if (StringUtils.isEmpty(parent) || "0".equals(parent)) {
                    rootNode = treeNode;
                } else {
                    treeNode.setParentid(parent);
                    TreeNode parentNode = catalogMap.get(parent);
                    List<TreeNode> children = parentNode.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        parentNode.setChildren(children);
                    }
                    children.add(treeNode);
                }
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    // The template list becomes the catalog's child list, and sub-catalogs read
                    // later are appended to that same list, so a catalog lists its templates
                    // before its sub-catalogs.
                    treeNode.setChildren(treeNodes);
                }

            }
        }
        // Each catalog node is cached under its id, once all sub-catalogs are attached, so that
        // treeNodeCheck can expand a checked catalog into its templates.
        for (TreeNode catalogNode : catalogMap.values()) {
            this.getPageCache().put(catalogNode.getId(), JSON.toJSONString(catalogNode));
        }
        return rootNode;
    }

    /**
     * 删除左侧树无模板子节点
     * @param root
     */
    private void deleteNoTempCatalog(TreeNode root){
        // Removes each catalog that has no template anywhere below it. Example: under a root,
        // catalog A holds template T1 and catalog B holds nothing; T1 marks A, so A is kept and B
        // is deleted. A null root yields an empty list, and the method returns.
        List<TreeNode> list = new ArrayList<>(16);
        getNeedDeleteList(root, list);
        if ((list.size() == 0)) {
            return;
        }
        for (TreeNode treeNode : list) {
            String nodeId = treeNode.getId();
            root.getTreeNode(nodeId, MAX_LEVEL);
            root.deleteChildNode(nodeId);
        }
    }

    /**
     * Post-order walk: each child's subtree is walked before the child's flag is read, so a
     * catalog is flagged "1" once any descendant template marks it. A child still flagged "0"
     * afterwards is collected for deletion. Empty catalogs below it were already collected while
     * its own subtree was walked.
     */
    private void getNeedDeleteList(TreeNode root, List<TreeNode> list) {
        if ((root == null) || (root.getChildren() == null) || (root.getChildren().size() == 0)) {
            return;
        }
        List<TreeNode> childs = root.getChildren();
        for (TreeNode child : childs){
            getNeedDeleteList(child, list);
            Map<String, String> dataMap = (Map<String, String>) child.getData();
            if ("1".equals(dataMap.get("flag"))) {
                Map<String, String> rootMap = (Map<String, String>) root.getData();
                rootMap.put("flag", "1");
            } else {
                list.add(child);
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        switch (key) {
        case BUSI_RANG:
        case "apptype":
            this.setF7FilterByModel(event);
            break;
        case "apprela":
        case "billtemplate":
        case "reporttemplate":
            this.setF7FilterByModelAndRang(event);
            break;
        case "centralizedscheme":
            // 过滤同预算体系、同业务模型下已启用的集中审批方案，并排除其他行已选的方案
            QFilter filter = new QFilter(MODEL, "=", this.getModelId());
            filter.and("status", "=", true);
            Object bizModelObj = this.getModel().getValue(BUSI_RANG);
            if (bizModelObj == null) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "ApprovePlanListPlugin_other_05", "epm-eb-formplugin"));
            }
            filter.and("bizrange", "=", ((DynamicObject)bizModelObj).getLong("id"));
            // Schemes picked in other rows are excluded, but the row being edited may keep its
            // own. Example: with rows S1 and S2 and row 1 being edited, only S1 is excluded.
            int row = event.getRow();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CENTRALIZEDENTRYENTITY);
            if (CollectionUtils.isNotEmpty(entryEntity)) {
                List<Long> ids = new ArrayList<>(16);
                for (int i = 0; i < entryEntity.size(); i++) {
                    if (i == row) {
                        continue;
                    }
                    DynamicObject dynamicObject = entryEntity.get(i);
                    DynamicObject centralizedscheme = dynamicObject.getDynamicObject("centralizedscheme");
                    if (centralizedscheme == null) {
                        continue;
                    }
                    ids.add(centralizedscheme.getLong("id"));
                }
                if (CollectionUtils.isNotEmpty(ids)) {
                    filter.and("id", "not in", ids);
                }
            }
            event.getCustomQFilters().add(filter);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // 设置为支持多选
            showParameter.setMultiSelect(true);
            break;
        case "approveclassify":
            QFilter classifyFilter = new QFilter(MODEL, "=", this.getModelId());
            event.getCustomQFilters().add(classifyFilter);
            break;
        default:break;
        }
    }

    /**
     * 保存左侧树勾选的审批前模板
     */
    private void dealBeforeApproveTemplate() {
        // The checked ids from the tree include catalog nodes. Only ids in the cached template set
        // are kept, each turned into an eb_applytemplate object that carries just the id.
        TreeView treeView = this.getControl(TEMPLATETREE);
        List<String> selectedNodeId = treeView.getTreeState().getCheckedNodeIds();
        //添加审批前模板
        Object beforeAppTemplateType = this.getModel().getValue(BEFORE_MODE_TYPE);
        String beforeAppTemplate = "beforebilltemp";
        if (beforeAppTemplateType != null) {
            if ("2".equals(beforeAppTemplateType.toString())) {
                beforeAppTemplate = "beforereporttemp";
            } else if (StringUtils.equals("1", beforeAppTemplateType.toString())) {
                // For before type "1", the template entry may hold at most ten rows; eleven aborts
                // the save with an exception.
                int rowCount = this.getModel().getEntryRowCount(BILL_ENTITY);
                if (rowCount > 10) {
                    throw new KDBizException(
                        ResManager.loadKDString("最多只能添加十个单据模板。", "ApprovePlanEditPlugin_15", "epm-eb-formplugin"));
                }
            }
        }

        DynamicObjectCollection doc = new DynamicObjectCollection();
        DynamicObject saveDyo = null;
        for (String id : selectedNodeId) {
            String templateStrs = this.getPageCache().get(TEMPLATECACHEIDS);
            Set<String> templateIds = new HashSet<>(16);
            if (StringUtils.isNotEmpty(templateStrs)) {
                templateIds = JSON.parseObject(templateStrs, Set.class);
            }
            if (templateIds.contains(id)) {
                saveDyo = BusinessDataServiceHelper.newDynamicObject(templateEntity);
                saveDyo.set("id", id);
                doc.add(saveDyo);
            }
        }
        // With nothing checked, the before-approval field is not written and keeps its current
        // value.
        if (doc != null && doc.size() > 0) {
            this.getModel().setValue(beforeAppTemplate, doc);
        }
    }

    /**
     * 汇总审批模板名称，无审批模板时不允许保存
     */
    private void dealApproveTemplate() {
        // Requires at least one template row. It then joins, with commas, the names of the
        // templates in the after-type field and writes them to apptemplate. Example: rows naming
        // A, nothing and B give "A,B".
        DynamicObjectCollection doc = this.getModel().getEntryEntity(BILL_ENTITY);
        Object appTemplateType = this.getModel().getValue(MODE_TYPE);
        String appTemplate = "billtemplate";
        if (appTemplateType != null && "2".equals(appTemplateType.toString())) {
            appTemplate = "reporttemplate";
        }
        if (CollectionUtils.isEmpty(doc)) {
            throw new KDBizException(ResManager.loadKDString("请添加审批模板。", "ApprovePlanEditPlugin_16", "epm-eb-formplugin"));
        }
        StringBuilder sb = new StringBuilder();
        DynamicObject templateDo = null;
        for (DynamicObject entityDo : doc) {
            templateDo = entityDo.getDynamicObject(appTemplate);
            if (templateDo != null) {
                if (sb.length() == 0) {
                    sb.append(templateDo.getString("name"));
                } else {
                    sb.append(",").append(templateDo.getString("name"));
                }
            }
        }
        this.getModel().setValue("apptemplate", sb.toString());

    }

    /**
     * Clears the fields and the template entry tied to the old model, then refreshes the whole
     * view.
     */
    private void clearValueModelChange() {
        //体系改变清空关联字段及模板分录
        this.getModel().setValue(BUSI_RANG, null);
        this.getModel().setValue("apptype", null);
        this.getModel().setValue("apprela", null);
        this.getModel().deleteEntryData(BILL_ENTITY);
        this.getView().updateView();
    }

    /**
     * Cancels the F7 with a tip when no model is chosen. Otherwise it adds a model filter to the
     * filters read from the apptype control and sets them as the list filter.
     */
    private void setF7FilterByModel(BeforeF7SelectEvent event) {
        DynamicObject modelDo = (DynamicObject) this.getModel().getValue(MODEL);
        long modelId = 0;
        if (modelDo == null || modelDo.getPkValue() == null || Long.parseLong(modelDo.getPkValue().toString()) == 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择预算体系。", "ApprovePlanEditPlugin_17", "epm-eb-formplugin"));
            event.setCancel(true);
            return;
        }
        modelId = Long.parseLong(modelDo.getPkValue().toString());
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit)this.getControl("apptype")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter(MODEL, "=", (Object)modelId));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * Needs both a model and a business model and cancels with a tip for the first one missing. It
     * then adds a model filter to the event's custom filters and looks up the view id of the
     * organisation dimension through the cache helper.
     */
    private void setF7FilterByModelAndRang(BeforeF7SelectEvent event) {
        DynamicObject modelDo = (DynamicObject) this.getModel().getValue(MODEL);
        long modelId = 0;
        if (modelDo == null || modelDo.getPkValue() == null || Long.parseLong(modelDo.getPkValue().toString()) == 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择预算体系。", "ApprovePlanEditPlugin_17", "epm-eb-formplugin"));
            event.setCancel(true);
            return;
        }
        DynamicObject busiRangDo = (DynamicObject) this.getModel().getValue(BUSI_RANG);
        if (busiRangDo == null || busiRangDo.getPkValue() == null || Long.parseLong(busiRangDo.getPkValue().toString()) == 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择业务模型。", "ApprovePlanEditPlugin_09", "epm-eb-formplugin"));
            event.setCancel(true);
            return;
        }
        List<QFilter> filterList = event.getCustomQFilters();
        modelId = Long.parseLong(modelDo.getPkValue().toString());
        filterList.add(new QFilter(MODEL, "=", (Object)modelId));
        Map<String, Long> viewsByBusModel = this.getIModelCacheHelper().getViewsByBusModel(IDUtils.toLong(busiRangDo.getPkValue()));
        Long orgViewId = viewsByBusModel.get(SysDimensionEnum.Entity.getNumber());
        if (IDUtils.isNotEmptyLong(orgViewId)) {
        }

    }

    /**
     * 业务模型改变清空关联字段及模板分录
     */
    private void clearValueRangChange() {
        this.getModel().setValue("apprela", null);
        this.getModel().deleteEntryData(BILL_ENTITY);
        this.getView().updateView();
    }

    /**
     *
     * @param rootNode 当前模板实体节点
     * @param allTemplateList 当前可选模板集合
     * @param templateList
     */
    private void getAllChildren(TreeNode rootNode, List<Long> allTemplateList, Set<String> templateList){
        if (rootNode == null) {
            return;
        }
        String nodeId = rootNode.getId();
        // A template id ends the walk for its branch, a catalog recurses into its children, and a
        // node with neither a template id nor children adds nothing.
        if (templateList.contains(nodeId)) {
            allTemplateList.add(Long.parseLong(nodeId));
        } else {
            List<TreeNode> children = rootNode.getChildren();
            if (children == null || children.size() == 0) {
                return;
            }
            for (TreeNode child : children) {
                getAllChildren(child, allTemplateList,templateList);
            }
        }
    }

    /**
     * On check, appends only templates not already in the entry, comparing against existing rows
     * and against ids added earlier in this call. Example: rows hold 11 and 12 and the list is
     * [12, 13]; only 13 is inserted, at index 2. On uncheck, every row whose template id is in the
     * list is deleted in one call.
     */
    private void initNewRow(List<Long> nodeIdList, Boolean isChecked, String appTemplateFiled){
        if (isChecked) {
            HashSet<Long> refTempalteIds = new HashSet<>(16);
            int index = 0;
            int row = this.getModel().getEntryRowCount(BILL_ENTITY);
            if (row > 0) {
                DynamicObjectCollection refTemplates = this.getModel().getEntryEntity(BILL_ENTITY);
                for (DynamicObject refTemplate : refTemplates) {
                    DynamicObject dyo = refTemplate.getDynamicObject(appTemplateFiled);
                    if (dyo != null) {
                        Long templateId = dyo.getLong("id");
                        if (templateId != 0) {
                            refTempalteIds.add(templateId);
                        }
                    }
                }
            }
            for (Long nodeId : nodeIdList) {
                if (refTempalteIds.contains(nodeId)) {
                    continue;
                }
                refTempalteIds.add(nodeId);
                index = row++;
                this.getModel().beginInit();
                this.getModel().insertEntryRow(BILL_ENTITY, index);
                this.getModel().setValue(appTemplateFiled, nodeId, index);
                this.getModel().endInit();
            }
        } else {
            int row = this.getModel().getEntryRowCount(BILL_ENTITY);
            if (row > 0) {
                DynamicObjectCollection refTemplates = this.getModel().getEntryEntity(BILL_ENTITY);
                List<Integer> removeRows = new ArrayList<>();
                for (int rowIndex = 0; rowIndex < row; ++rowIndex) {
                    DynamicObject refTemplate = refTemplates.get(rowIndex);
                    DynamicObject dyo = refTemplate.getDynamicObject(appTemplateFiled);
                    if (dyo != null) {
                        Long templateId = dyo.getLong("id");
                        if (nodeIdList.contains(templateId)) {
                            removeRows.add(rowIndex);
                        }
                    }
                }
                if (removeRows.size() > 0) {
                    int[] rows = removeRows.stream().mapToInt(Integer::valueOf).toArray();
                    this.getModel().deleteEntryRows(BILL_ENTITY, rows);
                }
            }
        }
    }

    /**
     * Throws a business exception when no business model is chosen, which stops the level lookup
     * in getAdjDimMemberLevel.
     */
    private Long getBizModelId() {
        Object bizModelObj = this.getModel().getValue(BUSI_RANG);
        if (bizModelObj == null) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。",
                    "ApprovePlanDimAdjPlugin_05", "epm-eb-formplugin"));
        }
        return ((DynamicObject)bizModelObj).getLong("id");
    }

}
