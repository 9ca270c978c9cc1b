/*
 * Adapts member cutting to dimension view members by changing the page cache keys and the log
 * operation name. cacheCutMember stores the whole current DimManagerInfo, serialized to Base64,
 * under "cutViewMemberIds", which is the key ViewMemberPasteAction reads. clearCutData removes the
 * "cutMemberIds" entry.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * @Desc：维度视图成员剪切动作
 */
public class ViewMemberCutAction extends MemberCutAction {

    public ViewMemberCutAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    protected void clearCutData() {
        getPageCache().remove("cutMemberIds");
    }

    @Override
    protected void cacheCutMember() {
        // The stored value is the serialized DimManagerInfo, so the paste side can compare its
        // view id.
        getPageCache().put(
                "cutViewMemberIds",
                SerializationUtils.serializeToBase64(this.getDimInfo())
        );
    }

    @Override
    protected MultiLangEnumBridge getOpName() {
        return new MultiLangEnumBridge("维度视图成员剪切", "MemberCutAction_2", "epm-eb-formplugin");
    }
}
