/*
 * Unmarshals an XML string into an instance of the given class with JAXB.
 */
package com.jalrorio.web.lte.utils;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * JAXB xml转换
 */
public class XmlUtil {

	@SuppressWarnings("unchecked")
	public static <T> T fromXml(String xml, Class<T> clazz) throws JAXBException {
		// Builds a new JAXBContext on every call; the cast is unchecked, so a root element that
		// maps to another type fails where the caller uses the result.
		return (T) JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(new StringReader(xml));
	}
}
