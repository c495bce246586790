/*
 * Selects MongoDB client classes for instrumentation with the handler named MongoClientHandler. It
 * picks the class named MongoClientImpl, or any class whose interfaces include MongoClient, and
 * within those classes every public method.
 */
package org.brilalio.probe.weave.mongodb;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class MongoClientWeaver extends AbstractAsmWeaver {

	private static final String DB_HANDLE_CONNEXION = "com/mongodb/client/internal/MongoClientImpl";
	private static final String DB_HANDLE_CONNEXION_INTERFACE = "com/mongodb/client/MongoClient";


	public MongoClientWeaver() {
		super("MongoDB", "org.brilalio.probe.weave.mongodb.MongoClientHandler");
	}

	@Override
	public boolean matches(ClassDef def, ClassLoader cl) {
		// Both names are in slash-separated internal form.
		return def.getName().equals(DB_HANDLE_CONNEXION) || def.getAllInterfaces().contains(DB_HANDLE_CONNEXION_INTERFACE);
	}

	@Override
	public boolean matches(MethodDef method, ClassLoader cl) {
		return method.isPublic();
	}
}
