package org.brilalio.probe.weave.mongodb;

import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.CreateViewOptions;

import java.util.List;

import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.OutputOnlyHandler;
import org.brilalio.probe.log.Logger;

/**
 * Records each public call on a MongoDatabase as a "MongoDB" layer item whose code shows the
 * database name, the method name and a short rendering of its arguments.
 */
public class MongoDatabaseHandler extends OutputOnlyHandler {

	private static final Logger log = Logger.getLogger(MongoDatabaseHandler.class.getName());

	private static final String AGGREGATE_METHOD = "aggregate";
	private static final String CREATE_COLLECTION_METHOD = "createCollection";
	private static final String CREATE_VIEW_METHOD = "createView";
	private static final String DROP_METHOD = "drop";
	private static final String GET_COLLECTION_METHOD = "getCollection";
	private static final String LIST_COLLECTION_NAMES_METHOD = "listCollectionNames";
	private static final String LIST_COLLECTIONS_METHOD = "listCollections";
	private static final String RUN_COMMAND_METHOD = "runCommand";
	private static final String WATCH_METHOD = "watch";
	private static final String WITH_CODEC_REGISTRY_METHOD = "withCodecRegistry";
	private static final String WITH_READ_CONCERN_METHOD = "withReadConcern";
	private static final String WITH_READ_PREFERENCE_METHOD = "withReadPreference";
	private static final String WITH_WRITE_CONCERN_METHOD = "withWriteConcern";

	private final String threeDots = "...";
	private final String comma = " , ";
	private final String clientSessionClass = ClientSession.class.getSimpleName();
	private final String bsonClass = Bson.class.getSimpleName();
	
	@Override
	protected void exitAsOutput(EventContext context) {

		// Only exit is handled, so the total time and start time come from the finished call.
		InstrumentationPoint ip = context.getInstrumentationPoint();
		MongoDatabase database = context.getMethodTarget(MongoDatabase.class);
		long duration = ip.getTotalTime();

		String db = database.getName();

		// For example a getCollection("users") call on database "shop" gives "MongoDatabase | shop
		// | getCollection(users)".
		String code = String.format("MongoDatabase | %s | %s(%s)", db, context.getMethodName(), getParameter(context));

		context.getProtocol()
				.createOrUpdateLayerItem(ip.getStartTime(), "MongoDB", code, ExtendedCode.extCode("mongodb.db", db),
						ExtendedCode.extCode("mongodb.db", db))
				.addCall(context);
	}

	/**
	 * Maps the intercepted method and its argument count to a label; types or fixed placeholder
	 * names stand in for most arguments, and only collection and view names are shown as given.
	 */
	public String getParameter(EventContext context) {

		String parameter;
		List<Object> objectList = context.getMethodParams();

		// get the name of the method
		String methodName = context.getMethodName();

		if (CREATE_COLLECTION_METHOD.equals(methodName)) {

			parameter = getCreateCollectionParam(objectList);

		} else if (AGGREGATE_METHOD.equals(methodName)) {

			parameter = getAggregateParam(objectList);

		} else if (CREATE_VIEW_METHOD.equals(methodName)) {

			parameter = getCreateViewParam(objectList);

		} else if (DROP_METHOD.equals(methodName) && objectList.size() == 1) {

			parameter = clientSessionClass;

		} else if (GET_COLLECTION_METHOD.equals(methodName)) {

			parameter = getGetCollectionParam(objectList);

		} else if (LIST_COLLECTION_NAMES_METHOD.equals(methodName) && objectList.size() == 1) {

			parameter = clientSessionClass;
		} else if (LIST_COLLECTIONS_METHOD.equals(methodName) && objectList.size() >= 1) {

			parameter = getListCollectionsParam(objectList);

		} else if (RUN_COMMAND_METHOD.equals(methodName)) {

			parameter = getRunCommandParam(objectList);

		} else if (WATCH_METHOD.equals(methodName)) {

			parameter = getParamForWatchMethod(objectList);

		} else if (WITH_CODEC_REGISTRY_METHOD.equals(methodName)) {

			parameter = CodecRegistry.class.getSimpleName();

		} else if (WITH_READ_CONCERN_METHOD.equals(methodName)) {

			parameter = ReadConcern.class.getSimpleName();

		} else if (WITH_READ_PREFERENCE_METHOD.equals(methodName)) {

			parameter = ReadPreference.class.getSimpleName();

		} else if (WITH_WRITE_CONCERN_METHOD.equals(methodName)) {

			parameter = WriteConcern.class.getSimpleName();

		} else {

			parameter = objectList.size() >= 1 ? threeDots : "";

		}

		return parameter;
	}

	/**
	 * method parameter for aggregate
	 * 
	 * <Pr>
	 * <TResult> AggregateIterable<TResult> aggregate(ClientSession clientSession, List<? extends Bson> pipeline)
	 * 
	 * <TResult> AggregateIterable<TResult> aggregate(ClientSession clientSession, List<? extends Bson> pipeline, Class<TResult> resultClass) 
	 * 
	 * <TResult> AggregateIterable<TResult> aggregate(List<? extends Bson> pipeline)
	 * 
	 * <TResult> AggregateIterable<TResult> aggregate(List<? extends Bson> pipeline, Class<TResult> resultClass)
	 * </Pr>
	 */
	public String getAggregateParam(List<Object> objectList) {
		
		String parameter = "";

		String pipeline = "pipeline";
		String resultClass = "resultClass";
		String sessionAndPipeline = clientSessionClass + comma + pipeline;


		// Only the argument count decides the label here, so for two arguments without a session
		// the second is taken to be the result class.
		if (!objectList.isEmpty()) {

			if (objectList.get(0) instanceof ClientSession) {

				// With a session, exactly two arguments means session and pipeline; any other
				// count gets the result class added.
				parameter =  objectList.size() == 2? sessionAndPipeline : sessionAndPipeline + comma + resultClass;

			} else {

				parameter = objectList.size() == 1? pipeline :pipeline + comma + resultClass;

			}

		}

		return parameter;

	}

	/**
	 * <Pre> <TResult> ChangeStreamIterable<TResult> watch(ClientSession clientSession,
	 * Class<TResult> resultClass)
	 * 
	 * <TResult> ChangeStreamIterable<TResult> watch(ClientSession
	 * clientSession, List<? extends Bson> pipeline)
	 * 
	 * <TResult> ChangeStreamIterable<TResult> watch(ClientSession
	 * clientSession, List<? extends Bson> pipeline, Class<TResult> resultClass)
	 * 
	 * <TResult> ChangeStreamIterable<TResult> watch(Class<TResult> resultClass)
	 * 
	 * <TResult> ChangeStreamIterable<TResult> watch(List<? extends Bson>
	 * pipeline)
	 * 
	 * <TResult> ChangeStreamIterable<TResult> watch(List<? extends Bson>
	 * pipeline, Class<TResult> resultClass)</pre>
	 */
	public String getParamForWatchMethod(List<Object> objectList) {

		String parameter = "";

		if (!objectList.isEmpty()) {

			// Overloads are told apart first by a leading session, then by count, and for two
			// arguments by whether the second is a List.
			if (objectList.get(0) instanceof ClientSession) {

				switch (objectList.size()) {

				// Unreachable because the list is known to be non-empty; kept for completeness of
				// the switch.
				case 0:
					break;
				case 1:
					parameter = clientSessionClass;
					break;
				case 2:
					parameter = objectList.get(1) instanceof List
							? clientSessionClass + comma + "pipeline"
							: clientSessionClass + comma + "resultClass";
					break;
				case 3:
					parameter = clientSessionClass + comma + "pipeline" + comma + "resultClass";
					break;
				default:
					parameter = threeDots;
					break;
				}

			} else {

				// Without a session, counts other than 1 or 2 leave the label empty rather than
				// "...".
				switch (objectList.size()) {

				case 1:
					// A single argument is either the pipeline List or the result Class.
					parameter = objectList.get(0) instanceof List ? "pipeline" : "resultClass";
					break;
				case 2:
					parameter = "pipeline" + comma + "resultClass";
					break;
				default:
					break;
				}
			}
		}

		return parameter;
	}

	/**
	 * returns the parameter of the runCommand method
	 * 
	 * <Pre>
	 * <TResult> TResult runCommand(ClientSession clientSession, Bson command)
	 * 
	 * <TResult> TResult runCommand(ClientSession clientSession, Bson command, ReadPreference readPreference)
	 * 
	 * <TResult> TResult runCommand(ClientSession clientSession, Bson command, ReadPreference readPreference, Class<TResult> resultClass)
	 * 
	 * <TResult> TResult runCommand(ClientSession clientSession, Bson command, Class<TResult> resultClass)
	 * 
	 * <TResult> TResult runCommand(Bson command)
	 * 
	 * <TResult> TResult runCommand(Bson command, ReadPreference readPreference)
	 * 
	 * <TResult> TResult runCommand(Bson command, ReadPreference readPreference, Class<TResult> resultClass) <TResult> TResult runCommand(Bson command, Class<TResult> resultClass)
	 * </Pre>
	 */

	public String getRunCommandParam(List<Object> objectList) {

		String parameter = "";

		final String sessionAndBson  = clientSessionClass + comma + bsonClass;

		String resultClass = "resultClass";

		// The read preference is shown by its name, for example "primary", while the command
		// itself is shown only as its type.
		if (!objectList.isEmpty()) {

			if (objectList.get(0) instanceof ClientSession) {

				switch (objectList.size()) {
				case 2:
					parameter = sessionAndBson;
					break;
				case 3:
					// A third argument is either a ReadPreference or the result class; with four
					// arguments the third is cast to ReadPreference, which throws
					// ClassCastException if another type is passed there.
					parameter = objectList.get(2) instanceof ReadPreference
							? sessionAndBson + comma + ((ReadPreference) objectList.get(2)).getName()
							: sessionAndBson + comma + resultClass;
					break;
				case 4:
					parameter = sessionAndBson + comma
							+ ((ReadPreference) objectList.get(2)).getName() + comma + resultClass;
					break;
				default:
					parameter = threeDots;
					break;
				}

			} else {

				switch (objectList.size()) {
				case 1:
					parameter = bsonClass;
					break;
				case 2:
					// The same split applies without a session, moved down by one index.
					parameter = objectList.get(1) instanceof ReadPreference
							? bsonClass + comma + ((ReadPreference) objectList.get(1)).getName()
							: bsonClass + comma + resultClass;
					break;
				case 3:
					parameter = bsonClass + comma
							+ ((ReadPreference) objectList.get(1)).getName() + comma + resultClass;
					break;
				default:
					parameter = threeDots;
					break;
				}
			}

		}

		return parameter;
	}

	/**
	 * <TResult> MongoIterable<TResult>   listCollections(ClientSession clientSession)
	 * <TResult> MongoIterable<TResult>   listCollections(ClientSession clientSession, Class<TResult> resultClass)
	 * <TResult> MongoIterable<TResult>   listCollections(Class<TResult> resultClass)
	 */
	public String getListCollectionsParam(List<Object> objectList) {

		String parameter = "";
		String resultClass = "resultClass";

		if (!objectList.isEmpty()) {

			// With a session, two arguments add the result class; without one, the single argument
			// can only be the result class.
			if (objectList.get(0) instanceof ClientSession) {

				parameter = objectList.size() == 2? clientSessionClass + comma + resultClass : clientSessionClass;

			} else {

				parameter = resultClass;
			}

		}

		return parameter;
	}

	/**
	 * returns the parameter of the getCollection method
	 * 
	 * <Pre>MongoCollection<TDocument>   getCollection(String collectionName)
	 * <TDocument> MongoCollection<TDocument>   getCollection(String collectionName, Class<TDocument> documentClass)</Pre>
	 */

	public String getGetCollectionParam(final List<Object> objectList) {

		String parameter;

		// Any failure here, such as an empty list, is logged and gives "..." instead of throwing
		// out of the exit hook.
		try {

			// The collection name is shown as passed, for example "users" or "users , resulClass".
			parameter = objectList.size() == 1 ? objectList.get(0).toString()
					: objectList.get(0).toString() + comma + "resulClass";

		} catch (Exception exception) {

			parameter = threeDots;
			log.severe(exception, "cannot get method parameter for getCollection())");
		}

		return parameter;
	}

	/**
	 * returns the parameter of the createCollection method
	 * <Pr>
	 *  void 	 createCollection(ClientSession clientSession, String collectionName)
	 *  
	 *  void 	 createCollection(ClientSession clientSession, String collectionName, CreateCollectionOptions createCollectionOptions)
	 *  
	 *  void 	 createCollection(String collectionName)
	 *  
	 *  void 	 createCollection(String collectionName, CreateCollectionOptions createCollectionOptions)
	 * </Pr>
	 * @return parameter as a string
	 */

	public String getCreateCollectionParam(List<Object> objectList) {

		String parameter = "";
		String createCollectionOptionClass = CreateCollectionOptions.class.getSimpleName();

		String sessionPrefix = clientSessionClass + comma;

		// The label names the arguments that the createCollection overload takes.
		if (!objectList.isEmpty()) {

			// For a session call the collection name is at index 1 and is read with toString, so a
			// null name raises NullPointerException here.
			if (objectList.get(0) instanceof ClientSession) {

				parameter = objectList.size() == 2 ? sessionPrefix + objectList.get(1).toString()
						: sessionPrefix + objectList.get(1).toString() + comma + createCollectionOptionClass;

			} else {

				parameter = objectList.size() == 1 ? objectList.get(0).toString()
						: objectList.get(0).toString() + comma + createCollectionOptionClass;

			}

		}

		return parameter;
	}

	/**
	 * returns the parameter of the createView method
	 * <Pr>
	 *void 	 createView(ClientSession clientSession, String viewName, String viewOn, List<? extends Bson> pipeline)
	 *
	 *void 	 createView(ClientSession clientSession, String viewName, String viewOn, List<? extends Bson> pipeline, CreateViewOptions createViewOptions)
	 *
	 *void 	 createView(String viewName, String viewOn, List<? extends Bson> pipeline)
	 * 
	 *void 	 createView(String viewName, String viewOn, List<? extends Bson> pipeline, CreateViewOptions createViewOptions)
	 * </Pr>
	 * @return parameter as a string
	 */

	public String getCreateViewParam(List<Object> objectList) {

		String parameter = "";
		String pipeline = "pipeline";

		if (!objectList.isEmpty()) {

			// A leading String means the no-session overloads, with view name and source at
			// indexes 0 and 1; otherwise index 0 is taken as the session and the names sit at 1
			// and 2.
			if (objectList.get(0) instanceof String) {

				switch (objectList.size()) {
				case 3:
					parameter = objectList.get(0).toString() + comma + objectList.get(1).toString() + comma + pipeline;
					break;
				case 4:
					parameter = objectList.get(0).toString() + comma + objectList.get(1).toString() + comma + pipeline
							+ comma + CreateViewOptions.class.getSimpleName();
					break;

				default:
					parameter = threeDots;
				}

			} else {

				switch (objectList.size()) {
				case 4:
					parameter = clientSessionClass + comma + objectList.get(1) + comma + objectList.get(2) + comma
							+ pipeline;
					break;
				case 5:
					parameter = clientSessionClass + comma + objectList.get(1) + comma + objectList.get(2) + comma
							+ pipeline + comma + CreateViewOptions.class.getSimpleName();
					break;

				default:
					parameter = threeDots;
					break;
				}

			}

		}

		return parameter;
	}
}
