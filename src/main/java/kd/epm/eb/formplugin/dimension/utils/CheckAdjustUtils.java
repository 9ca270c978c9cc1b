/*
 * Reports whether any of the given members already appears in an adjustment bill detail row of the
 * model, limited to bills of the given business models.
 */
package kd.epm.eb.formplugin.dimension.utils;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 是否已经被调整单引用
 */
public class CheckAdjustUtils {

	public static CheckAdjustUtils get(){
		return new CheckAdjustUtils();
	}
	
	public boolean checkAdjustBill(Long modelId, Set<Long> busModelIds, Object[] memberIdsAry) {
		// No model or no business models means there is nothing to look for, so the answer is
		// false without querying.
		if(IDUtils.isNull(modelId) || busModelIds==null || busModelIds.isEmpty()){
			return false;
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append( "select top 1 e.fentity from t_eb_adjdetail e where ");
		sql.appendIn("e.fentity", memberIdsAry);
		sql.append( " and exists (select t.fid from t_eb_adjustbill t where t.fmodel = ? and " , modelId );
		sql.appendIn("fbizmodelid", busModelIds.toArray());
		sql.append( " and t.fid = e.fid)");
		// One matching detail row is enough, so the query asks only for the top row.
		try( DataSet ds = DB.queryDataSet("queryAdjustBillEntry",BgBaseConstant.epm,sql) ){
			if(ds != null && ds.hasNext()){
				return true;
			}
		}
		return false;
	}


}
