package kd.epm.eb.formplugin.sonmodel.sync.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubConfig;
import kd.epm.eb.formplugin.sonmodel.sync.enums.MainSubModelSyncTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BgmdMainSubModelSyncService {
	
	/**
	 * 处理主模型有同步状态的修改数据
	 * 
	 * @param jsonObjectValue 主模型差异数据Json对象
	 * @param syncParam 待同步主模型参数
	 * @param syncLogParam 日志参数
	 * @param addEditParamToUpdateSubModel 被【主模型修改】影响的子模型成员编码
	 * @param mainModelId 主模型
	 * @param modelSyncParam 同步参数
	 * @param icEntityDimensionIds 内部公司维度ID
	 */
	private void handleMainModifyDataForHasSyncStatus(JSONObject jsonObjectValue,
    		Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam,
    		Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam,
			Map<String, Set<String>> addEditParamToUpdateSubModel,
    		Long mainModelId, 
    		ModelSyncParam modelSyncParam,
    		Set<Long> icEntityDimensionIds) {
		// The three buckets are created even when nothing is added, so callers always find the
		// SYNC_MODIFY, SYNC_DELETE and SYNC_MODIFY_ADD keys. LinkedHashMap keeps forms in the
		// order they are first met.
		Map<String,Set<Long>> modifyParam=syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY, t -> new LinkedHashMap<>(16));
		Map<String,Set<Long>> deleteParam=syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_DELETE, t -> new LinkedHashMap<>(16));
		Map<String,Set<Long>> addEditParam=syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY_ADD, t -> new LinkedHashMap<>(16));
		
		Map<String,Set<String>> modifyParamLog=syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY, t -> new LinkedHashMap<>(16));
		Map<String,Set<String>> deleteParamLog=syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_DELETE, t -> new LinkedHashMap<>(16));
		Map<String,Set<String>> addEditParamLog=syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY_ADD, t -> new LinkedHashMap<>(16));


		//传递编码类参数（从主模型数据库获取编码）
		Map<String,Set<String>> addEditNumberParam=new HashMap<>(16);
		for (Map.Entry<String, Object> stringObjectEntry : jsonObjectValue.entrySet()) {
			String tableName = stringObjectEntry.getKey();
			DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableName);
			if (null == enumByTableName) continue;//模型字段有配置没有枚举
			String formIdName = enumByTableName.getFormID();
			//标识
			String numberFlag = (enumByTableName.getFnumber()).toUpperCase();
			// Custom property values are keyed by the FNUMBER column whatever their enum reports.
			if (DataModelTransEnum.custompropertyvalue == enumByTableName) {
				numberFlag = "FNUMBER";
			}

			
			if(StringUtils.isBlank(formIdName)) {
				continue;
			}
			//模型反向同步取得的是所有同步过的模型数据
			if(StringUtils.equalsIgnoreCase(formIdName, DataModelTransEnum.model.getFormID())) {
				continue;
			}
			if(!DMMainSubConfig.subModelSyncFormIds.contains(formIdName)) {
				continue;
			}
			Object valueArrayObj = stringObjectEntry.getValue();
			if(valueArrayObj instanceof JSONArray) {
				JSONArray valueArray=(JSONArray)valueArrayObj;
				for (Object o : valueArray) {
					JSONObject valueJson=(JSONObject)o;
					//编码
					String fnumber = valueJson.getString(numberFlag);
					if(StringUtils.isBlank(fnumber)) {
						continue;
					}
					// getLong returns a boxed Long; unboxing into the primitive throws
					// NullPointerException when a row has no FID.
					long fid = valueJson.getLong("FID");
					//同步状态
					String fsyncstatus = valueJson.getString("FSYNCSTATUS");
					
					if(DataModelTransEnum.viewmember.getFormID().equalsIgnoreCase(formIdName)) {
						//(内部公司成员)公司不操作
						Long dimensionId = valueJson.getLong("FDIMENSIONID");
						// View members whose dimension is an internal-company dimension are never
						// queued. A null or empty ID set skips the filter.
						if(icEntityDimensionIds!=null&& icEntityDimensionIds.size()>0) {
							if(icEntityDimensionIds.contains(dimensionId)) {
								continue;
							}
						}
					}

					//主模型反向同步子模型,有相应的编码
					if(valueJson.containsKey("FSYNCMAINNUMBER")) {
						String fsyncmainnumber=valueJson.getString("FSYNCMAINNUMBER");
						if(StringUtils.isNotBlank(fsyncmainnumber)) {
							//允许 修改同步
							if(modelSyncParam.isSyncModify()) {
								//不同步审核范围和模板
								if((!modelSyncParam.isSyncExamine()&&DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formIdName))
										||(!modelSyncParam.isSyncTemplate()&&DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formIdName))
										
										) {
									continue;
								}
								// The main-model number is stored here and turned into a
								// main-model ID once the table is done. The sub-model's own number
								// goes separately into addEditParamToUpdateSubModel.
								Set<String> addEditNumberSet=addEditNumberParam.computeIfAbsent(formIdName,t->new HashSet<>(16));
								addEditNumberSet.add(fsyncmainnumber);
								
								Set<String> addEditToUpdateSet=addEditParamToUpdateSubModel.computeIfAbsent(formIdName,t->new HashSet<>(16));
								addEditToUpdateSet.add(fnumber);
								
								addLogParam(addEditParamLog, formIdName, fsyncmainnumber,valueJson);
								continue;
							}
						}
					}
					
					// Status "2" is routed to delete and status "3" to modify. Any other status,
					// blank included, is ignored. Every branch ends in continue, so one row lands
					// in at most one bucket.
					if("2".equalsIgnoreCase(fsyncstatus)) {
						//不同步业务规则、审核范围和模板
						//允许 删除同步
						if(modelSyncParam.isSyncDelete()) {
							
							// Bizrule is checked here for delete and modify but not in the
							// FSYNCMAINNUMBER branch above, which only filters examine and
							// template.
							if((!modelSyncParam.isSyncBizRule()&&DataModelTransEnum.bizruleset.getFormID().equalsIgnoreCase(formIdName))
									||(!modelSyncParam.isSyncExamine()&&DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formIdName))
									||(!modelSyncParam.isSyncTemplate()&&DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formIdName))) {
								continue;
							}
							
							Set<Long> deleteIdSet=deleteParam.computeIfAbsent(formIdName, t->new HashSet<>(16));
							deleteIdSet.add(fid);
							addLogParam(deleteParamLog, formIdName, fnumber, valueJson);
						}
						continue;
					}
					//不同步业务规则、审核范围和模板
					if("3".equalsIgnoreCase(fsyncstatus)) {
						//允许 编辑同步
						if(modelSyncParam.isSyncModify()) {
							if((!modelSyncParam.isSyncBizRule()&&DataModelTransEnum.bizruleset.getFormID().equalsIgnoreCase(formIdName))
									||(!modelSyncParam.isSyncExamine()&&DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formIdName))
									||(!modelSyncParam.isSyncTemplate()&&DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formIdName))) {
								continue;
							}
							Set<Long> modifyIdSet=modifyParam.computeIfAbsent(formIdName, t->new HashSet<>(16));
							modifyIdSet.add(fid);
							addLogParam(modifyParamLog, formIdName, fnumber, valueJson);
						}
						continue;
					}
				}
			}
				
			//编辑同步 编码转为ID
			if(modifyParam.size()>0) {
				//ID
				Set<Long> subModelBaseDataIds = modifyParam.get(formIdName);
				//从主模型根据编码获取ID
				numberFlag = "number";//编码标识
				if(DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(formIdName)) {
					numberFlag="code";
				}
				String selectFields = "";
				if(DataModelTransEnum.viewmember.getFormID().equalsIgnoreCase(formIdName)) {
					selectFields =selectFields+ numberFlag+",view.number,dimension.number";
				}else {
					selectFields =selectFields+ numberFlag;
				}
				
				QFilter filter=new QFilter("id","in",subModelBaseDataIds);
				DynamicObjectCollection query = QueryServiceHelper.query(formIdName, selectFields, filter.toArray());
				
				
				
				Set<String> mainModelBaseDataNumbers = new HashSet<>(16);
				//视图维度
				Map<String, Set<String>> dimensionViewNumberMap=new HashMap<String, Set<String>>(16);
				if(DataModelTransEnum.viewmember.getFormID().equalsIgnoreCase(formIdName)) {
					
					
					//按【维度，视图】分组编码
					for (DynamicObject dynamicObject : query) {
						String dimNum = dynamicObject.getString("dimension.number");//维度编码
						String viewNumber = dynamicObject.getString("view.number");//维度视图Number
						String number = dynamicObject.getString(numberFlag);//编码
						// Members are grouped by dimension number and view number joined with "#",
						// because a member number alone is not unique across views. Splitting on
						// "#" below assumes neither number contains "#".
						Set<String> viewNumberSet = dimensionViewNumberMap.computeIfAbsent(dimNum+"#"+viewNumber,t->new HashSet<>(16));
						viewNumberSet.add(number);
					}
					
					//构建所需要同步的数据
					Set<Long> ids = new HashSet<>(16);
					for (Map.Entry<String, Set<String>> entry : dimensionViewNumberMap.entrySet()) {
						String key = entry.getKey();//维度编码+视图number
						Set<String> value = entry.getValue();//编码list
						// For "D1#V1", index 0 gives "D1" and index 1 gives "V1".
						String dimNum = key.split("#")[0];
						String viewNum = key.split("#")[1];
						
						QFilter filter1=new QFilter("model","=",mainModelId);
						filter1.and("dimension.number","=",dimNum);
						filter1.and("view.number","=",viewNum);
						filter1.and("number","in",value);
						DynamicObjectCollection id = QueryServiceHelper.query("eb_viewmember", "id", filter1.toArray());
						for (DynamicObject dynamicObject : id) {
							ids.add(dynamicObject.getLong("id"));
						}
					
						// The put runs inside the loop but always stores the same ids set, which
						// accumulates across every dimension#view group, so the final value holds
						// all resolved main-model IDs.
						modifyParam.put(formIdName, ids);
					}
					
					
				}else {
					
					for (DynamicObject dynamicObject : query) {
						if(DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(formIdName)) {

							mainModelBaseDataNumbers.add(dynamicObject.getString("code"));
							
							continue;
						}
						mainModelBaseDataNumbers.add(dynamicObject.getString("number"));
						
					}
					
					
					//转换成ID
					Set<Long> modifiedBaseDataIds = queryBaseDataIdSet(formIdName, mainModelBaseDataNumbers, mainModelId);
					modifyParam.put(formIdName, modifiedBaseDataIds);
					
				}
			}
			
			//修改同步 编码转为ID
			if(addEditNumberParam.size()>0) {
				// Looked up by the current table's form ID, so null when no sync-main number was
				// gathered for that form yet; queryBaseDataIdSet then receives null.
				Set<String> value = addEditNumberParam.get(formIdName);
				//转换为ID
				Set<Long> addEditBaseDataIds = queryBaseDataIdSet(formIdName, value, mainModelId);
				Set<Long> addEditIds = addEditParam.computeIfAbsent(formIdName, t->new HashSet<>(16));
				addEditIds.addAll(addEditBaseDataIds);
			}
		}
	
	}
		
	
	/**
	 * For the userdefine form, the log entry is "dimensionId#number" because the number alone is
	 * ambiguous across dimensions; for example "1001#A01". Other forms log the bare number.
	 */
	private void addLogParam(Map<String, Set<String>> syncLogParam, String formId, String fnumber, JSONObject valueJson) {
		if(StringUtils.equalsIgnoreCase(DataModelTransEnum.userdefine.getFormID(), formId)) {
			
			Set<String> logSet = syncLogParam.computeIfAbsent(formId, t -> new HashSet<>(16));
			String dimensionid = valueJson.getString("FDIMENSIONID");
			logSet.add(dimensionid+"#"+fnumber);
		}else {
			Set<String> logSet = syncLogParam.computeIfAbsent(formId, t -> new HashSet<>(16));
			logSet.add(fnumber);
		}
	}
	
	
	/**
	 * Returns the IDs of every dimension whose member table is the internal-company member tree
	 * table. Returns an empty set when none match.
	 */
	private Set<Long> queryIcEntityDimensionIds(){
		Set<Long> result=new HashSet<Long>(16);
		QFilter[] qFiltersDim=new QFilter[1];
		qFiltersDim[0]= new QFilter("membertable", "=", SysDimensionEnum.InternalCompany.getMemberTreetable());
		DynamicObjectCollection query = QueryServiceHelper.query("epm_dimension", "id",qFiltersDim);
		for (DynamicObject dynamicObject : query) {
			result.add(dynamicObject.getLong("id"));
		}
		
		return result;
	}
	
	/**
	 * @功能描述:获取主模型修改的数据
	 */
	public void getMainModelModifyData(JSONObject subModelJsonObj, 
			Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam,
			Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam,
			Map<String, Set<String>> addEditParamToUpdateSubModel,
    		Long mainModelId, ModelSyncParam modelSyncParam) {
    	
    	//内部公司维度ID（其视图成员不同步）
    	Set<Long> icEntityDimensionIds=queryIcEntityDimensionIds();
        // Each top-level value must be a JSONObject mapping table names to arrays of rows; other
        // values are skipped.
        for (Map.Entry<String, Object> entry : subModelJsonObj.entrySet()) {
            String formId = entry.getKey();
			Object value = entry.getValue();
            if (!(value instanceof JSONObject)) {
                continue;
            }

            JSONObject jsonObjectValue = (JSONObject) value;
            //只取出需要同步的数据
            if(!DMMainSubConfig.subModelSyncFormIds.contains(formId)) {
            	continue;
            }
            //跳过内部公司
            if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.InternalCompany.getFormID())) {
            	continue;
            }

			handleMainModifyDataForHasSyncStatus(jsonObjectValue,syncParam,syncLogParam,addEditParamToUpdateSubModel,mainModelId,modelSyncParam,
					icEntityDimensionIds);
		}
	}
	/**
	 * @功能描述:获取主模型新增的数据
	 */
	public void getMainModelAddData(JSONObject subModelJsonObj, 
			Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam,
			Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam,
			final Date syncdate,final ModelSyncParam modelSyncParam,
			OutputTypeEnum transTypeEnum, String subModelNumber,Long mainModelId) {
		
		// SYNC_ADD and SYNC_EMPTY buckets are always present after this call, even when empty.
		Map<String,Set<Long>> addParam=syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_ADD, t -> new LinkedHashMap<>(16));
		Map<String,Set<Long>> emptyParam=syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY, t -> new LinkedHashMap<>(16));
		
		Map<String,Set<String>> addParamLog=syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_ADD, t -> new LinkedHashMap<>(16));
		Map<String,Set<String>> emptyParamLog=syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY, t -> new LinkedHashMap<>(16));
		
		//内部公司维度ID（其视图成员不同步）
    	Set<Long> icEntityDimensionIds=queryIcEntityDimensionIds();
        for (Map.Entry<String, Object> entry : subModelJsonObj.entrySet()) {
            String formId = entry.getKey();
            //不同步内部公司，模型组
            if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.InternalCompany.getFormID())
            		||StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.model.getFormID())) {
            	continue;
            }
			Object value = entry.getValue();
			if(value==null) {
				continue;
			}
			String tableName = DataModelTransEnum.getTableNameByFormID(formId);
			if(StringUtils.isBlank(tableName)) {
				continue;
			}
			DataModelTransEnum dataModelTransEnum=DataModelTransEnum.getEnumByTableName(tableName);
			if(dataModelTransEnum==null) {
				continue;
			}
			//标识
			String FnumberFlag = (dataModelTransEnum.getFnumber()).toUpperCase();
			String numberFlag = "number";
			if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.examinecategory.getFormID())) {
				numberFlag="code";
			}
			

			//只取出需要同步的数据
	        boolean contains = DMMainSubConfig.subModelSyncFormIds.contains(formId);
	        if(!contains) {
	        	continue;
	        }
	        //模型反向同步取得的是所有同步过的模型数据
	        if(DataModelTransEnum.model.getFormID().equalsIgnoreCase(formId)) {
	        	continue;
	        }
	        
	        
	        JSONObject jsonObjectValue = (JSONObject)value;
	        //子模型成员编码
			Set<String> numbers=new LinkedHashSet<>(16);
		
			Map<Long, Set<String>> subModelViewMemberNumberMap = null;
			Map<String, Long> subModelViewNumberIdMap=new HashMap<String, Long>(16);//子模型视图number+维度number与视图ID
			Map<Long, String> mainModelViewIdNumberMap=new HashMap<Long, String>(16);//主模型视图ID与视图number+维度number
			//部分同步的或者是视图成员时 获取子模型成员编码
			if(transTypeEnum == OutputTypeEnum.PARTIAL_SYNC 
					|| StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
				
				List<String> selectFields=new ArrayList<>(16);
				selectFields.add(numberFlag);
				if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
					
					selectFields.add("view");
					selectFields.add("view.number");
					selectFields.add("view.dimension.number");
				}
				DynamicObjectCollection collection = QueryServiceHelper.query(formId, String.join(",",selectFields),
		        		new QFilter[] {new QFilter("model.number","=", subModelNumber)});
				
				
				if(CollectionUtils.isNotEmpty(collection)) {
					subModelViewMemberNumberMap=new HashMap<>(16);
					for (DynamicObject dynamicObject : collection) {
						String number = dynamicObject.getString(numberFlag);
						//部分同步 数据
						numbers.add(number);
						
						if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
							long view = dynamicObject.getLong("view");
							// The key is the view number with the dimension number appended and no
							// separator. mainModelViewIdNumberMap builds keys the same way, which
							// lets a main view ID map to the sub view ID.
							subModelViewNumberIdMap.put(dynamicObject.getString("view.number")+dynamicObject.getString("view.dimension.number"), view);
							
							Set<String> memberNumberSet = subModelViewMemberNumberMap.computeIfAbsent(view, t->new HashSet<>(16));
							memberNumberSet.add(number);
						}
					}
				}
				
				if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
					//获取主模型视图 和维度的编码
					DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id, number,dimension.number", 
			        		new QFilter[] {new QFilter("model","=", mainModelId)});
					for (DynamicObject dynamicObject : query) {
						mainModelViewIdNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number")+dynamicObject.getString("dimension.number"));
					}
				}
				
			}
			
		
			
			for (Map.Entry<String, Object> stringObjectEntry : jsonObjectValue.entrySet()) {
				Object valueArrayObj = stringObjectEntry.getValue();
				if(valueArrayObj instanceof JSONArray) {
					JSONArray valueArray=(JSONArray)valueArrayObj;
					for (Object o : valueArray) {
						JSONObject valueJson=(JSONObject)o;
						if(!valueJson.containsKey(FnumberFlag)) {
							continue;
						}
						String fnumber=valueJson.getString(FnumberFlag);
						Long fid = valueJson.getLong("FID");
						if(StringUtils.isBlank(fnumber)) {
							continue;
						}
						// The row's date falls back in this order: FCREATEDATE, FCREATETIME,
						// FMODIFYDATE, FMODIFYTIME. A row with none of these is skipped entirely,
						// including from the empty bucket.
						Date fcreatedate = valueJson.getDate("FCREATEDATE");
						if(fcreatedate==null) {
							fcreatedate = valueJson.getDate("FCREATETIME");
						}
						if(fcreatedate==null) {
							fcreatedate = valueJson.getDate("FMODIFYDATE");
								if(fcreatedate==null) {
									fcreatedate = valueJson.getDate("FMODIFYTIME");
							}
						}
						if(fcreatedate==null) {
						    continue;
						 }
							
						if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
							//(内部公司成员)公司不操作
							Long dimensionId = valueJson.getLong("FDIMENSIONID");
							if(icEntityDimensionIds.size()>0&&icEntityDimensionIds.contains(dimensionId)) {
								continue;
							}
							Set<Long> emptyViewNumbers=emptyParam.computeIfAbsent(formId, t->new HashSet<>(16));
							
							
							// A view member goes to SYNC_EMPTY when the sub-model has no members
							// at all for this form, when its view has no counterpart in the
							// sub-model, or when the sub view lacks this member number. View
							// members never reach the add branch.
							if(subModelViewMemberNumberMap!=null) {
								Long mainViewId = valueJson.getLong("FVIEWID");
								String mainViewNumber=null;
								if(mainViewId!=null) {
									mainViewNumber = mainModelViewIdNumberMap.get(mainViewId);
								}
								Long subViewId=null;
								if(mainViewNumber!=null) {
									subViewId=subModelViewNumberIdMap.get(mainViewNumber);
								}
								if(subViewId!=null) {
									// The get cannot return null here, because a sub view ID only
									// enters subModelViewNumberIdMap together with at least one
									// member in subModelViewMemberNumberMap.
									Set<String> memberNumbers = subModelViewMemberNumberMap.get(subViewId);
									if(!memberNumbers.contains(fnumber)) {
										emptyViewNumbers.add(fid);
										addLogParam(emptyParamLog, formId, fnumber, valueJson);
									}
								}else {
									emptyViewNumbers.add(fid);
									addLogParam(emptyParamLog, formId, fnumber, valueJson);
								}
							}else {
								emptyViewNumbers.add(fid);
								addLogParam(emptyParamLog, formId, fnumber, valueJson);
							}
							continue;
						}else {
							//排除部分同步时，子模型缺少的主模型有的成员
							if(transTypeEnum == OutputTypeEnum.PARTIAL_SYNC&&!numbers.contains(fnumber)) {
								Set<Long> emptyIdSet=emptyParam.computeIfAbsent(formId, t->new HashSet<>(16));
								emptyIdSet.add(fid);
								addLogParam(emptyParamLog, formId, fnumber, valueJson);
								continue;
							}
						}
						 //只获取同步时间之后新增的数据
						 //排除视图成员
					if(fcreatedate.getTime()>syncdate.getTime()
							&&!StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
						//不同步业务规则、审核范围和模板
						//允许 新增同步
						if(modelSyncParam.isSyncAdd()) {
							
							if((!modelSyncParam.isSyncBizRule()&&DataModelTransEnum.bizruleset.getFormID().equalsIgnoreCase(formId))
									||(!modelSyncParam.isSyncExamine()&&DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formId))
									||(!modelSyncParam.isSyncTemplate()&&DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formId))) {
								continue;
							}
							
							Set<Long> addIdSet=addParam.computeIfAbsent(formId, t->new HashSet<>(16));
							addIdSet.add(fid);
							addLogParam(addParamLog, formId, fnumber, valueJson);
						}
					}
					}
				}
			}
		}
	}

}
