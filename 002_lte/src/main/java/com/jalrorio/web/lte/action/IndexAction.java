/*
 * Serves the index page and error pages by returning view names, and streams an exported zip to
 * the client. download accepts only a canonical path of the form java.io.tmpdir/digits/name.zip
 * and sends the file under the fileName parameter plus .zip. Afterwards it deletes the whole
 * numbered folder, whether or not the send succeeded.
 */
package com.jalrorio.web.lte.action;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.mvc.ReqContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class IndexAction {
	private final Logger log = Logger.getLogger(this.getClass());

	public String index(ReqContext rc) {
		return "index.html";
	}

	public void download(ReqContext rc) {
		FileInputStream fis = null;
		File zipFile = null;
		String path = rc.param("path");
		try {
			String fileName = rc.param("fileName");
			zipFile = new File(path).getCanonicalFile();
			// only an export's zip, <java.io.tmpdir>/<id>/<name>.zip: its folder is removed below
			File dir = zipFile.getParentFile();
			// Any path outside that shape, such as one that resolves elsewhere through ..
			// segments, answers 404. It also clears zipFile, so the finally block deletes nothing.
			if (dir == null || !dir.getName().matches("\\d+") || !zipFile.getName().endsWith(".zip")
					|| !new File(System.getProperty("java.io.tmpdir")).getCanonicalFile().equals(dir.getParentFile())) {
				zipFile = null;
				rc.not_found();
				return;
			}
			String strName = fileName + ".zip";
			fis = new FileInputStream(zipFile);
			rc.download(strName, fis);
		} catch (IOException e) {
			log.error("ExpContext->end, failt to close WorkBook and clean dir! " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(fis);
			if (Objects.nonNull(zipFile)) {
				FileUtils.deleteQuietly(zipFile.getParentFile());
			}
		}
	}

	public String e403() {
		return "error/403.html";
	}

	public String e404() {
		return "error/404.html";
	}

	public String e405() {
		return "error/405.html";
	}

	public String e500() {
		return "error/500.html";
	}
}
