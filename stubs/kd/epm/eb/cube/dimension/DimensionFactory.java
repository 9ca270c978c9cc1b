// Stand-in, not the real class: only what this project calls. getDimMemExportPlugin gives an exporter that writes the
// members of the dimension (the records of its member entity, or of the view given, in dseq order) to a workbook sheet
// named after the dimension, with the columns number, name and parent.number, into the temp-file cache; exportData
// gives its url.
package kd.epm.eb.cube.dimension;

public class DimensionFactory {

    public static ImportAndExport.Export.DimMemberExportBasePlugin getDimMemExportPlugin(String memberKey, long modelId, long dimensionId, Long viewId, String dimensionNumber, Long datasetId) {
        return new ImportAndExport.Export.DimMemberExportBasePlugin() {
            @Override
            public String exportData() {
                boolean inView = viewId != null && viewId != 0L;
                kd.bos.orm.query.QFilter[] filters = inView ? new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("view.id", "=", viewId)}
                        : new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model.id", "=", modelId), new kd.bos.orm.query.QFilter("dimension.id", "=", dimensionId)};
                org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
                org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet(dimensionNumber);
                String[] columns = {"number", "name", "parent.number"};
                org.apache.poi.ss.usermodel.Row head = sheet.createRow(0);
                for (int c = 0; c < columns.length; c++) {
                    head.createCell(c).setCellValue(columns[c]);
                }
                int r = 1;
                for (kd.bos.dataentity.entity.DynamicObject m : kd.bos.runner.Store.find(inView ? "eb_viewmember" : memberKey, filters, "dseq", 0)) {
                    org.apache.poi.ss.usermodel.Row row = sheet.createRow(r++);
                    for (int c = 0; c < columns.length; c++) {
                        Object v = m.get(columns[c]);
                        row.createCell(c).setCellValue(v == null ? "" : v instanceof kd.bos.dataentity.entity.ILocaleString
                                ? ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue() : String.valueOf(v));
                    }
                }
                return kd.epm.eb.common.utils.excelImport.POIUtils.writeFile(book, dimensionNumber + ".xlsx");
            }
        };
    }
}
