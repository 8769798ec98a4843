/*
 * Describes one menu entry. Its fluent setters return this, so an entry can be built in one
 * chained expression, and a lazily created child list lets entries form a tree. Entries sort by
 * ascending index.
 */
package com.jalrorio.web;

import java.util.ArrayList;
import java.util.List;

public class SystemMenu implements Comparable<SystemMenu>{
	/**
	 * Entries never given an index keep Integer.MAX_VALUE, so they sort after every indexed entry.
	 */
	private int index = Integer.MAX_VALUE;

	private String id;
	private String name;
	private String title;
	private String icon;
	private String clazz;
	private String style;
	
	private WebModule module;
	
	private List<SystemMenu> childs = null;
	
	/**
	 * Creates the child list on the first call, so the result is never null and later calls share
	 * the same list.
	 */
	public List<SystemMenu> childs(boolean create) {
		if(childs==null) childs = new ArrayList<>();
		return childs;
	}
	
	public int index(){
		return index;
	}
	
	public SystemMenu index(int index){
		this.index = index;
		return  this;
	}
	
	public String id() {
		return id;
	}
	
	public SystemMenu id(String id){
		this.id = id;
		return this;
	}
	
	public String name() {
		return name;
	}
	
	public SystemMenu name(String name) {
		this.name = name;
		return this;
	}
	
	public String title() {
		return title;
	}
	
	public SystemMenu title(String title) {
		this.title = title;
		return this;
	}
	
	public String icon() {
		return icon;
	}
	
	public SystemMenu icon(String icon) {
		this.icon = icon;
		return this;
	}
	
	public String style() {
		return style;
	}
	
	public SystemMenu style(String style) {
		this.style = style;
		return this;
	}
	
	public String clazz() {
		return clazz;
	}
	
	public SystemMenu clazz(String clazz) {
		this.clazz = clazz;
		return this;
	}
	
	public WebModule module() {
		return module;
	}
	
	public SystemMenu module(WebModule module) {
		this.module = module;
		return this;
	}

	/**
	 * Compares only index: 3 against 7 gives -1, equal indices give 0, and any entry sorts after
	 * null.
	 */
	@Override
	public int compareTo(SystemMenu o) {
		if(o==null) return 1;
		if(this.index()>o.index()){
			return 1;
		} else if(this.index()<o.index()){
			return -1;
		}
		
		return 0;
	}
}
