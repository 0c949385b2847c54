package com.ibm.pvc.webcontainer.container;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is a factory class to parser. It will get the context classloader set with the webcontainer class loader before asking the factory 
 * for a new instance.
 */
public class ParserFactory {

	private static DocumentBuilderFactory documentBuilderFactory = null;
	private static DocumentBuilder documentBuilder = null;
	private static SAXParserFactory saxParserFactory = null;

	/**
	 * Cached after the first lookup; a race only repeats the same lookup and stores the same
	 * class, so it needs no lock.
	 */
	static Class parserFactoryClass;


	/*
	 * Gets a new SAXParser instance from the given factory.
	 */
	synchronized public static SAXParser newSAXParser(boolean namespaceAware, boolean validating, SAXParserFactory saxFactory)
			throws ParserConfigurationException, SAXException {
		Thread currentThread  = Thread.currentThread();
		// Get the current context classloader.
		ClassLoader classloaderOld = currentThread.getContextClassLoader();
		// get a class of this package and return its classloader.
		Class parserFactoryClassTmp = parserFactoryClass;
		// Resolve this class once so its loader can become the context loader; a missing class is
		// rethrown as an Error, not a checked exception.
		if(parserFactoryClassTmp == null){
			try {
				parserFactoryClassTmp = Class.forName("com.ibm.pvc.webcontainer.container.ParserFactory");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			parserFactoryClass = parserFactoryClassTmp;
		}
		// Now fetch the parser with the correct classloader.
		currentThread.setContextClassLoader(parserFactoryClassTmp.getClassLoader());
		try{
			saxFactory.setNamespaceAware(namespaceAware);
			saxFactory.setValidating(validating);
			SAXParser sp = saxFactory.newSAXParser();
			return sp;
		}finally{
			// Reset the original context classloader
			currentThread.setContextClassLoader(classloaderOld);
		}
	}




	/**
	 * Parses with this package's loader as context loader, restoring the caller's loader even when
	 * parsing throws. Unlike newSAXParser this is not synchronized.
	 */
	public static void parseDocument(SAXParser saxParser, InputStream inputStream, DefaultHandler dh) throws IOException, SAXException{
		Thread currentThread  = Thread.currentThread();
		// Get the current context classloader.
		ClassLoader classloaderOld = currentThread.getContextClassLoader();
		// get a class of this package and return its classloader.
		Class parserFactoryClassTmp = parserFactoryClass;
		if(parserFactoryClassTmp == null){
			try {
				parserFactoryClassTmp = Class.forName("com.ibm.pvc.webcontainer.container.ParserFactory");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			parserFactoryClass = parserFactoryClassTmp;
		}
		// Now parse the document with the correct classloader.
		currentThread.setContextClassLoader(parserFactoryClassTmp.getClassLoader());
		// The stream is not closed here; the caller owns it.
		try{
			saxParser.parse(inputStream, dh);
		}finally{
			// Reset the original context classloader
			currentThread.setContextClassLoader(classloaderOld);
		}
	}

}
