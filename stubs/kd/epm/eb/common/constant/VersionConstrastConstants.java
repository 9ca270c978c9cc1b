// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.constant;

import java.util.List;
import java.util.Map;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.markdown.renderer.html.HtmlRenderer;
import kd.epm.eb.common.markdown.renderer.text.TextContentRenderer;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.versionconstrast.VersionConstrastData;
import kd.epm.eb.common.versionconstrast.VersionConstrastParam;

public interface VersionConstrastConstants {

    default void setUnitPrecision(Map decimalnums, DataUnitEnum unitEnum, Map styleMap, String metricNumber, VersionConstrastData data) {
    }

    default List<VersionConstrastData> queryVersionConstrastDatas(Object versionConstrastPlugin, VersionConstrastCheckDto dto, IModelCacheHelper cacheHelper, VersionConstrastParam param, int onePageSize, int page, boolean flag, VersionConstrastData versionConstrastData) {
        return null;
    }

    default Object innerExport(AbstractFormPlugin formPlugin, Object exportObj, List runIds, List errorDetail) {
        return null;
    }

    static String convert(String gptResult, HtmlRenderer render, Object object) {
        return null;
    }

    static String convert(String gptResult, TextContentRenderer render, Object object) {
        return null;
    }

    default int compare(Object rowSeq, Object rowSeq2) {
        return 0;
    }

    default void buildMemberId(IModelCacheHelper modelCache, Map memberMap, Map queryMemberMap, Long curverisonid, Long curdatatypeid, BGCell cell, Object datasetId, VersionConstrastCheckDto dto) {
    }
}
