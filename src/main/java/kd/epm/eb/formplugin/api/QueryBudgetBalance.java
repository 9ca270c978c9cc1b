/*
 * Looks up budget balances for dimension member combinations given by the caller, each row a map
 * from dimension number to member number. queryBudgetBalance fills missing user-defined dimensions
 * with a None member and checks each given member of a model dimension against that dimension's
 * member numbers. It then runs one monthly balance query and returns the results as a JSON string.
 * queryTotalBalance checks rows the same way, expands each quarter or half-year row into rows for
 * the earlier periods of that kind, queries each combination separately, and sums the balances
 * back per requested row. Both paths write default members into the caller's own maps.
 */
package kd.epm.eb.formplugin.api;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.QueryBalanceImpl;
import kd.epm.eb.control.impl.model.ControlParam;

/**
 * 预算余额查询Api
 */
public class QueryBudgetBalance {
	/**
	 * Columns read from epm_dimension. Dimension.loadFromDynamicobject builds each Dimension from
	 * them, and the number and issysdimension columns decide which dimensions are user-defined.
	 */
	public static final String FIELDS = "id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel, issysdimension";
	
	/**
	 * Returns a new object on each call. The class has no instance fields.
	 */
	public static QueryBudgetBalance getInstance(){
		return new QueryBudgetBalance();
	}

	/**
	 * 通过维度成员编码查询预算余额合计
	 */
	public Map<String, BigDecimal> queryTotalBalance(Long modelId, List<Map<String, String>> members){
		// Stays null when dealSettingTypeAndDimList gives up on a row without a budget period.
		Map<String, BigDecimal> dealBalances = null;
		BizModel model = ModelUtils.getBizModel(modelId);
		//获取维度
		List<Dimension> dimensionByModel = getDimensionByModel(modelId, null);
		//获取所有维度成员
		Map<String, List<String>> allDimensionMem = getAllDimensionMem(dimensionByModel);
		//检查传入的维度成员是否存在，不存在则报错
		creatDimListAndCheckDimension(members, allDimensionMem,model.isEBByModel());
		//按期间类型整理待查询的维度组合及控制类型
		Map<Map<String,String>, Collection<String>> collectionMapMap = dealSettingTypeAndDimList(members,model);
		if (collectionMapMap != null){
			// 循环查询
			Collection<IBudgetBalance> iBudgetBalances = queryData(collectionMapMap,modelId);
			// 查询结果处理为所需返回值
			dealBalances =  dealBalances(iBudgetBalances,members,model.isEBByModel());
		}
		return dealBalances;
	}


	/**
	 * 通过维度成员编码查询预算余额
	 * @param modelId
	 * @param members
	 * @return
	 */
	public String queryBudgetBalance(Long modelId, List<Map<String, String>> members){
	    // Only the monthly control type is queried on this path. Quarter and half-year expansion
	    // is done only by queryTotalBalance.
	    Collection<String> types = new ArrayList<>();
		types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        BizModel model = ModelUtils.getBizModel(modelId);

        List<String> usrDefineDimensionList = new ArrayList<>(16);
        // Besides returning the dimensions, this call fills usrDefineDimensionList with the
        // numbers of non-system dimensions.
        List<Dimension> dimensionByModel = getDimensionByModel(modelId,usrDefineDimensionList);
        // members 遍历时,如果当前记录没有自定义维度,则添加自定义None
        addNoneToUsrDefDimension(members, dimensionByModel, usrDefineDimensionList);
        //获取所有维度成员
        Map<String, List<String>> allDimensionMem = getAllDimensionMem(dimensionByModel);
        //检查传入的维度成员是否存在，并设置默认维度值
        creatDimListAndCheckDimension(members, allDimensionMem,model.isEBByModel());

        // Returns null when modelId is 0 or members is empty; otherwise returns a JSON array
        // string.
        return queryBalance(modelId, members, types);
    }

	private List<Dimension> getDimensionByModel(Long modelId, List<String> usrDefineDimensionList) {
		//获取维度
		List<Dimension> dimensions = new ArrayList<>(16);
		// A null model id yields no dimensions, so the checks and None defaults that follow have
		// nothing to apply.
		if(modelId == null){
			return dimensions;
		}
		QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", FIELDS, builder.toArrays(), "dseq");	
        dims.forEach(dim -> {
        	Dimension dimension = Dimension.loadFromDynamicobject(dim);
        	dimension.setModelId(modelId);
        	dimensions.add(dimension);
        	// Non-system dimension numbers are collected only when a list is passed.
        	// queryTotalBalance passes null.
        	if(null != usrDefineDimensionList && !dim.getBoolean("issysdimension")){
        		usrDefineDimensionList.add(dim.getString("number"));
        	}
        });
		return dimensions;
	}

	private void addNoneToUsrDefDimension(List<Map<String, String>> members, List<Dimension> dimensionByModel,
			List<String> usrDefineDimensionList) {
		for (Map<String, String> map : members) {
			for(Dimension mapEntry : dimensionByModel){
				String dimNumber = mapEntry.getNumber();
				String value = map.get(dimNumber);
				// 当前维度没有值,且是用户定义的,添加个None的字段
				if(value == null && usrDefineDimensionList.contains(dimNumber)){
					// Only a null value is filled, not an empty string. For example, a dimension
					// with short number "UD1" gets "UD1None".
					map.put(dimNumber, mapEntry.getShortNumber() + "None");
				}
			}
		}
	}
	/**
	 * 获取所有维度成员值
	 * @param dimensionByModel
	 * @return
	 */
	private Map<String, List<String>> getAllDimensionMem(List<Dimension> dimensionByModel){
		Map<String, List<String>> dimAndMemMap = new HashMap<>(dimensionByModel.size());
		 for(Dimension dimension : dimensionByModel){
			// Runs one query per dimension and collects every member number of that dimension.
			DynamicObjectCollection dimensions = QueryServiceHelper.query(dimension.getMemberModel(),"id,number", new QFilter[] { new QFilter("dimension", "=",dimension.getId()) });
			List<String> list = new ArrayList<>(16);
			for(DynamicObject dynamicObject: dimensions){
				list.add(dynamicObject.getString("number"));
			}dimAndMemMap.put(dimension.getNumber(), list);
		 }
		return dimAndMemMap;
	}
	/**
	 * 检查所传维度是否正确
	 * @param dimList
	 * @param allDimensionMem
	 */
	private void creatDimListAndCheckDimension(List<Map<String, String>> dimList,
											   Map<String, List<String>> allDimensionMem,Boolean isFromEb) {
		for (Map<String, String> map : dimList) {
            // 审计线索
            map.put(SysDimensionEnum.AuditTrail.getNumber(),"EntityInput");
		    // 来自于Eb时,设置IC、情景维度默认值
		    if(isFromEb){
                // IC
                map.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                // 情景
                map.put(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            }
			for(Map.Entry<String, List<String>> mapEntry : allDimensionMem.entrySet()){
				String value = map.get(mapEntry.getKey());
				// Dimensions missing from the row are skipped. The first value that is not an
				// exact member number of its dimension aborts the whole request.
				if (value != null && !mapEntry.getValue().contains(value)) {
					throw new KDBizException(ResManager.loadResFormat("维度%1不存在维度成员%2。","QueryBudgetBalance_0",
							"epm-eb-formplugin", new Object[] {mapEntry.getKey(), value }));
				}
			}
		}
	}

	/**
	 * 处理预算期间类型。如果是月份则直接调接口，否则调用预算余额循环调用接口
	 * @param dimlist
	 * @param model
	 */
	private Map<Map<String, String>, Collection<String>> dealSettingTypeAndDimList(List<Map<String, String>> dimlist,BizModel model) {
		Collection<String> type = new ArrayList<>();
		Map<Map<String,String>, Collection<String>> map = new HashMap<>();
		for (Map<String, String> mapDim : dimlist){
			// Each row gets its own type collection. The earlier-period rows that dealQAndHFPeriod
			// generates for that row share it.
			type = new ArrayList<>();
			if (! model.isEBByModel()){
				String budgetPeriod = mapDim.get(SysDimensionEnum.BudgetPeriod.getNumber());
				if (StringUtils.isEmpty(budgetPeriod)) {
					// One row without a budget period makes the whole method return null,
					// discarding rows already added.
					return null;
				}
				// Keeps the part after the dot. For example, "FY2026.Q3" becomes "Q3", which the
				// prefix checks below classify.
				String[] budgetPeriodArr = budgetPeriod.split("\\.");
				budgetPeriod = budgetPeriodArr[1];
				// A period matching none of these prefixes is never added to the map, so it is not
				// queried.
				if(budgetPeriod.startsWith("Q")){//季
					type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
                    map.put(mapDim,type);
					dealQAndHFPeriod(budgetPeriod, mapDim, map, type);


				}
				else if(budgetPeriod.startsWith("HF")){//半年
                    type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
                    map.put(mapDim,type);
                    dealQAndHFPeriod(budgetPeriod, mapDim, map, type);
				}
				else if(budgetPeriod.startsWith("M")){// 月
				    //记录期间即可，循环查询返回值直接赋值
					type.add(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber());
					map.put(mapDim,type);
				}
			}
			else {
				// Rows of EB models carry their period under the "Period" key, with prefixes such
				// as "Q_Q", "HF_" or "M_".
				String period = mapDim.get("Period");
				if(period.startsWith("Q_Q")){//季
					type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
					map.put(mapDim,type);
					dealQAndHFPeriod(period, mapDim, map, type);
				}
				else if(period.startsWith("HF_")){//半年
					type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
					map.put(mapDim,type);
					dealQAndHFPeriod(period, mapDim, map, type);
				}
				else if(period.startsWith("M_")){// 月
					//记录期间即可，循环查询返回值直接赋值
					type.add(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber());
					map.put(mapDim,type);
				}
			}

		}
		return map;
	}

	/**
	 * 处理季度类型与半年类型，补充传入期间之前的各季度或半年的查询维度组合。
	 * @param period
	 * @param mapDim
	 * @param map
	 * @param type
	 */
	private void dealQAndHFPeriod(String period, Map<String, String> mapDim,
			Map<Map<String, String>, Collection<String>> map, Collection<String> type) {
		// The last character is the period's ordinal. The loop adds one row for each lower
		// ordinal. For example, "Q_Q3" adds Q_Q2 and Q_Q1, while an ordinal of 1 adds nothing.
		int q = Integer.parseInt(period.substring(period.length() - 1));
		for (; q > 1; q--) {
            // Works on a copy so the original row, already a map key, stays unchanged.
            Map<String, String> mapDim_new = new HashMap<>(mapDim.size());
            mapDim_new.putAll(mapDim);
            if (period.startsWith("Q_Q")){
                mapDim_new.put("Period", "Q_Q" + (q - 1));
            }
            else if (period.startsWith("HF_")) {
                mapDim_new.put("Period", "HF_HF" + (q - 1));
            }
            else {// 预算期间：FY2026.Q3 -> FY2026.Q2
                // The full budget period is read from mapDim, because the period argument only
                // holds the part after the dot.
                mapDim_new.put(SysDimensionEnum.BudgetPeriod.getNumber(), mapDim.get(SysDimensionEnum.BudgetPeriod.getNumber()).replaceFirst(".$", String.valueOf(q - 1)));
            }

            // A generated row equal to an existing key replaces that entry. Each distinct
            // combination is therefore queried once.
            map.put(mapDim_new,type);
        }
	}

	/**
	 * 循环调用查询预算余额接口
	 * @param collectionMapMap
	 * @param modelId
	 * @return
	 */
	private Collection<IBudgetBalance> queryData(Map<Map<String, String>, Collection<String>> collectionMapMap,Long modelId){
		// 实现方法
		BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
		List<Map<String, String>> dimlist = new ArrayList<>(16);
		//返回值
		Collection<IBudgetBalance> iBudgetBalances = new ArrayList<>(16);
        for (Map.Entry<Map<String, String>, Collection<String>> mapEntry : collectionMapMap.entrySet()){
			// The list is cleared and refilled, so each call receives exactly one combination with
			// that combination's own types.
			dimlist.clear();
			dimlist.add(mapEntry.getKey());
			try {
				iBudgetBalances.addAll(bgControlCaller.queryBalance(modelId, dimlist, mapEntry.getValue(),true));
			}
			catch (Exception e){
				// Any failure is rethrown as a KDBizException that carries only the original
				// message.
				throw new KDBizException(e.getMessage());
			}
			
		}
		return iBudgetBalances;
	}

	/**处理查询数据。如果是月份，直接将一个余额赋值给。
	 * 季度半年则将下面月份相加。
	 * @param iBudgetBalances
	 * @param dimlist
	 * @return
	 */
	private Map<String, BigDecimal> dealBalances(Collection<IBudgetBalance> iBudgetBalances,List<Map<String, String>> dimlist,Boolean isFromEb) {
		Map<String, BigDecimal> balance = new HashMap<>(16);
        // Iterates the caller's rows, not the generated ones. Generated rows contribute only
        // through the sums below.
        for (Map<String, String> mapDim : dimlist){

        	BigDecimal balances = BigDecimal.ZERO;//余额初始化
        	String period = null;
        	if (isFromEb){
        		period = mapDim.get("Period");
			}
        	else {
        		period = mapDim.get(SysDimensionEnum.BudgetPeriod.getNumber());
			}
			String key = "";//维度成员组合
			// The last character gives the ordinal of the requested period; a budget period (not from
			// EB, e.g. "FY2026.Q2") gives its type from its eighth character on.
			int mon = Integer.parseInt(period.substring(period.length() - 1));//传入的月份
            // Every balance is scanned for every row. The filter below selects the balances that
            // belong to this row.
            for (IBudgetBalance iBudgetBalance : iBudgetBalances) {
				// The period dimension is excluded from the comparison. Every other member on the
				// balance must equal the row's value, so a dimension the row lacks gives null and
				// the balance is skipped.
				if (!((Map<String, Member>) ((ControlParam) iBudgetBalance).get("BUDGET_MEMBER")).entrySet().stream().allMatch(m ->
						m.getKey().equals(isFromEb ? "Period" : SysDimensionEnum.BudgetPeriod.getNumber()) || m.getValue().getNumber().equals(mapDim.get(m.getKey())))) {
					continue;
				}
				//季度或者半年
				if(period.startsWith("Q_Q") || period.startsWith("HF_")  || !isFromEb && (period.substring(7).startsWith("Q") || period.substring(7).startsWith("HF")) ){
					// The period number is taken from the balance itself, not from the row.
					String period_m = iBudgetBalance.getPeriod(false).getNumber();//余额对象中的月份
					int mon_new = Integer.parseInt(period_m.substring(period_m.length() - 1));//余额对象的月份
					// For quarters and half-years, the running total adds every balance of the row's members and period kind
					// with a lower ordinal plus the exact requested period. For example, Q_Q3 sums the
					// Q_Q1, Q_Q2 and Q_Q3 balances.
					if (!iBudgetBalance.getPeriod(false).getNumber().equals(period) && mon_new < mon && period_m.startsWith(period.substring(0, period.length() - 1))) {//不是循环到传入月份并且余额月份小于传入的月份
						balances =  balances.add(iBudgetBalance.getBalance());
					}
					if (iBudgetBalance.getPeriod(false).getNumber().equals(period)) {//余额对象月份等于传入月份
						balances =  balances.add(iBudgetBalance.getBalance());
						key = ((ControlParam)iBudgetBalance).getMemberKeyByBudget(true);//维度成员作为map的key
					}
					// The entry is rewritten after each matching balance, so the last write holds
					// the full sum. The key is set only by the exact-period balance, so a row with
					// none gets no entry. For example, "HF_HF2" sums HF_HF1 and HF_HF2.
					if (!key.isEmpty()){
						balance.put(key, balances);
					}
				}
				else if (iBudgetBalance.getPeriod(false).getNumber().equals(period)) {
					// Monthly rows take their own balance as is, keyed by its member combination. A
					// later balance with the same key replaces an earlier one.
					key = ((ControlParam)iBudgetBalance).getMemberKeyByBudget(true);//维度成员作为map的key
					// Rows with different periods can share one key, and each later put overwrites
					// the earlier value.
					balance.put(key, iBudgetBalance.getBalance());
				}

			}
			
		}
        return balance;
    }

	private String queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types) {

        // A modelId of 0, or a null or empty members list, returns null before anything is
        // queried.
        if(modelId == 0 || members ==null || members.isEmpty()){
            return null;
        }
        IControlParameter parameter = new ControlParameter();
        // The member rows and control types are passed unchanged to the calculation parameter.
        parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types));
        // 查询
        Collection<IBudgetBalance> balances = new QueryBalanceImpl(parameter).queryMemberBalance();
        try {
            // Each balance is turned into a map, and the list is serialized as a JSON array.
            Collection<Map<String,Object>> tmpColls = new ArrayList<>(balances.size());
            for(IBudgetBalance balance : balances){

                tmpColls.add(balance.toMap());
            }

            String jsonStr = JSONUtils.toString(tmpColls);
            return jsonStr;
        } catch (IOException e) {
            // A serialization failure is rethrown as a KDBizException carrying only the original
            // message.
            throw new KDBizException(e.getMessage());
        }

    }
}
