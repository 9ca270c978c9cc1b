// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.cube.dimension;

public class DimensionFactory {

    public static ImportAndExport.Export.DimMemberExportBasePlugin getDimMemExportPlugin(String memberKey, long modelId, long dimensionId, Long viewId, String dimensionNumber, Long datasetId) {
        return null;
    }
}
