/*
 * Checks whether any of the given members is marked disabled in the model's dimension member
 * table, and stops the caller with a business exception if one is.
 */
package kd.epm.eb.formplugin.dimension.utils;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.constant.BgBaseConstant;

public class CheckMemberDisableUtils {

	public static CheckMemberDisableUtils get(){
		return new CheckMemberDisableUtils();
	}

	public boolean checkDisableMember(Long modelId, Long dimensionId, Object[] memberIdsAry) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("select top 1 fid from t_eb_structofent where fmodelid = ? and fdimensionId = ? and ",
				modelId, dimensionId).appendIn("fid", memberIdsAry).append(" and fdisable = '1'");
		try (DataSet ds = DB.queryDataSet("checkDisable",BgBaseConstant.epm,sql)) {
			if (ds != null && ds.hasNext()) {
				throw new KDBizException(ResManager.loadKDString("不能将成员移动到目标禁用成员下，请检查。", "MemberMoveUtils_0",
						"epm-eb-formplugin", new Object[0]));
			}
		}
		// Reached only when no disabled member matched, so this method never returns true.
		return false;
	}
}
