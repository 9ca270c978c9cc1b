/*
 * Edits a warning message text in a dialog and offers a tree of placeholders to insert into it.
 * When new data is created, the tree is rebuilt from a Base64-serialized TreeNode that the parent
 * view keeps in its page cache. The "text" field is seeded from the "warnningmsg" form parameter.
 * Clicking a leaf node inserts "{data}" at the client cursor and asks the client to move the
 * cursor past it. The OK button rejects text over 2000 characters; otherwise it hands the field
 * value back to the parent view and closes.
 */
package kd.epm.eb.formplugin.control.messageTpl;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class MessageSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        // The plugin itself handles node clicks in treeNodeClick; btnok clicks reach click.
        treeView.addTreeNodeClickListener(this);
        super.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeNode node = getRootNode();
        // No cached tree in the parent view means no tree and no default text.
        if (node == null)
            return;
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        // Existing nodes are removed first, so the cached root becomes the only top node.
        treeView.deleteAllNodes();
        treeView.updateNode(node);
        treeView.addNode(node);
        this.expandAll(node);
        //默认值处理
        JSONObject warnningMsg = (JSONObject)this.getFormCustomParam("warnningmsg");
        OrmLocaleValue value = (OrmLocaleValue)this.getModel().getValue("text");
        // A default applies only when the current locale text is empty and the parameter has a
        // "GLang" entry, so existing text is never overwritten.
        if (warnningMsg != null && StringUtils.isEmpty(value.getLocaleValue()) && warnningMsg.getString("GLang") != null){
            value.setLocaleValue(warnningMsg.getString("GLang"));
        }
        // The value is written back whenever the parameter exists, even when no default was
        // applied.
        if (warnningMsg != null) {
            this.getModel().setValue("text", value);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control)evt.getSource()).getKey();
        if("btnok".equals(clickKey)){
            //提交
            String messageContent = String.valueOf(this.getModel().getValue("text"));
            // The limit is measured on the string form of the locale value.
            if (messageContent != null && messageContent.length() > 2000) {
                this.getView().showTipNotification(ResManager.loadKDString("预警消息超过最大长度2000，请检查", "MessageSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The parent receives the locale value object itself, not its string.
            this.getView().returnDataToParent(this.getModel().getValue("text"));
            this.getView().close();
        }
    }

    /**
     * Expands every descendant of root depth-first by node id; root itself is not expanded here.
     */
    private void expandAll(TreeNode root) {
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        List<TreeNode> child = root.getChildren();
        if (child == null || child.isEmpty()) {
            return;
        }
        for (TreeNode childNode : child) {
            treeView.expand(childNode.getId());
            expandAll(childNode);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        TreeNode rootNode = this.getRootNode();
        if (rootNode == null) {
            return;
        }
        // Finds the clicked node by id under a freshly deserialized copy of the cached root.
        TreeNode treeNode = rootNode.getTreeNode(nodeId, 16);
        //判断选择的是叶子节点还是非叶子节点，选择非叶子节点不处理
        if (treeNode.getData() == null) {
            return;
        }

        String nodeData = (String) treeNode.getData();
        StringBuilder appendSb = new StringBuilder();
        // For example, node data orgname becomes "{orgname}".
        appendSb.append("{").append(nodeData).append("}");
        IDataModel model = getModel();
        String messageContent = String.valueOf(model.getValue("text"));
        if (messageContent == null)
            messageContent="";

        // Insertion is refused once the text reaches 2000 characters. A placeholder can still push
        // the text past 2000, and the OK check then blocks submission.
        if (messageContent.length() >= 2000) {
            this.getView().showTipNotification(ResManager.loadKDString("预警消息超过最大长度2000，请检查", "MessageSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        int cursorFocusIndex = getCursorFocusIndex(this.getView(),"treeview","text");
        // A cursor beyond the text, such as 12 on a 10-character text, resets to 0 so that
        // substring cannot throw.
        if(cursorFocusIndex > messageContent.length())//异常数据处理
            cursorFocusIndex = 0;

        String postText = messageContent.substring(cursorFocusIndex);
        // A "}" with no earlier "{" after the cursor means the cursor sits inside a placeholder,
        // so it moves past that "}". For example, in "a{xy}b" with cursor 3, postText is "y}b" and
        // the cursor becomes 3+2=5, giving "a{xy}{new}b".
        if(postText.indexOf("{") > postText.indexOf("}") || (!postText.contains("{") && postText.contains("}"))){
            //光标后面的脏数据的处理
            cursorFocusIndex = cursorFocusIndex+(postText.indexOf("}")+1);
            postText = messageContent.substring(cursorFocusIndex);
        }

        //光标处插入文本
        String preText = messageContent.substring(0,cursorFocusIndex);
        StringBuilder showText = new StringBuilder().append(preText).append(appendSb).append(postText);
        // The same locale object is updated in place and set back, so the model sees the change.
        ILocaleString ls = (ILocaleString) model.getValue("text");
        if (ls != null)
            ls.setLocaleValue(showText.toString());
        model.setValue("text", (Object) ls);

        //设置光标位置
        Map<String, Object> cursorMap = new HashMap<>(16);
        // The cursor lands just after the insert, for example 5 plus the length of "{new}" gives
        // 10.
        cursorMap.put("cursorIndex", cursorFocusIndex+appendSb.length());
        cursorMap.put("ctrlKey", "text");
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("setTextareaCursorPosition", cursorMap);

    }

    /**
     * 获取光标位置
     */
    private int getCursorFocusIndex(IFormView view, String buttonKey, String textFieldKey) {
        // The default is the end of the text. The tree control's client state can override it: an
        // Integer under the field key inside its "focus" map wins, and a direct entry under the
        // field key is used only when "focus" is absent.
        String textValue = String.valueOf(view.getModel().getValue(textFieldKey));
        int cursorIndex = StringUtils.isEmpty(textValue) ? 0 : textValue.length();
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        Object listPostData = proxy.getViewState(buttonKey);
        if (listPostData instanceof Map) {
            Map map = (Map)listPostData;
            if (map.get("focus") != null) {
                Map focus = (Map)map.get("focus");
                if (focus.get(textFieldKey) != null && focus.get(textFieldKey) instanceof Integer) {
                    cursorIndex = (Integer)focus.get(textFieldKey);
                }
            } else if (map.get(textFieldKey) != null) {
                cursorIndex = ((Integer)map.get(textFieldKey)).intValue();
            }
        }

        return cursorIndex;
    }

    private TreeNode getRootNode() {
        // Reads the parent view's cache. It returns null when "cache_msgsetting_tree" is absent,
        // and each caller then stops.
        IPageCache parentPageCache = ((IFormView)this.getView().getParentView()).getPageCache();
        TreeNode node = null;
        if (parentPageCache.get("cache_msgsetting_tree") != null) {
            TreeNode treeNode = (TreeNode) SerializationUtils.deSerializeFromBase64(parentPageCache.get("cache_msgsetting_tree"));
            node = treeNode;
        }
        return node;
    }

}
