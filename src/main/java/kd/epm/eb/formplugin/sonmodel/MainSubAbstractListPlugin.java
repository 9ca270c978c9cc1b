/*
 * Base list plugin for main/sub model forms: it catches button, toolbar and operation events and
 * passes each control or operation key to canDoOperation, and after certain release, enable and
 * delete actions it calls updateSubSign with the affected numbers or ids. It also implements the
 * BgmdMainSubController hooks (base name, numbers, control-type map, data entity, delete
 * validation, selected ids, custom filter) by switching on the view's base name, and falls back to
 * the interface defaults for any other form. Flags live in the page cache as strings:
 * "canListRowClick", "sign"/"checkedData" and "firstenter". Selected and default ids are kept
 * through MainSubModelCacheHelper, which sits on the parent page cache when one exists.
 * afterBindData must run cacheDefaultSelectMap before it reads the default ids back for the
 * parent-button logic.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.sonmodel.ControlParam;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelCacheHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 主子模型列表插件
 */
public abstract class MainSubAbstractListPlugin extends AbstractListPlugin implements
        BgmdMainSubController, IBgmdMainSubPlugin, TreeNodeClickListener, RowClickEventListener {

    private static final Log log = LogFactory.getLog(MainSubAbstractListPlugin.class);

    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Tree control key that the variable manager reads for the focused dimension node when a
     * dimension is deleted.
     */
    private static final String TREEVIEW = "treeviewap";
    /**
     * List control key used by the selection, numbering and id lookups below; the examine branches
     * write the same key as a literal.
     */
    private static final String BILLLISTKEY = "billlistap";
    //点击节点缓存
    protected static final String CLICK_NODE_CACHE = "clickNodeCache";

    /**
     * Read only through getMainSubModelCacheHelper; while it is null, each call builds a new
     * helper over the same page cache and form id.
     */
    private MainSubModelCacheHelper mainSubModelCacheHelper = null;

    /**
     * The helper is keyed by the form id. It uses the parent view's page cache when a parent
     * exists, so a list embedded in another form keeps its cached selection on the parent page.
     * With no parent it uses this view's own page cache.
     */
    public MainSubModelCacheHelper getMainSubModelCacheHelper() {
        //表单标识
        String formId = this.getView().getFormShowParameter().getFormId();
        if (this.mainSubModelCacheHelper == null) {
            if (this.getView().getParentView() == null) {
                return new MainSubModelCacheHelper(this.getView().getPageCache(), formId);
            }
            return new MainSubModelCacheHelper(this.getView().getParentView().getPageCache(), formId);
        }
        return this.mainSubModelCacheHelper;
    }

    /**
     * Never returns null: it returns "" when the tree has no focus node or the node has no "id"
     * entry. Otherwise the id is turned into text by string concatenation, so a Long 123 becomes
     * "123".
     */
    public String getLeftTreeFocusNodeId(TreeView treeView) {

        final Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null) {
            return "";
        }
        Object leftFocusTreeNodeId = focusNode.get("id");
        return leftFocusTreeNodeId == null ? "" : leftFocusTreeNodeId + "";
    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Only forms whose base name is one of the main/sub tree models go on to the sync-status
        // check; other lists keep the default hyperlink behaviour.
        if (!MainSubModelEnum.getAllTreemodel().contains(getBaseNameByView(this.getView()))) {
            return;
        }
        final BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // Loads the full record of the focused row by its primary key, so
        // checkIsDeleteBySyncStatus works on the stored data rather than on the grid columns.
        final DynamicObject dyna = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
        final BgmdMainSubControlHelper instance = BgmdMainSubControlHelper.getInstance();
        instance.checkIsDeleteBySyncStatus(dyna);
    }

    //获取billList
    public BillList getBillList() {
        return this.getControl(BILLLISTKEY);
    }

    /**
     * 获取缓存中默认的参数
     *
     * @return id的set集合
     */
    protected Set<Long> getDefaultSelectIdsFromParam() {
        // The "dataSet" custom parameter (a JSON array) takes precedence; only when it is absent
        // do the default ids cached by the helper apply.
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        final Object dataSet = customParams.get("dataSet");
        if (dataSet != null) {
            return SerializationUtils.fromJsonString(dataSet.toString(), Set.class);
        }
        return this.getMainSubModelCacheHelper().getDefaultSelectIds();
    }

    /**
     * 获取树形控件
     *
     * @return 树形控件
     */
    protected TreeView getLeftTreeView() {
        // Returns null in this class, so any caller must handle a missing tree unless a subclass
        // overrides it.
        return null;
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
    }

    /**
     * True only when the form id resolves to a MainSubModelEnum tree entry; listRowClick uses this
     * to ignore every other list.
     */
    private boolean isMainSubModelFormId() {
        final String formId = this.getView().getFormShowParameter().getFormId();
        final MainSubModelEnum enumByTree = MainSubModelEnum.getEnumByTree(formId);
        if (enumByTree == null) {
            return false;
        }
        return true;
    }

    @Override
    public void listRowClick(final ListRowClickEvent evt) {
        super.listRowClick(evt);
        if (!this.isMainSubModelFormId()) {
            return;
        }

        // Pushes the current selection into the cache helper on each row click. The helper is
        // passed along with the bill list so it can store the selection.
        final String formId = this.getView().getFormShowParameter().getFormId();
        final ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        if (MainSubModelEnum.Examine.getMemberTreemodel().equalsIgnoreCase(formId)) {
            //不需要做什么
        }
        this.getMainSubModelCacheHelper().cacheBillListSelect(listSelectedRowCollection, this.getBillList(), this.getMainSubModelCacheHelper());

    }

    /**
     * Stored as the strings "true"/"false" because the page cache holds only text.
     */
    private void setCanListRowClick(boolean isCanListRowClick) {
        this.getPageCache().put("canListRowClick", isCanListRowClick ? "true" : "false");
    }

    /**
     * A missing cache entry compares unequal to "true", so the flag reads false until it is
     * explicitly set.
     */
    private boolean canListRowClick() {
        final String canListRowClick = this.getPageCache().get("canListRowClick");
        return StringUtils.equals(canListRowClick, "true");
    }


    /**
     * 绑定前禁用listRowClick的事件操作
     */
    @Override
    public void setFilter(final SetFilterEvent e) {
        // Clears the row-click flag each time the list rebuilds its filter, before the rows are
        // bound again.
        this.setCanListRowClick(false);
    }

    /**
     * 初始化billList列表
     */
    protected void initBillList() {
        // Sorts by number. The previous selection is cleared only when the form was opened without
        // a "source" custom parameter, so a form opened from a source keeps its selection. The
        // row-click flag is reset before refresh so that events raised by the refresh see it as
        // false.
        final BillList billList = this.getControl(BILLLISTKEY);
        billList.setOrderBy("number");
        if (kd.epm.eb.common.utils.StringUtils
                .isEmpty((String) this.getView().getFormShowParameter().getCustomParam("source"))) {
            billList.clearSelection();
        }
        this.setCanListRowClick(false);
        billList.refresh();
    }

    /**
     * 获取树的根节点
     *
     * @return 根节点
     */
    protected TreeNode getLeftTreeViewRootNode() {
        // Returns null here; callers must allow for a missing root unless a subclass supplies one.
        return null;
    }

    /**
     * 当前展开的模型中已经勾选的数据
     *
     * @return 已经勾选的数据
     */
    protected Set<Long> getPageCacheChecked() {
        // The first call (sign not yet "1") copies the "dataSet" custom parameter into the page
        // cache under "checkedData" and sets sign to "1". Later calls read only the cached copy,
        // so changes written to "checkedData" take over from the original parameter. If sign is
        // "1" but "checkedData" is empty, or no dataSet was given, a new empty set is returned.
        final String sign = this.getPageCache().get("sign");
        if (kd.epm.eb.common.utils.StringUtils.equals("1", sign)) {
            final String data = this.getPageCache().get("checkedData");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(data)) {
                return SerializationUtils.fromJsonString(data, Set.class);
            }
        } else {
            final String dataSet = (String) this.getView().getFormShowParameter().getCustomParam("dataSet");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dataSet)) {
                this.getPageCache().put("checkedData", dataSet);
                this.getPageCache().put("sign", "1");
                return SerializationUtils.fromJsonString(dataSet, Set.class);
            }
        }
        return new HashSet<>(16);
    }


    /**
     * 点击前校验当前操作是否可执行
     *
     * @param evt 点击事件
     */
    @Override
    public void beforeClick(final BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Forms that are not main/sub plugins skip the check, and the click goes ahead as handled
        // by the superclass.
        if (!isMainSubPlugin(this.getView())) {
            return;
        }
        // The clicked control's key is what canDoOperation looks up, for example "btndelete" on
        // the examine list.
        this.canDoOperation(((Control) evt.getSource()).getKey());
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (!isMainSubPlugin(this.getView())) {
            return;
        }
        this.canDoOperation(evt.getItemKey());
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!isMainSubPlugin(this.getView())) {
            return;
        }
        // For operations, the FormOperate's operate key is checked, not a control key.
        this.canDoOperation(((FormOperate) args.getSource()).getOperateKey());
    }

    /**
     * 控件点击事件
     *
     * @param evt 控件点击事件
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        if (!isMainSubPlugin(this.getView())) {
            return;
        }
        this.canDoOperation(((Control) evt.getSource()).getKey());
    }


    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        if (!isMainSubPlugin(this.getView())) {
            return;
        }

        // Each base name gets its own path. The rule-group list checks the key and then, on
        // release or cancel release, updates the sub sign with the selected ids. The examine list
        // does not call canDoOperation here; it only updates on enable or forbid. The rule manager
        // passes the current "number" field value and no ids, and also does so on save. Any other
        // form only runs the check.
        final String key = evt.getItemKey();
        final String baseName = getBaseNameByView(this.getView());
        if (StringUtils.equals(baseName, "eb_bizrulegrouplist2")) {
            this.canDoOperation(evt.getItemKey());
            if (StringUtils.equals(key, "btn_cancel_release") || StringUtils.equals(key, "btn_release")) {
                this.updateSubSign(key, "", this.getMainSubSelectRowIds(key));
            }
        } else if (StringUtils.equals(baseName, "eb_examinelist")) {
            if (StringUtils.equals(key, "barenable") || StringUtils.equals(key, "barforbidden")) {
                this.updateSubSign(key, "", this.getMainSubSelectRowIds(key));
            }
        } else if (StringUtils.equals(baseName, "eb_rulemanage5")) {
            this.canDoOperation(evt.getItemKey());
            if (StringUtils.equals(key, "btn_cancel_release")
                    || StringUtils.equals(key, "btn_release")
                    || "barsave".equalsIgnoreCase(key)) {
                // String.valueOf turns the model value into text, so the number is passed even
                // when the field holds a non-string value.
                this.updateSubSign(key, String.valueOf(this.getModel().getValue("number")), null);
            }
        } else {
            this.canDoOperation(evt.getItemKey());
        }
    }


    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (!isMainSubPlugin(this.getView())) {
            return;
        }

        // Runs only on a Yes answer whose callback id has an entry in the control-type map with
        // type "2". For example, on the examine list "confirmDeleteExamine" qualifies, but
        // "barcopy" (type "0") does not. getControlTypeMap builds a new map on every call, so the
        // condition builds it up to three times.
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes) && this.getControlTypeMap() != null
                && this.getControlTypeMap().get(messageBoxClosedEvent.getCallBackId()) != null && kd.epm.eb.common.utils.StringUtils
                .equals("2", this.getControlTypeMap().get(messageBoxClosedEvent.getCallBackId()).getControlType())) {
            this.updateSubSign(messageBoxClosedEvent.getCallBackId(), "",
                    this.getMainSubSelectRowIds(messageBoxClosedEvent.getCallBackId()));
        }

    }

    /**
     * 默认选中的勾选到Cache里
     */
    private void cacheDefaultSelectMap() {
        // Without a bill list it returns before setting "firstenter", so the defaults are tried
        // again on the next bind.
        final BillList billList = this.getBillList();
        if (billList == null) {
            return;
        }
        billList.setOrderBy("number");
        String formId = this.getView().getFormShowParameter().getFormId();
        final String firstenter = this.getPageCache().get("firstenter");
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        final Object btnClick = customParams.get("btnClick");
        // Defaults load on first entry ("firstenter" missing) or when the form was opened by
        // "btn_down". Even then they load only if the user has no cached selection, so a selection
        // the user made is never overwritten. On the template tree the defaults also become the
        // user selection. For example, dataSet [5,6] with nothing cached makes both sets {5,6}.
        if (StringUtils.isEmpty(firstenter) || (btnClick != null && "btn_down".equalsIgnoreCase(btnClick.toString()))) {
            final Set<Long> cacheUserSelectIds = this.getMainSubModelCacheHelper().getCacheUserSelectIds();
            if (CollectionUtils.isEmpty(cacheUserSelectIds)) {
                final Set<Long> defaultSelectIdsFromParam = getDefaultSelectIdsFromParam();
                if (MainSubModelEnum.Template.getMemberTreemodel().equals(formId)) {
                    getMainSubModelCacheHelper().cacheUserSelectIds(defaultSelectIdsFromParam);
                }
                this.getMainSubModelCacheHelper().cacheDefaultSelectIds(defaultSelectIdsFromParam);
            }
        }
        // Marks the first entry so later binds of the same page skip loading the defaults.
        this.getPageCache().put("firstenter", "1");
    }

    /**
     * Tree entity ids (template, business rule, examine) for which afterBindData loads the default
     * selection.
     */
    private static final Set<String> onlyMainSubModelMemberTreeSets =
            Sets.newHashSet(MainSubModelEnum.Template.getMemberTreemodel(), MainSubModelEnum.Bizrule.getMemberTreemodel(), MainSubModelEnum.Examine.getMemberTreemodel());

    /**
     * 加载数据后可以获得展现出的DataEntity数据。此时展现出的实体数据已绑定完成
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // 获取当前编码
        final String entityId = getView().getEntityId();
        // 只有在主子模型的模板/规则/校验规则树才需要激活勾选默认数据
        if (onlyMainSubModelMemberTreeSets.contains(entityId)) {
            // Must run before the default ids are read below, because it is what fills them on
            // first entry.
            cacheDefaultSelectMap();
            // 校验规则/规则树在有默认选中数据且来自模板向导时，显示父页面的关联按钮
            if (MainSubModelEnum.Examine.getMemberTreemodel().equals(entityId)
                    || MainSubModelEnum.Bizrule.getMemberTreemodel().equals(entityId)) {
                final Set<Long> defaultSelectIds = getMainSubModelCacheHelper().getDefaultSelectIds();
                final Object hasTemplateWiza = this.getView().getFormShowParameter().getCustomParam("hasTemplateWiza");
                // Needs non-empty defaults and a "hasTemplateWiza" parameter that is an actual
                // Boolean true; a string "true" does not qualify.
                if (CollectionUtils.isNotEmpty(defaultSelectIds) && hasTemplateWiza instanceof Boolean && (Boolean) (hasTemplateWiza)) {
                    if (MainSubModelEnum.Examine.getMemberTreemodel().equals(entityId)) {
                        getView().getParentView().setVisible(true, new String[]{"btn_relationexamine"});
                    } else if (MainSubModelEnum.Bizrule.getMemberTreemodel().equals(entityId)) {
                        getView().getParentView().setVisible(true, new String[]{"btn_relationbizrule"});
                    }
                    // The visibility change was made on the parent view from this child plugin, so
                    // the parent's form actions are sent explicitly for the button to appear on
                    // the client.
                    getView().sendFormAction(getView().getParentView());
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (!isMainSubPlugin(this.getView())) {
            return;
        }
        afterDoOperationEventArgs.getOperateKey();
        String baseName = getBaseNameByView(this.getView());
        // 规则设置-列表
        if (StringUtils.equals(baseName, "eb_rulemanage5") && StringUtils.isNotEmpty(getMainNumberKey()) && this.getModel().getDataEntity().containsProperty(getMainNumberKey())) {
            // If the number still equals the localized default-generated placeholder, nothing is
            // updated. Otherwise the rule-set number is the rule number, ":" and the count of
            // items in panel advconchildpanelap21. For example, "R01" with 3 items gives "R01:3".
            // The sub sign is updated only if a rule set with that number exists in the current
            // model.
            String number = String.valueOf(this.getModel().getValue("number"));
            // 编码是否是系统默认生成的，如果是自定义的，则编码就是规则编码
            String pageNumber = ResManager.loadResFormat("系统默认生成", "RuleManagePlugin3_0", "epm-eb-formplugin");
            if (!StringUtils.equals(number, pageNumber)) {
                // 已经建立过的规则集合
                int size = ((Container) this.getView().getControl("advconchildpanelap21")).getItems().size();
                QFilter qFilter = new QFilter("number", "=", number + ":" + size);
                qFilter.and("model", "=", this.getModelId());
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_bizruleset",
                        "id", qFilter.toArray());
                if (null != dynamicObject) {
                    this.updateSubSign(afterDoOperationEventArgs.getOperateKey(), number + ":" + size, null);
                }
            }
        }
    }

    /**
     * The six listed base names map to themselves whatever the control type; any other base name
     * is resolved by the interface default.
     */
    @Override
    public String getBaseName(String controlType) {

        switch (getBaseNameByView(this.getView())) {
            case "eb_bizrulegrouplist2":
                return "eb_bizrulegrouplist2";
            case "eb_businessmodellist":
                return "eb_businessmodellist";
            case "eb_examinelist":
                return "eb_examinelist";
            case "eb_rulemanage5":
                return "eb_rulemanage5";
            case "epm_variablemanager":
                return "epm_variablemanager";
            case "eb_templatelist":
                return "eb_templatelist";
            default:
                return BgmdMainSubController.super.getBaseName(controlType);
        }
    }

    /**
     * Collects the numbers of the records the action touches. For copy actions ("barcopy" on the
     * examine list, "btn_copytemplate" on the template list) the literal suffix "copy" is
     * appended, so "T001" becomes "T001copy". The rule manager uses the focused rule row's number
     * from the page cache. Any other base name yields an empty set.
     */
    @Override
    public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        Set<String> numbers = new HashSet<>(16);
        switch (this.getBaseNameByView(this.getView())) {
            case "eb_bizrulegrouplist2": {
                final BillList billList = this.getControl(BILLLISTKEY);
                billList.getSelectedRows().forEach(e -> numbers.add(e.getNumber()));
                break;
            }
            case "eb_examinelist": {
                BillList list = getControl("billlistap");
                ListSelectedRowCollection cards = list.getSelectedRows();
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(cards)) {
                    for (ListSelectedRow card : cards) {
                        numbers.add(card.getNumber() + (StringUtils.equals("barcopy", controlType) ? "copy" : ""));
                    }
                }
                break;
            }

            case "eb_templatelist": {
                BillList billListTemp = this.getControl(BILLLISTKEY);
                ListSelectedRowCollection selectedRows = billListTemp.getSelectedRows();
                for (ListSelectedRow row : selectedRows) {
                    numbers.add(row.getNumber() + ("btn_copytemplate".equals(controlType) ? "copy" : ""));
                }
                break;
            }
            case "eb_rulemanage5": {
                numbers.add(BgmdMainSubControlHelper.getInstance().getFocusBizRuleRowNumber(this.getPageCache()));
                break;
            }
            default:
                break;
        }
        return numbers;
    }

    /**
     * Builds a new map on each call from control keys and confirm callback ids to a control-type
     * code. Each delete button and its confirmation callback is registered as "2", which is the
     * type confirmCallBack acts on. Base names not listed get an empty map.
     */
    @Override
    public Map<String, MainSubControlMsg> getControlTypeMap() {
        Map<String, MainSubControlMsg> controlTypeMap = new HashMap<>(16);
        switch (getBaseNameByView(this.getView())) {
            case "eb_bizrulegrouplist2": {
                controlTypeMap.put("bar_delete", new MainSubControlMsg("2"));
                controlTypeMap.put("deletebizrule_comfirm", new MainSubControlMsg("2"));

                controlTypeMap.put("bar_forbidden", new MainSubControlMsg("1"));
                controlTypeMap.put("btn_cancel_release", new MainSubControlMsg("1"));
                controlTypeMap.put("btn_release", new MainSubControlMsg("1"));

                controlTypeMap.put("bar_edit", new MainSubControlMsg("1"));
                break;
            }
            case "eb_businessmodellist": {
                controlTypeMap.put("delete", new MainSubControlMsg("2"));
                controlTypeMap.put("delete_comfirm", new MainSubControlMsg("2"));

                break;
            }
            case "eb_examinelist": {
                controlTypeMap.put("bardelete", new MainSubControlMsg("2"));
                controlTypeMap.put("confirmDeleteExamine", new MainSubControlMsg("2"));
                controlTypeMap.put("barcopy", new MainSubControlMsg("0"));
                controlTypeMap.put("barforbidden", new MainSubControlMsg("1"));
                controlTypeMap.put("barenable", new MainSubControlMsg("1"));

                controlTypeMap.put("btndelete", new MainSubControlMsg("2"));
                controlTypeMap.put("confirmDeleteTreeNode", new MainSubControlMsg("2"));
                break;
            }
            case "epm_variablemanager": {
                controlTypeMap.put("btn_del", new MainSubControlMsg("2"));
                controlTypeMap.put("bar_del", new MainSubControlMsg("2"));
                controlTypeMap.put("VariableDelete", new MainSubControlMsg("2"));
                controlTypeMap.put("btn_modify", new MainSubControlMsg("1"));
                controlTypeMap.put("dimensionDelete", new MainSubControlMsg("2"));
                break;
            }

            case "eb_templatelist": {
                controlTypeMap.put("btn_deltemplate", new MainSubControlMsg("2"));
                controlTypeMap.put("delete_template_comfirm", new MainSubControlMsg("2"));

                controlTypeMap.put("btn_copytemplate", new MainSubControlMsg("0"));
                controlTypeMap.put("btn_delete", new MainSubControlMsg("2"));
                controlTypeMap.put("delete_catalog_comfirm", new MainSubControlMsg("2"));
                break;
            }
            case "eb_rulemanage5": {
                controlTypeMap.put("barsave", new MainSubControlMsg("1"));
                controlTypeMap.put("btn_release", new MainSubControlMsg("1"));
                controlTypeMap.put("btn_delete_rule", new MainSubControlMsg("2"));
                controlTypeMap.put("btn_cancel_release", new MainSubControlMsg("1"));
                controlTypeMap.put("btn_edit_rule", new MainSubControlMsg("1"));
                break;
            }
            default:
                break;
        }
        return controlTypeMap;
    }

    /**
     * Chooses the data entity the control applies to. Tree and catalog deletes point to the
     * category entities. For example, on the variable manager "bar_del" gives eb_dimensionvariable
     * while "btn_del" gives eb_periodvariable. The rule manager and unlisted forms use the
     * interface default.
     */
    @Override
    public String getDataMeta(String controlType) {
        switch (getBaseNameByView(this.getView())) {
            case "eb_bizrulegrouplist2":
                return "eb_bizruleset";
            case "epm_variablemanager":
                if (StringUtils.equals(controlType, "bar_del") || StringUtils.equals(controlType, "dimensionDelete")) {
                    return "eb_dimensionvariable";
                }
                return "eb_periodvariable";
            case "eb_templatelist":
                if (StringUtils.equals(controlType, "btn_delete") || StringUtils.equals(controlType, "delete_catalog_comfirm")) {
                    return "eb_templatecatalog";
                }
                return "eb_templateentity";
            case "eb_businessmodellist":
                return "eb_businessmodel";
            case "eb_examinelist":
                if (StringUtils.equals("btndelete", controlType) || StringUtils.equals("confirmDeleteTreeNode", controlType)) {
                    return "eb_examinecategory";
                }
                return "eb_examine";
            default:
                return BgmdMainSubController.super.getDataMeta(controlType);
        }
    }

    /**
     * Returns false to block a delete. Each branch that finds nothing to check falls through to
     * the interface default at the end, not to true.
     */
    @Override
    public Boolean deleteValidate(ControlParam controlParam, String controlType) {
        switch (getBaseNameByView(getView())) {
            case "eb_bizrulegrouplist2": {
                // Rule groups may be deleted only when the quote check on the main model finds no
                // reference to any of the rule ids.
                Object[] ids = this.checkAllDataFromMainDeleteIds(controlParam);
                if (null != ids && ids.length > 0) {
                    Set<Long> set = new HashSet<>(16);
                    for (Object obj : ids) {
                        set.add(IDUtils.toLong(obj));
                    }
                    CheckQuote checkQuote = QuoteBuilder.build(getModelId(), 0L, set, MemberTypeEnum.RULE);
                    QuoteCheckResult check = QuoteRegDataCheck.get().checkQuoteResult(checkQuote);
                    return !check.isHasQuote();
                }
                break;
            }

            case "eb_businessmodellist": {
                // Maps each matching sub-model record id to its sub-model id. Main records are
                // matched to sub records through the main number key across all sub models of the
                // current model.
                Map<Long, Long> map = new HashMap<>(16);

                QFilter qFilter = new QFilter("id", "in", controlParam.getDeleteIds());
                DynamicObjectCollection mains = QueryServiceHelper.query(controlParam.getDataMete(), getMainNumberKey(), qFilter.toArray());
                if (CollectionUtils.isNotEmpty(mains)) {
                    Set<Long> subIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());
                    if (CollectionUtils.isNotEmpty(subIds)) {
                        Set<String> numbers = new HashSet<>(16);
                        mains.forEach(e -> numbers.add(e.getString(getMainNumberKey())));
                        QFilter allSubQFilter = new QFilter("model", "in", subIds);
                        allSubQFilter.and(getMainNumberKey(), "in", numbers);
                        // 初始数据可删除
                        allSubQFilter.and("syncstatus", "!=", " ");

                        DynamicObjectCollection subs = QueryServiceHelper.query(controlParam.getDataMete(), "id,model", allSubQFilter.toArray());
                        if (CollectionUtils.isNotEmpty(subs)) {
                            for (DynamicObject dynamicObject : subs) {
                                map.put(dynamicObject.getLong("id"), dynamicObject.getLong("model"));
                            }
                        }
                    }
                }

                // Each sub record is checked for references first and for control usage second;
                // the first non-empty message blocks the delete. If no sub records matched, the
                // default validation decides.
                if (map.size() > 0) {
                    Boolean result = true;
                    for (Map.Entry<Long, Long> entry : map.entrySet()) {
                        String msg = this.checkQuote(entry.getKey(), entry.getValue());
                        if (StringUtils.isNotEmpty(msg)) {
                            return false;
                        }
                        msg = this.checkControl(entry.getKey(), entry.getValue());
                        if (StringUtils.isNotEmpty(msg)) {
                            return false;
                        }
                    }
                    return result;
                }
                break;
            }
            case "epm_variablemanager": {
                Object[] idsVar = checkAllDataFromMainDeleteIds(controlParam);
                if (null != idsVar && idsVar.length > 0) {
                    Set<Long> set = new HashSet<>(16);
                    for (Object obj : idsVar) {
                        set.add(IDUtils.toLong(obj));
                    }
                    // 获取子模型id集合
                    Set<Long> subIdsDataSetList = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());
                    // The dimension is taken from a single matching variable. With no match the
                    // dimension id stays 0, and that value is passed to the quote check.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne(controlParam.getDataMete(), "dimension.id", new QFilter("id", "in", set).toArray());
                    long dimensionid = 0;
                    if (dynamicObject != null) {
                        dimensionid = dynamicObject.getLong("dimension.id");
                    }
                    // Any sub model that still references one of the variables blocks the delete;
                    // it is allowed only when every sub model is clear.
                    for (Long subModelId : subIdsDataSetList) {
                        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(subModelId, dimensionid, set, MemberTypeEnum.VARIABLE));
                        if (quote.isHasQuote()) {
                            return false;
                        }
                    }
                    return true;
                }
                break;
            }

            case "eb_templatelist": {
                Object[] idsTemp = checkAllDataFromMainDeleteIds(controlParam);
                if (null != idsTemp && idsTemp.length > 0) {
                    // checkIsReferenced shows its own tip before returning true, so the user sees
                    // why the delete was refused.
                    return !this.checkIsReferenced(idsTemp);
                }
                break;
            }
            default:
                break;
        }
        return BgmdMainSubController.super.deleteValidate(controlParam, controlType);
    }

    /**
     * Checks in order: tasks, rolling budget config, then template org or template user
     * permission. It stops at the first hit, shows one tip and returns true. The task tip lists
     * the distinct names of the referencing tasks. Null or empty input returns false without
     * querying.
     */
    private boolean checkIsReferenced(Object[] pks) {
        if (pks == null || pks.length == 0) {
            return false;
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_task", "name", new QFilter[]{new QFilter("entryentity.templateid", "in", pks)});
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("所选模板已被任务“%s”引用，不允许删除。", "BgTemplateListPlugin_16", "epm-eb-formplugin", new Object[]{dynamicObjects.stream().map(e -> e.getString("name")).collect(Collectors.toSet())}));
            return true;
        }
        if (QueryServiceHelper.exists("eb_rollconfig", new QFilter[]{new QFilter("rolltemplate.fbasedataid", "in", pks)})) {
            this.getView().showTipNotification(ResManager.loadKDString("所选模板已被滚动预算引用，不允许删除。", "BgTemplateListPlugin_40", "epm-eb-formplugin"));
            return true;
        }
        if (QueryServiceHelper.exists("eb_templateorg", new QFilter[]{new QFilter("template", "in", pks)})
                || QueryServiceHelper.exists("eb_templateuser_entity", new QFilter[]{new QFilter("templateid", "in", pks)})) {
            this.getView().showTipNotification(ResManager.loadKDString("模板已被编制方案或预算模板权限引用，不允许删除。", "BgTemplateListPlugin_42", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 业务模型是否被引用(包括数据集)
     */
    private String checkQuote(final Long bizModelId, final Long modelId) {
        // The member-quote check on the sub model comes first and its message is returned as is.
        // Otherwise the dataset check runs. An empty string means no reference, and the caller
        // blocks on any non-empty result.
        final QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(modelId, 0L, bizModelId, MemberTypeEnum.BUSINESS_MODEL));
        if (quote.isHasQuote()) {
            return quote.getMsg();
        }
        //判断是否被数据集引用
        String message = "";
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter datasetQf = new QFilter("businessmodel", "=", bizModelId);
        boolean quoteByDataset = QueryServiceHelper.exists("eb_dataset", new QFilter[]{modelQf, datasetQf});
        if (quoteByDataset) {
            message = ResManager.loadKDString("所选业务模型已被数据集引用，不允许删除。", "BusinessModelListPlugin_6", "epm-eb-formplugin");
        }
        return message;
    }

    /**
     * 控制版本、控制维度和维度匹配规则引用业务模型
     */
    private String checkControl(final Long bizModelId, final Long modelId) {
        // Returns the message of the first matching check, or "" if none match. Note the field
        // names differ: control version and the dimension match rule (through its entry path) use
        // bussmodel, while control dimension uses businessmodel.
        String message = "";
        //1、判断是否被控制版本引用
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter datasetQf = new QFilter("bussmodel", "=", bizModelId);
        boolean quoteByDataset = QueryServiceHelper.exists("eb_controlversion", new QFilter[]{modelQf, datasetQf});
        if (quoteByDataset) {
            message = ResManager.loadKDString("业务模型被“控制版本设置”引用，不允许删除。", "BusinessModelListPlugin_8", "epm-eb-formplugin");
            return message;
        }

        //2、判断是否被预算控制维度引用
        modelQf = new QFilter("model", "=", modelId);
        datasetQf = new QFilter("businessmodel", "=", bizModelId);
        quoteByDataset = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[]{modelQf, datasetQf});
        if (quoteByDataset) {
            message = ResManager.loadKDString("业务模型被“预算控制维度”引用，不允许删除。", "BusinessModelListPlugin_9", "epm-eb-formplugin");
            return message;
        }

        //3、维度匹配规则
        modelQf = new QFilter("model", "=", modelId);
        datasetQf = new QFilter("entryentity.subentryentity.bussmodel", "=", bizModelId);
        quoteByDataset = QueryServiceHelper.exists("eb_dimmaterule", new QFilter[]{modelQf, datasetQf});
        if (quoteByDataset) {
            message = ResManager.loadKDString("业务模型被“维度匹配规则”引用，不允许删除。", "BusinessModelListPlugin_10", "epm-eb-formplugin");
            return message;
        }
        return message;
    }

    @Override
    public Set<Long> getMainSubSelectRowIds(String controlType) {
        Set<Long> ids = new HashSet<>(16);
        // Returns the ids the control acts on. Tree deletes use the focused tree node, and row
        // actions use the selected grid or list rows.
        switch (this.getBaseNameByView(this.getView())) {
            case "epm_variablemanager": {
                if (StringUtils.equals(controlType, "bar_del") || StringUtils.equals(controlType, "dimensionDelete")) {
                    TreeView treeView = this.getControl(TREEVIEW);
                    String nodeId = treeView.getTreeState().getFocusNodeId();
                    if (StringUtils.isNotEmpty(nodeId)) {
                        ids.add(IDUtils.toLong(nodeId));
                    }
                    return ids;
                }
                // Non-dimension actions on the variable manager read the entry grid. Selected rows
                // [0,2] yield the "id" of entry rows 0 and 2, and no selection yields an empty
                // set.
                EntryGrid entryGrid = this.getControl(ENTRYENTITY);
                final int[] rows = entryGrid.getSelectRows();
                if (rows == null || rows.length == 0) {
                    return ids;
                }
                for (int i = 0; i < rows.length; i++) {
                    DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRYENTITY, rows[i]);
                    ids.add(rowObj.getLong("id"));
                }
                return ids;
            }
            case "eb_templatelist":
                if (StringUtils.equals("btn_delete", controlType) || StringUtils.equals("delete_catalog_comfirm", controlType)) {
                    TreeView treeView = this.getControl("templatecatalogtree");
                    String nodeId = treeView.getTreeState().getFocusNodeId();
                    if (StringUtils.isNotEmpty(nodeId)) {
                        ids.add(IDUtils.toLong(nodeId));
                    }
                    return ids;
                }
                // Template actions other than catalog deletes fall through to the interface
                // default.
                break;
            case "eb_examinelist":
                if (StringUtils.equals(controlType, "confirmDeleteTreeNode") || StringUtils.equals(controlType, "btndelete")) {
                    final TreeView treeView = this.getControl("examinegrouptree");
                    final String curNodeId = treeView.getTreeState().getFocusNodeId();
                    if (StringUtils.isNotEmpty(curNodeId)) {
                        ids.add(IDUtils.toLong(curNodeId));
                    }
                } else {
                    // Examine actions other than group-node deletes use the primary keys of the
                    // selected list rows.
                    final BillList list = (BillList) this.getControl("billlistap");
                    final ListSelectedRowCollection cards = list.getSelectedRows();
                    final Object[] selectIds = cards.getPrimaryKeyValues();
                    for (final Object selectId : selectIds) {
                        ids.add(IDUtils.toLong(selectId));
                    }
                }
                return ids;
            case "eb_rulemanage5":
                // The rule manager always returns exactly one id: the focused rule row id stored
                // in the page cache.
                ids.add(IDUtils.toLong(BgmdMainSubControlHelper.getInstance().getFocusBizRuleRowId(this.getPageCache())));
                return ids;
            default:
                break;
        }
        return BgmdMainSubController.super.getMainSubSelectRowIds(controlType);
    }

    @Override
    public QFilter getCustomQFilter(ControlParam controlParam, String controlType) {
        // Only the examine group-node delete confirmation gets a custom filter: records of the
        // control's model whose code is in the collected numbers. Any other case uses the
        // interface default.
        switch (getBaseNameByView(this.getView())) {
            case "eb_examinelist":
                if (StringUtils.equals(controlType, "confirmDeleteTreeNode")) {
                    QFilter qFilter = new QFilter("model", "=", controlParam.getModelId());
                    qFilter.and("code", "in", controlParam.getNumbers());
                    return qFilter;
                }
                break;
            default:
                break;
        }
        return BgmdMainSubController.super.getCustomQFilter(controlParam, controlType);
    }

}
