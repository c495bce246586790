/*
 * Picks the MongoDB driver's collection classes for bytecode weaving and routes every public
 * method of those classes to MongoCollectionHandler under the "MongoDB" name.
 */
package org.brilalio.probe.weave.mongodb;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class MongoCollectionWeaver extends AbstractAsmWeaver {
	private static final String DB_COLLECTION = "com/mongodb/client/internal/MongoCollectionImpl";
	private static final String DB_COLLECTION_INTERFACE = "com/mongodb/client/MongoCollection";


	
	public MongoCollectionWeaver()  {
		super("MongoDB", "org.brilalio.probe.weave.mongodb.MongoCollectionHandler");
	}

	@Override
	public boolean matches(ClassDef def, ClassLoader cl) {
		// Class names are compared in internal slash-separated form. A class matches if it is the
		// driver's collection implementation or has MongoCollection among all its interfaces.
		return def.getName().equals(DB_COLLECTION) || def.getAllInterfaces().contains(DB_COLLECTION_INTERFACE);
	}

	@Override
	public boolean matches(MethodDef method, ClassLoader cl) {
		return method.isPublic();
	}
}
