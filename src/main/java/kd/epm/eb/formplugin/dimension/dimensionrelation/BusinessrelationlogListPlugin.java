/*
 * Adds a download button to a list of business relation log records. A click on the "download"
 * toolbar item takes the focused row, loads that log record and writes its "validset" text to a
 * JSON file. The client is then sent a download action for the file's address.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;

import org.apache.commons.lang3.time.DateFormatUtils;

public class BusinessrelationlogListPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("download".equals(key)) {
            BillList list = (BillList) this.getControl("billlistap");
            // Only the focused row counts, so one record is downloaded per click even if several
            // rows are selected.
            Long pkId = (Long) list.getFocusRowPkId();
            if (pkId == null) {
                //请选择一行数据。
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "BusinessModelListPlugin_2", "epm-eb-formplugin"));
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "eb_businessrelationlog");
            // The file name adds today's date to "validset_", for example validset_20240131, so
            // downloads from the same day share a name.
            String url = DataModelCommon.getInstance().downloadJsonFile(dynamicObject.getString("validset"), "validset_" + DateFormatUtils.format(new Date(), "yyyyMMdd"));
            IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
            // The client proxy queues a download action with the returned address, and the browser
            // then fetches the file.
            service.addAction("download", url);
        }
    }
}
