/*
 * Builds an Excel export in a fresh temporary folder and reports where the zipped file lies. Calls
 * go in order: begin creates the folder and the workbook, one or more expExcel calls each add a
 * sheet, and end writes the workbook, zips it and sends a JSON reply through ReqContext. A sheet's
 * rows come from raw SQL, a SqlMap entry or a ready record list. An IOException inside expExcel is
 * logged and rethrown as a RuntimeException.
 */
package com.jalrorio.web.lte.mvc;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.Const;
import com.jalrorio.web.lte.db.Db;
import com.jalrorio.web.lte.db.DbDo;
import com.jalrorio.web.lte.db.Record;
import com.jalrorio.web.lte.db.SqlItem;
import com.jalrorio.web.lte.db.SqlMap;
import com.jalrorio.web.lte.utils.ExcelUtil;
import com.jalrorio.web.lte.utils.GsonUtil;
import com.jalrorio.web.lte.utils.Idw;
import com.jalrorio.web.lte.utils.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/** 
 * @ClassName: ExpContext 
 * @Description: 导出文件写入Excel 
 */
public class ExpContext {

    private static final Logger log = Logger.getLogger(ExpContext.class);

    /** 导出报文文件名 */
    private String fileName;
    /** 磁盘存储路径 */
    private String filePath;
    /** Excel WorkBook */
    private Workbook workBook;

    /**
     * Data source name passed to Db.use when Const.dbCity() is false.
     */
    private String ds;

    public ExpContext() {
    }

    public static ExpContext begin(String fileName, String ds) {
        ExpContext exp = new ExpContext();
        // Each export gets its own folder named by Idw.id(), so separate exports do not write into
        // the same folder.
        String strPath = System.getProperty("java.io.tmpdir") + File.separator + Idw.id();
        File path = new File(strPath);
        if (!path.exists())
            path.mkdirs();
        // getName drops any directory part of the given name, e.g. "x/y/report" gives "report". A
        // blank name falls back to a generated id.
        String name = FilenameUtils.getName(fileName);
        if (StringUtils.isNotBlank(name))
            exp.fileName = name;
        else
            exp.fileName = String.valueOf(Idw.id());
        // ".xlsx" is added only when the name has no dot: "report" gives ".../report.xlsx", while
        // "report.xls" is kept as is. The fileName field keeps the name without the added
        // extension.
        String filePath = strPath + File.separator + exp.fileName + (exp.fileName.contains(".") ? "" : ".xlsx");
        exp.workBook = ExcelUtil.exportWorkbook(filePath);
        exp.filePath = filePath;
        exp.ds = ds;
        return exp;
    }

    /**
     * The workbook must be written to disk before zipping; the zip lands at filePath + ".zip". On
     * IOException the failure is logged and thrown, and no JSON is sent. Workbook and stream are
     * closed in every case.
     */
    public void end(ReqContext rc) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            workBook.write(out);
            ZipUtil.zip(filePath);
            // The reply carries the plain file name and the absolute path of the zip on this
            // server's disk.
            Map<String, String> map = new HashMap<String, String>();
            map.put("fileName", fileName);
            map.put("path", filePath + ".zip");
            rc.json(GsonUtil.toJson(map));
        } catch (IOException e) {
            log.error("ExpContext->end, failt to close WorkBook and clean dir! " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            // a streaming workbook's temporary sheet files
            if (workBook instanceof SXSSFWorkbook) {
                ((SXSSFWorkbook) workBook).dispose();
            }
            IOUtils.closeQuietly(workBook);
            IOUtils.closeQuietly(out);
        }
    }

    public void expExcel(String sql, Map<String, String> headMap, String sheetName) {
        try {
            // When Const.dbCity() is true the default DbDo source is used; otherwise Db on this
            // context's ds.
            List<Record> list = Const.dbCity() ? DbDo.use().query(sql) : Db.use(ds).query(sql);
            ExcelUtil.exportExcel(list, headMap, workBook, sheetName);
        } catch (IOException e) { 
            log.error("ExpContext->expExcel, failt to create WorkBook! " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

	/**
	 * 导出Excel,无表头
	 * @param sql
	 * @param sheetName
	 */
	public void expExcel(String sql, String sheetName) { 
        try {
            // Same source choice as above, but the sheet is written without a header row.
            List<Record> list = Const.dbCity() ? DbDo.use().query(sql, 0) : Db.use(ds).query(sql, 0);
            ExcelUtil.exportExcel(list, workBook, sheetName);
        } catch (IOException e) { 
            log.error("ExpContext->expExcel, failt to create WorkBook! " + e.getMessage());
            throw new RuntimeException(e);
        }
	}

    /**
     * Writes already loaded records, so no data source is touched.
     */
    public void expExcel(List<Record> rdlist, Map<String, String> headMap, String sheetName) {
        try {
            ExcelUtil.exportExcel(rdlist, headMap, workBook, sheetName);
        } catch (IOException e) {
            log.error("ExpContext->expExcel, failt to create WorkBook! " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

	public void expExcel(List<Record> rdlist, String sheetName) {
		try {
			ExcelUtil.exportExcel(rdlist, workBook, sheetName);
		} catch (IOException e) {
			log.error("ExpContext->expExcel, failt to create WorkBook! " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

    public void expExcel(String sqlKey, Map<String, Object> condMap, Map<String, String> headMap, String sheetName) {
        try {
            SqlItem item = SqlMap.get(sqlKey);
            String sql = item.parse(condMap);
            // With Const.dbCity() true the default Db is used; otherwise the SqlItem's own data
            // source, not this context's ds. condMap fills the statement through item.parse.
            List<Record> list = Const.dbCity() ? Db.use().query(sql) : Db.use(item.getDs()).query(sql);
            ExcelUtil.exportExcel(list, headMap, workBook, sheetName);
        } catch (IOException e) { 
            log.error("ExpContext->expExcel, failt to create WorkBook! " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

}
