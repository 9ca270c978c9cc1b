/*
 * Extends the standard list data provider so each fetched page of templates is fixed up before
 * display. A blank template status is shown as published, but only in memory. A template that is
 * read-only with its multi-select read-only flag off has that flag set on the row and in table
 * t_eb_template in one batch update.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.TemplateStatus;

public class TemplateListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection data = super.getData(start, limit);

        // An empty or null page is returned at once, so data.get(0) below always has a row to
        // read.
        if (data == null || data.size() == 0) {
            return data;
        }

        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty property : data.get(0).getDynamicObjectType().getProperties()) {
            if (!property.getName().equals("templatestatus")) {
                sb.setLength(0);
                sb.append(',').append(property.getName());
            }
        }

        List<Object[]> updateParameters= new ArrayList<>(16);

        for (DynamicObject template : data) {
            String status = template.getString("templatestatus");
            // The default is set only on the loaded object and is never written back, so the
            // stored status stays blank.
            if (status== null || status.equals("")) {//为空，默认
                template.set("templatestatus", TemplateStatus.PUBLISH.getValue());
            }

            // 处理多选项问题，isReadOnly:单选值的选项；rptReadOnly:多选值的选项框
           if(template.getDataEntityType().getProperties().containsKey("isreadonly")
                   && template.getDataEntityType().getProperties().containsKey("rptreadonly")) {
               boolean isReadOnly = template.getBoolean("isreadonly");
               boolean rptReadOnly = template.getBoolean("rptreadonly");
               if (isReadOnly == true && rptReadOnly == false) {
                   template.set("rptreadonly", true);
                   // Each parameter pair is {new frptreadonly value, fid}, matching the
                   // placeholders of the update statement in order.
                   updateParameters.add(new Object[]{"1",template.getLong("id")});
               }
           }
        }

        if(!updateParameters.isEmpty()){
            // The update covers only rows on the current page and runs while the list is being
            // read, so later fetches find the flag already set.
            DB.executeBatch(BgBaseConstant.epm,"update t_eb_template set frptreadonly = ? where fid = ?",updateParameters);
        }

        return data;
    }

}
