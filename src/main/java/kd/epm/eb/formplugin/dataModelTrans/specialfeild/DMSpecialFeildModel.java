/*
 * Finishes a model import by checking that the target model exists and recording its number on the
 * import parameters. If the model already existed, it widens the target's start and preset year
 * range to cover the imported range and writes the years straight to t_eb_model. Import type "3"
 * also writes the data source. A separate call marks the model's description with an ERR_ prefix
 * when the import produced any tip messages. Callers get the single shared instance through
 * getInstance.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

/**
 * 模型中的特殊字段处理类 单例模式
 */
public class DMSpecialFeildModel{
    // 起始年字段
    private static final String startFY = "FSTARTFY";
    // 结束年字段
    private static final String presetYear = "FPRESETYEAR";

    /**
     * 静态内部类（单例模式(静态内部类)）的标准写法
     */
    private static class InnerClass{
        /**
         * The instance is built when InnerClass is first initialized, which happens on the first
         * getInstance call, and JVM class initialization runs only once.
         */
        private static DMSpecialFeildModel instance = new DMSpecialFeildModel();
    }

    /**
     * 获取唯一实例
     */
    public static DMSpecialFeildModel getInstance(){
        return InnerClass.instance;
    }

    /**
     * Being private, the constructor can only be called from within this class, so only the holder
     * creates an instance.
     */
    private DMSpecialFeildModel() {}

    /**
     * 修改模型信息
     * startFY 取小 presetYear 取大
     */
    public void updateModelInfo(DataModelInnerParam innerParam, JSONArray jsonTableAllData,DataModelGlobalParam globlaParams){
        // The target model is looked up by ID; an unknown ID stops the import with a localized
        // KDBizException naming that ID.
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(innerParam.getImportParam().getToModelID(), "epm_model");
        if(modelObj == null){
            throw new KDBizException(ResManager.loadResFormat("目标体系ID在系统中不存在：%1。", "DMSpecialFeildModel_0", "epm-eb-formplugin", innerParam.getImportParam().getToModelID()));
        }
        // The number is recorded before the existence check, so later steps have it even when the
        // early return below is taken.
        innerParam.getImportParam().setToModelNumber(modelObj.getString("shownumber"));
        // For a model that did not exist before the import, only the number is recorded and no
        // year columns are changed.
        if(!innerParam.getImportParam().isExist()){
            return;
        }

        Map<String,String> modelUpdateFields=new HashMap<>(16);
        // The years come from the element at index 1 of the table data; each value must be a
        // numeric string, or Integer.parseInt below throws NumberFormatException.
        JSONObject field = jsonTableAllData.getJSONObject(1);
        // 读取导入数据中的起始年和结束年
        modelUpdateFields.put(startFY, (String) field.get(startFY));
        modelUpdateFields.put(presetYear, (String) field.get(presetYear));
        if(modelObj!=null){
            // 获取目标体系的结束、起始年
            int startfy = modelObj.getInt("startfy");
            int presetyear = modelObj.getInt("presetyear");
            // 起始年取较小值
            if(startfy < Integer.parseInt(modelUpdateFields.get(startFY))){
                modelUpdateFields.put(startFY,String.valueOf(startfy));
            }
            // 结束年取较大值
            if(presetyear > Integer.parseInt(modelUpdateFields.get(presetYear))){
                modelUpdateFields.put(presetYear,String.valueOf(presetyear));
            }
        }

        // The parameters are added in the same order as the placeholders: start year, preset year,
        // the data source when present, and the model ID last.
        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<>(4);
        sb.append("update t_eb_model set ");
        sb.append(startFY).append(" = ?");
        params.add(Integer.valueOf(modelUpdateFields.get(startFY)));
        sb.append(",").append(presetYear).append(" = ?");
        params.add(Integer.valueOf(modelUpdateFields.get(presetYear)));
        if("3".equals(innerParam.getImportParam().getImportType())){
            sb.append(",FDATASOURCE = ?");
            params.add(innerParam.getImportParam().getDatasourceId());
        }
        sb.append(" where fid = ?");
        params.add(innerParam.getImportParam().getToModelID());
        DB.execute(DBRoute.of("epm"),sb.toString(),params.toArray());

    }

    /**
     * 如果包含错误 就将描述改为ERR_+文件名称
     */
    public void updateModelError(DataModelInnerParam innerParam){
        // The description is only written when the import produced tips; for example, file name
        // a.xlsx becomes ERR_a.xlsx.
        if(innerParam.getResult().getTipInfos().size()>0){
            String sql= "update t_eb_model set fdescription = ? where fid = ?";
            String description = StringUtils.join("ERR_",innerParam.getImportParam().getFileName());
            DB.execute(DBRoute.of("epm"),sql,new Object[]{description,innerParam.getImportParam().getToModelID()});
        }
    }
}
