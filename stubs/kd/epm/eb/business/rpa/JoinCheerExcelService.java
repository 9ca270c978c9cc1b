// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; getSheetNameList
// gives the sheet names, in order, of the workbook at the url (CellMappingService.getWorkbook), null without a url.
package kd.epm.eb.business.rpa;

import java.util.List;

public class JoinCheerExcelService {

    public static JoinCheerExcelService getInstance() {
        return new JoinCheerExcelService();
    }

    public List<String> getSheetNameList(String fileUrl) {
        org.apache.poi.ss.usermodel.Workbook wb = CellMappingService.getWorkbook(fileUrl, CellMappingService.getWorkbookType(fileUrl));
        return wb == null ? null : java.util.stream.IntStream.range(0, wb.getNumberOfSheets()).mapToObj(wb::getSheetName).collect(java.util.stream.Collectors.toList());
    }
}
