package com.jalrorio.web.lte.utils;

import com.jalrorio.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

/**
 * 
 * 类ZipUtil的实现描述：
 * Zip解压缩文件处理类
 */
public class ZipUtil {

    private static Logger log = Logger.getLogger(ZipUtil.class);

    /**
     * 缓存区大小，默认设置1M
     */
    private static int bufferLen = 1024 * 1024;

    /**
     * 将文件进行压缩
     * 
     * @param path 待压缩的文件
     */
    public static void zip(File path) {
        zip(path.getAbsolutePath());
    }

    /**
     * 将文件进行压缩
     * 
     * @param path 待压缩的文件路径
     */
    public static void zip(String path) {
        // The archive sits beside the source, e.g. "/data/a" gives "/data/a.zip".
        zip(path, path + ".zip");
    }

    /**
     * 将文件进行压缩
     * 
     * @param srcPath 待压缩的文件路径
     * @param destFile 压缩文件的目标路径
     */
    public static void zip(String srcPath, String destFile) {

        log.debug("指定的压缩目录：" + srcPath + "；指定的目标目录：" + destFile);
        File file = new File(srcPath);
        zip(file, destFile);
    }

    /**
     * 将文件进入压缩
     * 
     * @param srcFile
     * @param destFile
     */
    public static void zip(File srcFile, String destFile) {
        log.debug("指定的压缩目录：" + srcFile.getPath() + "；指定的目标目录：" + destFile);
        ZipArchiveOutputStream out = null;
        try {
            // A missing source is thrown, and no archive is created.
            if (!srcFile.exists()) {
                log.error("指定要压缩的目录不存在：" + srcFile.getAbsolutePath());
                throw new RuntimeException(srcFile.getAbsolutePath() + "不存在！");
            }
            // 压缩文件的目标路径
            out = new ZipArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(destFile), bufferLen));
            // 压缩级别，范围是0到9；设置为9表示最大压缩率
            out.setLevel(9);
            if (srcFile.isDirectory()) {
                compressDirectory(srcFile, out, "");
            }
            else {
                compressFile(srcFile, out, "");
            }

        }
        catch (IOException e) {
            // Failing to open or write the destination, or to read a source file, surfaces as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
        finally {
            // 流的关闭
            IOUtils.closeQuietly(out);
        }

    }

    /**
     * 文件夹压缩
     * 
     * @param dir 源路径
     * @param out 压缩输出流
     * @param basedir 当前文件夹相对于压缩根目录的路径，起始为""
     */
    private static void compressDirectory(File dir, ZipArchiveOutputStream out, String basedir) throws IOException {
        // 如果不存在则返回
        if (!dir.exists()) {
            return;
        }
        // 获取文件
        File[] files = dir.listFiles();
        // 循环遍历文件
        for (File file : files) {
            if (file.isDirectory()) {
                String base = basedir + file.getName() + File.separator;
                // 递归压缩
                compressDirectory(file, out, base);
            }
            else {
                compressFile(file, out, basedir);
            }
        }
    }

    /**
     * 文件压缩。按照相应的格式将文件进行压缩，压缩至相匹配的压缩文件中
     * 
     * @param srcFile
     * @param out
     * @param basedir 文件所在文件夹相对于压缩根目录的路径
     */
    private static void compressFile(File srcFile, ZipArchiveOutputStream out, String basedir) throws IOException {

        // 判断改路径下是否有文件并进行校验
        if (!srcFile.exists()) {
            log.error("指定的压缩文件源不存在：" + srcFile.getPath());
            return;
        }
        InputStream is = null;

        try {
            is = new BufferedInputStream(new FileInputStream(srcFile), bufferLen);
            // The entry keeps the file's folders below the archive root.
            ZipArchiveEntry entry = new ZipArchiveEntry(basedir + srcFile.getName());
            // The size is set before putArchiveEntry so it is already known when the entry header
            // is written.
            entry.setSize(srcFile.length());
            out.putArchiveEntry(entry);
            IOUtils.copy(is, out);
            out.closeArchiveEntry();
        }
        catch (IOException e) {
            // The error is logged and handed on, so no incomplete archive passes for a whole one.
            log.error("压缩文件出现异常：" + e);
            throw e;
        }
        finally {
            // 关闭流
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * 单个文件进行解压缩
     * 
     * @param srcFile 要解压缩的目标文件压缩包
     * @param destPath 解压缩目标路径
     */
    @SuppressWarnings("unchecked")
    private static void decompressFile(File srcFile, String destPath) {
        log.info("指定的解压缩的文件：" + srcFile.getPath());
        ZipFile file = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            file = new ZipFile(srcFile);
            // The trailing separator keeps a sibling such as "out2" from passing the prefix check
            // for "out"; canonical paths resolve ".." and symbolic links first.
            String destCanonical = new File(destPath).getCanonicalPath() + File.separator;
            // 枚举所有压缩对象，其实是一个集合不过其中的内容不可修改。 进行复制操作
            Enumeration<ZipArchiveEntry> en = file.getEntries();
            while (en.hasMoreElements()) {
                ZipArchiveEntry ze = en.nextElement();
                // 解压后的目标文件
                File f = new File(destPath, ze.getName());
                // 跳过指向目标目录之外的条目
                if (!f.getCanonicalPath().startsWith(destCanonical)) {
                    // Entries that would land outside the target directory are skipped without a
                    // log line.
                    continue;
                }
                if (ze.isDirectory()) {
                    // 创建文件夹
                    f.mkdirs();
                }
                else // 创建文件底层目录
                {
                    // Archives may list a file without its directory entries, so the parents are
                    // created here.
                    f.getParentFile().mkdirs();
                    is = file.getInputStream(ze);
                    os = new FileOutputStream(f);
                    IOUtils.copy(is, os);
                    // Each entry's streams are closed before the next entry is opened, so handles
                    // do not pile up over a large archive.
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(os);
                }
            }
        }
        catch (IOException e) {
            // Failures are only logged, so files written before the error stay on disk and the
            // caller sees no exception.
            log.error("解压文件出现异常：" + e);
        }
        finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(file);
        }
    }

    /**
     * 解压缩
     * 
     * @param srcFile 待解压缩文件
     * @param destPath 指定的目标目录
     */
    private static void decompress(File srcFile, String destPath) {
        log.debug("指定的解压缩目录：" + srcFile.getPath() + "；指定的目标目录：" + destPath);
        if (srcFile.isDirectory()) {
            File[] files = srcFile.listFiles();
            for (File fl : files) {
                if (fl.isDirectory()) {
                    // 如果为文件夹，递归调用，子目录解压到目标路径下的同名目录
                    decompress(fl, destPath + File.separator + fl.getName());
                }
                else {
                    // Every plain file found is opened as an archive; one that is not a zip fails
                    // inside decompressFile and is logged.
                    decompressFile(fl, destPath);
                }
            }
        }
        else {
            // 单个压缩文件直接解压
            decompressFile(srcFile, destPath);
        }

    }

    /**
     * 该方法为对外开放的方法的调用
     * 
     * @param srcPath 待解压缩文件或目录
     * @param destPath 指定的目标目录
     */
    public static void decompress(String srcPath, String destPath) {
        log.debug("指定的解压缩目录：" + srcPath + "；指定解压缩目标目录：" + destPath);
        File file = new File(srcPath);
        if (!file.exists()) {
            log.error("指定要解压缩的目录不存在：" + srcPath);
            // A missing source is thrown, as in zip.
            throw new RuntimeException(srcPath + "不存在！");
        }
        decompress(file, destPath);
    }

}
