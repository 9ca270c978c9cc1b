/*
 * Customizes a multi-member picker dialog whose behaviour depends on the form id of the parent
 * view. When the parent is the cost item form, the superclass handles initialization and clicks,
 * with an extra check before members are added. For any other parent the dialog shows the member
 * tree, fills the selection grid from a "dataToF7" parameter, and handles its own add, delete,
 * search navigation, reorder and confirm buttons. State is shared through the page cache:
 * "memberlist" holds the candidate members as JSON, ROWLIST and FOCUS hold search hits and the
 * current hit index, and "treeroot" holds the serialized tree. Confirming returns the grid rows to
 * the parent, and closing with an empty "entryentity1" grid sends "empty" instead.
 */
package kd.epm.eb.formplugin.template.project.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.MultipleMemberF7TemPlugin;

public class EbMultipleMemberF7TemPlugin extends MultipleMemberF7TemPlugin{
    private static final String TREELEFT="treeleft";
    /**
     * Page-cache key of the JSON TreeNode array produced by a search; the up and down arrows step
     * through this array.
     */
    private static final String ROWLIST = "rowlist";
    /**
     * Page-cache key of the byte-serialized Integer index into the ROWLIST array, marking the
     * currently highlighted search hit.
     */
    private static final String FOCUS = "focus";
    /**
     * Highlight applied to the focused search hit; it is cleared with an empty string when focus
     * moves to another hit.
     */
    private static final String COLOR = "#fc8055";
    /**
     * Parent form id that routes the dialog onto the cost item path in initialize,
     * afterCreateNewData and click.
     */
    private static final String ADDCOSTTYPE = "eb_costtype";

    /**
     * Parent form id for shared data settings; it skips the single-member checks and forces the
     * tree columns visible.
     */
    private static final String SHAREDIMENSIONDATA = "eb_sharedimensiondata";

    /**
     * Only the cost item parent gets the superclass initialization; for any other parent the
     * inherited initialize is skipped entirely.
     */
    @Override
    public void initialize() {
        String  sign = (String)getView().getFormShowParameter().getCustomParam("sign");
        if(isCostType()){ //如果父界面为成本项目，不走企业云的改造
            super.initialize();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Cost item parents keep the inherited layout, so none of the visibility changes or grid
        // filling below run for them.
        if(isCostType()){ //如果父界面为成本项目，不走企业云的改造
            return;
        }

        // Forcing isvisible to "true" here makes the check below keep the range combo enabled and
        // the fill type column visible for shared data.
        if(isShareDimensionData()) { //如果父界面为共享数据，树需要默认可见
            getView().getFormShowParameter().setCustomParam("isvisible", "true");
        }
        // 页面树改造
        getView().setVisible(true,new String[]{"membertreeap"});
        getView().setVisible(false,new String[]{"splitcontainerap1"});
        getView().setVisible(true, new String[] {"flexpanelap31"});
        // Any value other than "true", including an absent parameter, disables the range combo and
        // hides the fill type column.
        String isivible = (String)getView().getFormShowParameter().getCustomParam("isvisible");
        if(!"true".equals(isivible)){
            getView().setEnable(Boolean.valueOf(false),new String[]{"memrangdecombo"});
            getView().setVisible(false,new String[]{"filltypevalue1"});
        }

        //维度设置界面传过来的 把选中的维度成员表格到对规模式后
        Object dataToF7 = this.getView().getFormShowParameter().getCustomParam("dataToF7");
        if(dataToF7!=null){
            // The parameter is a JSON list of maps; one grid row is created per map and rows are
            // filled by position, so the i-th map feeds the i-th row. For example, three maps give
            // three rows whose mname1, mnum1, mid1 and filltypevalue1 come from those maps in
            // order.
            List<Map<String,Object>> datas= SerializationUtils.fromJsonString(dataToF7.toString(),List.class);
            this.getModel().batchCreateNewEntryRow(entryentity,datas.size());
            DynamicObjectCollection  entryEntity =  this.getModel().getEntryEntity(entryentity);
            int i=0;
            for (DynamicObject object : entryEntity){
                object.set("mname1",datas.get(i).get("mname1"));
                object.set("mnum1",datas.get(i).get("mnum1"));
                object.set("mid1",datas.get(i).get("mid1"));
                object.set("filltypevalue1",datas.get(i).get("filltypevalue1"));
                i++;
            }

        }

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // For the cost item parent the add buttons are checked first; a KDBizException from that
        // check leaves the method before super.click, so nothing is added.
        if(isCostType()){//如果父界面为成本项目，不走企业云的改造

            if("addoneb".equals(key) || "addallb".equals(key)){
                costTypeBeforeMoveRight(key);
            }
            super.click(evt);
            return ;
        }

        super.setCurrentTabPage();

        // The "dimension" parameter must be set, since toString is called on it without a null
        // check.
        String dimension = getView().getFormShowParameter().getCustomParam("dimension").toString();
        IDataModel model = getModel();
        DynamicObjectCollection doc = model.getEntryEntity(entryentity);
        //成员区域页面树改造
        String isivible = (String)getView().getFormShowParameter().getCustomParam("isvisible");
        if(!("addoneb".equals(key)) && !("addallb".equals(key))){
                //删除单行按钮
            if(key.equals("deloneb")){
                EntryGrid eg = getControl(entryentity);
                // A negative focus row means no grid row is selected, so nothing is deleted.
                int row = eg.getEntryState().getFocusRow();
                if(row<0)
                { this.getView().showTipNotification( ResManager.loadKDString( "请选择一条数据。", "EbMultipleMemberF7TemPlugin_4",
                        "epm-eb-formplugin" ,new Object[0]) ); return;}
                // For dimension "19" the row whose number is Money cannot be removed by the
                // single-delete button.
                if("19".equals(dimension)){
                    DynamicObject dob = getModel().getEntryRowEntity(entryentity,row);
                    if ("Money".equals(dob.getString("mnum1"))){
                        this.getView().showTipNotification( ResManager.loadKDString( "“金额”是度量维的必选成员，不允许删除。", "EbMultipleMemberF7TemPlugin_5",
                                "epm-eb-formplugin" ,new Object[0]) );
                        return;
                    }
                }
                model.deleteEntryRow(entryentity,row);
            }else if(key.equals("delallb")){
                // If several rows carry Money, the last one found is kept; after the grid is
                // cleared it is re-created as the only row and a tip reports it was skipped.
                DynamicObject money = null;
                if("19".equals(dimension)){
                    DynamicObjectCollection entryEntitys = getModel().getEntryEntity(entryentity);
                    for (DynamicObject entryEntity : entryEntitys){
                        if ("Money".equals(entryEntity.getString("mnum1"))){
                            money = entryEntity;
                        }
                    }
                }

                model.deleteEntryData(entryentity);
                if(money != null){
                    getModel().createNewEntryRow(entryentity,money);
                    this.getView().showTipNotification( ResManager.loadKDString( "已略过必选成员“金额”。", "EbMultipleMemberF7TemPlugin_6",
                            "epm-eb-formplugin" ,new Object[0]) );
                }
            }else if(key.equals("btnok")){
                // The whole grid collection is passed back to the parent before closing;
                // beforeClosed then runs as part of the close.
                getView().returnDataToParent(doc);
                getView().close();
            }else if("imageup".equals(key) || "imagedown".equals(key)){
                // Search navigation needs an earlier search that cached the hit list; an empty
                // cache or a failed parse stops with a tip.
                String serial = getPageCache().get(ROWLIST);
                if(StringUtils.isEmpty(serial)){getView().showTipNotification(ResManager.loadKDString("请先搜索相关的内容。","EbMultipleMemberF7TemPlugin_7",
                        "epm-eb-formplugin", new Object[0])); return;}
                TreeNode[] list = SerializationUtils.fromJsonString(serial, TreeNode[].class);
                if(list == null){getView().showTipNotification(ResManager.loadKDString("请先搜索相关的内容。","EbMultipleMemberF7TemPlugin_7",
                        "epm-eb-formplugin", new Object[0])); return;}
                serial = getPageCache().get(FOCUS);
                // FOCUS must be present whenever ROWLIST is, since its value is used directly as
                // an index into the hit list.
                int oldfocus = (Integer)ObjectSerialUtil.deSerializedBytes(serial);
                int newfocus = 0;
                TreeNode oldnode = list[oldfocus];
                TreeNode newnode = new TreeNode();
                // Example: with five hits and focus 2, imageup moves focus to 1 and imagedown to
                // 3; focus 0 on imageup or 4 on imagedown stops with a tip and leaves the cache
                // unchanged.
                if("imageup".equals(key)){
                    if(0 == oldfocus){getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条记录。","EbMultipleMemberF7TemPlugin_8",
                            "epm-eb-formplugin", new Object[0])); return;}
                    newfocus = oldfocus - 1;
                }else if("imagedown".equals(key)){
                    if(list.length - 1 == oldfocus){getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条记录。","EbMultipleMemberF7TemPlugin_9",
                            "epm-eb-formplugin", new Object[0])); return;}
                    newfocus = oldfocus + 1;
                }
                newnode = list[newfocus];
                getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(newfocus));
                TreeView mTree = (TreeView)getControl("membertreeap");
                newnode.setColor(COLOR);
                newnode.setIsOpened(true);
                oldnode.setColor("");
                oldnode.setIsOpened(true);
                // Checked ids are read before the two nodes are updated, then looked up in the
                // cached "treeroot" to depth 10 and re-checked after the focus moves, so the same
                // checks are applied again.
                List<String> ids = mTree.getTreeState().getCheckedNodeIds();
                mTree.updateNode(oldnode);
                mTree.updateNode(newnode);
                List<TreeNode> nodes = new ArrayList<TreeNode>(ids.size());
                TreeNode root = SerializationUtils.fromJsonString(getPageCache().get("treeroot"),TreeNode.class);
               for (String  l : ids){
                   TreeNode node = root.getTreeNode(l,10); //退出递归
                   nodes.add(node);
               }
                mTree.focusNode(newnode);
                mTree.checkNodesWithoutChild(nodes);
            }else if(key.equals("btntop")){
                super.moveTop();
            }else if(key.equals("btnup")){
                super.moveUp();
            }else if(key.equals("btndown")){
                super.moveDown();
            }else if(key.equals("btnbottom")){
                super.moveBottom();
            }
        }else {
            String  mlist = getPageCache().get("memberlist");
            getPageCache().put("key", key);
            TreeView tree = (TreeView)getControl("membertreeap");
            List<String> ids = tree.getTreeState().getSelectedNodeId();
            // Without a cached member list nothing can be added; addoneb also needs at least one
            // selected tree node, while addallb may proceed with none selected.
            if(mlist == null ||( ids.size() == 0 && "addoneb".equals(key) )){
                this.getView().showTipNotification( ResManager.loadKDString( "请先选择需要操作的成员。", "EbMultipleMemberF7TemPlugin_1",
                        "epm-eb-formplugin" ,new Object[0]) );
                return;
            }
            String val = (String) this.getModel().getValue("radio");
            // isAllowMove is checked against the first existing row and the radio value; when it
            // returns false the click ends here.
            if(doc.size()>0 &&  !isAllowMove((DynamicObject)doc.get(0), val) ){return;}
            int size = this.getModel().getEntryEntity(entryentity).size();

            //共享数据设置不校验
            if(!isShareDimensionData()){
                if(isivible != null){
                    if(ids.size() > 1 && !"true".equals(isivible)){
                        this.getView().showTipNotification( ResManager.loadKDString( "状态为“不显示”的维度，维度成员只能单选。", "EbMultipleMemberF7TemPlugin_2",
                                "epm-eb-formplugin" ,new Object[0]) );
                        return;
                    }else if(!"true".equals(isivible) && size > 0){
                        this.getView().showTipNotification( ResManager.loadKDString( "已存在维度成员，请删除后重新选择。", "EbMultipleMemberF7TemPlugin_3",
                                "epm-eb-formplugin" ,new Object[0]) );
                        return;
                    }
                }else {
                    if(ids.size() > 1){
                        this.getView().showTipNotification( ResManager.loadKDString( "状态为“不显示”的维度，维度成员只能单选。", "EbMultipleMemberF7TemPlugin_2",
                                "epm-eb-formplugin" ,new Object[0]) );
                        return;
                    }else if(size > 0){
                        this.getView().showTipNotification( ResManager.loadKDString( "已存在维度成员，请删除后重新选择。", "EbMultipleMemberF7TemPlugin_3",
                                "epm-eb-formplugin" ,new Object[0]) );
                        return;
                    }
                }
            }

            MoveMembers(mlist,key,model, doc, val);
        }

    }

    //空实现
    public void grandpaClick(){

    }

    /**
     * The range combo value travels to move2right as the fill type; any key other than addoneb is
     * treated as add-all.
     */
    protected void MoveMembers(String mlist,String key,IDataModel model, DynamicObjectCollection doc, String val){
        String filltypenum = (String)this.getModel().getValue("memrangdecombo");
        List<Map<String,String>> selectmemberlist = null;
        if(key.equals("addoneb")){
            selectmemberlist = getSelectMember(mlist,"addoneb");
        }else {
            selectmemberlist =  getSelectMember(mlist,"addallb");
        }
            move2right(selectmemberlist, val, doc, model,filltypenum);

    }

    /**
     * @description 获取需要移动的成员（单个添加时只取树上选中的成员）
     * @param mlist
     * @param key
     * @return
     */
    protected List<Map<String,String>> getSelectMember(String mlist, String key){
        // The cached list is JSON of maps keyed by id. For addoneb, HashSet.add returns false for
        // an id already in the set, so a map is kept when its id is one of the selected node ids;
        // an id repeated in the list is also kept from its second occurrence. For any other key
        // the whole list is returned.
        List<Map<String,String>> oldmemberlist = SerializationUtils.fromJsonString(mlist, List.class);
        List<Map<String,String>> selectmemberlist = new ArrayList<>(16);
        if("addoneb".equals(key)){
            TreeView tree = (TreeView)getControl("membertreeap");
            List<String> ids = tree.getTreeState().getSelectedNodeId();
            Set<String> idset = new HashSet<>(ids);
            for (Map<String,String> map : oldmemberlist){
                if(!idset.add(map.get("id"))){
                    selectmemberlist.add(map);
                }
            }
        }else {
            selectmemberlist = oldmemberlist;
        }
        return selectmemberlist;
    }

    /**
     * @description  获取父界面
     */
    private String getParentView(){
         // Each check reads the parent form id afresh, so a parent view must exist whenever these
         // helpers are called.
         return this.getView().getParentView().getFormShowParameter().getFormId();
    }
    /**
     * @description 判断父界面是否为成本项目
     */
    private boolean isCostType(){
        return  ADDCOSTTYPE.equals(getParentView());
    }


    /**
     * @description 是否是共享数据设置
     */
    private boolean isShareDimensionData(){
        return  SHAREDIMENSIONDATA.equals(getParentView());
    }
    /**
     * @description 成本项目添加成员的时候 选择自己特殊处理。
     */
    private void costTypeBeforeMoveRight(String btnkey){
        // The check runs only while the cost item grid is still empty and exactly one member is
        // about to be added; a member with parentid "0" combined with range "10" is rejected by
        // throwing, which aborts the click.
        if(isCostType()){
            String  mlist = getPageCache().get("memberlist");
            List<Map<String,String>> selectmemberlist =  getSelectMember(mlist,btnkey);

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity1"); //成本项目添加成员的维表格
            if(entryEntity.isEmpty()){
                if(selectmemberlist.size()==1){
                    Map<String, String> member = selectmemberlist.get(0);
                    String parentid = member.get("parentid");
                    String scope = (String)this.getModel().getValue("memrangdecombo");
                    if("0".equals(parentid) && "10".equals(scope)){
                        throw new KDBizException(ResManager.loadKDString("根节点范围不允许为仅自己。","EbMultipleMemberF7TemPlugin_10",
                                "epm-eb-formplugin", new Object[0]));
                    }

                }
            }
        }


    }

    /**
     * 如果表格未选择数据，则向父界面返回 empty
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Only an empty "entryentity1" grid sets "empty" as return data on the parent; otherwise
        // this method sets nothing.
        DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity("entryentity1"); //添加成员的表格
        if(entryentity1.isEmpty()){
            this.getView().getParentView().setReturnData("empty");
        }

    }
}
