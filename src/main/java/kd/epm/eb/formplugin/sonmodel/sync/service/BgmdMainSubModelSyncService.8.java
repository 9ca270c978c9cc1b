package kd.epm.eb.formplugin.sonmodel.sync.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubConfig;
import kd.epm.eb.formplugin.sonmodel.MainSubListDataFilterUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BgmdMainSubModelSyncService {
    /**
     * 加载子模型下的同步状态
     */
    public static DynamicObject[] querySubModelSyncInfo(String subModelNumber,String formId,String selectedFields) {
        QFilter filter = new QFilter("model.shownumber", "=", subModelNumber);
        String fields = "number, name, syncdate, syncstatus, syncmainnumber";
        if(StringUtils.isNotBlank(selectedFields)){
            fields=selectedFields;
            if(DMMainSubConfig.subModelCanEditNumberFormIdSet.contains(formId)){
                fields+=",syncmainnumber";
            }
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(formId, fields, filter.toArray());
        return dynamicObjects;
    }

    /**
     * 获取子模型主数据同步状态map
     */
    public static Map<String,DynamicObject> getSyncInfoMap(String subModelNumber,String formId,String selectedFields){
        Map<String, DynamicObject> syncInfoMap = new LinkedHashMap<>(16);
        DynamicObject[] dynamicObjects = querySubModelSyncInfo(subModelNumber,formId,selectedFields);
        if(dynamicObjects != null){
            for (DynamicObject dynamicObject : dynamicObjects){
                String number = dynamicObject.getString("number");
                syncInfoMap.put(number,dynamicObject);
            }
        }

        return syncInfoMap;
    }

    /**
     * 同步状态：1-已同步；2-删除同步待处理；4-新增同步待处理；5-主数据编码变更
     * 渲染单据分录同步数据
     */
    public  void renderSyncInfoToBillList(DynamicObjectCollection data,String subModelNumber,String formId,List<QFilter> userFilter) {
        //获取第一行数据模板
        DynamicObject dynamicObject = data.addNew();

        //获取该实体所有字段
        Set<String> names = null;
        Map<String, DynamicObject> syncInfoMap=null;
        Map<String,DynamicObject> mainNumberMap=null;
        if(StringUtils.isNotBlank(subModelNumber)){
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            names = new HashSet<>(16);
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                //过滤fseq
                if ("fseq".equalsIgnoreCase(name)) {
                    continue;
                }
                names.add(name);
            }

            // The loaded sync records use exactly the entity's own field names minus fseq, so each
            // name can be copied between sync records and rows without a missing-property error.
            syncInfoMap=getSyncInfoMap(subModelNumber,formId,String.join(",", names));
             // Keys are the main-data numbers saved as syncmainnumber on sync records, so a row
             // whose number matches one has had its main-data number changed (status 5).
             mainNumberMap = new HashMap<>(16);
             for(Map.Entry<String, DynamicObject> entry:syncInfoMap.entrySet()){
                 DynamicObject value = entry.getValue();
                 if(value.containsProperty("syncmainnumber")){
                     String syncmainnumber = value.getString("syncmainnumber");
                     if(StringUtils.isNotBlank(syncmainnumber)){
                         mainNumberMap.put(syncmainnumber,value);
                     }
                 }
             }
            //清除第一行模板数据
            data.remove(dynamicObject);
        }


        Date syncdate=getSubModelSyncDate(subModelNumber);//最近一次同步时间

        //子模型已同步数据、生效数据、新增同步待处理数据
        List<DynamicObject> newDataList = new ArrayList<>(16);
        Iterator<DynamicObject> iterator = data.iterator();
        while (iterator.hasNext()){
            DynamicObject row = iterator.next();

            if(syncInfoMap!=null){
                String number = row.getString("number");

                //判断主数据的状态
                //1. 主数据已同步数据，子模型是否存在？
                // 若存在即表示已同步、则使用子模型的同步状态
                DynamicObject subObj = syncInfoMap.get(number);
                if(subObj != null){
                    Object syncstatus = subObj.get("syncstatus");
                    Object subSyncdate = subObj.get("syncdate");
                    // Status 1 is shown as blank; any other sub-model status is copied as is.
                    if(!StringUtils.equalsIgnoreCase("1", String.valueOf(syncstatus))){
                        row.set("syncstatus", syncstatus);
                    }else{
                        row.set("syncstatus", "");
                    }
                    row.set("syncdate", subSyncdate);
                }
                //4、不存在即判断为新增-未同步状态
                else{

                    // A row with no sync record counts as newly added (status 4) only if it was
                    // created strictly after the sub-model's last sync; with no sync date or no
                    // create date its status is left unchanged.
                    Date createdate=null;
                    if(row.containsProperty("createdate")){
                        createdate=row.getDate("createdate");
                    }
                    if(createdate==null && row.containsProperty("createtime")){
                        createdate=row.getDate("createtime");
                    }

                    //主数据编码发生变更
                    if(mainNumberMap != null&&mainNumberMap.size()>0){
                        DynamicObject modifyMainNumber = mainNumberMap.get(number);

                        if(modifyMainNumber!=null){
                            row.set("syncstatus", "5");
                        }else {
                            if (syncdate != null && createdate != null) {
                                if (createdate.getTime() > syncdate.getTime()) {
                                    row.set("syncstatus", "4");
                                }
                            }
                        }
                    }else{
                        if (syncdate != null && createdate!=null) {
                            if (createdate.getTime() > syncdate.getTime()) {
                                row.set("syncstatus", "4");
                            }
                        }
                    }

                }

                //已同步，状态为空
                if(StringUtils.equals(String.valueOf(row.get("syncstatus")),"1")){
                    row.set("syncstatus", "");
                }

                //缓存
                newDataList.add(row);

                //分录行移除
                iterator.remove();
            }

        }

        //加入子模型删除待处理、不为空时
        if(syncInfoMap != null && names!=null){
            for(Map.Entry<String, DynamicObject> entry:syncInfoMap.entrySet()){
                DynamicObject value = entry.getValue();

                Object syncstatus = value.get("syncstatus");


                // syncstatus is read with toString, so a sync record with a null status throws
                // here.
                if(StringUtils.equalsIgnoreCase("2",  syncstatus.toString())){//删除待处理，加入分录中
                    // A sub-model record pending deletion has no main-data row, so it is added as
                    // a new row built from its own field values.
                    DynamicObject row = data.addNew();

                    for(String name : names){
                         //特殊处理一下
                        if(StringUtils.equalsIgnoreCase("syncstatus", name)){
                            row.set("syncstatus", "2");
                        }else{
                            row.set(name, value.get(name));
                        }

                    }
                }

            }
        }

        //添加最新的数据
        if(names != null){
            Iterator<DynamicObject> iterator1 = newDataList.iterator();

            while (iterator1.hasNext()){
                DynamicObject row = iterator1.next();

                // Rows are copied field by field into new rows because the originals were removed
                // from the collection.
                DynamicObject insertRow = data.addNew();

                for(String name : names){
                    insertRow.set(name, row.get(name));
                }
            }

        }

        MainSubListDataFilterUtil.filterDataByUserFilter(userFilter,data,formId);
    }

    /**
     * 渲染维度成员同步数据
     */
    public DynamicObject[] renderDimMemberSyncList(String subModelNumber, DynamicObject[] members, Long viewId, String dimensionNum,String formId,String selectFields,String orderBy){
        // Null or empty input is returned unchanged, which also guarantees members[0] exists when
        // a parent is set below.
        if(members == null || members.length == 0){
            return members;
        }
        List<DynamicObject> result = new ArrayList<>(16);
        result.addAll(Arrays.asList(members));

        Date syncdate = new BgmdMainSubModelSyncService().getSubModelSyncDate(subModelNumber);

        QFilter filter = new QFilter("model.shownumber", "=", subModelNumber);
        // Only forms in subModelSyncFormIds get sync marking; other forms get the members back
        // unchanged.
        if(DMMainSubConfig.subModelSyncFormIds.contains(formId)){
            // Only records in status 2 or 3 are fetched, so members with no such record can only
            // be marked 4 or left unchanged.
            filter.and("syncstatus", "in", new Object[]{"2","3"});
        }else{
            return members;
        }
        // The view filter is added only if the view id resolves to an existing view; an unknown id
        // just means no view filter.
        if(IDUtils.isNotEmptyLong(viewId)){
            DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "number",
                    new QFilter[]{new QFilter("id","=",viewId)});
            if(CollectionUtils.isNotEmpty(query)){
                String viewNumber = query.get(0).getString("number");
                filter.and("view.number", "=", viewNumber);
            }
        }
        filter.and("dimension.number", "=", dimensionNum);

        //查询状态为同步待处理的数据

        DynamicObjectCollection load= new DynamicObjectCollection() ;
        // The account dimension is loaded as full entities, while other dimensions use plain query
        // rows, which affects how parent is set below.
        if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimensionNum)){
            DynamicObject[] loads = BusinessDataServiceHelper.load(formId, selectFields, filter.toArray(), orderBy);
            load.addAll(Arrays.stream(loads).collect(Collectors.toList()));
        }
        else {
            load = QueryServiceHelper.query(formId, selectFields, filter.toArray(), orderBy);
        }

        Map<String, DynamicObject> subMemberMap = new HashMap<>(16);
        Map<String, DynamicObject> subSyncDeleteMap = new HashMap<>(16);

        if(load != null && load.size() > 0){
            for(DynamicObject dynamicObject : load){
                String number = dynamicObject.getString("number");
                subMemberMap.put(number,dynamicObject);

                String syncstatus = dynamicObject.getString("syncstatus");
                if(StringUtils.equalsIgnoreCase(syncstatus, "2")){
                    subSyncDeleteMap.put(number,dynamicObject);
                }
            }
        }

        //主模型数据遍历
        for(DynamicObject member : members){
            String mainMemberNumber = member.getString("number");


            // The first timestamp found is used, in the order createtime, createdate, modifytime,
            // modifydate.
            Date createDate=null;
            if(member.containsProperty("createtime")){
                createDate=member.getDate("createtime");
            }
            if(createDate==null && member.containsProperty("createdate")){
                createDate=member.getDate("createdate");
            }
            if(createDate==null && member.containsProperty("modifytime")){
                createDate=member.getDate("modifytime");
            }
            if(createDate==null && member.containsProperty("modifydate")){
                createDate=member.getDate("modifydate");
            }

            DynamicObject dynamicObject = subMemberMap.get(mainMemberNumber);
            if(dynamicObject != null){
                String syncstatus = dynamicObject.getString("syncstatus");
                Date subSyncDate = dynamicObject.getDate("syncdate");
                //赋值
                member.set("syncstatus", syncstatus);
                member.set("syncdate", subSyncDate);
            }else{

                //判断新增的时间
                 if(syncdate != null && createDate!=null){
                     if(createDate.getTime() > syncdate.getTime()){
                        member.set("syncstatus", "4");
                     }
                 }
            }
        }

        if(subSyncDeleteMap.size() > 0){
            for(Map.Entry<String, DynamicObject> entry:subSyncDeleteMap.entrySet()){
                DynamicObject value = entry.getValue();
                //设置父节点
                if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimensionNum)){
                    // Members pending deletion are attached under the first member. For the
                    // account dimension the parent is the object itself; for other dimensions it
                    // is its id.
                    value.set("parent", members[0]);
                }else {
                    value.set("parent", members[0].getLong("id"));
                }

                //状态设置待删除处理
                value.set("syncstatus", "2");

                // This sets syncdate to the value it already holds.
                value.set("syncdate", value.getDate("syncdate"));

                // Records pending deletion are marked as leaves, so they show with no child nodes.
                value.set("isleaf", Boolean.TRUE);//待删除的子模型成员作为叶子节点
                result.add(value);
            }
        }

        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 获取子模型最近同步时间
     */
    public  Date getSubModelSyncDate(String subModelNumber){
        Date syncdate=null;
        DynamicObject subModel = QueryServiceHelper.queryOne("epm_model" , "syncdate",
                new QFilter[] { new QFilter("shownumber", "=", subModelNumber) });
        if(subModel!=null){
            syncdate = subModel.getDate("syncdate");
        }
        return syncdate;
    }
}
