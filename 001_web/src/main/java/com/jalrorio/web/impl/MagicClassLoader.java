/*
 * Class loader that looks in a wrapped loader first and uses its parent only as a fallback.
 * Classes come from the parent when the wrapped loader throws ClassNotFoundException, and
 * resources and streams come from the parent when the wrapped loader returns null.
 */
package com.jalrorio.web.impl;

import java.io.InputStream;
import java.net.URL;

public class MagicClassLoader extends ClassLoader
{
	private ClassLoader classLoader = null;
	public MagicClassLoader(ClassLoader classLoader, ClassLoader parent)
	{
		super(parent);
		this.classLoader = classLoader;
	}
	@Override
	public URL getResource(String name)
	{
		URL url = classLoader.getResource(name);
		if(url==null) url = super.getResource(name);
		return url;
	}
	@Override
	public InputStream getResourceAsStream(String name)
	{
		InputStream in = classLoader.getResourceAsStream(name);
		if(in==null) in = super.getResourceAsStream(name);
		return in;
	}
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException
	{
		try
		{
			return classLoader.loadClass(name);
		}
		catch (ClassNotFoundException e)
		{
			return super.loadClass(name);
		}
	}
}
