/*
 * Lets a user edit, for one structure bill, the title and content of a budget-control prompt
 * message for each message type, and save them to bgc_controlmessage records. On form creation, a
 * tree of placeholders is built from ControlMessageEnum, and the bill id is taken from the custom
 * params. The stored or default message is then loaded for the budget-not-enough type. Clicking a
 * leaf node inserts its "{number}" token at the text cursor. Saving checks every braced token
 * against the known numbers, asks for confirmation when unknown tokens appear, then updates or
 * creates one record per bill. All state between events lives in the page cache: bill id, tree,
 * placeholder list, title/content snapshots, the previous message type and the pressed button.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ControlMessageEnum;
import kd.epm.eb.common.enums.ControlMessageTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance fields. Every value needed across events is kept in the page cache under the
 * BILL and CACHE_ keys.
 */
public class ControlMessageSetPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    // 提示消息类型
    private static final String MESSAGE_TYPE = "messagetype";
    // 提示标题
    private static final String MESSAGE_TITLE = "messagetitle";
    //提示内容
    private static final String MESSAGE_CONTENT_TEXT = "text";
    // 提示消息内容
    private static final String MESSAGE_CONTENT = "messagecontent";
    // 恢复默认
    private static final String RESTORE_DEFAULT = "restoredefault";
    // 应用至其他结构单元
    private static final String APPLY_OTHER_BILL = "applyotherbill";
    // 树形控件
    private static final String TREE_VIEW_MESSAGE = "treeviewmessage";
    // 确定
    private static final String BTN_OK = "btnok";
    // 确定返回
    private static final String BTN_OK_BACK = "btnokback";
    // 缓存树形控件
    private static final String CACHE_TREE_VIEW_MESSAGE = "cache_tree_view_message";
    // 缓存提示字段列表
    private static final String CACHE_CONTROL_MESSAGE_LIST = "cache_control_message_list";
    // 提示标题原值
    private static final String CACHE_MESSAGE_TITLE = "cache_message_title";
    // 提示内容原值
    private static final String CACHE_MESSAGE_CONTENT = "cache_message_content";
    // 保存类型
    private static final String CACHE_SAVE_TYPE = "cache_save_type";
    //缓存旧值
    private static final String CACHE_OLD_DATA = "cache_old_data";

    /**
     * Used as the initial capacity of the lists and maps below, and as the search depth passed to
     * TreeNode.getTreeNode in treeNodeClick.
     */
    private static final int MAX_LEVEL = 16;

    /**
     * Key of the nested map, inside the client view state, that holds cursor positions per field.
     */
    private static final String FOCUS = "focus";

    /**
     * Callback id of the confirm shown when the title or content holds unknown placeholders;
     * answered in confirmCallBack.
     */
    private static final String SPECIAL_FIELD = "special_field";

    /**
     * Callback id of the confirm shown when the message type is switched while title or content
     * differ from the cached snapshot.
     */
    private static final String CHANGE_MESSAGE_TYPE = "change_message_type";

    /**
     * Used for several things: the custom param key, the page cache key of the current bill id,
     * the bill field of bgc_controlmessage, and the billtype value in the lookup filter.
     */
    private static final String BILL = "bill";

    /**
     * Applied to every language of the content when defaults are set; each braced part is a
     * placeholder name that saving checks against the tree's numbers.
     */
    private static final String DEFAULT_MESSAGE_CONTENT = "{entity.number} - {entity.name}，{account.number} - {account.name}，{userdefineddim.all}，{period.number} - {period.name}；";

    // 提示内容最大长度
    private static final int MESSAGE_CONTENT_MAX_LENGTH = 2000;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes the four buttons to click; the tree's node clicks go to treeNodeClick.
        addClickListeners(new String[]{RESTORE_DEFAULT, APPLY_OTHER_BILL, BTN_OK, BTN_OK_BACK});
        TreeView treeView = getView().getControl(TREE_VIEW_MESSAGE);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built first because it fills CACHE_CONTROL_MESSAGE_LIST, which saving later
        // needs to validate placeholders.
        initTreeViewMessage();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Without a bill param, nothing is loaded, and no bill id or title/content snapshot is put
        // into the page cache.
        if (params.get(BILL) != null) {
            Long bill = IDUtils.toLong(params.get(BILL));
            this.getPageCache().put(BILL, String.valueOf(bill));
            changeControlMessage(bill, ControlMessageTypeEnum.BUDGET_NOT_ENOUGH.getNumber());
        }
    }

    /**
     * Loads the record for this bill and message type into the form, or applies the defaults when
     * none exists. Afterwards it snapshots the title and content shown as JSON, so propertyChanged
     * can later tell whether the user edited them.
     */
    private void changeControlMessage(Long bill, String messageType) {
        QFilter qFilter = new QFilter(BILL, "=", bill);
        qFilter.and(new QFilter(MESSAGE_TYPE, "=", messageType));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bgc_controlmessage", "messagetype,messagetitle,messagecontent", qFilter.toArray());
        if (dynamicObject != null) {
            // hasL is true only when the multilingual table holds at least one row for this
            // record's id; processGLang uses it to decide whether to spread the GLang value.
            boolean hasL = false;
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid from t_eb_controlmessage_l", new Object[0]);
            sql.append(" where fid = ?", new Object[]{dynamicObject.getLong("id")});
            try (DataSet ds = DB.queryDataSet("queryHasL", BgBaseConstant.epm, sql)) {
                hasL = ds !=null && ds.hasNext();
            }
            //设置提示消息、提示标题、提示内容
            this.getModel().setValue(MESSAGE_TYPE, dynamicObject.getString(MESSAGE_TYPE));


            this.getModel().setValue(MESSAGE_TITLE, processGLang(dynamicObject.getLocaleString(MESSAGE_TITLE), hasL));
            this.getModel().setValue(MESSAGE_CONTENT_TEXT, processGLang(dynamicObject.getLocaleString(MESSAGE_CONTENT), hasL));
        } else {
            // 初始化提示标题，提示内容
            setDefaultControlMessage();
        }
        //缓存数据
        this.getPageCache().put(CACHE_MESSAGE_TITLE, JSONUtils.toString(this.getModel().getValue(MESSAGE_TITLE)));
        // Snapshot of the "text" model field, which maps to the entity's messagecontent field.
        this.getPageCache().put(CACHE_MESSAGE_CONTENT, JSONUtils.toString(this.getModel().getValue(MESSAGE_CONTENT_TEXT)));
    }

    /**
     * Returns the value unchanged when multilingual rows exist or no GLang entry is present.
     * Otherwise it copies the GLang text onto every language key of the default title, in place:
     * GLang="X" and default keys zh_CN, en_US give zh_CN="X", en_US="X". Null input is returned as
     * null.
     */
    private ILocaleString processGLang(ILocaleString localeString, boolean hasL) {
        if (hasL) {
            return localeString;
        }
        if (localeString != null && localeString.keySet().contains("GLang")) {
            String msg = localeString.get("GLang");
            ILocaleString basemsg = BgControlUtils.getDefaultMessageTitle();
            if (basemsg != null) {
                for (String key : basemsg.keySet()) {
                    localeString.put(key, msg);
                }
            }
        }
        return localeString;
    }

    /**
     * 树形控件数据初始化
     */
    private void initTreeViewMessage() {
        // The first enum constant becomes the root. A later constant is hung under its parent only
        // if that parent appeared earlier in declaration order; constants whose parent comes later
        // are left out of the tree. Even so, they stay in controlMessages.
        TreeNode rootLeft = null;
        // 树形控件最大层级为16
        // <id,treeNode>
        Map<String, TreeNode> allNode = new HashMap<>(MAX_LEVEL);
        // Numbers of every enum constant, tree-attached or not; getCheckResults accepts exactly
        // these as placeholder names.
        List<String> controlMessages = new ArrayList<>(MAX_LEVEL);
        for (ControlMessageEnum controlMessageEnum : ControlMessageEnum.values()) {
            controlMessages.add(controlMessageEnum.getNumber());
            TreeNode node = new TreeNode();
            node.setId(controlMessageEnum.getId());
            node.setText(controlMessageEnum.getName());
            node.setParentid(controlMessageEnum.getParentId());
            Map<String, String> data = new HashMap<>(MAX_LEVEL);
            data.put("name", controlMessageEnum.getName());
            data.put("number", controlMessageEnum.getNumber());
            data.put("id", controlMessageEnum.getId());
            node.setData(data);
            //  获取根节点
            if (rootLeft == null) {
                rootLeft = node;
            } else if (allNode.containsKey(node.getParentid())) {
                TreeNode parentNode = allNode.get(node.getParentid());
                if (parentNode.getChildren() == null) {
                    parentNode.setChildren(new ArrayList<>(MAX_LEVEL));
                }
                parentNode.getChildren().add(node);
            }
            // Registered after linking so later constants can find it as a parent by id.
            allNode.put(node.getId(), node);
        }
        // Only reached with an empty enum; then no tree and no placeholder list are cached, so
        // every placeholder will be reported as unknown on save.
        if (rootLeft == null) {
            return;
        }
        // Serialized with its nested children so treeNodeClick can rebuild the whole tree and look
        // up clicked nodes from the cache.
        this.getPageCache().put(CACHE_TREE_VIEW_MESSAGE, SerializationUtils.toJsonString(rootLeft));
        this.getPageCache().put(CACHE_CONTROL_MESSAGE_LIST, SerializationUtils.toJsonString(controlMessages));
        TreeView treeView = getView().getControl(TREE_VIEW_MESSAGE);
        // Clears the control before adding the root, then expands it so the first level is
        // visible.
        treeView.deleteAllNodes();
        treeView.updateNode(rootLeft);
        treeView.addNode(rootLeft);
        treeView.expand(rootLeft.getId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only messagetype is handled; other property changes fall through.
        String prop = e.getProperty().getName();
        switch (prop) {
            // 切换提示类型
            case MESSAGE_TYPE:
                // The old type is cached before any check, so a cancelled confirm can put it back
                // through setOldData.
                setDataToPageCache(e);
                // Compares the JSON of the current title and content with the snapshots taken at
                // load or last save. If both match, the record for the new type is loaded at once;
                // otherwise the user must confirm that the edits will be lost.
                if (StringUtils.equals(this.getPageCache().get(CACHE_MESSAGE_TITLE), JSONUtils.toString(this.getModel().getValue(MESSAGE_TITLE)))
                        && StringUtils.equals(this.getPageCache().get(CACHE_MESSAGE_CONTENT), JSONUtils.toString(this.getModel().getValue(MESSAGE_CONTENT_TEXT)))) {
                    Long bill = Long.valueOf(this.getPageCache().get(BILL));
                    String messageType = String.valueOf(this.getModel().getValue(MESSAGE_TYPE));
                    changeControlMessage(bill, messageType);
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("数据已变化，请确认是否切换提示类型。", "ControlMessageSetPlugin_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHANGE_MESSAGE_TYPE, this));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Uses only the first change entry. A null old value leaves any previously cached value in
     * place.
     */
    private void setDataToPageCache(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet[0].getOldValue() != null) {
            this.getPageCache().put(CACHE_OLD_DATA, changeSet[0].getOldValue().toString());
        }
    }

    /**
     * 设置初始值
     *
     * @param key 属性标识
     */
    private void setOldData(String key) {
        // Puts the cached old value back in init mode and refreshes the field's view explicitly;
        // when nothing was cached, only the view refresh happens.
        this.getModel().beginInit();
        String oldData = this.getPageCache().get(CACHE_OLD_DATA);
        if (oldData != null) {
            this.getModel().setValue(key, oldData);
        }
        this.getView().updateView(key);
        this.getModel().endInit();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Both OK buttons share saveControlMessage; the key decides whether the form closes after
        // saving.
        switch (key) {
            case BTN_OK:
            case BTN_OK_BACK:
                saveControlMessage(key);
                break;
            case RESTORE_DEFAULT:
                setDefaultControlMessage();
                break;
            case APPLY_OTHER_BILL:
                openApplyOtherBill();
                break;
            default:
                break;
        }
    }

    /**
     * 保存
     *
     * @param key 按钮
     */
    private void saveControlMessage(String key) {
        // Cached because, when the unknown-placeholder confirm is shown, saving continues in
        // confirmCallBack, which must still know which button was pressed.
        this.getPageCache().put(CACHE_SAVE_TYPE, key);
        List<String> controlMessageList = getControlMessageList();
        IDataModel model = this.getModel();
        ILocaleString messageTitle = (ILocaleString) model.getValue(MESSAGE_TITLE);
        StringBuilder checkResultSb = new StringBuilder();
        // 提示标题
        List<String> checkResultsTitle = getCheckResults(controlMessageList, messageTitle);
        if (CollectionUtils.isNotEmpty(checkResultsTitle)) {
            checkResultSb.append(ResManager.loadResFormat("提示标题输入的关键字：%1。", "ControlMessageSetPlugin_1", "epm-eb-formplugin", StringUtils.join(checkResultsTitle, "、")));
        }
        // 提示内容
        ILocaleString messageContent = (ILocaleString) model.getValue(MESSAGE_CONTENT_TEXT);
        List<String> checkResultsContent = getCheckResults(controlMessageList, messageContent);
        if (CollectionUtils.isNotEmpty(checkResultsContent)) {
            checkResultSb.append(ResManager.loadResFormat("提示内容输入的关键字：%1。", "ControlMessageSetPlugin_2", "epm-eb-formplugin", StringUtils.join(checkResultsContent, "、")));
        }

        // Unknown tokens defer saving to the SPECIAL_FIELD confirm; the message lists title and
        // content tokens separately, joined with "、".
        if (checkResultSb.length() > 0) {
            checkResultSb.append(ResManager.loadKDString("系统无法识别，请确认是否按文本处理。", "ControlMessageSetPlugin_3", "epm-eb-formplugin", new Object[0]));
            this.getView().showConfirm(checkResultSb.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SPECIAL_FIELD, this));
        } else {
            // Only the current bill is written here; other bills are added through the
            // apply-to-other-bills lookup.
            List<Long> bills = getCurBills();
            boolean saveSuccess = saveData(bills);
            if (saveSuccess) {
                //记录操作日志
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, null,
                        new MultiLangEnumBridge("保存", "BillFieldAddPlugin_18", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("保存成功", "BillFieldAddPlugin_15", "epm-eb-formplugin"), null);
            }
            // A failed save keeps the form open even for btnokback.
            if (saveSuccess && BTN_OK_BACK.equals(key)) {
                this.getView().returnDataToParent("success");
                this.getView().close();
            }
        }
    }

    @NotNull
    private List<String> getCheckResults(List<String> controlMessageList, ILocaleString textFieldKey) {
        if (textFieldKey == null) {
            return new ArrayList<>(MAX_LEVEL);
        }
        List<String> checkResults = new ArrayList<>(MAX_LEVEL);
        for (Map.Entry<String, String> entry : textFieldKey.entrySet()) {
            String[] strings = org.apache.commons.lang3.StringUtils.substringsBetween(entry.getValue(), "{", "}");
            if (strings == null) {
                continue;
            }
            for (String string : strings) {
                if (!controlMessageList.contains(string)) {
                    checkResults.add("{" + string + "}");
                }
            }
        }
        return checkResults;
    }

    /**
     * 恢复默认
     */
    private void setDefaultControlMessage() {
        // Fills the default content into the base value and into every language key the default
        // title has. With a null title, only the constructor's value is set. The page cache
        // snapshots are not refreshed, so a type switch after restoring defaults usually asks for
        // confirmation.
        ILocaleString title = BgControlUtils.getDefaultMessageTitle();
        this.getModel().setValue(MESSAGE_TITLE, title);
        ILocaleString ls = new LocaleString(
                DEFAULT_MESSAGE_CONTENT);
        // 为标题的每种语言设置默认内容
        if (title != null) {
            for (String local : title.keySet()) {
                ls.put(local, DEFAULT_MESSAGE_CONTENT);
            }
        }
        this.getModel().setValue(MESSAGE_CONTENT_TEXT, ls);
    }

    /**
     * 应用至其他结构单元
     */
    private void openApplyOtherBill() {
        // Opens a modal lookup list of eb_structofbill rows whose billtype is "bill", excluding
        // the current bill and sorted by parent then number. The selection comes back in
        // closedCallBack under APPLY_OTHER_BILL.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("eb_structofbill");
        showParameter.setLookUp(Boolean.TRUE);
        CloseCallBack closeCallBack = new CloseCallBack(this, APPLY_OTHER_BILL);
        showParameter.setCloseCallBack(closeCallBack);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("780");
        styleCss.setHeight("600");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        Long bill = Long.valueOf(this.getPageCache().get(BILL));
        List<QFilter> qFilterList = new ArrayList<>(MAX_LEVEL);
        qFilterList.add(new QFilter("id", "not in", bill));
        qFilterList.add(new QFilter("billtype", "=", BILL));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "parent,number"));
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only leaf nodes insert a token. Nodes with children do nothing.
        TreeNodeClickListener.super.treeNodeClick(evt);
        String nodeId = String.valueOf(evt.getNodeId());
        TreeNode rootNode = getRootNode();
        if (StringUtils.isNotEmpty(nodeId) && rootNode != null) {
            TreeNode selectedNode = rootNode.getTreeNode(nodeId, MAX_LEVEL);
            if (selectedNode != null && CollectionUtils.isEmpty(selectedNode.getChildren())) {
                Map<String, String> data = (Map<String, String>) selectedNode.getData();
                String number = data.get("number");
                StringBuilder appendSb = new StringBuilder();
                appendSb.append("{").append(number).append("}");
                IDataModel model = this.getModel();
                String messageContent = String.valueOf(model.getValue(MESSAGE_CONTENT_TEXT));
                // Cursor position reported by the client; when none is reported, the end of the
                // text is used.
                int cursorFocusIndex = getCursorFocusIndex(getView(), TREE_VIEW_MESSAGE, MESSAGE_CONTENT_TEXT);
                if (cursorFocusIndex > messageContent.length()) {
                    cursorFocusIndex = messageContent.length();
                }
                String postText = messageContent.substring(cursorFocusIndex);
                // 光标位于关键字内部时，移动到关键字之后再插入
                if (postText.indexOf("{") > postText.indexOf("}") || (!postText.contains("{") && postText.contains("}"))){
                    cursorFocusIndex += (postText.indexOf("}") + 1);
                    postText = messageContent.substring(cursorFocusIndex);
                }
                String preText = messageContent.substring(0, cursorFocusIndex);
                StringBuilder showText = new StringBuilder().append(preText).append(appendSb).append(postText);
                ILocaleString ls = (ILocaleString) model.getValue(MESSAGE_CONTENT_TEXT);
                if (ls != null) {
                    // Only the current language's value is replaced; other languages keep their
                    // text.
                    ls.setLocaleValue(showText.toString());
                }
                model.setValue(MESSAGE_CONTENT_TEXT, ls);
                Map<String, Object> cursorMap = new HashMap<>(MAX_LEVEL);
                // Places the client cursor right after the inserted token, e.g. 6 plus the length
                // 15 of "{period.number}" gives 21.
                cursorMap.put("cursorIndex", cursorFocusIndex + appendSb.length());
                cursorMap.put("ctrlKey", MESSAGE_CONTENT_TEXT);
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.addAction("setTextareaCursorPosition", cursorMap);
            }
        }
    }

    /**
     * Returns null when the tree was never cached, which makes treeNodeClick ignore clicks.
     */
    private TreeNode getRootNode() {
        String treeCache = this.getPageCache().get(CACHE_TREE_VIEW_MESSAGE);
        return StringUtils.isNotEmpty(treeCache) ? (TreeNode) SerializationUtils.fromJsonString(treeCache, TreeNode.class) : null;
    }

    private List<String> getControlMessageList() {
        String listCache = this.getPageCache().get(CACHE_CONTROL_MESSAGE_LIST);
        // A missing cache yields an empty list, so every placeholder would be reported as unknown.
        return StringUtils.isNotEmpty(listCache) ? SerializationUtils.fromJsonStringToList(listCache, String.class) : new ArrayList<>(MAX_LEVEL);
    }


    /**
     * Starts at the text length, i.e. the end. It then reads the view state posted under
     * buttonKey. If that map has a "focus" submap, an Integer entry for the field there wins.
     * Otherwise a direct entry for the field is used. Non-map state keeps the default.
     */
    private int getCursorFocusIndex(IFormView view, String buttonKey, String textFieldKey) {
        String textValue = String.valueOf(view.getModel().getValue(textFieldKey));
        int cursorIndex = StringUtils.isEmpty(textValue) ? 0 : textValue.length();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Object listPostData = proxy.getViewState(buttonKey);
        if (listPostData instanceof Map) {
            Map map = (Map) listPostData;
            if (map.get(FOCUS) != null) {
                Map focus = (Map) map.get(FOCUS);
                if (focus.get(textFieldKey) != null && focus.get(textFieldKey) instanceof  Integer) {
                    cursorIndex = (Integer) focus.get(textFieldKey);
                }
            } else {
                if (map.get(textFieldKey) != null) {
                    cursorIndex = (Integer) map.get(textFieldKey);
                }
            }
        }
        return cursorIndex;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case SPECIAL_FIELD:
                // Yes saves without re-checking placeholders, closing only when the cached button
                // was btnokback; any other answer leaves the form unchanged.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    List<Long> bills = getCurBills();
                    boolean saveSuccess = saveData(bills);
                    if (saveSuccess && BTN_OK_BACK.equals(this.getPageCache().get(CACHE_SAVE_TYPE))) {
                        this.getView().returnDataToParent("success");
                        this.getView().close();
                    }
                }
                break;
            case CHANGE_MESSAGE_TYPE:
                // Yes reloads the record for the newly chosen type, discarding edits; any other
                // answer reverts the type field to the cached previous value.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    Long bill = Long.valueOf(this.getPageCache().get(BILL));
                    String messageType = String.valueOf(this.getModel().getValue(MESSAGE_TYPE));
                    changeControlMessage(bill, messageType);
                } else {
                    setOldData(MESSAGE_TYPE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Acts only on the lookup's close when rows were actually returned. The current bill plus
        // each selected bill then gets the form's title and content, with no placeholder check.
        if (APPLY_OTHER_BILL.equals(actionId) && closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            List<Long> bills = getCurBills();
            for (ListSelectedRow selectedRow : returnData) {
                bills.add(IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
            }
            saveData(bills);
        }
    }

    @NotNull
    private List<Long> getCurBills() {
        Long bill = Long.valueOf(this.getPageCache().get(BILL));
        List<Long> bills = new ArrayList<>(MAX_LEVEL);
        bills.add(bill);
        return bills;
    }

    /**
     * Rejects a null content or an empty current-language value, and any language value over 2000
     * characters. It then updates existing records for the given bills and the current type,
     * creates records for the rest, and refreshes the snapshots. The bills list is modified.
     */
    private boolean saveData(List<Long> bills) {
        ILocaleString messageContent = (ILocaleString) this.getModel().getValue(MESSAGE_CONTENT_TEXT);
        if (messageContent == null || StringUtils.isEmpty(messageContent.getLocaleValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写提示内容。", "ControlMessageSetPlugin_6", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        for (Map.Entry<String, String> entry : messageContent.entrySet()) {
            if (entry.getValue() != null && entry.getValue().length() > MESSAGE_CONTENT_MAX_LENGTH) {
                this.getView().showTipNotification(ResManager.loadKDString("提示内容超出最大限制长度2000。", "ControlMessageSetPlugin_7", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }
        // The filter uses the type chosen on the form, so records of other types for the same
        // bills are untouched.
        QFilter qFilter = new QFilter(BILL, "in", bills);
        qFilter.and(new QFilter(MESSAGE_TYPE, "=", this.getModel().getValue(MESSAGE_TYPE)));
        List<DynamicObject> dynamicObjectListold = new ArrayList<>(bills.size());
        List<DynamicObject> dynamicObjectListnew = new ArrayList<>(bills.size());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bgc_controlmessage", "bill,messagetype,messagetitle,messagecontent", qFilter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject.getDynamicObject(BILL) != null) {
                // Drops bills that already have a record. Example: bills [1,2,3] with a stored
                // record for 2 leaves [1,3], and only those get new records.
                bills.removeIf(e -> e.equals(dynamicObject.getDynamicObject(BILL).getLong("id")));
                setControlMessageField(dynamicObject);
                dynamicObjectListold.add(dynamicObject);
            }
        }
        for (Long bill : bills) {
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bgc_controlmessage");
            // New records get a global id before saving; the bill field is set from the raw id.
            newDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
            newDynamicObject.set("bill", bill);
            setControlMessageField(newDynamicObject);
            dynamicObjectListnew.add(newDynamicObject);
        }
        if (!dynamicObjectListold.isEmpty()) {
            SaveServiceHelper.save(dynamicObjectListold.toArray(new DynamicObject[0]));
        }
        if (!dynamicObjectListnew.isEmpty()) {
            SaveServiceHelper.save(dynamicObjectListnew.toArray(new DynamicObject[0]));
        }
        //重置缓存
        this.getPageCache().put(CACHE_MESSAGE_TITLE, JSONUtils.toString(this.getModel().getValue(MESSAGE_TITLE)));
        this.getPageCache().put(CACHE_MESSAGE_CONTENT, JSONUtils.toString(messageContent));
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ControlMessageSetPlugin_4", "epm-eb-formplugin", new Object[0]));
        return true;
    }

    /**
     * Copies the form's type, title and "text" field onto the record; "text" is stored in the
     * entity's messagecontent field.
     */
    private void setControlMessageField(DynamicObject newDynamicObject) {
        newDynamicObject.set(MESSAGE_TYPE, this.getModel().getValue(MESSAGE_TYPE));
        newDynamicObject.set(MESSAGE_TITLE, this.getModel().getValue(MESSAGE_TITLE));
        newDynamicObject.set(MESSAGE_CONTENT, this.getModel().getValue(MESSAGE_CONTENT_TEXT));
    }
}
