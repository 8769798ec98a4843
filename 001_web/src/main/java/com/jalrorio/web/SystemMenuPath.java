/*
 * Links menu entries into a chain in which each node knows the chain's first node, its predecessor
 * and its successor. next(true) appends a fresh node after the current one and replaces any
 * successor it had.
 */
package com.jalrorio.web;

public class SystemMenuPath implements Cloneable {
	SystemMenu menu = null;
	SystemMenuPath next = null;
	SystemMenuPath prev = null;
	SystemMenuPath root = null;
	
	public SystemMenuPath() {
		this.root = this;
	}
	
	public SystemMenuPath(SystemMenuPath root) {
		this.root = root;
		this.root.next = this;
		this.prev = this;
	}
	
	private SystemMenuPath(SystemMenuPath root, SystemMenuPath prev){
		this.root = root;
		this.prev = prev;
	}
	
	public SystemMenuPath root(){
		return root;
	}
	
	public SystemMenuPath prev(){
		return prev;
	}
	
	public SystemMenuPath next(boolean create){
		if(create) next = new SystemMenuPath(root,this);
		return next;
	}
	
	public SystemMenu menu() {
		return menu;
	}
	
	public SystemMenuPath menu(SystemMenu menu){
		this.menu = menu;
		return this;
	}
	
	/**
	 * Object.clone copies fields shallowly, so the copy shares the original's menu, root and
	 * neighbours.
	 */
	@Override
	public SystemMenuPath clone() throws CloneNotSupportedException {
		return (SystemMenuPath)super.clone();
	}
}
