/*
 * Handles a web API call that turns one field of a budget bill into an adjustment bill and writes
 * the new budget totals to the OLAP cube. doCustomService loads the bill by id and type and gets
 * one control parameter per budget row for the requested field. getAdjustMap then groups those
 * rows into adjustMap, keyed by model and dimension members, holding member numbers and an adjust
 * amount per key. Under a distributed lock it attaches the latest monthly budget and balance,
 * rejects decreases that overdraw the balance and drops zero amounts. In one transaction it saves
 * the bill and then the OLAP data; every step mutates the shared adjustMap, so the order matters,
 * and the result is the final rows as JSON or a failure result for any exception.
 */
package kd.epm.eb.formplugin.api;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.eb.business.servicehelper.EbBatchSave;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlParam;

/**
 * 调剂api插件
 */
public class AdjustApi implements IBillWebApiPlugin {
	/**
	 * Expects params id (a Long), billType and dimmember, a map whose filed entry names the bill
	 * field to adjust. Any exception, including a param of the wrong type, becomes an ApiResult.ex
	 * result instead of propagating.
	 */
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		ApiResult result = null;
		if (params == null || params.size() == 0) {
			return ApiResult.fail(ResManager.loadKDString(
					"传入字段为空", "AdjustApi_0", "epm-eb-formplugin",
					new Object[0]));
		}
		try {
			long id = (Long) params.get("id");//预算批id
			String billType = (String) params.get("billType");//申请单类型
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, billType);
			Map<String, Object> dimMember = (Map<String, Object>) params.get("dimmember");//传入参数
			//对传入参数进行校验
			checkAdjustFiled(dimMember);
			Collection<IControlParam> iControlParams=queryOlapData(dynamicObject,dimMember);//续数逻辑
			// The model and cube come from the first control parameter; an empty collection makes
			// this index fail, and the outer catch reports it.
			BizModel model=((IBudgetBalance) iControlParams.toArray()[0]).getBizModel();//获取模型id和cube
			Map<String, Map<String, Member>> numberAndDimMemberId = new HashMap<>(16);//获取维度所有成员id
			LinkedList<Dimension> defDimension=new LinkedList<Dimension>();//自定义维度
			// numberAndDimMemberId and defDimension are filled here as side effects and reused
			// later when the bill is built.
			Map<String, Map<String,String>> adjustMap=getAdjustMap(iControlParams,model,dimMember,numberAndDimMemberId,defDimension);//处理成调剂数据的Map
			// The lock name is fixed, so every holder of this name runs balance checking and
			// saving one at a time, whatever bill it handles.
			DLock lock = DLock.create("eb/AdjustIAdjustExternal");
			try {
				// Waits for the lock with a limit of 5000; if it is not obtained, the request
				// fails with the concurrent-creation message.
				boolean isLock = lock.tryLock(5000);
		        if (!isLock) {
		        	throw new KDBizException(ResManager.loadKDString(
							"项目云调剂申请失败，失败原因：存在同时创建。", "AdjustApi_1",
							"epm-eb-formplugin", new Object[0]));
		        }
		        // Balances are read only after the lock is held, so other holders of the same lock
		        // cannot change them between this check and the save.
		        Collection<IBudgetBalance> newbalancecontrolparams = getNewBalances(adjustMap,model);//获取最新的余额
				putBudgetToAdjustList(adjustMap,newbalancecontrolparams);//把余额放到调剂列表中
				checkBalance(adjustMap);//对余额进行校验
				removeAdjustIdZeroValue(adjustMap);//把里面有调剂数为0的去掉。
				try(TXHandle tx = TX.required()){
					try {
						createAdjustBillByAdjustMap(adjustMap,dynamicObject,numberAndDimMemberId  ,model,defDimension);//保存调剂单
						// Must follow the bill save, because it strips the budget, adjust and
						// balance values the bill reads and replaces them with the money measure.
						List<Map<String,String>> adjustList=removeMapOtherDataAndGetList(adjustMap);//去除map中多余的数据，获得调剂单的数据
						// The OLAP write comes after the bill is written in the same transaction, so
						// an OLAP failure rolls the bill back and is returned as an error.
						saveOlapData(adjustList,model.getId(),model.getCubeNumber());//保存olap
						String returnData=getReturnData(adjustList);
						result = ApiResult.success(returnData);
					}catch(Exception e) {
						// Marks the shared transaction for rollback so the bill insert is undone,
						// then rethrows so the outer catch builds the error result.
						tx.markRollback();
						throw e;
					}
				}
			}catch(Exception ex) {
				result = ApiResult.ex(ex);
				return result;
			}
			finally {
				//利用finally解锁
		          lock.unlock();
			}
		}catch(Exception ex) {
			result = ApiResult.ex(ex);
			return result;
		}
		
		return result;
	}
	/**
	 * 该方法是为了校验前端传入的参数map是否符合标准
	 * @param dimMember
	 */
	private void checkAdjustFiled(Map<String, Object> dimMember) {
		// The filed entry is required because it names the field whose values become the adjust
		// amounts.
		if(dimMember==null||dimMember.size()==0||dimMember.get("filed")==null) {
			throw new KDBizException(ResManager.loadKDString(
					"传入的map参数为空。", "AdjustApi_2",
					"epm-eb-formplugin", new Object[0]));
		}
	}
	/**
    * 续数函数
    * @param dynamicObject 预算批
    * @param dimMember 传入参数
    * @return
    */
	private Collection<IControlParam> queryOlapData(DynamicObject dynamicObject, Map<String, Object> dimMember) {
		//用于放入申请操作所所需要的信息点,并且经过分类处理形参
		try{
			Collection<Map<String,Object>> tmpColls = new ArrayList<>(16);//balances的map
			BgControlCallerImpl bgControlCaller  = new BgControlCallerImpl();//相当于样本代码的controlCaller
			Set<String> applyValue=getApplyValue(dimMember);
			// Asks the control caller for the bill's budget rows, limited to the single field from
			// getApplyValue; the loop below and getAdjustMap cast each result to IBudgetBalance.
			Collection<IControlParam> iBudgetBalances = bgControlCaller.queryDimensionMemberBySetFiled(dynamicObject,applyValue);
			for (IBudgetBalance balance : (Collection<IBudgetBalance>) (Collection) iBudgetBalances) {
				tmpColls.add(balance.toMap());
			}
			return iBudgetBalances;
		}catch(Exception e) {
			// Any failure is rethrown as KDBizException carrying only the original message text.
			throw new KDBizException(e.getMessage());
		}
	}
	
	/**
	 * 获取需要续数的字段值
	 * @param dimMember
	 * @return
	 */
	private Set<String>getApplyValue(Map<String, Object> dimMember){
		Set<String> applyFiled = new HashSet<>(16);
		// Returns a one-element set holding the text of the filed value.
		applyFiled.add(dimMember.get("filed").toString());
		return applyFiled;
	}
	/**
	 * 该方法是为了把iControlParameters处理或最原始的相对于单据体信息adjustMap
	 * @param iControlParams
	 * @param dimMember
	 * @return
	 */
	private Map<String, Map<String, String>> getAdjustMap(Collection<IControlParam> iControlParams,
			BizModel model,Map<String, Object> dimMember,Map<String, Map<String, Member>> numberAndDimMemberId,LinkedList<Dimension> defDimension) {
		try {
			Map<String, Map<String, String>> dimMap  = new HashMap<>(16);
			List<Dimension> dimensions = getDimension(model,defDimension);//用于获得所有维度
			Map<String, String> defNumber=getDefNumber(defDimension);
			// Loads only leaf members of every dimension, so the containsKey tests below also act
			// as leaf checks.
			queryAllDimMembers(dimensions,true,numberAndDimMemberId);//用于把全部的维度组成一个键值对,数值为Map<Number,member>
			for (IControlParam iControlParam : iControlParams) {
				// Each key is the model id followed by "!dim_member" for each dimension, in
				// budget_member's iteration order; for example, model 100 with Entity E1 and
				// Account A1 gives 100!Entity_E1!Account_A1.
				StringBuilder budgetKey = new StringBuilder(model.getId().toString());
				Map<String, Member> budget_member=(Map<String, Member>) ((BudgetBalance) (iControlParam)).get("BUDGET_MEMBER");//获取到该维度的成员
				Map<String, String> memberMap  = new HashMap<>(16);
				// The adjust amount is this row's value of the requested field, kept as text.
				memberMap.put("adjust", iControlParam.getPropValueMap().get(dimMember.get("filed").toString()).toString());
				for(Map.Entry<String, Member> mapEntry  : budget_member.entrySet()) {
					String dimNumber =mapEntry.getKey();//拿到维度
					String memNumber =mapEntry.getValue().getNumber();//拿到成员
					Map<String,Member> leafMem=numberAndDimMemberId.get(dimNumber);
					memberMap.put(dimNumber, memNumber);
					// A custom-dimension member that is not a leaf is replaced by the dimension's
					// placeholder from defNumber, its short number followed by None, and the
					// placeholder also goes into the key.
					if(defNumber.containsKey(dimNumber)){
						//自定义维度
						if(leafMem.containsKey(memNumber)==false){
							//在numberAndDimMemberId不存在的有可能是youxiao的非明细成员。改其为None;
							Member member = leafMem.get(memNumber);
							if (member != null){
								memNumber = member.getDimension().getShortNumber()+"None";
							}else{
								memNumber=defNumber.get(dimNumber);
							}
							memberMap.put(dimNumber, memNumber);
						}
					}else{
						//非自定义维度成员不是明细节点，报错
						if(leafMem.containsKey(memNumber)==false && !dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
							throw new KDBizException(ResManager.loadResFormat(
									"维度%1不存在或维度成员不是明细节点%2。", "AdjustApi_3",
									"epm-eb-formplugin", new Object[]{dimNumber,memNumber}));
						}
						//穿透维度处理
						if(mapEntry.getKey().equals(SysDimensionEnum.AuditTrail.getNumber())) {
							memNumber = "EntityInput";
							memberMap.put(mapEntry.getKey(),memNumber);
						}
					}
					budgetKey.append("!").append(dimNumber)
					 .append("_").append(memNumber);
				}
				String budget=budgetKey.toString();
				// Rows with the same key merge into one entry whose adjust is the sum, for example
				// 10 and -4 give 6. The later row's member map replaces the earlier one.
				if(dimMap.containsKey(budget)) {
					//已经存在相同的key
					Map<String, String> map = dimMap.get(budget);
					String adjust_old =map.get("adjust");
					String adjust =memberMap.get("adjust");
					BigDecimal bigDecimal= new BigDecimal(adjust);
					BigDecimal bigDecimal_old= new BigDecimal(adjust_old);
					bigDecimal=bigDecimal.add(bigDecimal_old);
					memberMap.put("adjust", bigDecimal.toPlainString());
				}
				dimMap.put(budget, memberMap);
			}
			return dimMap;
		}
		catch(Exception ex) {
			throw new KDBizException(ex.getMessage());
		}
	}
	
	/**
	 * 获取所有维度
	 * @param model
	 * @param defDimension
	 * @return
	 */
	private List<Dimension> getDimension(BizModel model,List<Dimension> defDimension){
		// Reads the model's dimensions ordered by dseq. Non-system dimensions are also appended to
		// defDimension, so this order fixes the customdim1, customdim2 numbering on the bill.
		List<Dimension> dimensionList = new ArrayList<>();
		String selectFiled="id,name,number,shortnumber,membermodel,fieldmapped,issysdimension,dseq";
		QFBuilder qfBuilder=new QFBuilder();
		qfBuilder.add(new QFilter("model", "=", model.getId()));
		DataSet result = QueryServiceHelper.queryDataSet("EPM", "epm_dimension", selectFiled, qfBuilder.toArrays(), "dseq");	
		if (!result.isEmpty()){
			for (Row row : result) {
				Dimension dimension=new Dimension();
				dimension.setId(row.getLong("id"));
				dimension.setNumber(row.getString("number"));
				dimension.setName(row.getString("name"));
				dimension.setShortNumber(row.getString("shortnumber"));
				dimension.setSeq(row.getInteger("dseq"));
				dimension.setPreset(row.getBoolean("issysdimension"));
				dimension.setMemberModel(row.getString("membermodel"));
				if(dimension.isPreset()==false){
					defDimension.add(dimension);
				}
				dimensionList.add(dimension);
			}
		}
		return dimensionList;
	}
	
	/**
	 * Maps each custom dimension number to its placeholder member number; for example, short
	 * number CD gives CDNone.
	 */
	private Map<String,String> getDefNumber(LinkedList<Dimension> defDimension){
		Map<String,String> map = new HashMap<>(16);
		for(Dimension dimension:defDimension){
			map.put(dimension.getNumber(),dimension.getShortNumber()+"None");
		}
		return map;
	}
	/**
	 * 该方法用于获取所有维度的所有明细节点。
	 * @param dimensions
	 */
	private void queryAllDimMembers(List<Dimension> dimensions,boolean isLeaf,Map<String, Map<String, Member>> numberAndDimMemberId) {
		// For each dimension, queries the entity named by its member model and stores the members
		// by number under the dimension number. With isLeaf true, only leaf members are kept. Rows
		// are ordered by level, and a repeated member number keeps the last row.
		for (Dimension dimension : dimensions) {
			String selectFiled="id,name,number,parent.number,parent.id,parent.name,isleaf";
			QFBuilder qfBuilder=new QFBuilder();
			qfBuilder.add("dimension", "=", dimension.getId());
			if(isLeaf){
				qfBuilder.add("isleaf", "=", true);
			}
			DataSet result = QueryServiceHelper.queryDataSet("epm", dimension.getMemberModel(), selectFiled, qfBuilder.toArrays(), "level");
			Iterator<Row> rows = result.iterator();
			Map<String, Member> map = new HashMap<>(16);
			while (rows.hasNext()) {
				Row memberRow = rows.next();
				Member member = new Member(memberRow.getLong("id"), memberRow.getString("name"), memberRow.getString("number"));
				member.setLeaf(memberRow.getBoolean("isleaf"));
				map.put(memberRow.getString("number"), member);
			}
			numberAndDimMemberId.put(dimension.getNumber(),map);
		}
	}	
	
	/**
	 * 该方法的作用是通过查询获取到最新的余额
	 * @param dimMap 放入预算单数据。
	 * @return 返回最新的余额数据
	 */
	private Collection<IBudgetBalance> getNewBalances(Map<String, Map<String, String>> dimMap,BizModel model) {
		// Balances are queried for the single type MONTH only.
		Collection<String> types = new ArrayList<>();//调剂为按月进行的
		List<Map<String,String>> adjustList=new ArrayList<>(16);
		for( Map.Entry<String, Map<String, String>> mapEntry : dimMap.entrySet()){
			// Copies each entry without adjust, so the query gets only dimension-to-member pairs
			// while the entries in dimMap stay intact.
			Map<String, String> map = new HashMap<>(16);
			map.putAll(mapEntry.getValue());
			map.remove("adjust");
			adjustList.add(map);
		}
		BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
		types.add(BgControlSettingTypeEnum.MONTH.getNumber());
		return bgControlCaller.queryBalance(model.getId(), adjustList, types, false);
	}
	
	/**
	 * 该方法用于把余额总预算进行放入
	 * @param adjustMap 传入值
	 * @param newbalancecontrolparams 余额池集合
	 */
	private void putBudgetToAdjustList(Map<String, Map<String, String>> adjustMap,
			Collection<IBudgetBalance> newbalancecontrolparams) {
		// Compares every balance row with every entry. A match writes budget and balance as text,
		// with null stored as 0, and a later match overwrites an earlier one.
		for(IBudgetBalance iBudgetBalance:newbalancecontrolparams) {
			Map<String, Member> budget_member=(Map<String, Member>) ((ControlParam) (iBudgetBalance)).get("BUDGET_MEMBER");//获取到当前行的余额的维度成员信息
			for( Map.Entry<String, Map<String, String>> mapEntry : adjustMap.entrySet()) {
				boolean isExit=true;
				String key=mapEntry.getKey();//取得维度、成员属性的key
				for( Map.Entry<String, Member> map : budget_member.entrySet()){
					Member member=map.getValue();
					if(member==null) {
						//有空值，说明对应的预算单据体没有该列，不对余额池子操作
						isExit=false;
						break;
					}
					// A balance row matches an adjust entry only when every member number of the
					// row equals the entry's member of the same dimension.
					if(!member.getNumber().equals(mapEntry.getValue().get(map.getKey()))) {
						//存在一个不同直接跳出，isExit说明不存在该余额
						isExit=false;
						break;
					}
				}
				if(isExit==true) {
					//所有成员都相同
					BigDecimal budget=iBudgetBalance.getBudget();//取得总预算
					if(budget==null) {
						mapEntry.getValue().put("budget", BigDecimal.ZERO.toPlainString());
					}
					else {					
						mapEntry.getValue().put("budget", budget.toPlainString());
					}
					BigDecimal balane=iBudgetBalance.getBalance();//取得余额
					if(balane==null) {
						mapEntry.getValue().put("balance",BigDecimal.ZERO.toPlainString());
					}
					else {
						mapEntry.getValue().put("balance", balane.toPlainString());
					}
				}
				
			}
		}
	}
	/**
	 * 该方法用于判断对应列的余额是否充足
	 * @param adjustMap 实际的map操作
	 */
	private void checkBalance(Map<String, Map<String, String>> adjustMap) {
		// Relies on putBudgetToAdjustList having set budget and balance on each entry, since all
		// three values are parsed here.
		for( Map.Entry<String, Map<String, String>> mapEntry : adjustMap.entrySet()) {
			Map<String, String> value=mapEntry.getValue();
			String adjust =value.get("adjust");//总调剂数。
			String balance=value.get("balance");//余额
			String budget=value.get("budget");//预算数
			BigDecimal bigDecimal_adjust = new BigDecimal(adjust);
			BigDecimal bigDecimal_balance = new BigDecimal(balance);
			BigDecimal bigDecimal_budget = new BigDecimal(budget);
			// Only decreases are checked. With balance 30, an adjust of -50 gives -20 and fails,
			// while -20 leaves 10 and passes; increases always pass.
			if((bigDecimal_adjust.compareTo(BigDecimal.ZERO))<0 && (bigDecimal_balance.add(bigDecimal_adjust)).compareTo(BigDecimal.ZERO)<0) {
				//调减且调减后余额为负数时，抛错提示余额不足。
				throw new KDBizException(ResManager.loadResFormat(
						"%1的预算余额不足。", "AdjustApi_5",
						"epm-eb-formplugin", new Object[] {mapEntry.getKey()}));
			}
			//在满足条件的情况下生成总金额。
			value.put("finaladjust",bigDecimal_budget.add(bigDecimal_adjust).toPlainString());
		}
	}
	
	/**
	 * 去除调剂额为0的数据记录
	 * @param adjustMap
	 */
	private void removeAdjustIdZeroValue(Map<String, Map<String, String>> adjustMap) {
		// Keys are collected first and removed after the loop, because removing from a HashMap
		// while iterating its entry set fails. compareTo also treats 0.00 as zero.
		List<String> removeKey = new ArrayList<String>(16);
		for( Map.Entry<String, Map<String, String>> mapEntry : adjustMap.entrySet()) {
			Map<String, String> value=mapEntry.getValue();
			String adjust =value.get("adjust");//总调剂数。
			BigDecimal bigDecimal_adjust = new BigDecimal(adjust);
			if(bigDecimal_adjust.compareTo(BigDecimal.ZERO)==0) {
				//该数据在金额为0的情况下进行去除
				removeKey.add(mapEntry.getKey());
			}
		}
		for(String key :removeKey) {
			adjustMap.remove(key);
		}
	}
	
	/**
	 * 该函数用于将哈希表处理成实体对象写入保存.
	 * @param adjustMap 需要写入的数据。
	 */
	private void createAdjustBillByAdjustMap(Map<String, Map<String, String>> adjustMap,
			DynamicObject dynamicObject, Map<String, Map<String, Member>> numberAndDimMemberIdMap, BizModel model,
			LinkedList<Dimension> defDimension) {
		// The bill is saved in the caller's transaction, so a failure here or in the OLAP write
		// that follows rolls the bill back.
		try(TXHandle tx = TX.required()){
			try {
		    	// Gets the next bill number from the code rule service; passing null as the
		    	// property means no timestamp is stamped first.
		    	String codeRuleNumber = getCodeRuleNumber("eb_adjustbill", null);
		    	Long userId = UserUtils.getUserId();
		    	
		    	DynamicObject adjpstbillDoc = BusinessDataServiceHelper.newDynamicObject("eb_adjustbill");
		    	//生成新的id
		    	long adjpstId = GlobalIdUtil.genGlobalLongId();
		    	adjpstbillDoc.set("billno", codeRuleNumber);
		    	adjpstbillDoc.set("billstatus", "E");
		    	adjpstbillDoc.set("applier", userId);
		    	adjpstbillDoc.set("applydate", TimeServiceHelper.now());	    	
		    	adjpstbillDoc.set("billtype", "1");	    	
		    	String entityName=getEntityName(dynamicObject);	    	
		    	String number = getBillNumber(dynamicObject);
		    	adjpstbillDoc.set("adjustreason", ResManager.loadResFormat(
		    			"%1调整单,编码为%2", "AdjustApi_6",
						"epm-eb-formplugin", new Object[] {entityName,number}));
		    	//设置当前登录人信息
		    	setUserMessage(adjpstbillDoc, userId);
		    	//期间分录
		    	DynamicObjectCollection multperiod = adjpstbillDoc.getDynamicObjectCollection("multperiod");
		    	//取第一行数据
		    	Map<String, String> entryHand = adjustMap.get(adjustMap.keySet().toArray()[0].toString());
		    	//表头维度以第一行为准。
		    	adjpstbillDoc.set("model", model.getId());
		    	// The header's data type, version, year, change type and currency take the ids of
		    	// the first entry's members, in the HashMap's key order. Each lookup expects that
		    	// member among the leaf members loaded earlier. An empty adjustMap fails before
		    	// this, and the error is rethrown after rollback.
		    	adjpstbillDoc.set("datatype",(numberAndDimMemberIdMap.get(SysDimensionEnum.DataType.getNumber()).get(entryHand.get(SysDimensionEnum.DataType.getNumber()))).getId());
		    	adjpstbillDoc.set("version",(numberAndDimMemberIdMap.get(SysDimensionEnum.Version.getNumber()).get(entryHand.get(SysDimensionEnum.Version.getNumber()))).getId());
		    	adjpstbillDoc.set("year",(numberAndDimMemberIdMap.get(SysDimensionEnum.Year.getNumber()).get(entryHand.get(SysDimensionEnum.Year.getNumber()))).getId());
		    	adjpstbillDoc.set("changetype",(numberAndDimMemberIdMap.get(SysDimensionEnum.ChangeType.getNumber()).get(entryHand.get(SysDimensionEnum.ChangeType.getNumber()))).getId());
		    	adjpstbillDoc.set("currency",(numberAndDimMemberIdMap.get(SysDimensionEnum.Currency.getNumber()).get(entryHand.get(SysDimensionEnum.Currency.getNumber()))).getId());
		    	adjpstbillDoc.set("id", adjpstId);
	   		
		    	//记录已加入的期间和维度组合
		    	List<String> isExitNumber=new ArrayList<>(16);
		    	Map<String, String> isExitkey=new HashMap<String, String>(16);
		    	DynamicObjectCollection adjdetailentity = adjpstbillDoc.getDynamicObjectCollection("adjdetailentity");
		    	int i=0;
		    	//制作单据体
		    	for (Map.Entry<String, Map<String, String>> map : adjustMap.entrySet()) {
		    		StringBuilder stringBuilder = new StringBuilder();//用于存储实体加科目加自定义维度
		    		DynamicObject doc = adjdetailentity.addNew();
		    		Map<String, String> entry = map.getValue();
		    		doc.set("seq", i+1);	    		
		    		Member member_entity=numberAndDimMemberIdMap.get(SysDimensionEnum.Entity.getNumber()).get(entry.get(SysDimensionEnum.Entity.getNumber()));
		    		Member member_account=numberAndDimMemberIdMap.get(SysDimensionEnum.Account.getNumber()).get(entry.get(SysDimensionEnum.Account.getNumber()));
		    		doc.set("entity", member_entity.getId());	    		
		    		stringBuilder.append(member_entity.getNumber()).append("!");
		    		doc.set("account",member_account.getId());
		    		stringBuilder.append(member_account.getNumber()).append("!");
		    		// The j-th custom dimension in dseq order fills field customdim(j+1).
		    		for(int j=0;j<defDimension.size();j++) {
		    			Member member_def =numberAndDimMemberIdMap.get(defDimension.get(j).getNumber()).get(entry.get(defDimension.get(j).getNumber()));
		    			doc.set("customdim"+(j+1), member_def.getId());
		    			stringBuilder.append(member_def.getNumber()).append("!");
		    		}
		    		Member member_period = numberAndDimMemberIdMap.get(SysDimensionEnum.Period.getNumber()).get(entry.get(SysDimensionEnum.Period.getNumber()));
		    		// ordersign is set only for the row that introduces a new period, as
		    		// first-row-index:period-count. Rows (E1!A1!,P1), (E1!A1!,P2) and (E2!A2!,P1)
		    		// give "0:1", then "0:2", then no ordersign for the third row.
		    		String value=isExitkey.get(stringBuilder.toString());//用于显示排序号
		    		boolean isexit = (value==null);
		    		if(isexit) {
		    			value=i+"";
		    		}
		    		if(isExitNumber.contains(member_period.getId().toString())==false) {
		    			DynamicObject periodDoc=multperiod.addNew();
		    			periodDoc.set("fbasedataid", member_period.getId());
		    			doc.set("ordersign", value+":"+(isExitNumber.size()+1));
		    			//放入isExitNumber中
		    			isExitNumber.add(member_period.getId().toString());
		    		}
		    		//为前面生成的字符串没有放入过isExitKeys则放入
		    		if(!isExitkey.containsKey(stringBuilder.toString())) {
		    			isExitkey.put(stringBuilder.toString(),i+"");
		    		}
		    		doc.set("period",numberAndDimMemberIdMap.get(SysDimensionEnum.Period.getNumber()).get(entry.get(SysDimensionEnum.Period.getNumber())).getId());	    		
		    		doc.set("budgetdata", new BigDecimal(entry.get("budget")));
		    		doc.set("adjustdata", entry.get("adjust"));
		    		//如果调剂值为0直接抛错
		    		if(entry.get("adjust").equals("0")) {
		    			throw new KDBizException(ResManager.loadKDString("调整数为零，请确认。", "AdjustApi_7",
								"epm-eb-formplugin", new Object[0]));
		    			
		    		}
		    		doc.set("finaldata", entry.get("finaladjust"));
		    		i++;
		    	}
		    	//保存调整单
		    	BusinessDataWriter.save(adjpstbillDoc.getDynamicObjectType(), new DynamicObject[]{adjpstbillDoc});
			}catch (Exception e) {
				tx.markRollback();
				// Marks the transaction for rollback and rethrows with only the message, so the
				// caller's catch also rolls back.
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
     * 获取单据编码
     * @param entityNumber
     * @param property
     * @return
     */
    public String getCodeRuleNumber(String entityNumber, String property){
        // Builds an empty object of the entity so the code rule service can compute the next
        // number for it.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if (property != null){
            dy.set(property, TimeServiceHelper.getTimeStamp());
        }
        return service.getNumber(entityNumber, dy, null);
    }
    /**
     * 获取业务对象的名称
     * @param dynamicObject
     * @return
     */
    private String getEntityName (DynamicObject dynamicObject) {
    	// Looks up the form metadata whose number equals the bill's extend name. The result is an
    	// empty string when no form is found.
    	DynamicObject entities = QueryServiceHelper.queryOne("bos_formmeta", "number,name", new QFilter[] {
    			new QFilter("number","=",dynamicObject.getDataEntityType().getExtendName())
    	});
    	String name= "";
    	if(entities != null) {
    		name=entities.getString("name");
    		if(name == null || name.isEmpty()) {
    			return name;
    		}
    	}
    	return name;
    }
    /**
     * 根据属性获取单据编码
     * @param dynamicObject
     * @return
     */
    private String getBillNumber(DynamicObject dynamicObject) {
    	// Prefers the number property over billno, and returns empty text when the bill type has
    	// neither.
    	IDataEntityProperty number_p=dynamicObject.getDynamicObjectType().getProperties().get("number");
    	IDataEntityProperty billNo_p=dynamicObject.getDynamicObjectType().getProperties().get("billno");
    	if(number_p!=null) {
    		return dynamicObject.getString("number");
    	}
    	else if(billNo_p!=null) {
    		return dynamicObject.getString("billno");
    	}
    	else {
    		return "";
    	}    	
    }
    /**
     * 给调整单设置用户信息
     * @param adjustBillDoc
     * @param userId
     */
    private void setUserMessage(DynamicObject adjustBillDoc, Long userId) {
    	//通过用户id或用户的组织信息，把组织和职位赋值回调整单上
    	DynamicObject user = getUserMessage(userId);
    	// Throws when the user, the user's organisation entries or the department cannot be found.
    	if(user == null) {
    		throw new KDBizException(ResManager.loadKDString(
					"获取用户信息失败。", "AdjustApi_8", "epm-eb-formplugin",
					new Object[0]));
    	}
    	DynamicObjectCollection companyInfos = user.getDynamicObjectCollection("entryentity");
    	if(companyInfos.isEmpty()) {
    		throw new KDBizException(ResManager.loadKDString(
					"获取申请人组织信息失败。", "AdjustApi_9", "epm-eb-formplugin",
					new Object[0]));
    	}
    	// Only the first organisation entry of the user is used, for both the department and the
    	// position.
    	DynamicObject department = ((DynamicObject)companyInfos.get(0)).getDynamicObject("dpt");
    	if(department == null) {
    		throw new KDBizException(ResManager.loadKDString(
					"获取申请人部门信息失败。", "AdjustApi_10", "epm-eb-formplugin",
					new Object[0]));
    	}
    	// The department is stored as its id text. The company is set only when the organisation
    	// service returns one.
    	Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(department.getLong("id"));
    	adjustBillDoc.set("department", department.getString("id"));
    	if(company != null) {
    		adjustBillDoc.set("company", company.get("id"));
    	}
    	String position = ((DynamicObject)companyInfos.get(0)).getString("position");
    	if (position != null) {
			adjustBillDoc.set("position", position);
		}
    }
    
    private DynamicObject getUserMessage(Long userId) {
    	QFBuilder qfBuilder = new QFBuilder();    	
    	qfBuilder.add("id", "=", userId);
    	// Loads the user with only the organisation entry fields that setUserMessage reads.
    	return BusinessDataServiceHelper.loadSingle("bos_user", "entryentity,entryentity.dpt,entryentity.position", qfBuilder.toArrays());
    }
    
    /**
     * Changes adjustMap entries in place: budget, adjust and balance are dropped and finaladjust
     * is moved under the money field. Each returned map therefore holds dimension numbers to
     * member numbers plus the new total.
     */
    private List<Map<String, String>> removeMapOtherDataAndGetList(Map<String, Map<String, String>> adjustMap) {
    	//去除map里面的多余数据，并且提前准备好olap存储需要的数据。
    	List<Map<String, String>> adjustList=new ArrayList<>(16);
    	for( Map.Entry<String, Map<String, String>> map : adjustMap.entrySet()){
			map.getValue().remove("budget");
			map.getValue().remove("adjust");
			map.getValue().remove("balance");
			String removeValue =map.getValue().remove("finaladjust");
			map.getValue().put(FacTabFieldDefEnum.FIELD_MONEY.getField(), removeValue);
			adjustList.add(map.getValue());
    	}
    	return adjustList;
    }
    
    public void saveOlapData(List<Map<String,String>> dimList,long modelId,String modelNumber){
        // Returns without writing when there is nothing to save, when the model id is 0 or when
        // the cube number is null.
        if(dimList==null || dimList.isEmpty()){
            return;
        }
        if(modelId==0L || modelNumber==null){
            return;
        }
        //批量保存
        EbBatchSave batchSave = EbOlapServiceHelper.getBatchSave();

        // Dimension numbers come from the model cache in its list order and are passed with each
        // row, so the batch reads the row's member for each dimension.
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = cacheHelper.getDimensionList();
        List<String> dimensionNums = new ArrayList<>(dimensions.size());
        for(Dimension dimension : dimensions){
            dimensionNums.add(dimension.getNumber());
        }
        try{
            SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
            // Opens a batch on the cube with all model dimensions and the money field as its only
            // measure.
            saveCommandInfo.addDimensions(cacheHelper.getModelobj().getDimensionNums());
            saveCommandInfo.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            batchSave.open(modelNumber, saveCommandInfo);

            for(Map<String,String> map : dimList){
                String value = map.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
                // Rows without a money value are skipped.
                if(value==null){
                    continue;
                }
                BgData bgData = new BgData(modelId,map);
                try{
                    // Tries the value as a number first; if parsing or the numeric add fails, the
                    // text is passed instead.
                    batchSave.add(dimensionNums,bgData,new BigDecimal(value));
                }catch(Exception ex){
                    batchSave.add(dimensionNums,bgData,value);
                }
            }
            batchSave.flush();

        }catch(Exception e){
            // Any failure is rethrown with the olap-save-failed message, so the caller's
            // transaction rolls back the bill.
            throw new KDBizException(ResManager.loadResFormat(
					"olap保存失败：%1。", "AdjustApi_11", "epm-eb-formplugin",
					new Object[]{e.getMessage()}));
        }finally{
            // Clears the OLAP save context and closes the batch whether or not the write
            // succeeded.
            OlapContext.clearSaveDataContext();
            batchSave.close();
        }
    }
    
    private String getReturnData(List<Map<String, String>> adjustList) {
    	try {
			// Serializes the final rows as JSON text for the success result; an IOException is
			// rethrown as KDBizException.
			return JSONUtils.toString(adjustList);
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
    }
}
