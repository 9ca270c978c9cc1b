/*
 * Edits the task reminder message stored per model in eb_task_msg_reminder. On new data it builds
 * a keyword tree from BgTaskMessageEnum, puts that tree and the list of keyword numbers in the
 * page cache, and loads the saved message for the model named in the parentParamsValues custom
 * parameter, or the default message. Clicking a leaf node inserts "{number}" at the text area
 * cursor, up to 2000 characters in total. Saving checks each {...} token against the cached
 * keywords; unknown tokens open a confirm dialog, and its callback reads the cached button key to
 * choose between save only and save and close.
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @className: BgTaskPersonRemindEditPlugin
 * @description: 提醒人员设置
 */
public class BgTaskPersonRemindEditPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    /**
     * Form field key of the text area; MESSAGE_CONTENT below is the field on the
     * eb_task_msg_reminder record.
     */
    private static final String MESSAGE_CONTENT_TEXT = "text";
    /** 提示内容 */
    private static final String MESSAGE_CONTENT = "messagecontent";
    /** 恢复默认 */
    private static final String RESTORE_DEFAULT = "restoredefault";
    /** 动态表单信息树 变量key */
    private static final String TREE_VIEW_MESSAGE = "treeviewmessage";
    /** 确定 */
    private static final String BTN_OK = "btnok";
    /** 确定并返回 */
    private static final String BTN_OK_BACK = "btnokback";
    /** 动态表单信息树 缓存key */
    private static final String CACHE_TREE_VIEW_MESSAGE = "cache_tree_view_message";
    /** 提示内容关键字列表 缓存key */
    private static final String CACHE_CONTROL_MESSAGE_LIST = "cache_control_message_list";
    /** 保存按钮类型 缓存key */
    private static final String CACHE_SAVE_TYPE = "cache_save_type";
    /** 查找树节点的最大层级 */
    private static final int MAX_LEVEL = 16;
    /**
     * Key in the client view state for a map of cursor positions keyed by field.
     */
    private static final String FOCUS = "focus";
    /**
     * Callback id of the confirm dialog shown for unrecognised keywords.
     */
    private static final String SPECIAL_FIELD = "special_field";
    /** 提醒人员 */
    private static final String RECIPIENT = "recipient";
    /**
     * Parsed from the parent's JSON parameter; only the first entry's modelId is read.
     */
    private List<Map<String, String>> parentParamsValues = new ArrayList<Map<String,String>>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(RESTORE_DEFAULT, BTN_OK, BTN_OK_BACK, RECIPIENT,"datetiming");
        TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW_MESSAGE);
        // Registers this plugin so treeNodeClick runs when a node of the keyword tree is clicked.
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the tree first so the page cache entries used by treeNodeClick and
        // saveControlMessage exist.
        initTreeViewMessage();
        String json2 = this.getView().getFormShowParameter().getCustomParam("parentParamsValues");
        parentParamsValues = JSON.parseObject(json2, new TypeReference<List<Map<String,String>>>(){});
        // Needs a non-empty list whose first entry has a modelId that parses as a long.
        Long modelid = Long.valueOf(parentParamsValues.get(0).get("modelId"));
        QFilter qFilters = new QFilter("model", "=", modelid);
        DynamicObject d = BusinessDataServiceHelper.loadSingle("eb_task_msg_reminder", "id,model,messagecontent", qFilters.toArray());
        if(d != null){
            ILocaleString localeString = d.getLocaleString(MESSAGE_CONTENT);
            // When a general-language value exists but the current locale has none, the string
            // form is copied into the current locale.
            if (Objects.nonNull(localeString.get("GLang")) && Objects.isNull(localeString.getLocaleValue())) {
                localeString.setLocaleValue(localeString.toString());
            }
            this.getModel().setValue(MESSAGE_CONTENT_TEXT,localeString);
        }
        else{
            // No record for this model yet, so the text starts from the default message.
            this.getModel().setValue(MESSAGE_CONTENT_TEXT,BgTaskPersonRemindNewPlugin.getDefaultMessage());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
            case BTN_OK_BACK:
                saveControlMessage(key);
                break;
            case RESTORE_DEFAULT:
                setDefaultControlMessage();
                break;
            // Returns "success" to the parent and closes, then falls through to default.
            case "btncancel":
                setParentMessage();
            default:
                break;
        }
    }


    /**
     * 关闭时，传递参数给父界面
     */
    public void setParentMessage() {
        // Returns the data before closing so the parent's close callback receives it.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }




    private void setDefaultControlMessage() {
        this.getModel().setValue(MESSAGE_CONTENT_TEXT, BgTaskPersonRemindNewPlugin.getDefaultMessage());
    }




    /**
     * 初始化动态表单信息树
     */
    private void initTreeViewMessage() {
        // Enum values are read in declaration order: the first becomes the root, and a later value
        // is attached only if its parent id belongs to an earlier value, so a value listed before
        // its parent stays out of the tree. Example: A, then B and C with parent A gives root A
        // with children B and C.
        TreeNode rootLeft = null;
        Map<String, TreeNode> allNode = new HashMap<>(16);
        List<String> controlMessages = new ArrayList<>(16);
        for (BgTaskMessageEnum controlMessageEnum : BgTaskMessageEnum.values()) {
            // Every enum number is a valid keyword, including the root and nodes with children.
            controlMessages.add(controlMessageEnum.getNumber());
            TreeNode node = new TreeNode();
            node.setId(controlMessageEnum.getId());
            node.setText(controlMessageEnum.getName());
            node.setParentid(controlMessageEnum.getParentId());
            Map<String, String> data = new HashMap<>(16);
            data.put("name", controlMessageEnum.getName());
            data.put("number", controlMessageEnum.getNumber());
            data.put("id", controlMessageEnum.getId());
            node.setData(data);
            if (rootLeft == null) {
                rootLeft = node;
            } else if (allNode.containsKey(node.getParentid())) {
                TreeNode parentNode = allNode.get(node.getParentid());
                if (parentNode.getChildren() == null) {
                    parentNode.setChildren(new ArrayList<>(16));
                }
                parentNode.getChildren().add(node);
            }
            allNode.put(node.getId(), node);
        }
        if (rootLeft == null) {
            return;
        }
        // Later requests read these back through getRootNode and getControlMessageList.
        this.getPageCache().put(CACHE_TREE_VIEW_MESSAGE, SerializationUtils.toJsonString(rootLeft));
        this.getPageCache().put(CACHE_CONTROL_MESSAGE_LIST, SerializationUtils.toJsonString(controlMessages));
        TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW_MESSAGE);
        // Clears old nodes, adds the root with its children, and expands the root.
        treeView.deleteAllNodes();
        treeView.updateNode(rootLeft);
        treeView.addNode(rootLeft);
        treeView.expand(rootLeft.getId());
    }

    private TreeNode getRootNode() {
        String treeCache = this.getPageCache().get(CACHE_TREE_VIEW_MESSAGE);
        // Returns null when no tree was cached.
        return StringUtils.isNotEmpty(treeCache) ? (TreeNode) SerializationUtils.fromJsonString(treeCache, TreeNode.class) : null;
    }

    /**
     * 获取光标位置
     *
     * @param view         当前界面
     * @param buttonKey    树控件
     * @param textFieldKey 文本框
     * @return 光标位置，无法获取时为提示内容末端位置
     */
    private int getCursorFocusIndex(IFormView view, String buttonKey, String textFieldKey) {
        String textValue = String.valueOf(view.getModel().getValue(textFieldKey));
        // Fallback is the end of the current text.
        int cursorIndex = StringUtils.isEmpty(textValue) ? 0 : textValue.length();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // The tree control's view state holds the position either in a nested focus map or
        // directly under the text field key; the nested map wins when present, and its value is
        // used only if it is an Integer.
        Object listPostData = proxy.getViewState(buttonKey);
        if (listPostData instanceof Map) {
            Map map = (Map) listPostData;
            if (map.get(FOCUS) != null) {
                Map focus = (Map) map.get(FOCUS);
                if (focus.get(textFieldKey) != null && (focus.get(textFieldKey) instanceof Integer)) {
                    cursorIndex = (int) focus.get(textFieldKey);
                }
            } else if (map.get(textFieldKey) != null) {
                cursorIndex = (int) map.get(textFieldKey);
            }
        }
        return cursorIndex;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        String nodeId = String.valueOf(evt.getNodeId());
        TreeNode rootNode = getRootNode();
        // Stops when there is no node id or no cached tree.
        if (!StringUtils.isNotEmpty(nodeId) || rootNode == null) {
            return;
        }
        TreeNode selectedNode = rootNode.getTreeNode(nodeId, MAX_LEVEL);
        // Only leaf nodes insert a keyword; clicks on nodes with children do nothing.
        if (selectedNode == null || !CollectionUtils.isEmpty(selectedNode.getChildren())) {
            return;
        }
        Map<String, String> data = (Map<String, String>) selectedNode.getData();
        String number = data.get("number");
        StringBuilder appendSb = new StringBuilder();
        appendSb.append("{").append(number).append("}");
        IDataModel model = this.getModel();
        // The field holds a locale string, so this text is its string form.
        String messageContent = String.valueOf(model.getValue(MESSAGE_CONTENT_TEXT));
        int cursorFocusIndex = getCursorFocusIndex(this.getView(), TREE_VIEW_MESSAGE, MESSAGE_CONTENT_TEXT);
        String postText = messageContent.substring(cursorFocusIndex);
        // A "}" before any "{" after the cursor means the cursor sits inside a token, so it moves
        // past that "}". Example: text "a{xy}b" with cursor 3 gives postText "y}b", no "{", "}" at
        // 1, so the cursor becomes 3+1+1=5 and the keyword goes after "a{xy}".
        if (postText.indexOf("{") > postText.indexOf("}") || (!postText.contains("{") && postText.contains("}"))) {
            cursorFocusIndex += postText.indexOf("}") + 1;
            postText = messageContent.substring(cursorFocusIndex);
        }
        String preText = messageContent.substring(0, cursorFocusIndex);
        StringBuilder showText = new StringBuilder().append(preText).append(appendSb).append(postText);
        // The combined text must stay within 2000 characters; otherwise a tip is shown and the
        // field is left unchanged.
        if (showText.length() <= 2000){
            ILocaleString ls = (ILocaleString)model.getValue(MESSAGE_CONTENT_TEXT);
            if (ls != null){
                // Changes only the current-locale value of the existing locale string, so other
                // languages keep their text.
                ls.setLocaleValue(showText.toString());
            }
            model.setValue(MESSAGE_CONTENT_TEXT, ls);
            Map<String, Object> cursorMap = new HashMap<>(16);
            // Puts the client cursor right after the inserted token, e.g. index 5 plus the length
            // of "{number}".
            cursorMap.put("cursorIndex", cursorFocusIndex + appendSb.length());
            cursorMap.put("ctrlKey", MESSAGE_CONTENT_TEXT);
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.addAction("setTextareaCursorPosition", cursorMap);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("提示内容长度不能超过2000！","BgTaskPersonRemindEditPlugin_1","epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 保存控件提示内容信息
     */
    private boolean saveControlMessage(String key) {
        boolean result = false;
        // Remembers which button was pressed so confirmCallBack can finish the same action after
        // the dialog.
        this.getPageCache().put(CACHE_SAVE_TYPE, key);
        // 截取 {} 里面的关键字，校验是否系统可识别
        List<String> controlMessageList = getControlMessageList();
        IDataModel model = this.getModel();
        StringBuilder checkResultSb = new StringBuilder();
        String messageContent = String.valueOf(model.getValue(MESSAGE_CONTENT_TEXT));
        // Collects every {...} token that is not a known keyword number.
        List<String> checkResultsContent = getCheckResults(controlMessageList, messageContent);
        if (CollectionUtils.isNotEmpty(checkResultsContent)) {
            checkResultSb.append(ResManager.loadResFormat(
                    "提示内容输入的关键字：%1。", "ControlMessageSetPlugin_2", "epm-eb-formplugin",
                    StringUtils.join(checkResultsContent, "、")));
        }
        if (checkResultSb.length() > 0) {
            checkResultSb.append(ResManager.loadKDString("系统无法识别，请确认是否按文本处理。", "ControlMessageSetPlugin_3", "epm-eb-formplugin", new Object[0])

            );
            // 弹出确认弹框
            this.getView().showConfirm(checkResultSb.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SPECIAL_FIELD, this));
        } else {
            // All tokens are known, so it saves at once and closes only for the OK-and-back
            // button.
            saveMessage();
            if (BTN_OK_BACK.equals(key)) {
                this.getView().returnDataToParent("success");
                this.getView().close();
            }
            result = true;
        }
        return result;
    }

    private void saveMessage(){
        String json2 = this.getView().getFormShowParameter().getCustomParam("parentParamsValues");
        // Reparses the model id from the custom parameter instead of relying on the field set
        // earlier.
        parentParamsValues = JSON.parseObject(json2, new TypeReference<List<Map<String,String>>>(){});
        Long modelid = Long.valueOf(parentParamsValues.get(0).get("modelId"));
        // The field value is saved as it is, so every language text of the message content is
        // stored.
        Object messageContent = this.getModel().getValue(MESSAGE_CONTENT_TEXT);
        QFilter qFilters = new QFilter("model", "=", modelid);
        // Updates the model's record if one exists, otherwise creates it with this model id.
        DynamicObject d = BusinessDataServiceHelper.loadSingle("eb_task_msg_reminder", "id,model,messagecontent", qFilters.toArray());
        if(d == null){
            d = BusinessDataServiceHelper.newDynamicObject("eb_task_msg_reminder");
            d.set(MESSAGE_CONTENT,messageContent);
            d.set("model",modelid);
            SaveServiceHelper.save(new DynamicObject[]{d});
        }
        else{
            d.set(MESSAGE_CONTENT,messageContent);
            SaveServiceHelper.update(d);
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BgTaskDispatchPlugin_55", "epm-eb-formplugin", new Object[0]));
    }




    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case SPECIAL_FIELD:
                // Acts only on a Yes result; any other result leaves the message unsaved and the
                // form open.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // The cached key from saveControlMessage decides whether to save only or save
                    // and close.
                    if (BTN_OK.equals(this.getPageCache().get(CACHE_SAVE_TYPE))) {
                        saveMessage();
                    }
                    if (BTN_OK_BACK.equals(this.getPageCache().get(CACHE_SAVE_TYPE))) {
                        saveMessage();
                        this.setParentMessage();
                    }
                }
            default:
                break;
        }
    }

    private List<String> getCheckResults(List<String> controlMessageList, String textFieldKey) {
        // Returns null when the text has no {...} pair, giving an empty result. Example: "Hi {a}
        // {zz}" with keywords [a] yields ["{zz}"].
        String[] strings = org.apache.commons.lang3.StringUtils.substringsBetween(textFieldKey, "{", "}");
        if (strings == null) {
            return new ArrayList<>(16);
        }
        List<String> checkResults = new ArrayList<>(strings.length);
        for (String string : strings) {
            if (!controlMessageList.contains(string)) {
                // Braces are put back so the warning shows the token as typed.
                checkResults.add("{" + string + "}");
            }
        }
        return checkResults;
    }

    private List<String> getControlMessageList() {
        String listCache = this.getPageCache().get(CACHE_CONTROL_MESSAGE_LIST);
        // With no cached list every token is reported as unrecognised.
        return StringUtils.isNotEmpty(listCache) ? SerializationUtils.fromJsonStringToList(listCache, String.class)
                : new ArrayList<>(16);
    }
}
