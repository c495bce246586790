package org.brilalio.probe.weave.mongodb;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoDriverInformation;

import java.util.List;

import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.OutputOnlyHandler;

/**
 * Instruments the public static method of the class MongoClients
 */
public class MongoClientsHandler extends OutputOnlyHandler {

	@Override
	protected void exitAsOutput(EventContext context) {
		final InstrumentationPoint ip = context.getInstrumentationPoint();
		ip.getTotalTime();
		// The first String argument is taken as the connection URL, its credentials left out; when
		// absent, placeholder text is recorded instead.
		final String dbUrl = withoutCredentials(context.getFirstParamOfType(String.class));
		final String code = String.format("%s | %s(%s)", "MongoClients", context.getMethodName(), getParameter(context.getMethodParams()));

		context.getProtocol().createOrUpdateLayerItem(ip.getStartTime(), "MongoDB", code,
				ExtendedCode.extCode("mongodb.db", dbUrl != null ? dbUrl : "NoURL"),
				ExtendedCode.extCode("mongodb.db", dbUrl != null ? dbUrl : "NoCollection")).addCall(context);
	}

	/**
	 * Gets param data for static methods of MongoClients class following these fields :
	 * @param objectList list of parameters in that order : connection string or settings, driver information
	 * @return connection string or settings class name + Driver name
	 */
	public static String getParameter(List<Object> objectList) {
		String parameter = "";
		String threeDots = "...";
		String comma = " , ";

		switch (objectList.size()) {
			case 0:
				break;
			case 1:
				// A single argument is shown through its toString, a connection string without its
				// credentials.
				parameter = withoutCredentials(objectList.get(0).toString());
				break;
			case 2:
				// The second argument is assumed to be MongoDriverInformation; another type would
				// throw ClassCastException.
				final List<String> mongoDriverNames = ((MongoDriverInformation) objectList.get(1)).getDriverNames();
				// An empty driver name list falls back to the class name so the label is never
				// blank.
				final String mongoDriverName = !mongoDriverNames.isEmpty() ?
						mongoDriverNames.get(0) : MongoDriverInformation.class.getSimpleName();

				// A connection string is shown as text without its credentials, while settings
				// objects are shown only by class name.
				parameter = (objectList.get(0) instanceof ConnectionString) ?
						withoutCredentials(objectList.get(0).toString()) + comma + mongoDriverName
						:  MongoClientSettings.class.getSimpleName() + comma + mongoDriverName;
				break;
			default:
				parameter = threeDots;
				break;
		}

		return parameter;
	}

	/**
	 * @return the connection string with the user name and password of its authority left out
	 */
	private static String withoutCredentials(String connectionString) {
		return connectionString != null ? connectionString.replaceFirst("//[^/@]*@", "//") : null;
	}
}
