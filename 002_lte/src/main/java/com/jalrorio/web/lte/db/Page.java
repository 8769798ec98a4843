package com.jalrorio.web.lte.db;

import java.io.Serializable;
import java.util.List;

/**
 * One DataTables page: start is the row offset, length the page size. A recordsTotal of 0 makes
 * DbPro count the rows; order names a result column and dir is asc or desc.
 */
public class Page<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private int start;
	private int length;
	private int recordsTotal;
	private String order;
	private String dir;
	private List<T> data;

	public Page(int start, int length, int total) {
		this(start, length, total, null, null);
	}

	public Page(int start, int length, int total, String order, String dir) {
		this.start = start;
		this.length = length;
		this.recordsTotal = total;
		this.order = order;
		this.dir = dir;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	public int getRecordsTotal() {
		return recordsTotal;
	}

	public String getOrder() {
		return order;
	}

	public String getDir() {
		return dir;
	}

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}
}
