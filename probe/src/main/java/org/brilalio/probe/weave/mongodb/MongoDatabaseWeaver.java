/*
 * Picks the classes and methods to weave for the "MongoDB" label using the handler named in the
 * constructor: a class matches when its internal name is MongoDatabaseImpl or it implements
 * MongoDatabase, and then every public method is woven.
 */
package org.brilalio.probe.weave.mongodb;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class MongoDatabaseWeaver extends AbstractAsmWeaver {

	private static final String DB_DATABASE = "com/mongodb/client/internal/MongoDatabaseImpl";
	private static final String DB_DATABASE_INTERFACE = "com/mongodb/client/MongoDatabase";

	public MongoDatabaseWeaver() {
		super("MongoDB", "org.brilalio.probe.weave.mongodb.MongoDatabaseHandler");
	}


	@Override
	public boolean matches(ClassDef def, ClassLoader cl) {
		return (def.getName().equals(DB_DATABASE) || def.getAllInterfaces().contains(DB_DATABASE_INTERFACE));

	}

	@Override
	public boolean matches(MethodDef method, ClassLoader cl) {
		return method.isPublic();
	}
}
