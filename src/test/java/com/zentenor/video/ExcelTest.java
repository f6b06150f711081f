package com.zentenor.video;

import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExcelTest extends ApiTest {

    private static final List<String> COLUMNS = List.of("id", "unitType", "vendor", "agreement", "installationSite", "ip",
            "ipPassword", "cameraCoding", "online", "statu", "remark", "creater", "createTime", "lastUpdater");

    /** Adds a row of text cells from column 1 on; a null leaves its cell out. */
    private static void addRow(Sheet sheet, String... cells) {
        Row row = sheet.createRow(sheet.getLastRowNum() + 1);
        row.createCell(0).setCellValue(row.getRowNum());
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                row.createCell(i + 1).setCellValue(cells[i]);
            }
        }
    }

    private JSONObject importFile(String name, Workbook workbook) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return call(MockMvcRequestBuilders.multipart("/camera/importByExcel").file(new MockMultipartFile("file", name, null, out.toByteArray())));
    }

    private byte[] download(String url) throws Exception {
        return mvc.perform(MockMvcRequestBuilders.get(url)).andReturn().getResponse().getContentAsByteArray();
    }

    @Test
    void filledTemplateImports() throws Exception {
        Workbook template = new HSSFWorkbook(new ByteArrayInputStream(download("/camera/downloadTemp")));
        Row header = template.getSheetAt(0).getRow(0);
        for (int i = 0; i < COLUMNS.size(); i++) {
            assertEquals(COLUMNS.get(i), header.getCell(i).getStringCellValue());
        }
        addRow(template.getSheetAt(0), "DS-2CD", "海康", "rtsp", "t_大门", "127.0.0.51", "admin:pw", "C1", null, "0", "备注", "t_alice", null, "t_bob");
        template.getSheetAt(0).getRow(1).createCell(8).setCellValue(1); // online typed as a number
        assertEquals(1, importFile("cameras.xls", template).getJSONObject("data").getIntValue("importTotal"));
        Map<String, Object> row = jdbc.queryForMap("SELECT unitType, vendor, installationSite, ipPassword, online, remark, creater, lastUpdater FROM video_camera WHERE ip = '127.0.0.51'");
        assertEquals(Map.of("unitType", "DS-2CD", "vendor", "海康", "installationSite", "t_大门", "ipPassword", "admin:pw", "online", "1", "remark", "备注",
                "creater", "t_alice", "lastUpdater", "t_bob"), row);
    }

    @Test
    void importCountsMissingCellsAndRepeatedIps() throws Exception {
        addCamera("t_大门", "D1", "t_dev1", "127.0.0.51");
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        sheet.createRow(0).createCell(0).setCellValue("id");
        addRow(sheet, "DS", "海康", "rtsp", "t_后门", "127.0.0.52");
        addRow(sheet, "DS", "海康", "rtsp", null, "127.0.0.53");
        addRow(sheet, "DS", "海康", "rtsp", "t_侧门", null);
        addRow(sheet, "DS", "海康", "rtsp", null, null);
        addRow(sheet, "DS", "海康", "rtsp", "t_前门", "127.0.0.51");
        JSONObject data = importFile("cameras.XLSX", workbook).getJSONObject("data");
        assertEquals(1, data.getIntValue("importTotal"));
        assertEquals(2, data.getIntValue("installationSiteIsNullTotal"));
        assertEquals("2,4", data.getString("installationSiteIsNullLineNumber"));
        assertEquals(2, data.getIntValue("ipIsNullTotal"));
        assertEquals("3,4", data.getString("ipIsNullLineNumber"));
        assertEquals(1, data.getIntValue("repetitionTotal"));
        assertEquals("5", data.getString("repetitionLineNumber"));
        assertEquals("t_后门", jdbc.queryForObject("SELECT installationSite FROM video_camera WHERE ip = '127.0.0.52'", String.class));
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM video_camera WHERE ip LIKE '127.0.0.5%'", Integer.class));
    }

    @Test
    void importRefusesOtherFileTypes() throws Exception {
        var file = new MockMultipartFile("file", "cameras.csv", null, "a,b".getBytes());
        assertEquals("上传文件格式不正确", call(MockMvcRequestBuilders.multipart("/camera/importByExcel").file(file)).getString("msg"));
    }

    @Test
    void exportWritesMatchingCameras() throws Exception {
        addCamera("t_大门", "D1", "t_dev1", "127.0.0.51");
        addCamera("t_后门", "D2", "t_dev2", "127.0.0.52");
        byte[] bytes = mvc.perform(MockMvcRequestBuilders.post("/camera/download").contentType("application/json").content("{\"ip\":\"127.0.0.52\"}"))
                .andReturn().getResponse().getContentAsByteArray();
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(bytes)).getSheetAt(0);
        assertEquals(1, sheet.getLastRowNum());
        assertEquals("lastUpdateTime", sheet.getRow(0).getCell(14).getStringCellValue());
        Row row = sheet.getRow(1);
        assertEquals("t_后门", row.getCell(4).getStringCellValue());
        assertEquals("127.0.0.52", row.getCell(5).getStringCellValue());
        assertTrue(row.getCell(12).getStringCellValue().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"), row.getCell(12).getStringCellValue());
    }
}
