package kd.epm.eb.formplugin.customtree;

import java.util.List;
import kd.epm.eb.formplugin.customtree.model.Node;
import kd.epm.eb.formplugin.customtree.model.TreeModel;

public class PropsData {

    public PropsData() {
    }

    public void setDataType(CustomTreeConstants.DataType dataType) {
    }

    public void setData(TreeModel treeModel) {
    }

    public void setData(List nodeList) {
    }

    public void setData(Node node) {
    }
}
