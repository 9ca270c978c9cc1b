/*
 * Static helpers for budget template forms, sharing no state between calls. One group stores which
 * custom dimension properties a template uses in an eb_dimproperty record (dimension entries, each
 * with property subentries ordered by dseq). It converts that record to and from flat string maps
 * keyed by "key", "id", "dimid", "dimnum" and "addMustInput", and matches those maps against
 * PropertyObj lists. Another group refreshes property names and member property values on a
 * template model's row and column dimensions from the model's current property data, and marks
 * spreadsheet cells as property cells. The rest copies member quotes from source templates to
 * target templates and keeps the chosen filter dimensions as a JSON list in the page cache under
 * CACHE_SET_FILTER_DIM. That cache is filled from the template, replaced by the modal's close
 * callback, trimmed to the range dimensions and finally written back to the template model.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Every member is static, so callers use the class directly and nothing is kept between calls.
 */
public class TemplateHelper {

    /**
     * 设置过滤维度 标识
     */
	public static final String SET_FILTER_DIM = "setfilterdim";
	/**
	 * 弹窗回调处理
	 */
	public static final String CALLBACK_SET_FILTER_DIM = "callback_setfilterdim";
	
	/**
	 * 设置过滤维度缓存
	 */
	public static final String CACHE_SET_FILTER_DIM = "CACHE_SET_FILTER_DIM";

	
    /**
     * 判断维度成员自定义属性是否被使用
     * @param templateId 模版ID
     * @return 自定义属性pk为空  无引用
     */
    public static List<Long> isExistsPropertySetDy(long templateId){
        // Starts as an empty list so that a template with no eb_dimproperty record yields an empty
        // list rather than null; an empty result means no property set refers to the template.
        List<Long> pkIds = new ArrayList<>(16);
        List<QFilter> filters = new ArrayList<QFilter>(16);
        filters.add(new QFilter("template", "=", templateId));
        // Only the id field is fetched, and the filter matches records whose template equals
        // templateId, so the list holds the primary keys of every matching record.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dimproperty",
                "id",
                filters.toArray(new QFilter[filters.size()]));
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            pkIds = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        }
        return pkIds;
    }
    
    public static DynamicObject createDimPropertyDy(List<Map<String, String>> f7items,
                                              Long templateId, String arenRange, Long modelId){
        
        // Builds a new record in memory from the eb_dimproperty metadata; nothing here saves it,
        // so the caller must persist the returned object.
        MainEntityType type = EntityMetadataCache.getDataEntityType("eb_dimproperty");
        Long userId = UserUtils.getUserId();
        // One user id and one timestamp are used for both creator and modifier, so createtime and
        // modifytime start equal.
        Date now = TimeServiceHelper.now();
        //新增
        DynamicObject f7itemDy = new DynamicObject(type);
        f7itemDy.set("model_id", modelId);
        f7itemDy.set("template_id", templateId);
        f7itemDy.set("arearange", arenRange);
        // name and number are set to a single space, status to "C" and enable to "1"; only the
        // entries filled below carry the chosen properties.
        f7itemDy.set("name", " ");
        f7itemDy.set("number", " ");
        f7itemDy.set("status", "C");
        f7itemDy.set("enable", "1");
        f7itemDy.set("modifier", userId);
        f7itemDy.set("modifytime", now);
        f7itemDy.set("creator", userId);
        f7itemDy.set("createtime", now);
        addDimPropertyData(f7items, f7itemDy);
        return f7itemDy;
    }
    
    /**
     * Rewrites the entries of the given record in place and returns the same instance; earlier
     * entries are dropped because addDimPropertyData clears them first.
     */
    public static DynamicObject modifyDimPropertyDy(List<Map<String, String>> f7items,DynamicObject f7itemDy){
        
        addDimPropertyData(f7items, f7itemDy);
        return f7itemDy;
    }
    
    
    public static  void addDimPropertyData(List<Map<String, String>> f7items,DynamicObject f7itemDy){
        // Groups items by their "dimid" string; each item needs a numeric dimid, because
        // groupingBy rejects a null key and Long.parseLong below rejects non-numeric text.
        // Dimension entries follow the grouping map's iteration order, not the order of f7items.
        Map<String, List<Map<String, String>>> f7itemDimMap = f7items.stream().collect(Collectors.groupingBy(f7item -> f7item.get("dimid")));
        DynamicObjectCollection dimEntries = f7itemDy.getDynamicObjectCollection("entryentity");
        // Clearing first makes this a full replacement of the record's dimension entries rather
        // than a merge.
        dimEntries.clear();
        for(Map.Entry<String, List<Map<String, String>>> f7itemMap : f7itemDimMap.entrySet()){
            DynamicObject dimEntry = dimEntries.addNew();
            dimEntry.set("dimension_id", Long.parseLong(f7itemMap.getKey()));
            DynamicObjectCollection propertyEntries = dimEntry.getDynamicObjectCollection("subentryentity");
            for(int index = 0; index < f7itemMap.getValue().size(); index ++){
                DynamicObject propertyEntry = propertyEntries.addNew();
                propertyEntry.set("customproperty_id", f7itemMap.getValue().get(index).get("id"));
                // BooleanUtils.toBoolean treats a missing or null "addMustInput" as false and
                // accepts "true", "on" or "yes" in any case as true.
                propertyEntry.set("addmustinput", BooleanUtils.toBoolean(f7itemMap.getValue().get(index).get("addMustInput")));
                // dseq is the item's index within its own dimension group, e.g. items [A(dim 5),
                // B(dim 7), C(dim 5)] give dim 5: A dseq 0, C dseq 1 and dim 7: B dseq 0;
                // getF7ItemByDy sorts by this to restore the order.
                propertyEntry.set("dseq", index);
            }
        }
    }
    
    /**
     * Reverses addDimPropertyData: flattens every dimension entry's subentries into item maps,
     * ordered by dseq within each dimension. A null record yields an empty list.
     */
    public static List<Map<String, String>> getF7ItemByDy(DynamicObject dimPropertySetDy){
        List<Map<String, String>> f7items = new ArrayList<>(16);
		if (dimPropertySetDy == null) {
			return f7items;
		}
        DynamicObjectCollection dimEntries = dimPropertySetDy.getDynamicObjectCollection("entryentity");
        for(DynamicObject dimEntry : dimEntries){
            DynamicObjectCollection propertyEntries = dimEntry.getDynamicObjectCollection("subentryentity");
            List<DynamicObject> rowDys = propertyEntries.stream().sorted(Comparator.comparing
					(rowEntry->rowEntry.getInt("dseq"))).
                    collect(Collectors.toList());
            for(DynamicObject propertyEntry : rowDys){
                // Subentries whose customproperty reference resolves to null are skipped, so the
                // result can hold fewer items than the stored subentries.
                DynamicObject propertyDy = propertyEntry.getDynamicObject("customproperty");
                if(propertyDy != null){
                    Map<String, String> propertyMap = getF7ItemMap(propertyDy);
                    // addmustinput is read only when the subentry type declares that property;
                    // otherwise the map has no "addMustInput" key, which the boolean parsers used
                    // elsewhere read as false.
                    if(propertyEntry.getDataEntityType().getProperties().containsKey("addmustinput")){
                        boolean addMustInput = propertyEntry.getBoolean("addmustinput");
                        propertyMap.put("addMustInput", String.valueOf(addMustInput));
                    }
                    f7items.add(propertyMap);
                }
            }
        }
        return f7items;
    }
    
    public static Map<String, String> getF7ItemMap(DynamicObject propertyDy){
        
        // The key joins the dimension id and property id with "#", e.g. dimension 12 and property
        // 345 give "12#345", the same format getF7itemsByPropertyObj builds.
        String  keyStr  = propertyDy.getString("dimension_id") + "#" +propertyDy.getString("id");
        String  id      = propertyDy.getString("id");
        String  name    = propertyDy.getString("name");
        String  number  = propertyDy.getString("number");
        // Requires a non-null "dimension" reference on the property; a property without one throws
        // here.
        String  dimId   = propertyDy.getDynamicObject("dimension").getString("id");
        String  dimName = propertyDy.getDynamicObject("dimension").getString("name");
        String  dimNum  = propertyDy.getDynamicObject("dimension").getString("number");

        // This dseq comes from the property object itself, not from the template subentry's dseq.
        String  dseq    = propertyDy.getString("dseq");

        Map<String,String> propertyMap = getF7ItemMap(keyStr,  id,  name, number,  dimId,  dimName,  dimNum,dseq);
        return propertyMap;
    }
    
    public static Map<String, String> getF7ItemMap(String key, String id, String name,
            String number, String dimId, String dimName, String dimNum,String dseq){
        
        // A LinkedHashMap keeps the fields in insertion order (key, id, name, number, dimid,
        // dimname, dimnum, dseq) for anything that iterates the map.
        Map<String, String> propertyMap = new LinkedHashMap<>(16);
        propertyMap.put("key", key);
        propertyMap.put("id", id);
        propertyMap.put("name", name);
        propertyMap.put("number", number);
        propertyMap.put("dimid", dimId);
        propertyMap.put("dimname", dimName);
        propertyMap.put("dimnum", dimNum);
        propertyMap.put("dseq", dseq);
        return propertyMap;
    }
    
    /**
     * 获取维度缓存map
     */
    public static Map<String, String> getDimItemMap(IDimension dimension){
        // All values are strings; "entity" and "sign" both receive the dimension's member model
        // and "panel" is always empty.
        Map<String, String> result = new HashMap<>(16);
        result.put("id",dimension.getId()+"");
        result.put("name",dimension.getName());
        result.put("number",dimension.getNumber());
        result.put("entity",dimension.getMemberModel());
        result.put("seq",String.valueOf(dimension.getDSeq()));
        result.put("sign",dimension.getMemberModel());
        result.put("panel","");
		return result;
	}
    
    /**
     * 根据维度对应的自定义属性构造F7条目
     * @param propertyMap 维度编码对应属性
     * @param modelId 模型ID
     */
    public static List<Map<String,String>> getF7itemsByPropertyObj(Map<String,List<PropertyObj>> propertyMap,Long modelId){
        
        List<Map<String,String>> result = new ArrayList<>(16);
        // Dimension keys in propertyMap are numbers; the model cache resolves each to its
        // dimension so the item key and "dimid" can use the dimension id.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for(Map.Entry<String,List<PropertyObj>> property : propertyMap.entrySet()){
        	Dimension dimension = modelCacheHelper.getDimension(property.getKey());
            for(PropertyObj propertyObj : property.getValue()){
                String key = dimension.getId() + "#" + propertyObj.getId();
                Map<String,String> f7itemMap = getF7ItemMap(key,propertyObj.getId()+""
                        ,propertyObj.getName(),propertyObj.getNumber(),dimension.getId()+""
                        ,dimension.getName(),dimension.getNumber(),propertyObj.getDseq()+"");
                // Unlike getF7ItemMap(DynamicObject), this always adds "addMustInput", taken from
                // the PropertyObj.
                f7itemMap.put("addMustInput", String.valueOf(propertyObj.isAddMustInput()));
                result.add(f7itemMap);
            }
        }
        return result;
    }
    
    public static void delDimproperty(List<Long> templateIds) {
        List<QFilter> filters = new ArrayList<QFilter>(16);
        // Deletes every eb_dimproperty record whose template is in templateIds, with no per-record
        // checks.
        filters.add(new QFilter("template", "in", templateIds));
        DeleteServiceHelper.delete("eb_dimproperty", filters.toArray(new QFilter[filters.size()]));
    }

    /**
     * 获取界面选中自定义属性实际对象
     * @param allDimPropertys 维度对应所有属性
     * @param f7items 界面元素
     * @return 维度对应属性
     */
    public static Map<Long, List<PropertyObj>> getDimPropertys(Map<Long, List<PropertyObj>> allDimPropertys, List<Map<String, String>> f7items){
        Map<Long, List<PropertyObj>> result = new LinkedHashMap<>(16);
        // Items are grouped by "dimid"; a dimension is left out of the result when it is missing
        // from allDimPropertys or has no properties there.
        Map<String, List<Map<String, String>>> f7itemDimMap = f7items.stream().collect(Collectors.groupingBy(f7item -> f7item.get("dimid")));
        for(Map.Entry<String, List<Map<String, String>>> dimPropertyMaps : f7itemDimMap.entrySet()){
            Long dimId = Long.parseLong(dimPropertyMaps.getKey());
            //当前界面维度对应所有属性非空
            if(!allDimPropertys.containsKey(dimId) 
                    || allDimPropertys.get(dimId).size() == 0
                    || dimPropertyMaps.getValue().size() == 0){
                continue;
            }
            Map<Long, PropertyObj> allPropertyMap = allDimPropertys.get(dimId).stream()
                    .collect(Collectors.toMap(property -> property.getId(), property -> property));
            List<PropertyObj> propertyList = new ArrayList<>(16);
            List<Map<String, String>> dimPropertys = dimPropertyMaps.getValue();
            // Kept properties follow the order of the UI items, and ids not found are dropped,
            // e.g. all {5:[p1,p2,p3]} with items [p3, p1, p9] for dim 5 gives {5:[p3,p1]}.
            for(Map<String, String> dimPropertyMap : dimPropertys){
                Long propertyId = Long.parseLong(dimPropertyMap.get("id"));
                if(allPropertyMap.containsKey(propertyId)){
                    propertyList.add(allPropertyMap.get(propertyId));
                }
            }
            result.put(dimId, propertyList);
        }
        return result;
    }
    
    /**
     * 获取界面选中自定义属性实际对象
     * @param allDimPropertys 维度对应所有属性
     * @param f7items 界面元素
     * @return 维度对应属性
     */
    public static Map<String, List<PropertyObj>> filterDimPropertysByNum(Map<String, List<PropertyObj>> allDimPropertys,
            List<Map<String, String>> f7items) {
        Map<String, List<PropertyObj>> result = new LinkedHashMap<>(16);
        // Same matching as getDimPropertys but keyed by dimension number ("dimnum") instead of id.
        Map<String, List<Map<String, String>>> f7itemDimMap = f7items.stream()
                .collect(Collectors.groupingBy(f7item -> f7item.get("dimnum")));
        for (Map.Entry<String, List<Map<String, String>>> dimPropertyMaps : f7itemDimMap.entrySet()) {
            String dimNum = dimPropertyMaps.getKey();
            // 当前界面维度对应所有属性非空
            if (!allDimPropertys.containsKey(dimNum) || allDimPropertys.get(dimNum).size() == 0
                    || dimPropertyMaps.getValue().size() == 0) {
                continue;
            }
            Map<Long, PropertyObj> allPropertyMap = allDimPropertys.get(dimNum).stream()
                    .collect(Collectors.toMap(property -> property.getId(), property -> property));
            List<PropertyObj> propertyList = new ArrayList<>(16);
            List<Map<String, String>> dimPropertys = dimPropertyMaps.getValue();
            for (Map<String, String> dimPropertyMap : dimPropertys) {
                Long propertyId = Long.parseLong(dimPropertyMap.get("id"));
                if (allPropertyMap.containsKey(propertyId)) {
                    PropertyObj propertyObj = allPropertyMap.get(propertyId);
                    // Sets addMustInput on the very PropertyObj held in allDimPropertys, so the
                    // caller's input map reflects the UI choice too; Boolean.parseBoolean gives
                    // true only for "true" in any case, and false when the key is absent.
                    propertyObj.setAddMustInput(Boolean.parseBoolean(dimPropertyMap.get("addMustInput")));
                    propertyList.add(propertyObj);
                }
            }
            result.put(dimNum, propertyList);
        }
        return result;
    }
    
    /**
     * 匹配行列维度和自定义属性
     * @param allF7items 所有
     * @param curDims 当前行列维度
     * @param isExists true:保留curDims false:剔除curDims
     */
    public static List<Map<String,String>> filterF7itemsByDim(List<Map<String,String>> allF7items,List<Map<String,String>> curDims,Boolean isExists){
        
        // isExists is unboxed, so it must not be null; items are compared by "dimnum" against each
        // current dimension's "number".
        List<String> dimNums = curDims.stream().map(dim -> dim.get("number")).collect(Collectors.toList());
        List<Map<String,String>> curF7Items = new ArrayList<>(16);
        for(Map<String,String> f7Item : allF7items){
            // true keeps items whose dimension is among curDims, false keeps the others; the two
            // calls together split allF7items without overlap.
            if(isExists){
                if (dimNums.contains(f7Item.get("dimnum"))){
                    curF7Items.add(f7Item);
                }
            }else{
                if (!dimNums.contains(f7Item.get("dimnum"))){
                    curF7Items.add(f7Item);
                }
            }
        }
        return curF7Items;
    }
    
    
   public static boolean checkPropertyCell(ECell cell){
        
        boolean isProperty = false;
    
        // A cell counts as a property cell only when its "isproperty" user object is the string
        // "1", which is what setPropertyCellUserObject writes; an Integer 1 or a missing object
        // gives false.
        if (cell != null && cell.hasUserObject()) {
           
            Object  _isProperty   =  cell.getUserObject("isproperty");
            
            if (_isProperty != null) {
                isProperty = "1".equals(_isProperty);
            }
        }
        
       return isProperty;
   }
   
   public static void setPropertyCellUserObject(ECell propertyCell,String dimNum,String memNum,String typeNum,String typeName,String properytNum){
       
       if (propertyCell ==null) {
		return;
       }
       
       // These key names, including "properytnum", are the ones a reader of the cell must use to
       // get the values back.
       propertyCell.setUserObject("isproperty", "1");
       propertyCell.setUserObject("dimnum",dimNum);
       propertyCell.setUserObject("memnum", memNum);
       propertyCell.setUserObject("typenum",typeNum);
       propertyCell.setUserObject("typename",typeName);
       propertyCell.setUserObject("properytnum",properytNum);
   }

   public static  Map<String, Integer> getDimPosMap(List<IHeaderInfo> headerInfos){
        // Maps each dimension header's number to its index in the full header list, so
        // non-dimension headers still take up positions, e.g. [Dimension A, Text, Dimension B]
        // gives {A:0, B:2}. A repeated number keeps its last index.
        Map<String, Integer> dimsIndex = new HashMap<>(16);
        if(headerInfos != null){
            for(int i = 0; i < headerInfos.size(); i++){
                IHeaderInfo headerInfo = headerInfos.get(i);
				if ("Dimension".equals(headerInfo.getType())) {
                    dimsIndex.put(headerInfo.getNumber(), i);
                }
            }
        }
        return dimsIndex;
    }

    /**
     * Returns the dimension whose position is the greatest one not above pos. With {A:0, B:2}, pos
     * 1 gives A, pos 2 gives B and pos 9 gives B. An empty or null map gives "".
     */
    public static String getDimNumByPos(Map<String, Integer> dimPosMap, int pos){
        
        String dim = "";
        
        if(dimPosMap == null || dimPosMap.size() == 0){
           return dim;
       }
              
       List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String,Integer>>(dimPosMap.entrySet());
       
       // Sorting by position makes the scan below walk the headers left to right whatever the
       // map's order.
       Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
       
           @Override
           public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
               return o1.getValue().compareTo(o2.getValue());
           }
       });
       
       String befDim = null;
       
       for (Map.Entry<String, java.lang.Integer> dimPosKV : list) {
           if (dimPosKV.getValue() > pos) {
               // When the first dimension already lies past pos, befDim is still null, so that
               // first dimension is returned, e.g. {A:3} with pos 0 gives A.
               return StringUtils.isEmpty(befDim) ? dimPosKV.getKey() : befDim;
           } else {
               befDim = dimPosKV.getKey();
           }
       }
       
       return befDim;
   }
   
    public static Map<String, List<String>> getRowColDimMemsMap(ITemplateModel templateModel) {
       Map<String, List<String>> memsMap = new HashMap<>(16);
        if (templateModel == null
                ||(templateModel != null && templateModel.getPartitionSetting() == null)
                ) {
                return memsMap;
            }
        // Row partitions are added before column partitions; a null model or a missing partition
        // setting yields an empty map.
        List<RowColPartition> rowColPartitions = new ArrayList<>(16);  
        rowColPartitions.addAll(templateModel.getPartitionSetting().getRowPartition());
        rowColPartitions.addAll(templateModel.getPartitionSetting().getColPartition());

        memsMap = getDimMemsMap(rowColPartitions);
        return memsMap;
    }
  
   /**
    * Refreshes a template model in place against the model's current property data and returns
    * false when nothing was done. First it renames property headers on the row and column
    * dimensions, then it realigns each member's property values by index.
    */
   public static boolean updateDimProperty(ITemplateModel templateModel){
       
       if (templateModel == null
           ||(templateModel != null && templateModel.getPartitionSetting() == null)
          ) {
           return false;
       }
       List<RowColPartition> rowColPartitions = new ArrayList<>(16);  
       rowColPartitions.addAll(templateModel.getPartitionSetting().getRowPartition());
       rowColPartitions.addAll(templateModel.getPartitionSetting().getColPartition());
       Map<String,List<String>> memsMap = getDimMemsMap(rowColPartitions);
       
       List<String> rowColDims= memsMap.keySet().stream().collect(Collectors.toList());
       // Only dimensions that appear in the row and column partitions are queried, keyed by
       // dimension number.
       Map<String,List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(templateModel.getModelId(), rowColDims);
       List<IDimension> rowColDimensions = new ArrayList<>(16);
       rowColDimensions.addAll(templateModel.getAreaRangeEntry().getColdimensions());
       rowColDimensions.addAll(templateModel.getAreaRangeEntry().getRowdimensions());
       
       boolean hasProp = false;
       for(IDimension dimension : rowColDimensions){
           String dimNum = dimension.getNumber();
           // A dimension is refreshed only when the model has properties for its number and it
           // carries property entries.
           if (propertyMap.containsKey(dimNum) && dimension.getPropertyEntries() != null) {
               for(PropertyEntry propertyEntry : dimension.getPropertyEntries()){
                   setDimensionPropertyName(propertyEntry, propertyMap.get(dimNum));
                   // hasProp turns true as soon as any property entry is visited, even if no name
                   // changes, and a false value stops the method before the member pass.
                   hasProp = true;
               }
           }
       }
       
       if (!hasProp) {
           return false;
       }
       
       // Builds a lookup of current property members for every member number collected from the
       // partitions, which getMatchPropertyObj reads for each member and property below.
       Map<String,Map<String,List<PropertyObj>>> memPropertyMap =  DimPropertyHelper.getNewPropertyDimMap(memsMap, templateModel.getModelId());
       String dimnum = "";
       String memnum = "";
       String propertyTypenum = "";
       String propertyMemnum = "";
       
       for(RowColPartition rowColPartition : rowColPartitions){
           for(IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()){
               dimnum = rowColDimensionEntry.getDimension().getNumber();
               for(IDimensionMember dimensionMember : rowColDimensionEntry.getMembers()){
                   memnum = dimensionMember.getNumber();
                   // Property value entries line up by index with the dimension's property
                   // entries, so the dimension must have at least as many property entries as the
                   // member has values; otherwise get throws IndexOutOfBoundsException.
                   for(int propertyIndex=0 ; propertyIndex <  dimensionMember.getPropertyValueEntries().size(); propertyIndex++){
                       
                       PropertyEntry curPropertyEntry = rowColDimensionEntry.getDimension().getPropertyEntries().get(propertyIndex);
                       if (curPropertyEntry != null) {
                           propertyTypenum = curPropertyEntry.getNumber();
                       } else {
                           continue;
                       }

                       PropertyMemObj propertyMemObj =
                               DimPropertyHelper.getMatchPropertyObj(dimnum, memnum, propertyTypenum, propertyMemnum,
                                       memPropertyMap);
                       PropertyValueEntry propertyValueEntry = dimensionMember.getPropertyValueEntries().get(propertyIndex);
                       
                       if(propertyMemObj != null){
                           // The same property member is refreshed by name only; any other match
                           // replaces the slot with a new PropertyValueEntry built from the
                           // current property member.
                           if(propertyValueEntry != null && propertyValueEntry.getNumber().equals(propertyMemObj.getNumber())){
                               propertyValueEntry.setName(propertyMemObj.getName());
                           }else{
                               PropertyValueEntry newPropertyEntry = new PropertyValueEntry(propertyMemObj.getId(),propertyMemObj.getName(),
                                       propertyMemObj.getNumber(),10);
                               newPropertyEntry.setDseq(propertyMemObj.getDseq());
                               // set, not add, keeps the list length, so index alignment with the
                               // property entries holds for later reads.
                               dimensionMember.getPropertyValueEntries().set(propertyIndex, newPropertyEntry);
                           }
                       }else{
                           // When no current property member matches, the slot is set to null
                           // rather than removed, which also keeps the index alignment.
                           dimensionMember.getPropertyValueEntries().set(propertyIndex, null);
                       }
                   }
               }   
           }  
       }

       return true;
   }
   
   public static Map<String,List<String>> getDimMemsMap(List<RowColPartition> rowColPartitions){
       
       // Member numbers are merged per dimension number across all partitions and de-duplicated,
       // e.g. Account [a1,a2] in a row and [a2,a3] in a column give Account with a1, a2 and a3.
       Map<String, Set<String>> memsMap = new HashMap<>(16);
       String dimNum = "";
       
       for(RowColPartition rowColPartition : rowColPartitions){
           for(IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()){
              dimNum = rowColDimensionEntry.getDimension().getNumber();
              Set<String> mems = rowColDimensionEntry.getMembers().stream().map(memObj -> memObj.getNumber()).collect(Collectors.toSet());
              if(memsMap.containsKey(dimNum)){
                  memsMap.get(dimNum).addAll(mems);
              }else{
                  memsMap.put(dimNum, mems);
              }
           }  
       }
       
       // Each set becomes a list in the set's iteration order, not the template's member order.
       Map<String,List<String>>  result = memsMap.entrySet().stream().collect(Collectors.toMap(kv -> kv.getKey(), kv -> kv.getValue().stream().collect(Collectors.toList())));
       
       return result;
   }
   
   
   private static void setDimensionPropertyName(PropertyEntry propertyEntry,List<PropertyObj> propertyObjs){
       
       if (propertyEntry == null) {
		return;
       }
 
       // Takes the first property with the same number; propertyObjs must not be null, and a
       // header with no match keeps its name.
       PropertyObj newProperty = propertyObjs.stream().filter(property -> property.getNumber().equals(propertyEntry.getNumber())).findFirst().orElse(null);
       if(newProperty != null){
           propertyEntry.setName(newProperty.getName());
       }
   }
 
    
  /**
   * Updates names on the caller's PropertyObj instances in place and returns the same map object;
   * the source map is returned unchanged when it is empty or the query finds nothing.
   */
  public static Map<String, List<PropertyObj>> reloadHeadDimensionPropertys(Long modelId,Map<String,List<PropertyObj>> sourceMap){
       
       Map<String, List<PropertyObj>> result = sourceMap;
       
       if(sourceMap == null || sourceMap.size() <= 0){
           return result ;
       }
       
       List<String> dimnums = result.keySet().stream().collect(Collectors.toList());
       Map<String, List<PropertyObj>> allNewDimPropertyMap =  DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(modelId, dimnums);
       if(allNewDimPropertyMap == null || allNewDimPropertyMap.size() == 0){
           return sourceMap;
       }
       List<PropertyObj> newPropertys;
       
       for (Map.Entry<String, List<PropertyObj>> sourcePair : sourceMap.entrySet()) {
           
           newPropertys = allNewDimPropertyMap.get(sourcePair.getKey());
           
           if(newPropertys == null || newPropertys.size() == 0){
               continue;
           }
           
          Map<String,PropertyObj> newPropertyMap = new HashMap<>(16);
           
          for(PropertyObj newPropertyobj : newPropertys){
              // Properties with an empty number are not indexed, and for duplicate numbers the
              // later one wins.
              if(!StringUtils.isEmpty(newPropertyobj.getNumber())){
                  newPropertyMap.put(newPropertyobj.getNumber(), newPropertyobj);
              }
          }
          PropertyObj newPropertyObj;
          for(PropertyObj sourcePropertyObj : sourcePair.getValue()){
              // Source properties with no current match keep their old names.
              newPropertyObj = newPropertyMap.get(sourcePropertyObj.getNumber());
              if(newPropertyObj != null){
                  sourcePropertyObj.setName(newPropertyObj.getName());
              }
          }
       }
       
       return result;
 }


    /**
     * 把原模版上的成员引用复制一份到目标模版上面
     * @param sourceTargetIds 原模版ID对应目标模版ID
     */
    public static void copyMemberQuote(Map<Long, Long> sourceTargetIds) {
        // Copies each template member quote row of the source templates to its target template.
        // Each row of the joined quote/entry query becomes one MemberQuoteDao holding a single
        // member, and all of them are saved in one remote call.
        if (sourceTargetIds == null || sourceTargetIds.size() <= 0) {
            return;
        }
        List<MemberQuoteDao> quotes = new LinkedList<>();
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select qe.fsourceid, q.fmodelid, q.fdatasetid, q.fdimensionid, q.fmemberid from t_eb_memberquote q, t_eb_memberquoteentry qe ",
                new Object[0]).append("where q.fid = qe.fquoteid ", new Object[0])
                .append("and qe.fsourcetype=" + MemberQuoteResourceEnum.Template.getType(), new Object[0])
                .append(" and ", new Object[0]).appendIn("qe.fsourceid",
                Arrays.asList(sourceTargetIds.keySet().toArray()));
        // try-with-resources closes the DataSet even if building a DAO throws.
        try (DataSet ds = DB.queryDataSet("copyMemberQuote", BgBaseConstant.epm, sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                quotes.add(new MemberQuoteDao(row.getLong("fmodelid"), row.getLong("fdatasetid")
                        , row.getLong("fdimensionid"), Collections.singleton(row.getLong("fmemberid"))
                        , MemberQuoteResourceEnum.Template, sourceTargetIds.get(row.getLong("fsourceid"))));
            }
        }
        // The remote save is skipped when no rows were found.
        if (quotes != null && quotes.size() > 0) {
            // Calls the save method of MemberQuoteService in the epm/eb application with the whole
            // list as its single argument.
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "MemberQuoteService", "save", new Object[]{quotes});
        }
    }
    
    /**
     * 构造设置过滤维度弹窗的参数
     * @param dimMaps 维度信息
     * @param filterDims 过滤维度
     */
    public static FormShowParameter getSetFilterDimFormShowParameter(String dimMaps, String filterDims){
        // Opens the eb_setfilterdim form as a modal and passes both strings through as custom
        // parameters "dimMaps" and "filterDims"; no close callback is registered here.
        FormShowParameter showParam = new FormShowParameter();
		showParam.getOpenStyle().setShowType(ShowType.Modal);
		showParam.setFormId("eb_setfilterdim");
        Map<String,Object> params = new HashMap<>(16);
        params.put("dimMaps", dimMaps);
        params.put("filterDims", filterDims);
		showParam.setCustomParams(params);
        return showParam;
    }

    /**
     * 缓存中获取选择的所有过滤维度
     */
    public static List<String> getFilterDimsByCache(IPageCache pageCache){
        // A missing or empty cache entry gives a new empty list; otherwise the cached JSON is read
        // back as a List of dimension numbers.
        List<String> filterDims = new ArrayList<>(16);
        String filterDimsCache = pageCache.get(TemplateHelper.CACHE_SET_FILTER_DIM);
        if(!kd.bos.util.StringUtils.isEmpty(filterDimsCache)){
            filterDims = SerializationUtils.fromJsonString(filterDimsCache, List.class);
        }
        return filterDims;
    }

    /**
     * 设置过滤维度弹窗关闭回调，将选择的维度写入缓存
     */
    public static void setFilterDimCallBack(ClosedCallBackEvent closedCallBackEvent, IPageCache pageCache){
        // Data that is null, not a String or an empty String leaves the cache untouched. A JSON
        // empty list removes the key, because setSetFilterDimsCache drops it for an empty list.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        if (closedCallBackEvent.getReturnData() instanceof String
                && kd.epm.eb.common.utils.StringUtils.isNotEmpty((String)closedCallBackEvent.getReturnData())) {
            String returnData = (String)closedCallBackEvent.getReturnData();
            List<String> selDimNumbers = SerializationUtils.fromJsonString(returnData, List.class);
            setSetFilterDimsCache(selDimNumbers, pageCache);
        }
    }

    public static void setSetFilterDimsCache(List<String> f7Items, IPageCache pageCache){
        // An empty or null list removes the key instead of storing "[]", so readers see both the
        // same way as having no filter dimensions.
        if(f7Items != null && f7Items.size() > 0){
            String f7dimSetFilterJson = SerializationUtils.toJsonString(f7Items);
            pageCache.put(CACHE_SET_FILTER_DIM, f7dimSetFilterJson);
        }else{
            pageCache.remove(CACHE_SET_FILTER_DIM);
        }
    }
    
    /**
     * An empty range removes every cached filter dimension. Otherwise only cached dimensions still
     * in the range are kept, e.g. cached [A,B,C] with range {A,C,D} leaves [A,C], and if none
     * remain the key is removed.
     */
    public static void removeSetFilterDimsCache(Collection<String> rangeDims, IPageCache pageCache){
        if(CollectionUtils.isEmpty(rangeDims)){
            pageCache.remove(CACHE_SET_FILTER_DIM);
            return;
        }
        List<String> filterDims = getFilterDimsByCache(pageCache);
        if(CollectionUtils.isNotEmpty(filterDims)){
            filterDims.removeIf(e -> !rangeDims.contains(e));            
            setSetFilterDimsCache(filterDims, pageCache);
        }
    }
    
    public static void loadFilterDimsCache(ITemplateModel template, IPageCache pageCache){
        // Only a template with filter dimensions overwrites the cache; otherwise the current cache
        // is left as it is.
        if (template != null && CollectionUtils.isNotEmpty(template.getFilterDims())) {
            List<String> filterDims = template.getFilterDims();
            setSetFilterDimsCache(filterDims, pageCache);
        }
    }

    /**
     * 过滤设置的模版填回
     *
     * @param templateModel 模版
     * @param pageCache 缓存
     */
    public static void fillBack2TemplateModelFilterDims(ITemplateModel templateModel, IPageCache pageCache) {
        // A non-empty cache replaces the template's filter dimensions; otherwise the template's
        // existing list is cleared in place, so getFilterDims must not return null.
        String f7dimFilterJson = pageCache.get(TemplateHelper.CACHE_SET_FILTER_DIM);
        if(kd.bos.util.StringUtils.isNotEmpty(f7dimFilterJson)){
            List<String> filterDimNumbers = SerializationUtils.fromJsonString(f7dimFilterJson, List.class);
            templateModel.setFilterDims(filterDimNumbers);
        } else {
            templateModel.getFilterDims().clear();
        }
    }

    /**
     * 设置打开时运行审核规则
     */
    public static void setDynamicObjectRunExamineOrRuleWhenOpen(DynamicObject templateDynamicObject, BgTemplate bgTemplate) {
        // runexaminewhenopen can be true only for a read-only template whose flag is TRUE; a null
        // flag counts as false through Boolean.TRUE.equals.
        boolean isReadOnlyBoolean = KdUtils.getBoolean(bgTemplate.getIsReadOnly());
        if (isReadOnlyBoolean) {
            templateDynamicObject.set("runexaminewhenopen"
                    , Boolean.TRUE.equals(bgTemplate.getRunExamineWhenOpenBoolean()));
        } else {
            templateDynamicObject.set("runexaminewhenopen", false);
        }
        // runrulewhenopen is copied whatever the read-only state, with null read as false.
        templateDynamicObject.set("runrulewhenopen"
                , Boolean.TRUE.equals(bgTemplate.getRunRuleWhenOpenBoolean()));
    }

    /**
     * 设置打开时运行审核规则
     */
    public static void setBgTemplateRunExamineOrRuleWhenOpen(BgTemplate bgTemplate, DynamicObject templateDynamicObject) {
        // Copies both flags back onto the template object with no read-only check, the reverse of
        // setDynamicObjectRunExamineOrRuleWhenOpen.
        bgTemplate.setRunExamineWhenOpenBoolean(templateDynamicObject.getBoolean("runexaminewhenopen"));
        bgTemplate.setRunRuleWhenOpenBoolean(templateDynamicObject.getBoolean("runrulewhenopen"));
    }
}
