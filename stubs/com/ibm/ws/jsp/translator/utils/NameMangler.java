package com.ibm.ws.jsp.translator.utils;

/**
 * Stand-in for the host web container's JSP name mangler: how a precompiled JSP's package and
 * class are named after its path. "/sub/dir/" gives the package part "sub.dir." and "/a/b.jsp"
 * the class "_b"; a character that cannot stand in a Java name becomes "_" and its hex code.
 */
public class NameMangler {
	public static String handlePackageName(String dirPath) {
		StringBuilder name = new StringBuilder();
		for (String part : dirPath.split("/"))
			if (part.length() > 0)
				name.append(mangle(part)).append('.');
		return name.toString();
	}

	public static String mangleClassName(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return "_" + mangle(dot < 0 ? name : name.substring(0, dot));
	}

	private static String mangle(String name) {
		StringBuilder mangled = new StringBuilder();
		if (!Character.isJavaIdentifierStart(name.charAt(0)))
			mangled.append('_');
		for (char c : name.toCharArray())
			mangled.append(Character.isJavaIdentifierPart(c) ? String.valueOf(c) : "_" + Integer.toHexString(c));
		return mangled.toString();
	}
}
