/*
 * Parses the whole multipart body once, in the constructor, with Commons FileUpload. It fills two
 * maps that the later getters only read. Form fields and the wrapped request's own parameters go
 * into one name-to-values map. Each uploaded file goes into a field-name-to-file map. All parsing
 * failures reach the caller as IOException, so a half-parsed request is never handed out.
 */
package com.jalrorio.web.lte.mvc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * multipart请求: 上传的文件按原文件名存入saveDir(每个字段一个文件)，其他表单字段作为普通参数，
 * 与查询串参数合并。整个请求超过maxSize时抛出IOException。
 */
public class MultipartRequest extends HttpServletRequestWrapper {

	/**
	 * Insertion-ordered, so getParameterNames lists the wrapped request's parameters first and
	 * then the new form field names in body order.
	 */
	private final Map<String, String[]> params = new LinkedHashMap<String, String[]>();
	/**
	 * Keyed by field name, so if one field sends several files, only the last one written stays
	 * reachable through getFile.
	 */
	private final Map<String, File> files = new LinkedHashMap<String, File>();

	public MultipartRequest(HttpServletRequest req, String saveDir, long maxSize, String encoding) throws IOException {
		super(req);
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Items that the factory does not hold in memory are buffered as temporary files in
		// saveDir, the same directory the final files go to.
		factory.setRepository(new File(saveDir));
		ServletFileUpload upload = new ServletFileUpload(factory);
		// This limits the whole request, not each file; going over it makes parseRequest fail, and
		// the catch below turns that into an IOException.
		upload.setSizeMax(maxSize);
		upload.setHeaderEncoding(encoding);
		Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
		try {
			List<FileItem> items = upload.parseRequest(req);
			// These are the wrapped request's parameters, read after the body is parsed; they are
			// stored first, so a form field with the same name adds its values after them.
			for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
				fields.put(e.getKey(), new ArrayList<String>(Arrays.asList(e.getValue())));
			}
			for (FileItem item : items) {
				if (item.isFormField()) {
					// Values that share a name are kept in body order; they are decoded with the
					// same encoding that was used for the headers.
					fields.computeIfAbsent(item.getFieldName(), k -> new ArrayList<String>()).add(item.getString(encoding));
				} else if (StringUtils.isNotEmpty(item.getName())) {
					// IE sends the client's full path: only its last part is kept.
					File file = new File(saveDir, FilenameUtils.getName(item.getName()));
					// Only parts with a non-empty client file name get here, so a file input left
					// empty is skipped and is absent from getFile.
					item.write(file);
					files.put(item.getFieldName(), file);
				}
			}
		} catch (IOException e) {
			// Rethrown as it is, so the catch below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			// FileUpload's size and parse errors, and the checked Exception that item.write
			// declares, become IOException with the cause kept.
			throw new IOException(e.getMessage(), e);
		}
		// Runs only after all parts were parsed; each list has at least one value, because a list
		// is created only when its first value is added.
		for (Map.Entry<String, List<String>> e : fields.entrySet()) {
			params.put(e.getKey(), e.getValue().toArray(new String[0]));
		}
	}

	public Enumeration<String> getFileNames() {
		return Collections.enumeration(files.keySet());
	}

	public File getFile(String name) {
		return files.get(name);
	}

	@Override
	public String getParameter(String name) {
		String[] values = params.get(name);
		// First value only, so "a=1&a=2" gives "1".
		return values == null ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return params.get(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(params.keySet());
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// A read-only view of the live map, so callers cannot add parameters.
		return Collections.unmodifiableMap(params);
	}
}
