/*
 * Exports the members of the selected dimension to a file and starts its download. doAction stops
 * with a tip when no dimension is selected. It resolves a view id only for models not built by EB
 * and for dimensions that have views, and for the Account dimension it picks the model's default
 * dataset. DimensionFactory then builds the export plugin for the dimension's member entity, and
 * its exportData returns the file URL. Business exceptions are rethrown, while any other failure
 * goes to CommonServiceHelper.dealException.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.cube.dimension.DimensionFactory;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.DimMemberExportBasePlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;

import org.jetbrains.annotations.NotNull;

public class MemberExportAction extends BaseOperationAction {

    public MemberExportAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                              @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();

        DimensionInfo dimension = this.getDimInfo().getDimension();
        if (dimension == null) {
            // Clears the do-action flag so the caller knows nothing was exported.
            this.setDoAction(false);
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionManagerList_22", "epm-eb-formplugin", new Object[0]));
            return;
        }

        long modelId = this.getDimInfo().getModel().getId();
        long dimensionId = this.getDimInfo().getDimension().getId();
        String dimensionNumber = this.getDimInfo().getDimension().getNumber();
        String memberKey = this.getDimInfo().getDimension().getMembermodel();
        // Zero is passed on to the export when the model is an EB model or the dimension has no
        // views.
        Long viewId = 0L;
        if (!this.getModelCache(modelId).getModelobj().isModelByEB() && !View.NoViewDimNums.contains(dimensionNumber)) {
            viewId = this.getViewId(this.getDimInfo());
        }

        // Only the Account dimension uses a dataset; it stays zero elsewhere or when the model has
        // no default eb_dataset.
        Long datasetId = 0L;
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            DynamicObject defDataset = NewEbAppUtil.getDefaultObj("eb_dataset", modelId);
            if (defDataset != null) {
                datasetId = defDataset.getLong("id");
            }

        }

        try {
            DimMemberExportBasePlugin exportBase = DimensionFactory.getDimMemExportPlugin(memberKey, modelId, dimensionId, viewId, dimensionNumber, datasetId);
            String url = exportBase.exportData();
            // The download starts only for a non-empty URL, but the success log entry is written
            // in either case once exportData returns.
            if (StringUtils.isNotEmpty(url)) {
                POIUtils.downloadFile(this.getView(), url);
            }

            MultiLangEnumBridge opName = new MultiLangEnumBridge("维度成员文件导出", "DimensionManagerList_80", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("维度成员文件导出成功。", "DimensionManagerList_81", "epm-eb-formplugin");

            this.writeLog(null, "export", opName, opDesc, null);
        } catch (KDBizException ex) {
            // KDBizException passes through unchanged, while every other exception is handed to
            // dealException under the key memberExportAction-error.
            throw ex;
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this.getView(), "memberExportAction-error", ex);
        }
    }


    /**
     * Uses the id of the view in DimManagerInfo; when there is none or IDUtils treats it as null,
     * it falls back to the base view of the model's dimension.
     */
    protected Long getViewId(DimManagerInfo dimInfo) {
        Long viewId = dimInfo.getView() != null ? dimInfo.getView().getId() : 0L;
        if (IDUtils.isNull(viewId)) {
            return DimensionViewServiceHelper.getInstance().queryBaseViewId(dimInfo.getModel().getId(), dimInfo.getDimension().getId());

        } else {
            return viewId;
        }
    }

}
