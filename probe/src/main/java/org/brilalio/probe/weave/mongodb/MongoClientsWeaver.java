/*
 * Selects the MongoClients factory class, or any class that has it among its super names, for
 * instrumentation under the "MongoDB" label with MongoClientsHandler.
 */
package org.brilalio.probe.weave.mongodb;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;

public class MongoClientsWeaver extends AbstractAsmWeaver {

	private static final String DB_CREATE_CONNEXION = "com/mongodb/client/MongoClients";

	public MongoClientsWeaver() {
		super("MongoDB", "org.brilalio.probe.weave.mongodb.MongoClientsHandler");
	}

	@Override
	public boolean matches(ClassDef def, ClassLoader cl) {
		return def.getName().equals(DB_CREATE_CONNEXION) || def.getAllSuperNames().contains(DB_CREATE_CONNEXION);
	}
}
