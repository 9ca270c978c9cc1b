/*
 * Pushes tree updates from the server to the custom control with key "customtreeap" on a form
 * view. Each public send method wraps its argument in a PropsData, sets the DataType that tells
 * the control what the payload is, and hands it to sendData, which looks up the control and calls
 * setData. A single shared instance is reached through getInstance; it keeps no per-form state, so
 * the view is passed on every call.
 */
package kd.epm.eb.formplugin.customtree;

import java.util.List;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.customtree.model.Node;
import kd.epm.eb.formplugin.customtree.model.TreeModel;

public class CustomTreeEvent {

    private static final Log log = LogFactory.getLog(CustomTreeEvent.class);

    /**
     * Key of the control that receives every payload, so a form using these events must contain a
     * custom control with this key.
     */
    private static final String CTRL_CUSTOM_AP = "customtreeap";
    /**
     * Holder idiom: the instance is created when this nested class is first initialised, on the
     * first getInstance call, and JVM class initialisation makes that happen once even across
     * threads.
     */
    private static class InnerClass {
        private static final CustomTreeEvent instance = new CustomTreeEvent();
    }

    public static CustomTreeEvent getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so getInstance stays the only way to obtain an instance.
     */
    private CustomTreeEvent(){ }


    /**
     * 树结构 重构
     *
     * @param formView 表单模型
     * @param treeModel
     */
    public void sendRebuild(IFormView formView, TreeModel treeModel) {
        PropsData propsData = new PropsData();
        propsData.setDataType(CustomTreeConstants.DataType.REBUILD);
        propsData.setData(treeModel);
        sendData(formView,propsData);
    }

    /**
     *
     * @param formView 表单模型
     * @param nodeList
     */
    public void sendLazyReload(IFormView formView,List<Node> nodeList) {
        PropsData propsData = new PropsData();
        propsData.setDataType(CustomTreeConstants.DataType.LAZY_LOAD);
        propsData.setData(nodeList);
        sendData(formView,propsData);
    }

    /**
     *
     * @param formView 表单模型
     * @param node 待新增的节点实例
     */
    public void sendAddNode(IFormView formView, Node node) {
        PropsData propsData = new PropsData();
        propsData.setDataType(CustomTreeConstants.DataType.ADD_NODE);
        propsData.setData(node);
        sendData(formView,propsData);
    }

    /**
     *
     * @param formView 表单模型
     * @param node 待删除的节点实例
     */
    public void sendDelNode(IFormView formView, Node node) {
        PropsData propsData = new PropsData();
        propsData.setDataType(CustomTreeConstants.DataType.DEL_NODE);
        propsData.setData(node);
        sendData(formView,propsData);
    }

    /**
     *
     * @param formView 表单模型
     * @param nodeId 待定位的节点实例编码 NodeId
     */
    public void sendFindNode(IFormView formView, String nodeId) {
        PropsData propsData = new PropsData();
        propsData.setDataType(CustomTreeConstants.DataType.FIND_NODE);
        // A find request needs only the id; label and tag are blank and leaf is true because
        // createNode needs values for every field.
        Node node = CustomTreeBuilder.createNode(nodeId,"","","",true);
        propsData.setData(node);
        sendData(formView,propsData);
    }


    /**
     * 切换当前树控件是否可多选
     * @param formView 表单模型
     */
    public void sendToggleCheckbox(IFormView formView){
        PropsData propsData = new PropsData();
        // No data is set, so only the data type reaches the control.
        propsData.setDataType(CustomTreeConstants.DataType.SHOW_CHECKBOX);
        sendData(formView,propsData);
    }

    private void sendData(IFormView formView, PropsData data){
        // The control is looked up on each call rather than cached, which lets the one shared
        // instance serve any number of views.
        CustomControl customcontrol = formView.getControl(CTRL_CUSTOM_AP);
        customcontrol.setData(data);
    }

}
