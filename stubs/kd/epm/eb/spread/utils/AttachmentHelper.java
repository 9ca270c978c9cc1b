// Stand-in, not the real class: only what this project calls, with plain defaults; the attachment data of a bill is kept
// as bos_attachment records (finterid, fBillType, ffileid = the file's url, name) in the runner's store.
package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class AttachmentHelper {

    public static Map<MembersKey, String> getTaskCellKeys(Object id, List orderDims) {
        return null;
    }

    public static MembersKey getMembersKeyByStr(String keyStr, List orderDims) {
        return null;
    }

    public static Map<String, String> sortDimByDataSet(Map allDimMap, List orderDims) {
        return null;
    }

    public static Map<String, Integer> sortDimNumByPos(Map dimindexs) {
        return null;
    }

    public static void setTaskCellTagsByRange(List attachementRanges, Boolean isShow, Object spreadContainer) {
    }

    public static void setCellCommonByRange(Map rangesRemarkMap, Boolean isShow, Object spreadContainer) {
    }

    public static Map<String, Object> getComment(int row, int col, String string, boolean flag) {
        return null;
    }

    public static Map<String, Object> getCellTag(int row, int col, boolean flag, int value3) {
        return null;
    }

    public static void setTaskCellTagsByRange(List cellTagList, Object spreadContainer) {
    }

    public static void setCellCommonByRange(List commentList, Object spreadContainer) {
    }

    public static Map<MembersKey, Long> getCellTagKeys(Long modelId, IEbSpreadManager spreadManager) {
        return null;
    }

    public static Map<String, Integer> getDimIndex(Object alldimensionWithMembers) {
        return null;
    }

    public static Map<String, String> sortDimNumByKey(Map result) {
        return null;
    }

    public static void deleteAttachmentData(QFilter fInterID) {
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bos_attachment", new QFilter[] {fInterID});
    }

    public static void saveAttachmentData(List files, Object billId, String billType) throws java.io.UnsupportedEncodingException {
        for (Object file : files) {
            kd.bos.dataentity.entity.DynamicObject attachment = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            attachment.set("finterid", String.valueOf(billId));
            attachment.set("fBillType", billType);
            attachment.set("ffileid", ((Map<?, ?>) file).get("url"));
            attachment.set("name", ((Map<?, ?>) file).get("name"));
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {attachment});
        }
    }

    public static void setTaskCellTagsByRange(List rangesInAdjust, boolean isShow, SpreadContainer spreadContainer, int value) {
    }

    public static void saveAttachInTemplate(Long tempId, String url, String desc, String weaveId) {
    }

    public static Map<String, Object> saveToTemp(List attachments, String attachmentPanelKey) {
        return null;
    }

    public static void addPreView(List attachments) {
    }

    public static void uploadTargetAttachments(String entityNumber, Long templateId, String attachmentPanelKey, List attachments) {
    }

    public static String getRealPath(Map attachment) {
        return null;
    }
}
