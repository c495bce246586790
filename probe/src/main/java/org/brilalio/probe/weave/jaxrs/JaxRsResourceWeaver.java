/*
 * Picks the JAX-RS classes and methods to instrument, and emits the bytecode that fills the
 * handler's context values. methodMatch classifies and caches each method. A method is a resource
 * content method if any of its annotations is itself annotated @HttpMethod. It is a sub-resource
 * locator if it carries @Path and its return type class itself matches. A class matches when any
 * of its methods does. For indexes 0 to 3, contextFieldLoadValue pushes the class @Path, the
 * method @Path, the injected UriInfo field and the match type constant.
 */
package org.brilalio.probe.weave.jaxrs;

import java.util.HashMap;
import java.util.Map;

import org.brilalio.dependency.ooa.AnnotationVisitor;
import org.brilalio.dependency.ooa.ClassVisitor;
import org.brilalio.dependency.ooa.FieldVisitor;
import org.brilalio.dependency.ooa.Opcodes;
import org.brilalio.dependency.ooa.Type;
import org.brilalio.dependency.ooa.commons.GeneratorAdapter;
import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

/**
 * Instruments JAX-RS resource methods (annotated with an @HttpMethod annotation such
 * as @GET or @POST) and sub-resource locators (annotated @Path and returning a
 * resource type).
 */
public class JaxRsResourceWeaver extends AbstractAsmWeaver
{
	private static final String ANNOTATION_PATH = "javax/ws/rs/Path";
	private static final String ANNOTATION_HTTP_METHOD = "javax/ws/rs/HttpMethod";
	
	/**
	 * Name of the field added to each instrumented class to hold the injected UriInfo.
	 */
	private static final String NUDGE_URIINFO = "nudge#uriinfo";
	private static final Type URIINFO = Type.getObjectType("javax/ws/rs/core/UriInfo");
	private static final Type CONTEXT_ANNOTATION = Type.getObjectType("javax/ws/rs/core/Context");
	
	// one class field keeps the injected UriInfo; the context fields hold the
	// resource path, the method path, the UriInfo and the match type
	protected static final int RESOURCE_PATH = 0;
	protected static final int METHOD_PATH = 1;
	protected static final int URIINFO_INDEX = 2;  // context index of UriInfo  
	protected static final int MATCHTYPE = 3;
	
	public JaxRsResourceWeaver()
	{
		super("JAX-RS", JaxRs.JAXRS_HANDLER);
	}

	/**
	 * Caches each method's classification; it also serves as the in-progress marker set in
	 * methodMatch.
	 */
	private final Map<MethodDef,MatchType> methodMatches = new HashMap<MethodDef,MatchType>();
	
	@Override
	public boolean matches(ClassDef cls, ClassLoader cls2)
	{
		// This also judges a locator's return type, so the recursion runs through here.
		for (MethodDef mdef : cls.getMethods())
		{
			if (matches(mdef, cls2))
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean matches(MethodDef method, ClassLoader cls2)
	{
		return (MatchType.NO_MATCH != methodMatch(method, cls2));
	}
	
	@Override
	public int addClassFieldsSize() 
	{
		// Exactly one extra field is added; addClassField declares it.
		return 1;
	}
	
	@Override
	public void addClassField(ClassDef cls, int index, ClassVisitor cw)
	{
		// The index is unused because only one field is declared. Access 0 makes the field
		// package-private, the signature repeats the descriptor, and the runtime-visible @Context
		// annotation lets JAX-RS inject the UriInfo.
		FieldVisitor fw = cw.visitField(0, NUDGE_URIINFO, URIINFO.getDescriptor(), URIINFO.getDescriptor(), null);
		AnnotationVisitor av = fw.visitAnnotation(CONTEXT_ANNOTATION.getDescriptor(), true);
		av.visitEnd();
		fw.visitEnd();
	}
	
	@Override
	public int contextFieldsSize()
	{
		return 4;
	}
	
	@Override
	public void contextFieldLoadValue(ClassDef cls, MethodDef mdef, int index, GeneratorAdapter mw, ClassLoader classLoader) 
	{
		// Both paths are read for every index; when a map holds no value, null is pushed through
		// contextFieldLoadConstant.
		String resourcePath = (String)cls.getAnnotationValues(ANNOTATION_PATH).get("value");
		String methodPath = (String)mdef.getAnnotationValues(ANNOTATION_PATH).get("value");
		
		switch(index)
		{
		case RESOURCE_PATH: 
			contextFieldLoadConstant(mw, resourcePath);
			break;
		case METHOD_PATH: 
			contextFieldLoadConstant(mw, methodPath);
			break;
		case URIINFO_INDEX: 
			// Slot 0 holds this, so this branch needs an instance method.
			mw.visitVarInsn(Opcodes.ALOAD, 0);  // load this
			mw.getField(Type.getObjectType(cls.getName()), NUDGE_URIINFO, URIINFO);
			break;
		case MATCHTYPE:
			MatchType methodMatch = methodMatch(mdef, classLoader);
			// The enum type comes from the constant's runtime class, and getStatic pushes the
			// constant by name, for example MatchType.SUB_RESOURCE.
			Type enumType = Type.getType(methodMatch.getClass());
			mw.getStatic(enumType, methodMatch.name(), enumType);
			break;
		default: 
			// Valid indexes are 0 to 3, matching contextFieldsSize.
			throw new IllegalStateException("unknown context field index");
		}
	}
	
	private static void contextFieldLoadConstant(GeneratorAdapter mw, String value)
	{
		if (null == value)
		{
			mw.visitInsn(Opcodes.ACONST_NULL);
		}
		else 
		{
			mw.visitLdcInsn(value);
		}
	}
	
	MatchType methodMatch(MethodDef method, ClassLoader cls2)
	{
		MatchType match = methodMatches.get(method);
		if (null != match)
		{
			return match;
		}
		
		// no match until computed, so a locator returning its own class, or a cycle of them, ends
		methodMatches.put(method, MatchType.NO_MATCH);
		// For example, a locator in class A that returns A reaches matches(A), finds this method
		// cached as NO_MATCH, and stops recursing.
		match = getMethodMatch(method, cls2);
		methodMatches.put(method, match);
		return match;
	}
	
	private MatchType getMethodMatch(MethodDef method, ClassLoader cls2)
	{
		// return resource content method, e.g. @Path("/impl/{numSql}/{batchSize}") @GET 
		for (String annotation : method.getAnnotations())
		{
			// Annotations are checked in order, and the first one that decides returns. @GET
			// qualifies because its own class is annotated @HttpMethod.
			ClassDef anndef = ClassDef.fromClassLoaderResource(annotation, cls2);
			if (null != anndef && anndef.getAnnotations().contains(ANNOTATION_HTTP_METHOD)) 
			{
				return MatchType.RESOURCE_CONTENT;
			}
			else if (annotation.equals(ANNOTATION_PATH))
			{
				// check method return type
				String returnTypeString = method.getSignatureReturnType();
				
				// remove leading 'L' and ending ';' of method description
				if (returnTypeString.startsWith("L") && returnTypeString.endsWith(";"))
				{
					// A descriptor "Lcom/x/Res;" becomes "com/x/Res"; any other descriptor is
					// passed on unchanged.
					returnTypeString = returnTypeString.substring(1, returnTypeString.length() - 1);
				}
				
				ClassDef returnType = ClassDef.fromClassLoaderResource(returnTypeString, cls2);
				// The returned class must itself contain a matching method.
				if (null != returnType && matches(returnType, cls2))
				{
					return MatchType.SUB_RESOURCE; 
				}
			}
		}

		// Reached when no annotation decides, so the method is not instrumented.
		return MatchType.NO_MATCH; 
	}
}
