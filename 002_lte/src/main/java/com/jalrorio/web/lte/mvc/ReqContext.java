/*
 * Wraps one servlet request and response for the handling thread, with typed parameter access,
 * attributes, session, cookies, headers, cache control, JSON and file responses, and SQL filter
 * building. begin builds the context, wraps multipart requests in a MultipartRequest bound to a
 * fresh temporary folder, and binds the context to a thread-local so static get can find it. end
 * must then run on the same thread to delete that folder and unbind the context. After end every
 * field is null, so the instance must not be used again.
 */
package com.jalrorio.web.lte.mvc;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.db.Page;
import com.jalrorio.web.lte.db.Record;
import com.jalrorio.web.lte.utils.HomeUtil;
import com.jalrorio.web.lte.utils.Idw;
import com.jalrorio.web.lte.utils.ReqUtil;
import com.jalrorio.web.lte.utils.TypeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ReqContext {
	private static final Logger log = Logger.getLogger(ReqContext.class);
	
	/**
	 * Upload size limit handed to MultipartRequest: 20 MB, i.e. 20,971,520 bytes.
	 */
	private static final int MAX_FILE_SIZE = 20 * 1024 * 1024;
	private static final String UTF_8 = "UTF-8";
	/**
	 * Default prefix that marks request parameters as search filters for where().
	 */
	private static final String SCH_PREFIX = "sch_";
	
	/**
	 * Holds the current thread's context from begin until end; on a pooled thread a skipped end
	 * leaves the old context visible to the next request.
	 */
	private static final ThreadLocal<ReqContext> contexts = new ThreadLocal<ReqContext>();
	
	/**
	 * 上传文件临时存放目录
	 */
	private static final String upload_tmp_path = new StringBuilder()
	.append(HomeUtil.home()).append(File.separator)
	.append("webapps").append(File.separator)
	.append("tmp").append(File.separator).toString();
	/**
	 * Request attribute recording the per-request upload folder so end() can delete it.
	 */
	private static final String TEMP_UPLOAD_PATH_ATTR_NAME = "$LTE_TEMP_UPLOAD_PATH$";
	
	/**
	 * json 返回值的ContentType
	 */
	private static final String CONTENT_TYPE = "application/json; charset=" + UTF_8;
	private static final String CONTENT_TYPE_FOR_IE = "text/html; charset=" + UTF_8;
	
	private ServletContext context;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private Map<String, Cookie> cookies;
	
	static{
		try {
			FileUtils.forceMkdir(new File(upload_tmp_path));
		} catch(IOException excp) {
			log.error("ReqContext, unable create folder!" + upload_tmp_path);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static ReqContext begin(ServletContext ctx, HttpServletRequest req, HttpServletResponse res) throws IOException{
		ReqContext rc = new ReqContext();
		rc.context = ctx;
		// From here on every method uses the possibly wrapped request, while the cookies below are
		// read from the original one.
		rc.request = _AutoUploadRequest(req);
		rc.request.setCharacterEncoding(UTF_8);
		rc.response = res;
		rc.response.setCharacterEncoding(UTF_8);
		rc.cookies = new HashMap<String, Cookie>();
		// Cookies are indexed by name; when names repeat, the later cookie replaces the earlier
		// one.
		Cookie[] cks = req.getCookies();
		if(cks != null){
			for(Cookie ck : cks){
				rc.cookies.put(ck.getName(), ck);
			}
		}
		contexts.set(rc);
		return rc;
	}
	
	/**
	 * Yields an empty string when no context is bound to this thread, for example outside begin
	 * and end.
	 */
	public static String getContextPath(){
		ReqContext ctx = get();
		return ctx != null ? ctx.contextPath() : "";
	}
	
	public static ReqContext get(){
		return contexts.get();
	}
	
	/**
	 * Deletes the upload folder recorded by _AutoUploadRequest, logging rather than throwing if
	 * that fails, then clears all references and unbinds the thread.
	 */
	public void end(){
		String tmpPath = (String)request.getAttribute(TEMP_UPLOAD_PATH_ATTR_NAME);
		if(tmpPath != null){
			try {
				FileUtils.deleteDirectory(new File(tmpPath));
			} catch (IOException e) {
				log.error("ReqContext->end, Failed to cleanup upload directory: " + tmpPath, e);
			}
		}
		context = null;
		request = null;
		response = null;
		cookies = null;
		contexts.remove();
	}
	
	public Locale locale(){
		return request.getLocale();
	}
	
	/**
	 * Builds a name-sorted map holding only the first value of each parameter; use params(name) to
	 * get every value.
	 */
	public Map<String, Object> params(){
		Enumeration<String> paramNames = request.getParameterNames();
		Map<String,Object> params = new TreeMap<String,Object>();
		while (paramNames!=null && paramNames.hasMoreElements()){
			String paramName = paramNames.nextElement();
			String value = request.getParameter(paramName);
			params.put(paramName, value);
		}
		return params;
	}
	
	public String param(String name){
		return request.getParameter(name);
	}
	
	public String param(String name, String def_value){
		String v = request.getParameter(name);
		return v != null ? v : def_value != null ? def_value : null;
	}
	
	/**
	 * Only the first default counts, and with no defaults a missing parameter yields null; a call
	 * with exactly one String default resolves to the two-argument overload above instead.
	 */
	public String param(String name, String... def_value){
		String v = request.getParameter(name);
		return v != null ? v : (def_value != null && def_value.length > 0) ? def_value[0] : null;
	}
	public Long paramToLong(String name){
		return TypeUtil.toLong(param(name));
	}
	
	public long paramToLong(String name, long defValue){
		return TypeUtil.toLong(param(name), defValue);
	}
	
	public Integer paramToInt(String name){
		return TypeUtil.toInt(param(name));
	}
	
	public int paramToInt(String name, int defValue){
		return TypeUtil.toInt(param(name), defValue);
	}
	
	public byte paramToByte(String name){
		return TypeUtil.toByte(param(name));
	}
	
	public Double paramToDouble(String name){
		return TypeUtil.toDouble(param(name));
	}
	
	public double paramToDouble(String name, double defValue){
		return TypeUtil.toDouble(param(name), defValue);
	}
	
	public boolean paramToBoolean(String name){
		return TypeUtil.toBoolean(param(name));
	}
	
	public String[] params(String name){
		return request.getParameterValues(name);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T attr(String name){
		return (T) request.getAttribute(name);
	}
	
	public ReqContext attr(String name, Object value){
		request.setAttribute(name, value);
		return this;
	}
	
	public ReqContext removeAttr(String name){
		request.removeAttribute(name);
		return this;
	}
	
	public ReqContext attrs(Map<String, Object> attrMap){
		for(Map.Entry<String, Object> entry : attrMap.entrySet()){
			request.setAttribute(entry.getKey(), entry.getValue());
		}
		return this;
	}
	
	public String where(){
		return where(SCH_PREFIX, false);
	}
	
	public String where(String prefix){
		return where(prefix, false);
	}
	
	/**
	 * Builds an SQL condition from the parameters that carry the prefix, joining the filters from
	 * SearchFilter.parse with " and ". A blank prefix falls back to sch_, and with no filters the
	 * result is an empty string.
	 */
	public String where(String prefix, boolean isOracle){
		Map<String, Object> params = ReqUtil.getParamsStartWith(request, StringUtils.isBlank(prefix) ? SCH_PREFIX : prefix);
		List<SearchFilter> filters = SearchFilter.parse(params);
		StringBuilder sb = new StringBuilder();
		if(filters != null && filters.size() > 0){
			for(SearchFilter filter: filters){
				if(sb.length() > 0){
					sb.append(" and ");
				}
				sb.append(filter.fieldName);
				// escape single quotes so the value stays inside its SQL literal
				String value = String.valueOf(filter.value).replace("'", "''");
				// Only an Oracle date filter is wrapped in to_date with a date-and-time pattern;
				// every other value becomes a plain quoted literal.
				boolean oraDate = isOracle && filter.type == SearchFilter.MatchType.D;
				StringBuilder sbValue =  oraDate ? new StringBuilder().append("to_date('").append(value)
				.append("','yyyy-mm-dd hh24:mi:ss')"):new StringBuilder().append("'").append(value).append("'");
				// For example, a LIKE filter on field name with value a'b appends name like
				// '%a''b%'; LIKE ignores the to_date wrapping.
				switch(filter.operator){
					case EQ:
						sb.append("=").append(sbValue);
						break;
					case LIKE:
						sb.append(" like ").append(new StringBuilder().append("'%").append(value).append("%'").toString());
						break;
					case GT:
						sb.append(">").append(sbValue);
						break;
					case LT:
						sb.append("<").append(sbValue);
						break;
					case GTE:
						sb.append(">=").append(sbValue);
						break;
					case LTE:
						sb.append("<=").append(sbValue);
						break;
				}
			} 
		}
		return sb.toString();
	}
	
	/**
	 * Reads table paging parameters; the sort column is looked up indirectly, e.g.
	 * order[0][column]=2 makes it read columns[2][data]. The total parameter is used only when
	 * start is not 0, so the first page always passes total 0, and a missing length becomes 0.
	 */
	public Page<?> page(){
		String order = param(new StringBuilder().append("columns[").append(param("order[0][column]")).append("][data]").toString());
		String dir = param("order[0][dir]");
		int start = paramToInt("start", 0);
		int total = (start == 0) ? 0 : paramToInt("total", 0);
		return new Page<Object>(start, paramToInt("length", 0), total, order, dir);
	}
	
	public String uri(){
		return request.getRequestURI();
	}
	
	public String contextPath(){
		return request.getContextPath();
	}
	
	public void redirect(String uri) throws IOException{
		response.sendRedirect(uri);
	}
	
	public void forward(String uri) throws ServletException, IOException{
		RequestDispatcher rd = context.getRequestDispatcher(uri);
		rd.forward(request, response);
	}
	
	public void include(String uri) throws ServletException, IOException{
		RequestDispatcher rd = context.getRequestDispatcher(uri);
		rd.include(request, response);
	}
	
	public boolean isUpload(){
		return request instanceof MultipartRequest ? true : false;
	}
	
	/**
	 * Returns the first non-null file in the order MultipartRequest lists its field names, or null
	 * when the request is not multipart or carries no file.
	 */
	public File file(){
		if(request instanceof MultipartRequest){
			Enumeration<String> fNames = ((MultipartRequest)request).getFileNames();
			File file;
			while(fNames.hasMoreElements()){
				String fName = fNames.nextElement();
				file = ((MultipartRequest)request).getFile(fName);
				if(file != null){
					return file;
				}
			}
		}
		return null;
	}
	
	public File file(String fieldName){
		if(request instanceof MultipartRequest){
			return ((MultipartRequest)request).getFile(fieldName);
		}
		return null;
	}
	
	/**
	 * Returns null rather than an empty list when the request is not multipart.
	 */
	public List<File> files(){
		if(request instanceof MultipartRequest){
			Enumeration<String> fNames = ((MultipartRequest)request).getFileNames();
			List<File> files = new ArrayList<File>();
			while(fNames.hasMoreElements()){
				String fName = fNames.nextElement();
				File file = ((MultipartRequest)request).getFile(fName);
				if(file != null){
					files.add(file);
				}
			}
			return files;
		}
		return null;
	}
	
	/**
	 * 返回Json字符串
	 * @param msg
	 */
	public void json(String msg){
		PrintWriter writer = null;
		try{
			response.setHeader("Pragma", "no-cache"); 
			response.setHeader("Cache-Control", "no-cache"); 
			response.setDateHeader("Expires", 0); 
			// IE clients receive text/html instead of application/json; both use UTF-8.
			if(ReqUtil.isIE(request)){
				response.setContentType(CONTENT_TYPE_FOR_IE);
			}else{
				response.setContentType(CONTENT_TYPE);
			}
			writer = response.getWriter();
			writer.write(msg);
			writer.flush();
		}catch(IOException excp){
			log.error("ReqContext->json failt", excp);
		}finally{
			// The writer is closed here, so nothing more can be written to the response after
			// json().
			IOUtils.closeQuietly(writer);
		}
	}
	
	/**
	 * Known codes redirect to fixed error pages, with 401 and 403 sharing the forbidden page. Any
	 * other code is sent as a container error carrying the first message if one is given; further
	 * messages are ignored.
	 */
	public void error(int code, String... msg) throws IOException{
		switch(code){
			case HttpServletResponse.SC_NOT_FOUND:
				redirect("/index/e404");
				break;
				
			case HttpServletResponse.SC_METHOD_NOT_ALLOWED:
				redirect("/index/e405");
				break;
				
			case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
				redirect("/index/e500");
				break;
				
			case HttpServletResponse.SC_FORBIDDEN:
			case HttpServletResponse.SC_UNAUTHORIZED:
				redirect("/index/e403");
				break;
				
			default: 
				if(msg.length > 0){
					response.sendError(code, msg[0]);
				}else{
					response.sendError(code);
				}
		}
	}
	
	public void forbidden() throws IOException{
		error(HttpServletResponse.SC_FORBIDDEN);
	}
	
	public void not_found() throws IOException{
		error(HttpServletResponse.SC_NOT_FOUND);
	}
	
	public ServletContext context(){
		return context;
	}
	
	public String mimeType(String fileName){
		return context.getMimeType(fileName);
	}
	
	public HttpSession session(){
		return request.getSession(false);
	}
	
	public HttpSession session(boolean create){
		return request.getSession(create);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T sessionAttr(String key){
		HttpSession ssn = session();
		return ssn != null ? (T) ssn.getAttribute(key) : null;
	}
	
	/**
	 * Creates the session first if none exists.
	 */
	public ReqContext sessionAttr(String key, Object value){
		session(true).setAttribute(key, value);
		return this;
	}
	
	public ReqContext removeSessionAttr(String key){
		HttpSession ssn = session();
		if(ssn != null){
			ssn.removeAttribute(key);
		}
		return this;
	}
	
	public HttpServletRequest request(){
		return request;
	}
	
	public HttpServletResponse response(){
		return response;
	}
	
	public Cookie cookie(String name){
		return cookies.get(name);
	}
	
	public String header(String name){
		return request.getHeader(name);
	}
	
	public void header(String name, String value){
		response.setHeader(name, value);
	}
	
	public void header(String name, int value){
		response.setIntHeader(name, value);
	}
	
	public void header(String name, long value){
		response.setDateHeader(name, value);
	}
	
	public String user_agent(){
		return header("user-agent");
	}
	
	/**
	 * Absolute value of the User-Agent header's hash, or 0 when the header is missing.
	 */
	public int user_agent_code(){
		String ua = user_agent();
		return ua != null ? Math.abs(ua.hashCode()) : 0;
	}
	
	public boolean isPost(){
		String method = request.getMethod();
		return "POST".equalsIgnoreCase(method) ? true : false;
	}
	
	public boolean isGet(){
		String method = request.getMethod();
		return "GET".equalsIgnoreCase(method) ? true : false;
	}
	
	/**
	 * 设置public模式缓存
	 * @param minutes：最多minutes分钟后过期
	 */
	public void setPublicCache(int minutes){
		String method = request.getMethod();	
		if("POST".equalsIgnoreCase(method)){
			return;
		}
		// For example, 10 minutes gives max-age=600 and an Expires header ten minutes from now,
		// sent as an HTTP date through setDateHeader.
		int seconds = minutes * 60;
		header("Cache-Control", new StringBuilder().append("max-age=").append(seconds).toString());
		Calendar cal = Calendar.getInstance(request.getLocale());
		cal.add(Calendar.MINUTE, minutes);
		header("Expires", cal.getTimeInMillis());
	}
	
	/**
	 * 设置private模式缓存
	 * @param minutes：最多minutes分钟后过期
	 */
	public void setPrivateCache(int minutes){
		String method = request.getMethod();
		if("POST".equalsIgnoreCase(method)){
			return;
		}
		// private keeps shared caches from storing the page; the expiry is computed as in
		// setPublicCache.
		header("Cache-Control", "private");
		Calendar cal = Calendar.getInstance(request.getLocale());
		cal.add(Calendar.MINUTE, minutes);
		header("Expires", cal.getTimeInMillis());
	}
	
	/**
	 * Marks the response uncacheable, with an Expires value already in the past.
	 */
	public void closeCache(){
		header("Pragma", "must-revalidate, no-cache, private");
		header("Cache-Control", "no-cache");
		header("Expires", "Sun, 1 Jan 2000 01:00:00 GMT");
	}
	
	/**
	 * Creates the bean through its no-argument constructor and calls each public one-argument
	 * setter whose property name is among the parameters, e.g. setUserName receives the first
	 * value of userName converted by TypeUtil.cast. Parameters with no matching setter are
	 * ignored; any failure becomes a RuntimeException carrying only the message.
	 */
	public <T> T formBean(Class<T> beanClass){
		try{
			T bean = beanClass.newInstance();
			Map<String, String[]> parasMap = request.getParameterMap();
			Method[] methods = beanClass.getMethods();
			for(Method method : methods){
				String methodName = method.getName();
				if((methodName.startsWith("set")) && (methodName.length() > 3)){
					Class[] types = method.getParameterTypes();
					if(types.length == 1){
						String attrName = StringUtils.uncapitalize(methodName.substring(3));
						if(parasMap.containsKey(attrName)){
							String paraValue = request.getParameter(attrName);
							Object value = (paraValue != null) ?  TypeUtil.cast(types[0], paraValue) : null;
			    			method.invoke(bean, value);
						}
	    			}
				}
			}
			return bean;
		}catch(Exception excp){
			log.error("ReqContext->form, failt set param value to bean!" +excp.getMessage());
			throw new RuntimeException(excp.getMessage());
		}
	}
	
	/**
	 * Copies the first value of every parameter into a Record under the parameter's name.
	 */
	public Record form(){
		try{
			Record r = new Record();
			Map<String, String[]> parasMap = request.getParameterMap();
			for(String key : parasMap.keySet()){
				r.set(key, request.getParameter(key));
			}
			return r;
		}catch(Exception excp){
			log.error("ReqContext->formRecord, failt set param value to Record!" +excp.getMessage());
			throw new RuntimeException(excp.getMessage());
		}
	}
	
	/**
	 * Streams the input to the client as an attachment, typed by the servlet context's MIME
	 * mapping or application/octet-stream when none is known. Both streams are closed in the
	 * finally block, and I/O failures surface as RuntimeExceptions.
	 */
	public void download(String fileName, InputStream is){
		OutputStream os = null;
		try{
			os = response.getOutputStream();
			response.setHeader("Content-disposition", new StringBuilder().append("attachment; ")
					.append(ReqUtil.encodeFileName(request, fileName)).toString());
			String contentType = mimeType(fileName);
			response.setContentType(contentType != null ? contentType : "application/octet-stream");
			IOUtils.copyLarge(is, os);
			os.flush();
		}catch(IOException excp){
			log.error("ReqContext->down, failt download file" + excp.getMessage());
			throw new RuntimeException(excp.getMessage());
		}finally{
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}
	
	/**
	 * A multipart request gets its own folder under the upload root, named by Idw.id(), and is
	 * wrapped in a MultipartRequest along with the folder, size limit and charset. The folder is
	 * recorded on the request before wrapping, so if a NullPointerException returns the plain
	 * request, end() still removes the folder. On IOException the folder is deleted here and the
	 * exception propagates out of begin.
	 */
	private static HttpServletRequest _AutoUploadRequest(HttpServletRequest req) throws IOException{
		if(_IsMultipart(req)){
			String path = upload_tmp_path + Idw.id();
			File dir = new File(path);
			if(!dir.exists() && !dir.isDirectory()){
				dir.mkdirs();
			}
			try{
				req.setAttribute(TEMP_UPLOAD_PATH_ATTR_NAME, path);
                return new MultipartRequest(req, dir.getCanonicalPath(), MAX_FILE_SIZE, UTF_8);
            }catch(NullPointerException np){
            	log.error("ReqContext->_AutoUploadRequest, Failed to save upload files into temp directory: " + path, np);
            	return req;
            }catch(IOException ioe){
            	log.error("ReqContext->_AutoUploadRequest, Failed to save upload files into temp directory: " + path, ioe);
            	FileUtils.deleteQuietly(dir);
             	throw ioe;
            }
		}
		return req;
	}
	
	/**
	 * Matches any content type beginning with multipart, ignoring case, such as
	 * multipart/form-data with a boundary.
	 */
	private static boolean _IsMultipart(HttpServletRequest req){
		if(req.getContentType() != null && req.getContentType().toLowerCase().startsWith("multipart")){
			return true;
		}
		return false;
	}
}
