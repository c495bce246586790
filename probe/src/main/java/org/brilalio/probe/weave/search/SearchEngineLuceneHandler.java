/*
 * Weaves public methods of Lucene's IndexWriter and IndexSearcher, matched by exact dotted class
 * name. Code is inserted before each body, then addCatch is applied, then code is inserted after
 * the body.
 */
package org.brilalio.probe.weave.search;

import java.lang.reflect.Modifier;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.OLD.DefaultHandler;

public class SearchEngineLuceneHandler extends DefaultHandler {
	@Override
	public boolean match(String className) {
		return "org.apache.lucene.index.IndexWriter".equals(className)
				|| "org.apache.lucene.search.IndexSearcher".equals(className);
	}

	/**
	 * No per-class preparation is needed, so the body is empty.
	 */
	@Override
	public void beforeInstrument(CtClass clazz) throws CannotCompileException,
			NotFoundException {
	}

	@Override
	public boolean instrument(CtMethod m) throws CannotCompileException,
			NotFoundException {
		// Non-public methods are skipped and reported as false, so only public ones are woven.
		if (!Modifier.isPublic(m.getModifiers())) {
			return false;
		}
		build(m);
		return true;
	}

	private void build(CtMethod method) throws CannotCompileException,
			NotFoundException {
		StringBuffer buf = new StringBuffer(500);
		buf.append("{ ");
		buf
				.append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");

		buf.append("} ");
		method.insertBefore(buf.toString());

		addCatch(method);

		buf = new StringBuffer(500);
		buf.append("{ ");
		buf
				.append("  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); ");
		buf.append("} ");

		// Passing true makes the inserted block run as a finally, so it also runs when the method
		// throws.
		method.insertAfter(buf.toString(), true);
	}
}
