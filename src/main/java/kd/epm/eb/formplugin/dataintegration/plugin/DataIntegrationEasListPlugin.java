/*
 * Selection dialog that lists the models of an external system and returns one model together with
 * one of its dimension groups. On creation it reads the data source number from the show
 * parameters, calls the model list service through the integration service dispatcher, and builds
 * a single-level tree under a root node. It caches the mapping from node id to model number and
 * the tree JSON in the page cache. Clicking a node fetches that model's dimension groups, writes
 * one grid row per group and caches the groups by row index. OK returns the focused model number
 * and the selected row's dimensions as JSON to the parent and closes. The search box and the
 * previous and next buttons walk the cached tree through TreeSearchUtil.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataintegration.entity.EasDimension;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DataIntegrationEasListPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final Log log = LogFactory.getLog(DataIntegrationEasListPlugin.class);

    private static final String EAS_MODEL_TREE = "easmodeltree";

    /**
     * Page cache key for the tree JSON that TreeSearchUtil searches; the tree control key is also
     * reused as the cache key for the node-id map.
     */
    private static final String EAS_MODEL_TREENODE = "easmodeltreenode";

    private static final String BILLLIST_KEY = "entryentity";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(EAS_MODEL_TREE);
        treeView.addTreeNodeClickListener(this);
        // 绑定事件
        this.addClickListeners("btnok");
        // 添加按键
        this.addClickListeners("searchbefore", "searchnext");
        // 搜索框回车事件
        Search search = this.getControl("searchap");
        // A null or empty entry only shows a tip. Whitespace-only text passes this check and is
        // searched as an empty string after trim.
        search.addEnterListener(event -> {
            if (event.getText() == null || "".equals(event.getText())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入名称，按回车键确认。", "DataIntegrationEasListPlugin_0", "epm-eb-formplugin", new Object[]{}));
                return;
            }
            TreeSearchUtil.searchMember(
                    event.getText().toLowerCase().trim(),
                    getView(),
                    this.getPageCache(),
                    new TreeSearchUtil.TreeSearchParam(EAS_MODEL_TREE, EAS_MODEL_TREENODE));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String dsNumber = (String) fsp.getCustomParams().get("dsNumber");
        // The data source number is cached because treeNodeClick later reads it from the page
        // cache, not from the show parameters.
        this.getPageCache().put("dsNumber", dsNumber);
        this.loadTree();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok":
                EntryGrid entryGrid = this.getControl(BILLLIST_KEY);
                int[] selectRows = entryGrid.getSelectRows();
                // Exactly one selected row is required; selecting zero or several rows raises a
                // business exception shown to the user.
                if (selectRows == null || selectRows.length != 1) {
                    throw new KDBizException(ResManager.loadKDString("请选择一行记录。", "DataIntegrationEasListPlugin_1",
                            "epm-eb-formplugin", new Object[]{}));
                }

                // The grid row index is the key into dimMap, because treeNodeClick stored group i
                // for row i.
                int rowKey = selectRows[0];
                Map<Integer, List<EasDimension>> dimMap = (Map<Integer, List<EasDimension>>) SerializationUtils.deSerializeFromBase64(
                        this.getPageCache().get("dimMap"));
                List<EasDimension> dimList = dimMap.get(rowKey);
                // The model comes from the focused tree node, not from the grid; if the root is
                // focused the result is null.
                String easModelNumber = this.getLeftTreeNumber();

                Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
                returnMap.put("easModel", easModelNumber);
                // The dimension list is JSON nested as a string inside the returned JSON, so the
                // parent has to parse twice.
                returnMap.put("dimList", SerializationUtils.toJsonString(dimList));

                // 返回父页面
                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnMap));
                // 关闭当前页面
                this.getView().close();
                break;
            case "searchbefore": {
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(EAS_MODEL_TREE, EAS_MODEL_TREENODE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            }
            case "searchnext": {
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(EAS_MODEL_TREE, EAS_MODEL_TREENODE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            }
        }
    }

    private String getLeftTreeNumber() {
        // 左侧树节点绑定的模型编码
        TreeView leftTree = this.getControl(EAS_MODEL_TREE);
        // Node ids are the string indices "0", "1" and so on, mapped to model numbers; the root id
        // "-1" has no entry, so focusing it returns null.
        String focusNodeId = leftTree.getTreeState().getFocusNodeId();

        Map<String, String> nodeCacheMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(EAS_MODEL_TREE));
        return nodeCacheMap.get(focusNodeId);
    }

    private void loadTree() {
        String dsNumber = this.getPageCache().get("dsNumber");
        // 查询eas模型列表
        String service = "facade://com.kingdee.eas.ma.mbg.app.MbgDataSynFacade:getBgScheme";

        Map<String, String> methodParam = new HashMap<>(16);
        // The user argument is passed as null in the dispatched call's argument array.
        String proxyUser = null;
        Map<String, List<Map<String, String>>> result = null;
        try {
            // Any failure of the remote call is logged and replaced by a business exception
            // carrying a configuration hint.
            result = (Map<String, List<Map<String, String>>>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscMetaSchemaService",
                    "callService", new Object[]{dsNumber, service, methodParam, proxyUser});
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(ResManager.loadKDString("EAS接口请求失败，请确认EAS接口是否配置正确。", "DataIntegrationEasListPlugin_2",
                    "epm-eb-formplugin", new Object[]{}));
        }

        // A missing or empty "result" list stops loading with an exception, so an empty tree is
        // never shown.
        List<Map<String, String>> modelList = result.get("result");
        if (CollectionUtils.isEmpty(modelList)) {
            throw new KDBizException(ResManager.loadKDString("查询不到EAS体系数据。", "DataIntegrationEasListPlugin_3",
                    "epm-eb-formplugin", new Object[]{}));
        }

        TreeNode root = new TreeNode();
        // The root id "-1" cannot collide with child ids, which are non-negative list indices.
        root.setId("-1");
        root.setText(ResManager.loadKDString("EAS模型列表", "DataIntegrationEasListPlugin_4",
                "epm-eb-formplugin", new Object[]{}));
        root.setParentid("");

        List<TreeNode> children = new ArrayList<>(modelList.size());
        Map<String, String> nodeCacheMap = Maps.newHashMapWithExpectedSize(modelList.size());
        for (int i = 0; i < modelList.size(); i++) {
            Map<String, String> model = modelList.get(i);
            String number = model.get("number");
            String name = model.get("name");
            // For example, name Budget and number B01 give the node text "Budget(B01)".
            String nodeName = name + "(" + number + ")";
            String parentId = root.getId();
            String id = i + "";
            TreeNode node = new TreeNode(parentId, id, nodeName);
            nodeCacheMap.put(id, number);
            children.add(node);
        }
        root.setChildren(children);
        EpmTreeUtils.spreadAllNode(root);

        TreeView tree = this.getControl(EAS_MODEL_TREE);
        tree.deleteAllNodes();
        tree.addNode(root);
        // 聚焦到顶级节点
        tree.focusNode(root);
        // This node-id map is what getLeftTreeNumber reads to turn the focused node back into a
        // model number.
        this.getPageCache().put(EAS_MODEL_TREE, SerializationUtils.serializeToBase64(nodeCacheMap));

        setEasTreeCache(root);
    }

    private void setEasTreeCache(TreeNode root) {
        this.getPageCache().put(EAS_MODEL_TREENODE, SerializationUtils.toJsonString(root));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String modelNumber = this.getLeftTreeNumber();
        // A blank number, as for the root node, leaves the grid unchanged.
        if (StringUtils.isBlank(modelNumber)) {
            return;
        }
        String dsNumber = this.getPageCache().get("dsNumber");
        String service = "facade://com.kingdee.eas.ma.mbg.app.MbgDataSynFacade:getBgSchemeDimension";
        Map<String, String> methodParam = new HashMap<>(16);
        methodParam.put("bgSchemeNumber", modelNumber);
        String proxyUser = null;
        // Unlike loadTree, this call has no try/catch, so service exceptions reach the platform
        // directly.
        Map<String, List<List<Map<String, String>>>> result = (Map<String, List<List<Map<String, String>>>>)
                DispatchServiceHelper.invokeBizService("isc", "iscb", "IscMetaSchemaService", "callService",
                        new Object[]{dsNumber, service, methodParam, proxyUser});
        List<List<Map<String, String>>> dimList = result.get("result");
        if (CollectionUtils.isEmpty(dimList)) {
            throw new KDBizException(ResManager.loadKDString("查询不到EAS维度数据。", "DataIntegrationEasListPlugin_5",
                    "epm-eb-formplugin", new Object[]{}));
        }
        IDataModel dataModel = this.getModel();
        // Old rows are cleared and exactly one row per group is created, so row i matches group i.
        dataModel.deleteEntryData(BILLLIST_KEY);
        dataModel.batchCreateNewEntryRow(BILLLIST_KEY, dimList.size());

        Map<Integer, List<EasDimension>> dimMap = Maps.newHashMapWithExpectedSize(dimList.size());
        for (int i = 0; i < dimList.size(); i++) {
            StringBuilder dimText = new StringBuilder();
            List<Map<String, String>> groupList = dimList.get(i);
            List<EasDimension> easDimensions = new ArrayList<>(groupList.size());
            for (int j = 0; j < groupList.size(); j++) {
                Map<String, String> dim = groupList.get(j);
                String srcnumber = dim.get("srcnumber");
                String srcname = dim.get("srcname");
                String dimnumber = dim.get("dimnumber");
                String dimname = dim.get("dimname");
                // Each dimension is written as "dimname-srcnumber".
                dimText.append(dimname).append("-").append(srcnumber);

                // Every entry is followed by ";" except j = 5, 10, 15 and so on, which take a line
                // break instead. For three dimensions the text is "A-1;B-2;C-3;". The first break
                // comes after the sixth entry, and then after every five more.
                if (j > 0 && j % 5 == 0) {
                    dimText.append("\r\n");
                } else {
                    dimText.append(";");
                }
                easDimensions.add(new EasDimension(srcnumber, srcname, dimnumber, dimname));
            }
            dataModel.setValue("dimgroup", dimText.toString(), i);
            dimMap.put(i, easDimensions);
        }
        // The map is replaced on every node click, so OK always reads the groups of the last
        // clicked model.
        this.getPageCache().put("dimMap", SerializationUtils.serializeToBase64(dimMap));
        this.getView().updateView(BILLLIST_KEY);
    }


}
