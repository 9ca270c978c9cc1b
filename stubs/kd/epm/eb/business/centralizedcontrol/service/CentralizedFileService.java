// Stand-in, not the real class: only what this project calls; exportExcel offers the selected control schemes (as
// CentralizedServiceImpl.getContral reads them: number, description, business model, control dimension, accounts, then a
// row per range row: its target organisation, dimension range and organisation range, by numbers) as a workbook download;
// importExcel saves each scheme of such workbooks as a new scheme of the model (saveContral, disabled), or, saving none, gives
// an error text: a file that isn't such a workbook, a number the model has, a business model or dimension it hasn't.
package kd.epm.eb.business.centralizedcontrol.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.epm.eb.common.central.CentralizedServiceImpl;
import kd.epm.eb.common.central.ContralCell;
import kd.epm.eb.common.central.ContralVO;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CentralizedFileService {

    private static final String[] HEAD = {"number", "description", "bussmodel", "dimension", "accounts", "entity", "dimensionrange", "entityrange"};

    public void exportExcel(Object[] selectPKids, Object view, Object pageCache, Long modelId) {
        List<Object[]> rows = new ArrayList<>();
        rows.add(HEAD);
        for (Object id : selectPKids) {
            ContralVO contral = CentralizedServiceImpl.getInstance().getContral(Long.valueOf(id.toString()));
            for (ContralCell cell : contral.getCells()) {
                rows.add(new Object[] {contral.getNumber(), contral.getDescription(), Store.byId("eb_businessmodel", contral.getBussinessModelId()).getString("number"),
                        contral.getControlDimension().getNumber(), numbers(contral.getAccountMembers()), cell.getTargetEntity() == null ? ""
                        : Store.byId("epm_entitymembertree", cell.getTargetEntity()).getString("number"), numbers(cell.getMembers()), numbers(cell.getOrgMembers())});
            }
        }
        XSSFWorkbook book = new XSSFWorkbook();
        Sheet sheet = book.createSheet();
        for (int r = 0; r < rows.size(); r++) {
            Row line = sheet.createRow(r);
            for (int c = 0; c < HEAD.length; c++) {
                line.createCell(c).setCellValue(String.valueOf(rows.get(r)[c]));
            }
        }
        WriteExcelUtil.downFile((IFormView) view, book, "centralized.xlsx");
    }

    public String importExcel(java.util.List<String> urls, Long modelId, Object view) {
        Map<String, List<String[]>> schemes = new LinkedHashMap<>();
        for (String url : urls) {
            List<String[]> rows;
            try {
                rows = ExcelImExportUtils.getInstance().read(url, new ExcelImExportUtils.Sheet(0, 0, 0, HEAD.length));
            } catch (RuntimeException e) {
                rows = null;
            }
            if (rows == null || rows.isEmpty() || !Arrays.equals(rows.get(0), HEAD)) {
                return "文件不是归口管控方案的Excel，请检查后重新上传。";
            }
            rows.stream().skip(1).forEach(row -> schemes.computeIfAbsent(row[0], k -> new ArrayList<>()).add(row));
        }
        List<ContralVO> contrals = new ArrayList<>();
        for (List<String[]> rows : schemes.values()) {
            String[] head = rows.get(0);
            if (find("eb_centralized_entity", modelId, head[0]) != null) {
                return "编码“" + head[0] + "”的方案已存在，请修改后重新导入。";
            }
            DynamicObject bussmodel = find("eb_businessmodel", modelId, head[2]);
            DynamicObject dimension = find("epm_dimension", modelId, head[3]);
            if (bussmodel == null || dimension == null) {
                return "体系中没有方案“" + head[0] + "”的业务模型“" + head[2] + "”或维度“" + head[3] + "”。";
            }
            ContralVO contral = new ContralVO();
            contral.setNumber(head[0]);
            contral.setDescription(new LocaleString(head[1]));
            contral.setModelId(modelId);
            contral.setBussinessModelId(bussmodel.getLong("id"));
            contral.setControlDimension(new Dimension(dimension.getLong("id"), dimension.getString("name"), dimension.getString("number")));
            contral.setAccountMembers(Store.find("epm_accountmembertree", new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "in",
                    Arrays.asList(head[4].split(",")))}, null, 0).stream().map(Member::loadFromDynamicObject).collect(Collectors.toList()));
            ArrayList<ContralCell> cells = new ArrayList<>();
            for (String[] row : rows) {
                ContralCell cell = new ContralCell();
                DynamicObject entity = find("epm_entitymembertree", modelId, row[5]);
                if (entity != null) {
                    cell.setTargetEntity(entity.getLong("id"));
                }
                cell.setMembers(members(row[6]));
                cell.setOrgMembers(members(row[7]));
                cells.add(cell);
            }
            contral.setCells(cells);
            contral.setEnable(false);
            contrals.add(contral);
        }
        contrals.forEach(CentralizedServiceImpl.getInstance()::saveContral);
        return null;
    }

    private static DynamicObject find(String entity, Long modelId, String number) {
        return Store.find(entity, new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)}, null, 1).stream().findFirst().orElse(null);
    }

    private static List<Member> members(String numbers) {
        return Arrays.stream(numbers.split(",")).filter(n -> !n.isEmpty()).map(n -> new Member(null, null, n)).collect(Collectors.toList());
    }

    private static String numbers(List<Member> members) {
        return members.stream().map(Member::getNumber).collect(Collectors.joining(","));
    }
}
