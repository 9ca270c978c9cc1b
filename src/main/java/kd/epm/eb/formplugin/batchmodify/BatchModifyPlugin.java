/*
 * Modal form that applies one field change to many report templates at once. afterCreateNewData
 * parses the BatchModifyPojo passed as a JSON custom parameter and keeps it in the page cache, and
 * the OK click reads it back from there, so the form must be opened with that parameter. Only the
 * "run rule when open" field is handled: it writes the flag to t_eb_template in batches of ids,
 * notifies the parent, writes an operation log, returns the pojo to the parent as JSON and closes.
 * Each handler passes any exception to CommonServiceHelper.dealException.
 */
package kd.epm.eb.formplugin.batchmodify;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.BatchModifyPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ThreadUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 批量编辑插件
 *
 */
public class BatchModifyPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(BatchModifyPlugin.class);

    /**
     * Form id that BatchModifyUtils uses to open this form.
     */
    public static final String eb_batch_modify = "eb_batch_modify";
    public static final String batch_modify_key_combofield = "batch_modify_key_combofield";
    /**
     * Combo value that selects the "run rule when open" field; the constant below names the field
     * holding the new setting.
     */
    public static final String runrulewhenopen = "runrulewhenopen";
    public static final String value = "value";

    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            // Without these registrations, click never receives the two button events.
            addClickListeners(new String[]{"btncancel","btnok"});
        }catch (Exception ex){
            CommonServiceHelper.dealException(this, ThreadUtils.getPluginAlgoKeyString(),ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // The parameter is keyed by the pojo's class name and holds the pojo as a JSON string.
            Object contentString = getView().getFormShowParameter().getCustomParam(BatchModifyPojo.class.getName());
            BatchModifyPojo batchModifyPojo = (BatchModifyPojo) JsonUtils.readValue((String) contentString, BatchModifyPojo.class);
            // Cached so it is still there when the later OK click arrives in a separate request.
            CacheUtils.put(getPageCache(), batchModifyPojo);
        }catch (Exception ex){
            CommonServiceHelper.dealException(this, ThreadUtils.getPluginAlgoKeyString(),ex);
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            Control control = (Control) evt.getSource();
            String keyString = control.getKey();
            switch (keyString) {
                case "btncancel":
                    // Cancel only closes; nothing is written and no data goes back to the parent.
                    LambdaUtils.run(() -> getView().close());

                    break;
                case "btnok":
                    LambdaUtils.run(() -> {

                        BatchModifyPojo batchModifyPojo = CacheUtils.get(getPageCache(), BatchModifyPojo.class);
                        Set<Long> templateIdLongSet = batchModifyPojo.getIdLongSet();

                        String fieldNameString = (String) getModel().getValue("modify_key_combofied");
                        // Stops with a message when no field has been chosen.
                        if (StringUtils.isBlank(fieldNameString)) {
                            throw new KDBizException(ResManager.loadKDString("请选择需要批量编辑的字段。","BatchModifyPlugin_1", "epm-eb-formplugin"));
                        }
                        // Any other selected field matches no branch, so nothing happens and the
                        // form stays open.
                        if (runrulewhenopen.equals(fieldNameString)) {
                            //打开表时运行规则
                            List<List<Long>> pageList = Lists.partition(new ArrayList<>(templateIdLongSet), 50);
                            // Only Boolean.TRUE yields "1"; false or an empty value yields "0".
                            String frunrulewhenopen = Boolean.TRUE.equals(getModel().getValue(value)) ? "1" : "0";
                            for (List<Long> sub : pageList){
                                //处理同步
                                SqlBuilder sqlBuilder = new SqlBuilder();
                                // The flag is bound as a parameter and the ids go through appendIn
                                // instead of being concatenated into the SQL.
                                sqlBuilder.append("update t_eb_template set frunrulewhenopen = ?",new Object[]{frunrulewhenopen});
                                sqlBuilder.append(" where ",new Object[0]);
                                sqlBuilder.appendIn("fid",sub.toArray());
                                pageExecute(sqlBuilder);

                            }
                            // Shown on the parent view because this modal closes right after.
                            getView().getParentView().showSuccessNotification(ResManager.loadKDString("成功","BatchModifyPlugin_4", "epm-eb-formplugin"));
                            //保存日志
                            MultiLangEnumBridge opName = new MultiLangEnumBridge("批量编辑","BatchModifyPlugin_9", "epm-eb-formplugin");
                            MultiLangEnumBridge descOp = new MultiLangEnumBridge("批量修改打开报表运行规则状态：%1$s,报表:%2$s","BatchModifyPlugin_10", "epm-eb-formplugin");
                            // The arguments fill the log template: %1$s is the flag and %2$s is
                            // the comma-joined template ids.
                            writeLog(null, "batchEdit", opName, descOp, new String[]{frunrulewhenopen, StringUtils.join(templateIdLongSet.toArray(), ",")});

                            // keyString is "btnok" here; it tells the parent's close callback
                            // which button ended the form.
                            batchModifyPojo.setKeyString(keyString);
                            getView().returnDataToParent(JsonUtils.getJsonString(batchModifyPojo));
                            getView().close();
                        }
                    });
                    break;
                default:
                    break;
            }
        }catch (Exception ex){
            CommonServiceHelper.dealException(this, ThreadUtils.getPluginAlgoKeyString(),ex);
        }
    }

    /**
     * Runs each batch as its own execute call on the EPM database route.
     */
    private void pageExecute(SqlBuilder sqlBuilder) {
        DB.execute(DbUtils.EPM_DBROUTE, sqlBuilder);
    }


}
