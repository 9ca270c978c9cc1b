/*
 * Serves a Qing analysis data source to the Qing report engine as metadata and paged rows. getMeta
 * loads the data source named by the form's "id" custom parameter. It saves the current JVM-wide
 * qing.form.pagesize property in the page cache, sets the property to 10000, then builds metadata
 * through DataProviderProcessor. getData reloads the data source on every call and runs a
 * QingAnalysisDSQuery over the model cache and the requested row window. When paging runs past the
 * total or a page comes back empty, it restores the saved page size.
 */
package kd.epm.eb.formplugin.qinganalysis.dataplugin;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSQuery;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSService;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.processor.DataProviderProcessor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class QingAnalysisDSDataProvider extends AbstractFormPlugin implements IQingDataProvider {


    private static final Log log = LogFactory.getLog(QingAnalysisDSDataProvider.class);

    private static final String LOG_TAG = "QingDSProvider";

    /**
     * Read once at class load, so it holds the property's value from before any setPageSize call
     * in this JVM.
     */
    private static final String INITIAL_PAGE_SIZE = System.getProperty("qing.form.pagesize");


    @Override
    public QingMeta getMeta(String s) {
        //改变记录数
        setPageSize();

        QingAnalysisDS qingAnalysisDS = getQingAnalysisDS();
        String dsName = qingAnalysisDS.getName().toString();
        DataProviderProcessor processor = new DataProviderProcessor(qingAnalysisDS);
        return processor.buildQingMeta(dsName);
    }

    private IModelCacheHelper getModelCache() {
        Long modelId = getModelId();
        return ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * Reads the model id from the page cache first. If it is absent, takes the form's "model"
     * custom parameter and caches it for later calls.
     */
    private Long getModelId() {
        String modelIdStr = getPageCache().get("model");
        if (StringUtils.isBlank(modelIdStr)) {
            modelIdStr = getView().getFormShowParameter().getCustomParam("model").toString();
            getPageCache().put("model", modelIdStr);
        }
        return IDUtils.toLong(modelIdStr);
    }

    private QingAnalysisDS getQingAnalysisDS() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long id = IDUtils.toLong(formShowParameter.getCustomParam("id").toString());
        QingAnalysisDS qingAnalysisDS = QingAnalysisDSService.getInstance().load(id);
        return qingAnalysisDS;
    }

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        QingAnalysisDS qingAnalysisDS = getQingAnalysisDS();
        DsDataModel dataModel = qingAnalysisDS.getDataModel();
        IModelCacheHelper modelCache = getModelCache();
        long dataSetId = qingAnalysisDS.getDataset();
        DataProviderProcessor processor = new DataProviderProcessor(qingAnalysisDS);
        QingAnalysisDSQuery qingAnalysisDSQuery = new QingAnalysisDSQuery(dataModel, modelCache, dataSetId, processor, startRow, limit);
        long totalCount = qingAnalysisDSQuery.getTotalCount();
        log.info("{} getData pageId:{} startRow:{} limit:{} totalCount:{}",LOG_TAG, pageId, startRow, limit,totalCount);
        // A start row beyond the total ends paging with a null result. A start row equal to the
        // total still runs the query.
        if (startRow > totalCount) {
            //超过最大记录数，就不再查询了
            resetPageSize();
            return null;
        }
        qingAnalysisDSQuery.query();
        QingData qingData = processor.getQingData();
        int dataCount;
        // An empty page is treated as the end of the data, so the page size is restored here as
        // well.
        if(CollectionUtils.isEmpty(qingData.getRows())){
            resetPageSize();
            dataCount = 0;
        }else {
            dataCount = qingData.getRows().size();
        }
        log.info("{} getData complete dataCount:{} totalCount:{} filterEmpty:{} cost:{}s",LOG_TAG, dataCount, totalCount,qingAnalysisDS.getFilterEmpty(),stopwatch.elapsed(TimeUnit.SECONDS));
        return qingData;
    }

    private void setPageSize() {
        String origin = System.getProperty("qing.form.pagesize");
        // If an earlier getMeta left 10000 in place, saving it would lose the real original.
        // Example: original "2000"; the first call saves "2000"; a second call sees "10000" and
        // saves the load-time value instead.
        if ("10000".equals(origin)) {
            origin = INITIAL_PAGE_SIZE;
        }
        getPageCache().put("qingOriginPageSize", origin);
        System.setProperty("qing.form.pagesize", "10000");
    }

    private void resetPageSize() {
        String origin = getPageCache().get("qingOriginPageSize");
        // Without a value saved by getMeta, the property is set to an empty string rather than
        // removed.
        if (StringUtils.isBlank(origin)) {
            System.setProperty("qing.form.pagesize", "");
        }else {
            System.setProperty("qing.form.pagesize", origin);
        }
    }
}
