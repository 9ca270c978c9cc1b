/*
 * Serves the data collection record list. packageData fills a placeholder into an empty execution
 * scheme name cell. A hyperlink click cancels the default action, refreshes the list and exports
 * the clicked record's entry rows to an Excel file built from a template. It then asks the client
 * to download that file, or shows a refresh tip when the record cannot be loaded.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;

import org.apache.commons.lang3.time.DateFormatUtils;

public class ExecuteDataRecordPlugin extends AbstractListPlugin {


    //------------列表插件-----------
    @Override
    public void packageData(PackageDataEvent e) {
        // A cell that already has a formatted value is kept as is; only empty cells are handled
        // further.
        Object formatValue = e.getFormatValue();
        if(formatValue != null){
            return;
        }
        Object source = e.getSource();
        if (source instanceof BaseDataColumnDesc) {
            BaseDataColumnDesc desc = (BaseDataColumnDesc) source;

            String key = desc.getKey();
            // An empty execution scheme name shows a text saying the scheme was deleted, instead
            // of a blank cell.
            if ("excutescheme.name".equals(key)) {
                e.setFormatValue(ResManager.loadKDString("执行方案已删除。", "ExecuteDataRecordPlugin_2", "epm-eb-formplugin"));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The list is refreshed and the default hyperlink action is cancelled before the clicked
        // row is exported by its primary key.
        BillList billlist = this.getControl("billlistap");
        billlist.refresh();
        args.setCancel(Boolean.TRUE);
        BillListHyperLinkClickEvent hy = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        //获取点击行的主键
        Long currentRow = (Long)hy.getCurrentRow().getPrimaryKeyValue();
        //调用导出方法
        exportExcel(currentRow);
    }

    private void exportExcel(Long currentRow) {
        QFBuilder qb=new QFBuilder("id","=",currentRow);
        //定义查询字段
        String selectFields="model.name,model.shownumber,excutescheme.name,excutescheme.number,collectscheme.name,collectscheme.number," +
                "excutedate,excuter.name,glperiod.name,glperiod.number,asstinfo,glaccount.name,glaccount.number," +
                "glaccount.dc,debitfor,creditfor,ebdim,glorg.name,glorg.number";
        // Loads the record by id. The selected fields cover both the header properties and the
        // entryentity columns read below.
        DynamicObject[] list = BusinessDataServiceHelper.load("eb_datagatherdata", selectFields, qb.toArrays());
        if(list!=null && list.length>0){
            List<String[]> dataList = new ArrayList<>(10);
            DynamicObject dynamicObject = list[0];
            // Writes one output row per entry. Header values such as model, execution scheme,
            // execution time and executor repeat on every row.
            DynamicObjectCollection entryentity = (DynamicObjectCollection)dynamicObject.get("entryentity");
            for (DynamicObject row : entryentity) {
                String modelName =  dynamicObject.getString("model.name");
                String modelNumber = dynamicObject.getString("model.shownumber");

                String excuteschemeName = dynamicObject.getString("excutescheme.name");
                String excuteschemeNumber =  dynamicObject.getString("excutescheme.number");
                String collectschemeName = row.getString("collectscheme.name");
                String collectschemeNumber =  row.getString("collectscheme.number");
                String glperiodName =  row.getString("glperiod.name");
                String glperiodNumber =   row.getString("glperiod.number");

                String glorgName =   row.getString("glorg.name");
                String glorgNumber = row.getString("glorg.number");
                String asstinfo = row.getString("asstinfo");

                String glaccountName = row.getString("glaccount.name");
                String glaccountNumber = row.getString("glaccount.number");
                // setScale(2, 4) uses rounding mode 4, half up, so 12.345 becomes "12.35" and 7
                // becomes "7.00".
                String yeardebitlocal =row.getBigDecimal("debitfor").setScale(2, 4).toPlainString();
                String yearcreditlocal = row.getBigDecimal("creditfor").setScale(2, 4).toPlainString();

                String ebdim =  row.getString("ebdim");


                //执行时间
                SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The execution time is written with seconds, for example as 2 digits each for
                // month, day, hour, minute and second after a four-digit year.
                String excutedate = sim.format(dynamicObject.getDate("excutedate"));
                //执行人
                String excuterName = dynamicObject.getString("excuter.name");

                // These eighteen values, in this order, form one sheet row under the template
                // head.
                String[] data = new String[]{modelName,modelNumber,excuteschemeName,excuteschemeNumber,
                        collectschemeName,collectschemeNumber,
                        glperiodName,glperiodNumber,
                        glorgName,glorgNumber,asstinfo,glaccountName,glaccountNumber,yeardebitlocal,
                        yearcreditlocal,ebdim,excutedate,excuterName
                };
                dataList.add(data);
            }
            String tempPath ="datacollection/middletable.xlsx";
            // The file name takes today's date in yyyyMMdd form in place of %1.
            String filename = ResManager.loadResFormat("数据采集中间表%1", "ExecuteDataRecordPlugin_0", "epm-eb-formplugin", DateFormatUtils.format(new Date(),
                    "yyyyMMdd"));
            ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0,0, 0, 0);
            String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath,filename,
                    Collections.singletonList(new ExecuteDataRecordHead().heads), dataList, sheet);
            // The download action is sent to the client only when the writer returns a non-empty
            // url.
            if (StringUtils.isNotEmpty(url)) {
                this.getView().getService(IClientViewProxy.class).addAction("download", url);
            }
        }else {
            // When no record is found for the id, a tip asks the user to refresh and try again.
            this.getView().showTipNotification(ResManager.loadKDString("请刷新后重试。", "ExecuteDataRecordPlugin_1", "epm-eb-formplugin"));
        }
    }

}
