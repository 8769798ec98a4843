/*
 * Reads spreadsheet sheets whose first row holds column titles into Records, and writes Records
 * back out as sheet rows. On the read side, readExcel opens the file with workbook() and picks one
 * sheet. sheetData then takes the titles from header() and turns each later row into a Record
 * through cellValue. On the write side, exportWorkbook makes an empty workbook chosen by file
 * extension, and the exportExcel overloads fill a sheet, with or without a title row, through
 * processAsRecord. Only the overload taking a file path writes and closes the workbook; the others
 * leave that to the caller.
 */
package com.jalrorio.web.lte.utils;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.db.Record;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelUtil {

    private static Logger log = Logger.getLogger(ExcelUtil.class);

    /**
     * 读取excel文件，注：只读取第一个sheet页
     * 
     * @param file excel导入文件
     * @return
     */
    public static List<Record> readExcel(File file) {
        return readExcel(file, 0);
    }

    /**
     * 读取excel文件
     * 
     * @param file excel导入文件
     * @param sheetIndex 当前sheet页下标
     * @return
     */
    public static List<Record> readExcel(File file, int sheetIndex) {
        List<Record> list = new ArrayList<Record>();
        // A missing file gives an empty list here, so workbook() never takes its create-new branch
        // on this path.
        if (!file.exists() || !file.isFile()) {
            return list;
        }
        // A workbook that could not be parsed comes back null and also gives an empty list.
        Workbook wb = workbook(file);
        if (wb != null) {
        	 try {
        	 	 // An index outside the workbook's sheets makes POI throw rather than give an
        	 	 // empty list.
        	 	 Sheet sheet = sheet(wb, sheetIndex);
        	 	 list = sheetData(sheet);
        	 } finally {
        	 	 IOUtils.closeQuietly(wb);
        	 }
        }
        return list;
    }

    /**
     * 读取excel文件
     * 
     * @param file excel导入文件
     * @param sheetName 当前sheet页名称
     * @return
     */
    public static List<Record> readExcel(File file, String sheetName) {
        List<Record> list = new ArrayList<Record>();
        try {
            if (!file.exists() || !file.isFile()) {
                return list;
            }
            Workbook wb = workbook(file);
            if (wb != null) {
                try {
                    // A sheet name that the workbook does not hold gives an empty list.
                    Sheet sheet = sheet(wb, sheetName);
                    list = sheet == null ? list : sheetData(sheet);
                } finally {
                    // If closing fails, the IOException is logged below and the rows already read
                    // are still returned.
                    wb.close();
                }
            }
        }
        catch (IOException e) {
            log.error("ExcelUtil->readExcel, read excel file failt: " + e, e);
        }
        return list;
    }

	/**
	 * Workbook解析
	 * 
	 * @param file
	 * @return
	 */
	public static Workbook workbook(File file) {
		Workbook wb = null;
		try {
			// An existing file is parsed whatever its name. A missing one gives a new empty
			// workbook chosen by extension, or null. Parse errors are logged and also give null.
			if (file.exists()) {
				// 解析文件
				wb = WorkbookFactory.create(file);

			} else {
				// 文件新建，创建workbook对象
				wb = exportWorkbook(file.getName());
			}
		} catch (IOException | EncryptedDocumentException | InvalidFormatException e) {
			log.error("ExcelUtil->workbook failed, file path :" + file.getAbsolutePath(), e);
		}
		return wb;
	}

    /**
     * 获取sheet页的表头
     * 
     * @param sheet
     * @return
     */
    public static List<String> header(Sheet sheet) {
        // Row 0 is the header; an empty or missing row 0 gives no headers. colNum counts only the
        // cells physically present, so header cells are expected to be text starting at column 0
        // with no gaps.
        Row row = sheet.getRow(0);
        int colNum = row == null ? 0 : row.getPhysicalNumberOfCells();
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < colNum; i++) {
            list.add(row.getCell(i).getStringCellValue());
        }
        return list;
    }

    /**
     * 获取每个sheet页面，适用于excel中多个sheet导入
     * 
     * @param wb
     * @return
     */
    public static List<Sheet> allSheets(Workbook wb) {

        // Sheets come back in workbook order, index 0 first.
        int numOfSheets = wb.getNumberOfSheets();
        List<Sheet> sheets = new ArrayList<Sheet>();
        for (int i = 0; i < numOfSheets; i++) {
            sheets.add(wb.getSheetAt(i));
        }
        return sheets;
    }

    /**
     * Workbook解析
     * 
     * @param filePath
     * @return
     */
    public static Workbook workbook(String filePath) {
        return workbook(new File(filePath));
    }

    /**
     * Workbook创建: always a new workbook, xls gives HSSF and xlsx gives streaming SXSSF, whatever
     * file of that name exists; any other extension gives null.
     * 
     * @param fileName
     * @return
     */
    public static Workbook exportWorkbook(String fileName) {
        String ext = FilenameUtils.getExtension(fileName);
        // The comparison ignores case, so report.XLSX also gives a streaming workbook.
        return "xls".equalsIgnoreCase(ext) ? new HSSFWorkbook() : "xlsx".equalsIgnoreCase(ext) ? new SXSSFWorkbook() : null;
    }

    /**
     * 获取sheet
     * 
     * @param wb
     * @param sheetIndex sheet页下标，从0开始
     * @return
     */
    public static Sheet sheet(Workbook wb, int sheetIndex) {
        return wb.getSheetAt(sheetIndex);
    }

    /**
     * 获取sheet
     * 
     * @param wb
     * @param sheetName sheet页名称
     * @return
     */
    public static Sheet sheet(Workbook wb, String sheetName) {
        return wb.getSheet(sheetName);
    }

    /**
     * 读取sheet页数据，第一行为表头
     * 
     * @param sheet
     * @return
     */
    public static List<Record> sheetData(Sheet sheet) {
        int firstRowNum = 0;
        int firstColNum = 0;
        // getLastRowNum is the zero-based index of the last row, hence the inclusive loop: a title
        // row and three data rows give 3, and rows 1 to 3 are read.
        int totalRows = sheet.getLastRowNum();
        Row row = null;
        List<Record> list = new ArrayList<Record>(totalRows);
        List<String> headers = header(sheet);
        for (int i = firstRowNum + 1; i <= (totalRows); i++) {
            row = sheet.getRow(i);
            // Undefined rows are skipped, so the list can hold fewer Records than the sheet's row
            // span.
            if (row == null) {
                continue;
            }
            Record rd = new Record();
            // Title k is paired with cell k, and a cell the row lacks gives null.
            for (int k = firstColNum; k < headers.size(); k++) {
                rd.set(headers.get(k), cellValue(row.getCell(k)));
            }
            list.add(rd);
        }
        return list;
    }

    /**
     * 获取单元格的值
     * 
     * @param cell
     * @return
     */
    public static Object cellValue(Cell cell) {

        if (Objects.isNull(cell)) {
            return null;
        }
        Object value = null;
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_NUMERIC:
                // Date-formatted numbers come back as text in the pattern below, not as Date
                // objects.
                if (DateUtil.isCellDateFormatted(cell)) {
                    value = DateFormatUtils.format(cell.getDateCellValue(), "yyyy-MM-dd HH:mm:ss");
                }
                else {
                    double doubleVal = cell.getNumericCellValue();
                    // Whole numbers become a Long and others stay Double. For 3.0, the value
                    // rounds to 3, 3.0 parses back equal, and the result is 3L. For 2.5, the value
                    // rounds to 3, 3.0 differs from 2.5, and the result stays 2.5.
                    long longVal = Math.round(cell.getNumericCellValue());
                    if (Double.parseDouble(longVal + ".0") == doubleVal) {
                        value = longVal;
                    }
                    else {
                        value = doubleVal;
                    }
                }
                break;
            case Cell.CELL_TYPE_STRING:
                value = cell.getStringCellValue();
                break;
            case Cell.CELL_TYPE_FORMULA:
                // A formula cell gives its formula text, such as SUM(A1:A3), not its computed
                // result.
                value = cell.getCellFormula();
                break;
            case Cell.CELL_TYPE_BLANK:
                value = null;
                break;
            case Cell.CELL_TYPE_BOOLEAN:
                value = cell.getBooleanCellValue();
                break;
            case Cell.CELL_TYPE_ERROR:
                // This is POI's byte error code, not the text shown in the cell.
                value = cell.getErrorCellValue();
                break;
            default:
                value = null;
                break;
        }
        return value;
    }

    /**
     * 获取行
     * 
     * @param sheet
     * @return
     */
    public static int sheetRowNum(Sheet sheet) {
        // Counts only rows that exist in the sheet, so gaps make it smaller than getLastRowNum
        // plus one.
        return sheet.getPhysicalNumberOfRows();
    }

    /**
     * 
     * @param list
     * @param headMap
     * @param filePath
     */
    public static void exportExcel(List<Record> list, Map<String,String> headMap, String filePath) throws IOException {
        // filePath must end in xls or xlsx, the only extensions exportWorkbook builds a workbook
        // for.
        File file = new File(filePath);
        String fileName = file.getName();
        // The extension picks the workbook type of a new workbook.
        Workbook workBook = exportWorkbook(fileName);
        Sheet sheet = workBook.createSheet();
        exportExcel(list, headMap, sheet);
        // Any file at this path is replaced.
        try (FileOutputStream out = new FileOutputStream(new File(filePath))) {
            workBook.write(out);
        }
        // a streaming workbook's temporary sheet files
        if (workBook instanceof SXSSFWorkbook) {
            ((SXSSFWorkbook) workBook).dispose();
        }
        workBook.close();
    }

    /**
     * 
     * @param list
     * @param headMap
     * @param workBook
     * @param sheetName
     */
    public static void exportExcel(List<Record> list, Map<String,String> headMap, Workbook workBook, String sheetName) throws IOException {
        // The workbook stays with the caller, who must write and close it. Sheet names must differ
        // within one workbook, or POI rejects them.
        Sheet sheet = workBook.createSheet(sheetName);
        exportExcel(list, headMap, sheet);
    }
    
    /**
     * 
     * @param list
     * @param workBook
     * @param sheetName
     */
    public static void exportExcel(List<Record> list,  Workbook workBook, String sheetName) throws IOException {
        // No title row is written: the first Record goes to row 0.
        Sheet sheet = workBook.createSheet(sheetName);
        exportExcel(list, sheet);
    }

    /**
     * 
     * @param list
     * @param headMap 表头名称映射
     * @param sheet
     */
    public static void exportExcel(List<Record> list, Map<String,String> headMap, Sheet sheet) {
        // An empty headMap writes nothing at all, not even the data rows.
        if (Objects.isNull(list) || list.isEmpty() || Objects.isNull(headMap) || headMap.isEmpty()) {
            return;
        }
        //表头输出
        Record first = list.get(0);
        Row row = sheet.createRow(0);
        int columnIndex = 0;
        // Titles follow the first Record's column order, mapped through headMap from column name
        // to display title, and a column missing from headMap gets a null title. Later Records are
        // written in their own column order, so they must list columns the same way to line up.
        for (String key : first.getColumnNames()) {
            Cell cell = row.createCell(columnIndex);
            cell.setCellValue(headMap.get(key));
            columnIndex++;
        }
        //数据输出
        int len = list.size();
        for (int i = 0; i < len; i++) {
        	// The row is created before the null check, so a null Record leaves an empty row and
        	// later Records keep row number index plus one.
        	row = sheet.createRow(i + 1);
            Record rd = list.get(i);
            if (rd == null) {
                continue;
            }
            processAsRecord(rd, row);
        }
    }

    /**
     * 
     * @param list
     * @param sheet
     */
    public static void exportExcel(List<Record> list, Sheet sheet) {
        if (Objects.isNull(list) || list.isEmpty()) {
            return;
        }
        int len = list.size();
        for (int i = 0; i < len; i++) {
            // As above, a null Record leaves row i empty.
            Row row = sheet.createRow(i);
            Record rd = list.get(i);
            if (Objects.isNull(rd)) {
                continue;
            }
            processAsRecord(rd, row);
        }
    }

    /**
     * 
     * @param rd
     * @param row
     */
    private static void processAsRecord(Record rd, Row row) {
        int columnIndex = 0;
        for (String key : rd.getColumnNames()) {
            Cell cell = row.createCell(columnIndex);
            Object value = rd.get(key);
            // Numbers become numeric cells; every other value, dates included, is written as text.
            if (value instanceof Number) {
            	cell.setCellValue(TypeUtil.toDouble(value));
            } else {
            	cell.setCellValue(TypeUtil.toString(value));
            }
            columnIndex++;
        }
    }
}
