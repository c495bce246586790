package org.brilalio.probe.weave.servlet;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.Modifier;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

/**
 * Instruments JSP writers and JSF response writers. The goal of this weaver is to add a 
 * javascript to the written page to collect timing at client side. 
 *
 */
public class HttpJspWriterWeaver extends AbstractWeaver {

	/**
	 * Escaped quotes and the escaped newline are needed because this text is spliced into Java
	 * source compiled by javassist.
	 */
	private static final String javascriptStart = "<script type=\\\"text/javascript\\\"> nudgePerf = function(){\\n var u='";
	private static final String javascriptEnd = "';"
			+ "var s='#';"
			+ "var t=window.performance.timing;"
			+ "var d=t.navigationStart;"
			+ "var b=u+s;var a=function(v){v=v-d;v=isNaN(v)||v<=0?-1:v;b+=(s+v);};"
			+ "b+=d;"
			+ "a(t.unloadEventStart);" + "a(t.unloadEventEnd);"
			+ "a(t.redirectStart);" + "a(t.redirectEnd);" + "a(t.fetchStart);"
			+ "a(t.domainLookupStart);" + "a(t.domainLookupEnd);"
			+ "a(t.connectStart);" + "a(t.connectEnd);"
			+ "a(t.secureConnectionStart);" + "a(t.requestStart);"
			+ "a(t.responseStart);" + "a(t.responseEnd);"
			+ "a(t.domLoading);" + "a(t.domInteractive);"
			+ "a(t.domContentLoadedEventStart);"
			+ "a(t.domContentLoadedEventEnd);" + "a(t.domComplete);"
			+ "a(t.loadEventStart);" + "a(new Date().getTime());"
			+ "document.cookie = 'nudge='+b;"
			+ "}; if(window.performance){  if(window.addEventListener){   window.addEventListener('load', nudgePerf); } else { var p = window.onload;  window.onload = function(){ if(p){p();} nudgePerf(); }}}</script>";

	/**
	 * Check if the class needs to be instrumented.
	 * 
	 * @param clazz
	 *            the class definition
	 * 
	 * @return true in case class has to be instrumented
	 */
	public boolean matches(ClassDef clazz) {
		// JspWriter must be the direct superclass, while ResponseWriter may appear anywhere in the
		// hierarchy.
		return "javax/servlet/jsp/JspWriter".equals(clazz.getSuperName())
				|| "weblogic/servlet/jsp/JspWriterImpl".equals(clazz.getName())
				|| "javax/faces/context/ResponseWriter".equals(clazz.getName())
				|| clazz.getAllSuperNames().contains(
						"javax/faces/context/ResponseWriter");
	}

	@Override
	public boolean matches(ClassDef def, ClassLoader cl) {
		return matches(def);
	}

	/**
	 * Instruments a method of a class. 
	 * <p>
	 * Currently it instruments 'print', 'println', 'write' and 'endElement' methods.
	 * 
	 * @param method
	 *            the method to instrument
	 * 
	 * @return true if a 'print', 'println' or 'write' method was instrumented
	 * @throws CannotCompileException
	 * @throws NotFoundException
	 */
	@Override
	public boolean instrument(CtMethod method) throws CannotCompileException,
			NotFoundException {
		String name = method.getName();
		if (name.equals("print") || name.equals("println")) {
			if (Modifier.isPublic(method.getModifiers())) {
				if (method.getSignature().startsWith("(Ljava/lang/String;")) {
					buildPrinter(method);
					return true;
				}
			}
		} else if (name.equals("write")) {
			if (Modifier.isPublic(method.getModifiers())) {
				// The (String,int,int) check must come before the plain String prefix, which it
				// would otherwise also satisfy.
				if (method.getSignature().startsWith("(Ljava/lang/String;II")) {
					buildWriter(method);
					return true;
				} else if (method.getSignature().startsWith("(Ljava/lang/String;")) {
					buildPrinter(method);
					return true;
				} else if (method.getSignature().equals("([BLjava/lang/String;)V")) {
					weblogicJspWriter(method);
					return true;
				} 
			}
		} else if (name.equals("endElement")) {
			if (Modifier.isPublic(method.getModifiers())) {
				StringBuilder buf = new StringBuilder();
				buf.append("{ ");
				// On a body end tag the script and closing tag are written and the original body
				// skipped; false is returned even though the method was changed.
				buf.append("\tif($1.equalsIgnoreCase(\"body\")){");
				buf.append("\t\twrite(\"").append(nudgeJavascript()).append("\\n\");");
				buf.append("\t\twrite(\"</\");");
				buf.append("\t\twrite($1);");
				buf.append("\t\twrite(\">\\n\");");
				buf.append("\t\treturn;");
				buf.append("\t}"); 
				buf.append("} ");
				method.insertBefore(buf.toString());
				return false;
			}
		}		
		return false;
	}
	
	private static String nudgeJavascript(){
		// The RUM id is evaluated inside the woven method at run time, not when weaving.
		return String.format("%s\"+ org.brilalio.probe.LoggerFactory.getLogger().getRumId()+\"%s",
								javascriptStart,
								javascriptEnd);
	}

	/**
	 * Instruments the 'write(String, int, int)' method of 
	 * classes implementing 'javax/servlet/jsp/JspWriter'.
	 *  
	 * @param method 
	 * 		the method to instruments
	 * @throws CannotCompileException 
	 * @throws NotFoundException
	 */
	private void buildWriter(CtMethod method) throws CannotCompileException, NotFoundException {

		StringBuilder buf = new StringBuilder();
		buf.append("{ ");
		buf.append("\tif( null != $1) {");
		// The lowercase tag is preferred; uppercase is searched only when lowercase is absent.
		buf.append("\t\tint idx = $1.indexOf(\"</html>\");");
		buf.append("\t\tif( idx < 0){ idx = $1.indexOf(\"</HTML>\");}");
		// The tag must fall in the written range [off, off+len), e.g. off 10, len 20 accepts idx
		// 10 to 29.
		buf.append("\t\tif (idx != -1 && idx >= $2 && idx < $2 + $3) {");
		buf.append("\t\t\tString javascript = \"").append(nudgeJavascript()).append("\" ;");
		// The script is put at the end of the written range, past the closing tag, and the length
		// grows to cover it.
		buf.append("\t\t\t$1 = $1.substring(0, $2 + $3) + javascript + $1.substring($2 + $3);");
		buf.append("\t\t\t$3 += javascript.length();");
		buf.append("\t\t}");
		buf.append("\t}");
		buf.append("} ");
		
		method.insertBefore(buf.toString());
	}
	
	/**
	 * Instruments the 'write(byte[], String)' method of weblogic's 
	 * classes implementing 'javax/servlet/jsp/JspWriter'.
	 *
	 * @param method 
	 * 		the method to instruments
	 * @throws CannotCompileException 
	 * @throws NotFoundException
	 */
	private void weblogicJspWriter(CtMethod method) throws CannotCompileException, NotFoundException {
		StringBuilder buf = new StringBuilder();
		buf.append("{ ");
		buf.append("\tif( null != $2) {");
		buf.append("\t\tint idx = $2.indexOf(\"</html>\");");
		buf.append("\t\tif( idx < 0){ idx = $2.indexOf(\"</HTML>\");}");
		buf.append("\t\tif (idx != -1) {");
		buf.append("\t\t\t$2 += (\"").append(nudgeJavascript()).append("\") ;");
		// The bytes are rebuilt with the platform default charset, not the charset in the second
		// argument.
		buf.append("\t\t\t$1 = $2.getBytes() ;");
		buf.append("\t\t}");
		buf.append("\t}");
		buf.append("} ");		
		
		method.insertBefore(buf.toString());		
	}

	/**
	 * Instruments the 'print', 'println' and 'write' methods taking a String
	 * as first parameter.
	 *
	 * @param method 
	 * 		the method to instruments
	 * @throws CannotCompileException 
	 * @throws NotFoundException
	 */
	private void buildPrinter(CtMethod method) throws CannotCompileException, NotFoundException {

		StringBuilder buf = new StringBuilder();
		buf.append("{ ");
		buf.append("\tif( null != $1) {");
		buf.append("\t\tint idx = $1.indexOf(\"</html>\");");
		buf.append("\t\tif( idx < 0){ idx = $1.indexOf(\"</HTML>\");}");
		buf.append("\t\tif (idx != -1) {");
		buf.append("\t\t\torg.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
		// The script lands after the entire string, so it follows the closing html tag.
		buf.append("\t\t\t$1 += (\"").append(nudgeJavascript()).append("\") ;");
		buf.append("\t\t}");
		buf.append("\t}");
		buf.append("} ");
		
		method.insertBefore(buf.toString());		
	}
}
