package kd.epm.eb.formplugin.customtree;

import java.util.List;
import kd.epm.eb.formplugin.customtree.model.Node;
import kd.epm.eb.formplugin.customtree.model.TreeModel;

/**
 * One message to the custom tree control: what kind of update it is and its data (a tree model, nodes or one node).
 */
public class PropsData {

    private CustomTreeConstants.DataType dataType;
    /**
     * Set only through the typed overloads, so it holds a TreeModel, a node list or one node;
     * dataType says which.
     */
    private Object data;

    public PropsData() {
    }

    public CustomTreeConstants.DataType getDataType() {
        return dataType;
    }

    public void setDataType(CustomTreeConstants.DataType dataType) {
        this.dataType = dataType;
    }

    public Object getData() {
        return data;
    }

    public void setData(TreeModel treeModel) {
        this.data = treeModel;
    }

    /**
     * A bare null argument must be cast to choose an overload, because all three setData methods
     * accept null.
     */
    public void setData(List<Node> nodeList) {
        this.data = nodeList;
    }

    public void setData(Node node) {
        this.data = node;
    }
}
