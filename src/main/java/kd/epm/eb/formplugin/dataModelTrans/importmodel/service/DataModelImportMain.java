/*
 * Drives a data-model import: it checks the parameters, imports the rows through
 * DataModelImportDetail, and gives the current user permission on the target model when isExist()
 * is false. It then stores tip messages as error-log records, rebuilds the model caches and syncs
 * the model to the data center. Unless the import type is MAINSUB, it also runs post-processing.
 * SyncProcess wraps each step in its own try/catch so that later steps still run, and rethrows
 * only a KDBizException from the cube sync. SyncProcessOther runs in a finally block, so it runs
 * even when that error is thrown.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildQuote;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelIsLeafUtil;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.epbs.business.bd.model.ModelSyncHelper;

public class DataModelImportMain {

	//init
	private static Log log=LogFactory.getLog(DataModelImportMain.class);

	/**
	 * 导入模型主流程
	 * @param importParam
	 * @return
	 */
	public DataModelImportResult doSave(DataModelImportParam importParam){

		// A null parameter or a failed parameter check returns null instead of throwing, so
		// callers must handle a null result.
		if(importParam==null){
			return null;
		}
		DataModelUtil.doLog("import_From_before_checkImportParams", log);
		if(false==DataModelImportCheck.getInstance().checkImportParams(importParam)){
			return null;
		}
		DataModelUtil.doLog("import_From_before_saveJson", log);
		// saveJson rethrows any import failure, so none of the cache, sync or permission steps
		// below run when the row import throws.
		DataModelImportResult result= saveJson(importParam);
		// isBreakImport uses the result and the parameters to decide whether to stop here; when it
		// stops, tip messages are not logged and caches and cubes are left untouched.
		if(DataModelCommon.getInstance().isBreakImport(result, importParam)){
			return result;
		}
		// Runs before the cache rebuild and post-processing so the tip messages are stored even if
		// a later step throws.
		logErrInfo(result, importParam);
		//更新模型缓存
		DataModelUtil.doLog("import_From_before_save_updateModelCache", log);
		updateModelCache(importParam.getToModelID());
		//同步数据集模型到数据中心
		ModelSyncHelper.saveEpbsModel(importParam.getToModelID(), BusinessDataServiceHelper.loadSingle(importParam.getToModelID(),"epm_model").getString("reporttype"));
		DataModelUtil.doLog("import_From_before_save_SyncProcess", log);
		// MAINSUB imports skip both SyncProcess and SyncProcessOther.
		if (ImportModelTypeEnum.MAINSUB != importParam.getImportModelTypeEnum()){
			try {
				SyncProcess(result, importParam);
			} finally {
				// The finally block runs SyncProcessOther even when SyncProcess rethrows the cube
				// error, and that error then propagates out of doSave.
				SyncProcessOther(result, importParam);
			}
		}
		DataModelUtil.doLog("import_From_after_save_OlapCheckService", log);
		return result;
	}

	//系好模型之前，先删掉权限，在新增
	private void modifyPerm(DataModelImportParam importParam) {
		// requiresNew gives the permission changes their own transaction, so rolling them back
		// does not touch the work done earlier in the import.
		try (TXHandle tx = TX.requiresNew("modifyPerm")) {
			try {
				DataModelUtil.doLog("import_From_prepare_changeModelPerm", log);

				if (!importParam.isExist()) {
					List<Long> longs = Collections.singletonList(getUserId(importParam));
					DataModelUtil.doLog("import_From_begin_delPermByUser", log);
					// Deletes the current user's permissions on the target model and then re-adds
					// them through the EPMPermissionService business service, using the same
					// one-element list of user ids.
					FunPermissionHelper.delPermByUser(importParam.getToModelID(), longs);
					DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "addEPMPermByUsers", new Object[]{importParam.getToModelID(), longs});
					DataModelUtil.doLog("import_From_after_delPermByUser", log);
				}
			} catch (Throwable e) {
				// Rolls back both the delete and the add, then only logs the message; the
				// exception is not rethrown, so the import carries on.
				tx.markRollback();
				DataModelUtil.doLog(e.getMessage(), log);
			}
		}
	}

	/**
	 * 导入数据
	 * @param importParam
	 * @return
	 */
	protected DataModelImportResult save(DataModelImportParam importParam){

		if(importParam==null){
			return null;
		}
		// A new DataModelImportDetail is created for each call, and importDataLoop does the
		// row-by-row work.
		DataModelImportDetail DMImport = new DataModelImportDetail();
		DataModelImportResult result = DMImport.importDataLoop(importParam);
		return result;
	}

	/**
	 * 导入数据，全新模型时修改模型权限
	 * @param importParam
	 * @return
	 */
	private DataModelImportResult saveJson(DataModelImportParam importParam){

		if(importParam==null){
			return null;
		}
		DataModelImportResult result = null;
		try {
			DataModelUtil.doLog("import_From_begin_DataModelImportParam", log);
			result=save(importParam);
			//如果是全新模型，执行权限修改逻辑
			DataModelUtil.doLog("import_From_after_DataModelImportParam", log);
			if(!importParam.isExist()){
				DataModelUtil.doLog("import_From_begin_changeModelPerm", log);
				changeModelPerm(importParam);
				DataModelUtil.doLog("import_From_after_changeModelPerm", log);
			}
		}catch(Throwable e1) {
			log.error("模型传输错误:",e1);
			DataModelUtil.doLog(e1.getMessage(), log);
			// Rethrows after logging, so doSave stops before any cache or sync step.
			throw e1;
		} finally {
			// The finally block clears the thread-local cache helper whether the import succeeds
			// or fails, so a reused thread does not carry this import's helper into its next task.
			DataModelImportGetNewValue.modelCacheHelperThreadLocal.remove();
		}
		return result;
	}


	/**
	 * 变更模型的权限为当前操作的人员的用户
	 * @param importParam
	 */
	protected void changeModelPerm(DataModelImportParam importParam){

		Long modelid=importParam.getToModelID();

        QFilter filter=new QFilter("model", "=", modelid);
		// Loads the single permission record for the model, with only the header fields and entry
		// fields that are rewritten below.
		DynamicObject modelPerm = BusinessDataServiceHelper.loadSingle("epm_modelperm", "id,model,username,createtime,modifytime,creator,modifier,modelpermentry,modelpermentry.seq,modelpermentry.etype,modelpermentry.eusers", new QFilter[]{filter});
		// When the model has no permission record, a new one is built with a generated id and is
		// bound to the model.
		if(modelPerm==null){

			modelPerm=BusinessDataServiceHelper.newDynamicObject("epm_modelperm");
			modelPerm.set("id", DBServiceHelper.genGlobalLongId());
			modelPerm.set("model", modelid);
		}

		Date time= TimeServiceHelper.now();
		modelPerm.set("username", getUserName(importParam));
		// createtime is also reset on an existing record, so it ends up equal to modifytime.
		modelPerm.set("createtime", time);
		modelPerm.set("modifytime", time);
		modelPerm.set("creator", getUserId(importParam));
		modelPerm.set("modifier", getUserId(importParam));

		DynamicObjectCollection permEntrys = modelPerm.getDynamicObjectCollection("modelpermentry");
		// The entry rows are cleared first, so the current user ends up as the only entry: a
		// record that listed three users is left with one row, with seq 1.
		permEntrys.clear();
		DynamicObject permEntry = new DynamicObject(permEntrys.getDynamicObjectType());
		permEntry.set("id", DBServiceHelper.genGlobalLongId());
		permEntry.set("seq", 1);
		permEntry.set("etype", "bos_user");
		permEntry.set("eusers", getUserId(importParam));
		permEntrys.add(permEntry);

		// Saves the header and its entry collection in one write through the record's entity type.
		BusinessDataWriter.save(modelPerm.getDataEntityType(), new Object[]{modelPerm});
	}

	

	private void updateModelCache(Long modelId){
		// Rebuilds the model cache context first and then the member property cache, before the
		// post-processing reads the same model cache context.
		ModelCacheContext.getOrCreate(modelId, true);
		//重建模型属性缓存
		MemberPropCacheService.rebulid(modelId);
	}

	/**
	 * 模型cube同步方法抽出
	 * @param importParam
	 */
	private void syncOlapData(DataModelImportParam importParam) {
		Long modelId = importParam.getToModelID();
		DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(modelId,"epm_model");
		List<Dataset> datasets = new ArrayList<>(10);
		// 获取默认的cube配置
		ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelObj);
		// A budget (EB) model gets one dataset built from the model id and its shownumber.
		// Otherwise, when needDMLOlap holds, all of the model's datasets are used. If neither
		// applies, the list stays empty and the loop creates no cube.
		if(ModelServiceHelper.isEBModel(modelObj)) {
			//如果是预算模型类型则直接使用模型编码构造默认数据集
			datasets.add(new Dataset(modelId, modelObj.getString("shownumber")));
		}else if(ShrekOlapServiceHelper.needDMLOlap(modelObj)) {
			datasets = DatasetServiceHelper.getAllDatasets(modelId);
		}
		// 初始化、更新olap，记录数据集的信息日志
		olapLog(importParam, datasets, modelObj);

		Model model = Model.of(modelObj);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		try {
			for(Dataset dataset: datasets){
				// existCube decides for each dataset whether its cube is created or updated, so
				// running the import again updates cubes that already exist.
				if(!ShrekOlapServiceHelper.existCube(model,dataset)){
					ShrekOlapServiceHelper.createCube(model,dataset , modelCacheHelper, config);
				}else{
					ShrekOlapServiceHelper.updateCube(model,dataset , modelCacheHelper, config);
				}
			}
		} catch (Exception e){
			log.error(e);
			// Any failure is turned into a KDBizException with a localized message; SyncProcess
			// catches that type and rethrows it after its remaining steps.
			throw new KDBizException(ResManager.loadKDString("更新或新建cube不成功，请检查视图、数据集下是否有明细成员。", "DataModelImportMain_0", "epm-eb-formplugin"));
		}
	}

	/**
	 * 初始化、更新olap，记录数据集的信息日志
	 * @param importParam
	 * @param datasets
	 * @param modelObj
	 */
	private void olapLog(DataModelImportParam importParam, List<Dataset> datasets, DynamicObject modelObj) {
		DataModelUtil.doLog("import_From_begin_olapLog.", log);
		// Uses placeholder text instead of the datasource id when the model or its datasource is
		// null.
		String dataSource = modelObj == null ? " modelObj is null " : modelObj.get("datasource") == null ? " modelObj.get(datasource) is null " : modelObj.get("datasource.id").toString();
		// The header holds the file name, the target model id, "has" or "new" from isExist(), the
		// datasource text and the dataset count; each dataset then adds one line with its id and
		// number.
		String logInfoHead = StringUtils.join("olapLog:", importParam.getFileName(), "_", importParam.getToModelID(), "_", importParam.isExist() ? "has" : "new", "_", dataSource, " _ dataset.size :", datasets.size(), " || ");
		StringBuilder str = new StringBuilder();
		str.append(logInfoHead);
		for (Dataset ds : datasets) {
			str.append(StringUtils.join(ds.getId(), " || ", ds.getNumber(), "\n"));
		}
		DataModelUtil.doLog(str.toString(), log);
	}

	/**
	 * Returns the current session user from UserUtils; it is protected so a subclass can supply a
	 * different user.
	 */
	protected Long getUserId(DataModelImportParam importParam){
		return UserUtils.getUserId();
	}

	protected String getUserName(DataModelImportParam importParam){
		return UserUtils.getUserName();
	}

	public void SyncProcess(DataModelImportResult result, DataModelImportParam importParam){
		// Holds the cube-sync failure so it can be rethrown only after the cube version update and
		// the asynchronous task have been submitted.
		KDBizException olapErr = null;
		try {
            //审批范围加版本数据
            try {
                DataModelUtil.doLog("import_From_before_save_upgradeExamineRangeData", log);
                // This step and each step after it has its own catch, so a failure is only logged
                // and the next step still runs.
                ExamineServiceHelper.getInstance().upgradeExamineRangeData(importParam.getToModelID());
            } catch (Exception e){
            	log.error(e);
            }
            try {
                DataModelUtil.doLog("import_From_before_save_repairDimMemberLeafStatus", log);
                // 修复维度成员是否叶子节点，的状态
                DataModelIsLeafUtil.repairDimMemberLeafStatus(importParam.getToModelID(), true);
            } catch (Exception e){
            	log.error(e);
            }
            // 同步olap数据库
            try {
                DataModelUtil.doLog("import_From_before_save_syncOlapData", log);
                syncOlapData(importParam);
            } catch (KDBizException e){
            	log.error(e);
            	// Only a KDBizException is kept for rethrowing; any other exception from the cube
            	// sync is just logged.
            	olapErr = e;
            } catch (Exception e){
            	log.error(e);
            }
            try {
                DataModelUtil.doLog("import_From_before_save_OlapCheckService", log);
                // 修改cube版本，让cube缓存刷新
                CubeUtils.updateCubeVersion(importParam.getToModelID());
            } catch (Exception e){
            	log.error(e);
            }
            // 引用关系处理
            EpmThreadPools.CommPools.submit(() -> {
                // Runs asynchronously on the common pool; doSave does not wait for it, and the
                // returned Future is not kept, so failures inside are not reported here.
                DMSpecialFeildQuote.getInstance().doQuoteAfterModelImport(result,importParam);
                String _modelId = IDUtils.toString(importParam.getToModelID());
                // Both language upgrade services get the model id as a string followed by three
                // null arguments.
                DispatchServiceHelper.invokeBizService("epm", "eb", "LanguageUpgradeService", "beforeExecuteSqlWithResult", new Object[]{_modelId, null,null,null});
                DispatchServiceHelper.invokeBizService("epm", "eb", "LanguageDimUpgradeService", "beforeExecuteSqlWithResult", new Object[]{_modelId, null,null,null});
                DataModelUtil.doLog("LanguageUpgradeService executed", log);
                return "";
            });
		}catch (Exception e){
			// An exception not caught by the inner catches, such as one from submitting the task,
			// is saved as an error-log record instead of being thrown.
			doErrLog(importParam,e.getMessage());
		}
		// The cube error is rethrown last, after every other step has been tried.
		if (olapErr != null) {
			throw olapErr;
		}
	}

	public void SyncProcessOther(DataModelImportResult result, DataModelImportParam importParam){
		try {
			// 准备导入增量模型权限控制维度
			if("3".equals(importParam.getImportType())) {
				// Runs only when getImportType() equals "3".
				DataModelUtil.doLog("import_From_before_prePermControlDim", log);
				PermControlDimUtil.prePermControlDim(importParam.getToModelID());
			}

			//修改权限，所有权限删除掉，把全新导的模型授权给当前用户
			DataModelUtil.doLog("import_From_before_modifyPerm", log);
			// modifyPerm itself acts only when isExist() is false.
			modifyPerm(importParam);
		}catch (Exception e){
			doErrLog(importParam,e.getMessage());
		}
	}

	// 异常日志
	private void doErrLog(DataModelImportParam importParam, String ExceptionString){
		try {
			DynamicObject object = DataModelUtil.createErrLog(importParam,"Exception","Exception",ExceptionString);
			// A failure while saving the error record is only written to the log, so it cannot
			// replace the exception being reported.
			SaveServiceHelper.save(new DynamicObject[]{object});
		}catch (Exception e1){
			DataModelUtil.doLog("import_From_SyncProcessOther"+e1.getMessage(),log);
		}
	}

	private void logErrInfo(DataModelImportResult result, DataModelImportParam importParam){
		//存入错误日志.
		Set<Object> tipInfos =result.getTipInfos();
		// With null or empty tip infos, nothing is saved and the result's tips are left as they
		// are.
		if(tipInfos!=null&&tipInfos.size()>0){
			DynamicObject[] needSaves = new DynamicObject[tipInfos.size()];
			int i=0;
			// i advances together with the iterator, so the array gets one error record per tip,
			// in iteration order.
			for(Iterator iterator = tipInfos.iterator(); iterator.hasNext();i++) {
				Object tipInfo = iterator.next();

				DynamicObject object = DataModelUtil.createErrLog(importParam,"metename","basedata",tipInfo.toString());
				needSaves[i]=object;
			}
			SaveServiceHelper.save(needSaves);
			// After logging, the result's tip set is replaced by the must-show tips, so only those
			// reach the caller.
			result.getTipInfos().clear();
			result.setTipInfos(result.getTipInfosMust());
		}
	}
}
