/*
 * Gathers the fully qualified names of four MongoDB handler classes in this package as string
 * constants.
 */
package org.brilalio.probe.weave.mongodb;

interface MongoDB {

	String MONGO_DB_HANDLER = "org.brilalio.probe.weave.mongodb.MongoCollectionHandler";
	String MONGO_DATABASE_HANDLER = "org.brilalio.probe.weave.mongodb.MongoDatabaseHandler";
	String MONGO_CLIENT_HANDLER = "org.brilalio.probe.weave.mongodb.MongoClientHandler";
	String MONGO_CLIENTS_HANDLER = "org.brilalio.probe.weave.mongodb.MongoClientsHandler";
	
}
