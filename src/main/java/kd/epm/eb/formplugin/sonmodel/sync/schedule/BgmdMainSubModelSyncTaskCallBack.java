/*
 * Handles the close of the sub-model sync task window. It acts only on action id
 * "syncSubModelCallBack" when return data is present. It parses the "taskinfo" JSON and treats a
 * present "data" member as a failure: it shows an error notification naming the failed sub-model
 * numbers with the error text and writes a failure operation log. Otherwise it shows a success
 * notification and writes a success log. Both logs go through writeLog.
 */
package kd.epm.eb.formplugin.sonmodel.sync.schedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.common.utils.OperationLogUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 子体系增量同步の回调
 */
public class BgmdMainSubModelSyncTaskCallBack implements ICloseCallBack {


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        IFormView view = event.getView();
        String actionId = event.getActionId();
        // Any other action id is ignored, so this callback can share a window with other close
        // handlers.
        if(StringUtils.equals(actionId,"syncSubModelCallBack")){
            Object returnData = event.getReturnData();
            if(returnData == null){
                return;
            }
            Map<String, Object> param = (Map<String, Object>) returnData;
            Object taskinfo = param.get("taskinfo");
            //判断是否同步成功
            JSONObject parse = (JSONObject) JSONObject.parse(taskinfo.toString());
            //根据data是否不为空判断同步是否有异常
            Object data = parse.get("data");
            // A non-null "data" member means the sync reported errors; its absence is read as
            // success.
            if(data != null){
                JSONObject errorInfo = JSONObject.parseObject(data.toString());
                Object subModelNumbersObj = errorInfo.get("subModelNumbers");
                Object errorInfoObj = errorInfo.get("errorInfo");
                // If either key is missing, no notification is shown and no log is written.
                if(subModelNumbersObj == null || errorInfoObj == null){
                    return;
                }
                JSONArray subModeNumbers = (JSONArray) subModelNumbersObj;
                String errorInfoStr = errorInfoObj.toString();
                // Joins the failed numbers, e.g. ["S01","S02"] becomes "S01,S02", which fills %1
                // here and %1$s in the log description.
                String tips = String.join(",", subModeNumbers.toJavaList(String.class));
                view.showErrorNotification(ResManager.loadResFormat("子体系“%1”同步失败：%2。", "BgmdMainSubModelSyncTaskCallBack_1", "epm-eb-formplugin", tips, errorInfoStr));
                MultiLangEnumBridge opName = new MultiLangEnumBridge("增量同步", "BgmdMainSubLog_7", "epm-eb-formplugin");
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("子体系“%1$s”同步失败。", "BgmdMainSubLog_8", "epm-eb-formplugin");
                this.writeLog(opName, opDescription, new String[]{tips});
            }else{
                view.showSuccessNotification(ResManager.loadKDString("子体系同步成功。", "BgmdMainSubModelSyncTaskCallBack_2", "epm-eb-formplugin"));
                MultiLangEnumBridge opName = new MultiLangEnumBridge("增量同步", "BgmdMainSubLog_7", "epm-eb-formplugin");
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("子体系同步成功。", "BgmdMainSubLog_9", "epm-eb-formplugin");
                // Passes no arguments, since the success description has no placeholders.
                this.writeLog(opName, opDescription, null);
            }
        }
    }

    private void writeLog(MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        // Every log from this callback is recorded under app "bgmd" and entity
        // "epm_mainsubmodel_list", with empty strings for the two middle arguments.
        OperationLogUtil.log("bgmd", "epm_mainsubmodel_list", "", "", opName, opDescription, opDescArgs);
    }

}
