/*
 * Records calls on MongoDB client objects as MongoDB layer items once each call returns.
 * exitAsOutput builds a code string from the method name and a short parameter summary.
 * getParameter makes that summary by choosing a per-method formatter by name. The item is tagged
 * with the first String argument as the database. The formatters describe arguments by kind rather
 * than by value, so only database names and session options are printed as text.
 */
package org.brilalio.probe.weave.mongodb;

import com.mongodb.ClientSessionOptions;
import com.mongodb.client.ClientSession;

import java.util.List;

import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.OutputOnlyHandler;
import org.brilalio.probe.log.Logger;

/**
 * Instruments every API public method of a class that implements the MongoClient interface
 */
public class MongoClientHandler extends OutputOnlyHandler {

	private static final Logger log = Logger.getLogger(MongoClientHandler.class.getName());

	private static final String GET_DATABASE_METHOD = "getDatabase";
	private static final String LIST_DATABASE_NAMES_METHOD = "listDatabaseNames";
	private static final String LIST_DATABASES_METHOD = "listDatabases";
	private static final String START_SESSION_METHOD = "startSession";
	private static final String WATCH_METHOD = "watch";

	/**
	 * Placeholder shown when a call has arguments that are not described one by one.
	 */
	private final String threeDots = "...";
	private final String comma = " , ";
	private final String clientSessionClass = ClientSession.class.getSimpleName();



	@Override
	protected void exitAsOutput(EventContext context) {
		final InstrumentationPoint ip = context.getInstrumentationPoint();
		ip.getTotalTime();
		final String db = context.getFirstParamOfType(String.class);
		// For getDatabase("shop") this gives "MongoClient | getDatabase(shop)", with "shop" as the
		// database in both extended codes.
		final String code = String.format("%s | %s(%s)", "MongoClient", context.getMethodName(), getParameter(context));

		// The item uses the call's start time and the "MongoDB" layer, and addCall attaches this
		// call's context to the item returned.
		context.getProtocol().createOrUpdateLayerItem(ip.getStartTime(), "MongoDB", code,
				ExtendedCode.extCode("mongodb.db", db),
				ExtendedCode.extCode("MongoDB", db)).addCall(context);
	}


	public String getParameter(EventContext context) {
		List<Object> objectList = context.getMethodParams();
		String clientSessionClass = ClientSession.class.getSimpleName();
		String parameter;

		// Methods are matched by name only, so all overloads of a method share one formatter,
		// which then tells them apart by argument count and type.
		if (GET_DATABASE_METHOD.equals(context.getMethodName())) {
			parameter = getDatabaseParam(objectList);
		} else if (LIST_DATABASE_NAMES_METHOD.equals(context.getMethodName()) && !objectList.isEmpty()) {
			parameter = clientSessionClass;
		} else if (LIST_DATABASES_METHOD.equals(context.getMethodName())) {
			parameter = getListDatabasesParam(objectList);
		} else if (START_SESSION_METHOD.equals(context.getMethodName()) && !objectList.isEmpty()) {
			// The first argument is cast to ClientSessionOptions and shown through its toString.
			parameter = ((ClientSessionOptions) objectList.get(0)).toString();
		} else if (WATCH_METHOD.equals(context.getMethodName())) {
			parameter = getWatchParam(objectList);
 		} else {
			// Any other method shows "..." when it has arguments and nothing otherwise; for
			// example, a call with no arguments gives "MongoClient | close()".
			parameter = !objectList.isEmpty() ? threeDots : "";
		}

		return parameter;
	}

	/**
	 * Gets the name of the database
	 * @param objectList list of parameters in that order : dbName
	 * @return the Database Name
	 */
	public String getDatabaseParam(List<Object> objectList) {
		return !objectList.isEmpty() ? objectList.get(0).toString() : "";
	}

	/**
	 * Gets information param about the ListDatabases method
	 * @param objectList list of parameters in that order : com.mongodb.client.ClientSession.class.getSimpleName(), resultClass
	 * @return com.mongodb.client.ClientSession.class.getSimpleName(), resultClass and threeDots (...)
	 */
	public String getListDatabasesParam(List<Object> objectList) {
		String parameter = "";
		String resultClass = "resultClass";

		switch (objectList.size()) {
			case 0:
				break;
			case 1:
				// A single argument is either a session or the result class; for example,
				// Document.class gives "resultClass".
				parameter = objectList.get(0) instanceof ClientSession ? clientSessionClass : resultClass;
				break;
			case 2:
				parameter = clientSessionClass + comma + resultClass;
				break;
			default:
				parameter = threeDots;
				break;
		}

		return parameter;
	}

	/**
	 * Gets information param about the Watch method
	 * @param objectList list of parameters in that order : com.mongodb.client.ClientSession.class.getSimpleName(), pipeline, resultClass
	 * @return com.mongodb.client.ClientSession.class.getSimpleName(), pipeline, resultClass and threeDots (...)
	 */
	public String getWatchParam(List<Object> objectList) {
		String parameter = "";
		String resultClass = "resultClass";
		String pipeline = "pipeline";

		switch (objectList.size()) {
			case 0:
				break;
			case 1:
				if (objectList.get(0) instanceof ClientSession)
				{
					parameter = clientSessionClass;
				} else {
					parameter = objectList.get(0) instanceof List ? pipeline :  resultClass;
				}
				break;
			case 2:
				if (objectList.get(0) instanceof ClientSession) {
					// With a session first, the second argument is shown as a pipeline if it is a
					// List, and as the result class otherwise.
					parameter = objectList.get(1) instanceof List ? clientSessionClass + comma + pipeline : clientSessionClass + comma + resultClass;
				} else {
					// Without a session, the argument order decides the text; for example, (List,
					// Document.class) gives "pipeline , resultClass".
					parameter = objectList.get(0) instanceof List ? pipeline + comma + resultClass : resultClass + comma + pipeline;
				}
				break;
			case 3:
				parameter = clientSessionClass + comma + pipeline + comma + resultClass;
				break;
			default:
				parameter = threeDots;
				break;
		}
		return parameter;
	}
}
