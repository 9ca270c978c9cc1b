/*
 * A dialog for reordering dimension columns. On opening, it turns the "dimColumnInfo" JSON
 * parameter into grid rows showing dimension number, name and column title, and it caches the
 * numbers of the locked dimensions in the page cache. A move-down is cancelled when the selected
 * row is locked, and a move-up is cancelled when the row above it is locked. On confirm, it sends
 * the original column objects back to the parent as JSON, in the grid's current order, and closes.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.applybill.DimensionColumnObj;
import kd.epm.eb.common.utils.StringUtils;

public class PreSplitDimSetingPlugin extends AbstractFormPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Every other operation goes through unchecked.
        if ("moveentryup".equals(operateKey)) {
            checkUp(args);
        } else if ("moveentrydown".equals(operateKey)) {
            checkDown(args);
        }
    }

    public void checkDown(BeforeDoOperationEventArgs args){
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Only the first selected row is checked; the row itself being locked is what blocks the
        // move down.
        String dimNum = (String)this.getModel().getValue("dimnumber", selectRows[0]);
        //固锁定的维度不能修改顺序
        Set<String> lockNums = getLockNums();
        if(lockNums.contains(dimNum)){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前维度不允许下移。", "PreSplitDimSetingPlugin_1", "epm-eb-formplugin"));
        }
    }

    public void checkUp(BeforeDoOperationEventArgs args){
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // For row 0 there is no row above, so the move goes ahead without a check.
        int index = selectRows[0];
        if(index > 0){
            // Checks the row above, not the selected row, so no row can be moved up past a locked
            // dimension.
            String dimNum = (String)this.getModel().getValue("dimnumber", index -1);
            //固锁定的维度不能修改顺序
            Set<String> lockNums = getLockNums();
            if(lockNums.contains(dimNum)){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前维度不允许上移。", "PreSplitDimSetingPlugin_2", "epm-eb-formplugin"));
            }
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("btn_confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<DimensionColumnObj> dimColInfoFromForm = getDimColInfoFromForm();
        Set<String> lockNums = new HashSet<>(16);
        // A missing or empty parameter leaves the grid as it is, but an empty lock set is still
        // cached.
        if(dimColInfoFromForm != null && dimColInfoFromForm.size() > 0){
            // Clearing the entry first makes the new rows start at index 0, which the loop's
            // indexes rely on.
            this.getModel().deleteEntryData("entryentity");
            this.getModel().batchCreateNewEntryRow("entryentity", dimColInfoFromForm.size());

            for(int i = 0;i < dimColInfoFromForm.size(); i++){
                DimensionColumnObj dimensionColumnObj = dimColInfoFromForm.get(i);
                this.getModel().setValue("dimnumber",dimensionColumnObj.getDimNumber(),i);
                this.getModel().setValue("dimname",dimensionColumnObj.getDimName(),i);
                this.getModel().setValue("coltitle",dimensionColumnObj.getColName(),i);
                if(dimensionColumnObj.isLock()){
                    lockNums.add(dimensionColumnObj.getDimNumber());
                }
            }
        }
        // The lock set is cached so that checkUp and checkDown can read it in later requests.
        this.getPageCache().put("lockNums", SerializationUtils.toJsonString(lockNums));
    }
    /**
     * 固定维度，不可修改排序
     */
    private Set<String> getLockNums() {
        String cacheStr = this.getPageCache().get("lockNums");
        if(StringUtils.isNotEmpty(cacheStr)){
            // Read back as a plain Set of whatever the JSON holds; a missing cache entry gives an
            // empty set.
            return SerializationUtils.fromJsonString(cacheStr, Set.class);
        }
        return new HashSet<>(16);
    }

    private List<DimensionColumnObj> getDimColInfoFromForm() {
        String paramStr = (String)this.getView().getFormShowParameter().getCustomParam("dimColumnInfo");
        // Returns null when the parameter is missing or empty, which click treats as nothing to
        // return.
        if(StringUtils.isNotEmpty(paramStr)){
            return SerializationUtils.fromJsonStringToList(paramStr,DimensionColumnObj.class);
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control)evt.getSource()).getKey();
        if("btn_confirm".equals(itemKey)){
            //确定按钮，回传数据
            List<DimensionColumnObj> dimColInfoFromForm = getDimColInfoFromForm();
            if(dimColInfoFromForm == null){
                return;
            }
            // Collectors.toMap throws on a duplicate dimension number, so each number in the
            // parameter has to be unique.
            Map<String, DimensionColumnObj> columnObjMap = dimColInfoFromForm.stream().collect(Collectors.toMap(DimensionColumnObj::getDimNumber, d -> d));
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<DimensionColumnObj> newColumnList = new ArrayList<>(entryEntity.size());
            // Only the row order is taken from the grid. A grid number with no match in the
            // parameter adds a null to the list.
            for (DynamicObject row : entryEntity) {
                String dimNum = row.getString("dimnumber");
                DimensionColumnObj dimensionColumnObj = columnObjMap.get(dimNum);
                newColumnList.add(dimensionColumnObj);
            }
            // The returned objects come from the parameter, so their names and titles are the ones
            // passed in, not any values shown in the grid.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(newColumnList));
            this.getView().close();
        }
    }
}
