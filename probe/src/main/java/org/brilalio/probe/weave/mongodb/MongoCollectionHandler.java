/*
 * Turns each intercepted MongoCollection call into a labelled "MongoDB" layer item. exitAsOutput
 * takes the target collection from the EventContext and asks getParameter for a summary of the
 * call's arguments. It then formats a label of database, namespace, method name and that summary,
 * and hands the label to the protocol. getParameter dispatches on the method name to one
 * getParamFor* helper per method family. Each helper tells overloads apart by argument count and
 * by whether the first argument is a ClientSession or a Bson. It returns a " , "-joined string of
 * type names, placeholder words or a few real argument values, and the helpers share only
 * immutable string fields.
 */
package org.brilalio.probe.weave.mongodb;

import com.mongodb.MongoNamespace;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.CountOptions;
import com.mongodb.client.model.CreateIndexOptions;
import com.mongodb.client.model.DeleteOptions;
import com.mongodb.client.model.DropIndexOptions;
import com.mongodb.client.model.FindOneAndDeleteOptions;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.InsertOneOptions;
import com.mongodb.client.model.RenameCollectionOptions;
import com.mongodb.client.model.UpdateOptions;

import java.util.List;

import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.OutputOnlyHandler;

public class MongoCollectionHandler extends OutputOnlyHandler {


    /** Methods names constants. */
    private static final String AGGREGATE_METHOD = "aggregate";
    private static final String BULK_WRITE_METHOD = "bulkWrite";
    private static final String COUNT_METHOD = "countDocuments";
    private static final String CREATE_INDEX_METHOD = "createIndex";
    private static final String CREATE_INDEXES_METHOD = "createIndexes";
    private static final String DELETE_MANY_METHOD = "deleteMany";
    private static final String DELETE_ONE_METHOD = "deleteOne";
    private static final String DISTINCT_METHOD = "distinct";
    private static final String DROP_METHOD = "drop";
    private static final String DROP_INDEX_METHOD = "dropIndex";
    private static final String DROP_INDEXES_METHOD = "dropIndexes";
    private static final String FIND_METHOD = "find";
    private static final String FIND_ONE_AND_DELETE_METHOD = "findOneAndDelete";
    private static final String FIND_ONE_AND_REPLACE_METHOD = "findOneAndReplace";
    private static final String FIND_ONE_AND_UPDATE_METHOD = "findOneAndUpdate";
    private static final String INSERT_MANY_METHOD = "insertMany";
    private static final String INSERT_ONE_METHOD = "insertOne";
    private static final String LIST_INDEXES_METHOD = "listIndexes";
    private static final String MAP_REDUCE_METHOD = "mapReduce";
    private static final String RENAME_COLLECTION_METHOD = "renameCollection";
    private static final String REPLACE_ONE_METHOD = "replaceOne";
    private static final String UPDATE_MANY_METHOD = "updateMany";
    private static final String UPDATE_ONE_METHOD = "updateOne";
    private static final String WATCH_METHOD = "watch";
    private static final String WITH_CODEC_REGISTRY_METHOD = "withCodecRegistry";
    private static final String WITH_DOCUMENT_METHOD = "withDocumentClass";
    private static final String WITH_READ_CONCERN_METHOD = "withReadConcern";
    private static final String WITH_READ_PREFERENCE_METHOD = "withReadPreference";
    private static final String WITH_WRITE_CONCERN_METHOD = "withWriteConcern";

    /**
     * Shown when the argument count matches none of a method's known overloads, and for unlisted
     * methods that take any arguments.
     */
    private final String threeDots = "...";
    private final String comma = " , ";
    /**
     * Simple class names, computed once per handler instance ("ClientSession" and "Bson"), stand
     * in for session and filter arguments in every label.
     */
    private final String clientSessionClass = ClientSession.class.getSimpleName();
    private final String bsonClass = Bson.class.getSimpleName();


    /**
     * For each monitored method, add associated layer items.
     * @param context EventContext
     */
    @Override
    protected void exitAsOutput(EventContext context) {
        InstrumentationPoint ip = context.getInstrumentationPoint();

        // The collection the intercepted call was made on; its namespace supplies both the
        // database name and the full "db.collection" name used below.
        MongoCollection collection = context.getMethodTarget(MongoCollection.class);

        long time = ip.getTotalTime();

        String db = collection.getNamespace().getDatabaseName();
        // Label layout is database, then namespace, then method and argument summary. Example:
        // deleteOne(filter) on collection orders of database shop gives "shop |
        // shop.orders.deleteOne(Bson)".
        String code = String.format("%s | %s.%s(%s)",
                collection.getNamespace().getDatabaseName(),
                collection.getNamespace(),
                context.getMethodName(),
                getParameter(context));

        // The item is created or updated under the "MongoDB" layer, keyed from the call's start
        // time and the label, with the database and full namespace attached as extended codes; the
        // current call is then added to it.
        context.getProtocol()
                .createOrUpdateLayerItem(ip.getStartTime(), "MongoDB",
                        code,
                        ExtendedCode.extCode("mongodb.db", db),
                        ExtendedCode.extCode("mongodb.collection", collection.getNamespace().toString()))
                .addCall(context);
    }


    /**
     * Manage the call method and get method parameters.
     * @param context EventContext
     * @return parameter
     */

    public String getParameter(EventContext context) {
        String parameter;
        // The helpers read this list by position, so they rely on it holding the call's arguments
        // in declared order; listParamSize is always its size.
        List<Object> objectList = context.getMethodParams();
        int listParamSize = objectList.size();
        String methodName = context.getMethodName();


        // Exact, case-sensitive match on the method name; singular and plural variants
        // (deleteOne/deleteMany, insertOne/insertMany, updateOne/updateMany) share one helper.
        if (AGGREGATE_METHOD.equals(methodName)) {
            parameter = getParamForAggregateMethod(objectList, listParamSize);
        } else if (BULK_WRITE_METHOD.equals(methodName)) {
            parameter = getParamForBulkWriteMethod(objectList, listParamSize);
        } else if (COUNT_METHOD.equals(methodName)) {
            parameter = getParamForCountMethod(objectList, listParamSize);
        } else if (CREATE_INDEX_METHOD.equals(methodName)) {
            parameter = getParamForCreateIndexMethod(objectList, listParamSize);
        } else if (CREATE_INDEXES_METHOD.equals(methodName)) {
            parameter = getParamForCreateIndexesMethod(objectList, listParamSize);
        } else if (DELETE_MANY_METHOD.equals(methodName) || DELETE_ONE_METHOD.equals(methodName)) {
            parameter = getParamForDeleteMethod(objectList, listParamSize);
        } else if (DISTINCT_METHOD.equals(methodName)) {
            parameter = getParamForDistinctMethod(objectList, listParamSize);
        } else if (DROP_METHOD.equals(methodName)) {
            parameter = getParamForDropMethod(objectList, listParamSize);
        } else if (DROP_INDEX_METHOD.equals(methodName)) {
            parameter = getParamForDropIndexMethod(objectList, listParamSize);
        } else if (DROP_INDEXES_METHOD.equals(methodName)) {
            parameter = getParamForDropIndexesMethod(objectList, listParamSize);
        } else if (FIND_METHOD.equals(methodName)) {
            parameter = getParamForFindMethod(objectList, listParamSize);
        } else if (FIND_ONE_AND_DELETE_METHOD.equals(methodName)) {
            parameter = getParamForFindOneAndDeleteMethod(objectList, listParamSize);
        } else if (FIND_ONE_AND_REPLACE_METHOD.equals(methodName)) {
            parameter = getParamForFindOneAndReplaceMethod(objectList, listParamSize);
        } else if (FIND_ONE_AND_UPDATE_METHOD.equals(methodName)) {
            parameter = getParamForFindOneAndUpdateMethod(objectList, listParamSize);
        } else if (INSERT_MANY_METHOD.equals(methodName) || INSERT_ONE_METHOD.equals(methodName)) {
            // Only the insert helper also gets the method name, which it needs to choose singular
            // or plural wording.
            parameter = getParamForInsertMethod(objectList, listParamSize, methodName);
        } else if (LIST_INDEXES_METHOD.equals(methodName)) {
            parameter = getParamForListIndexesMethod(objectList, listParamSize);
        } else if (MAP_REDUCE_METHOD.equals(methodName)) {
            parameter = getParamForMapReduceMethod(objectList, listParamSize);
        } else if (RENAME_COLLECTION_METHOD.equals(methodName)) {
            parameter = getParamForRenameCollectionMethod(objectList, listParamSize);
        } else if (REPLACE_ONE_METHOD.equals(methodName)) {
            parameter = getParamForReplaceOneMethod(objectList, listParamSize);
        } else if (UPDATE_MANY_METHOD.equals(methodName) || UPDATE_ONE_METHOD.equals(methodName)) {
            parameter = getParamForUpdateMethod(objectList, listParamSize);
        } else if (WATCH_METHOD.equals(methodName)) {
            parameter = getParamForWatchMethod(objectList, listParamSize);
        } else if (WITH_READ_PREFERENCE_METHOD.equals(methodName)) {
            // For these with* methods the only argument is read directly. The label shows the read
            // preference name, the write concern's w value, or the read concern level rather than
            // a type name; an absent w value or level shows as null.
            parameter = objectList.isEmpty() ? "" : ((ReadPreference)objectList.get(0)).getName();
        } else if (WITH_WRITE_CONCERN_METHOD.equals(methodName)) {
            parameter = objectList.isEmpty() ? "" : String.valueOf(((WriteConcern)objectList.get(0)).getWObject());
        } else if (WITH_CODEC_REGISTRY_METHOD.equals(methodName)) {
            // No value is read from the registry argument; only its type name is shown.
            parameter = CodecRegistry.class.getSimpleName();
        } else if (WITH_DOCUMENT_METHOD.equals(methodName)) {
            // Fixed placeholder: the document class argument is never inspected.
            parameter = "NewTDocument";
        } else if (WITH_READ_CONCERN_METHOD.equals(methodName)) {
            parameter = objectList.isEmpty() ? "" : String.valueOf(((ReadConcern)objectList.get(0)).getLevel());
        } else {
            // Any other public method the weaver instruments lands here. With no arguments it gets
            // an empty summary, and with one or more it gets "...".
            parameter =listParamSize>=1?threeDots:"";
        }

        return parameter;
    }


    /**
     * Example: watch(session, pipelineList) gives "ClientSession , pipeline", while watch(session,
     * SomeClass) gives "ClientSession , resultClass". Session-led lists longer than three give
     * "...".
     */
    public String getParamForWatchMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";

        if (!objectList.isEmpty()) {
            if (objectList.get(0) instanceof ClientSession) {
                switch (listParamSize){
                    case 1:
                        parameter = clientSessionClass;
                        break;
                    case 2:
                        parameter = objectList.get(1) instanceof List
                                ?clientSessionClass + comma + "pipeline"
                                :clientSessionClass + comma + "resultClass";
                        break;
                    case 3:
                        parameter = clientSessionClass + comma + "pipeline" + comma + "resultClass" ;
                        break;
                    default:
                        parameter=threeDots;
                }
            } else {
                // Without a session, one argument is told apart by whether it is a List (pipeline)
                // or not (result class). More than two arguments fall to the default branch and
                // leave the summary empty.
                switch (listParamSize){
                    case 1:
                        parameter = objectList.get(0) instanceof List ?"pipeline":"resultClass";
                        break;
                    case 2:
                        parameter = "pipeline" + comma +"resultClass";
                        break;
                    default:
                        break;
                }
            }
        }

        return parameter;
    }


    /**
     * A Bson first argument means no session. Exactly two arguments give "Bson , Bson", and any
     * other count is read as carrying options, e.g. "Bson , Bson , UpdateOptions". Otherwise the
     * first argument is taken as a session: three arguments give "ClientSession , Bson , Bson",
     * and any other count adds ", UpdateOptions".
     */
    public String getParamForUpdateMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";
        String updateOptionClass = UpdateOptions.class.getSimpleName();
        String bsonPair = bsonClass + comma + bsonClass;
        String sessionBsonPair = clientSessionClass + comma + bsonPair;

        if (listParamSize != 0) {
            if (objectList.get(0) instanceof Bson) {
                parameter = listParamSize == 2
                        ? bsonPair
                        : bsonPair + comma + updateOptionClass;
            } else {
                parameter = listParamSize == 3
                        ? sessionBsonPair
                        : sessionBsonPair + comma + updateOptionClass;
            }
        }

        return parameter;
    }


    public String getParamForReplaceOneMethod(List<Object> objectList, int listParamSize) {

        String parameter = "";
        String updateOptionClass = UpdateOptions.class.getSimpleName();

        // The replacement argument is labelled "document". An options argument, when present, is
        // always labelled with UpdateOptions' simple name.
        String bsonDocument = bsonClass + comma + "document";
        String sessionBsonDocument = clientSessionClass + comma + bsonDocument;


        if (listParamSize != 0) {
            if (objectList.get(0) instanceof ClientSession) {
                parameter = listParamSize == 3
                        ? sessionBsonDocument
                        : sessionBsonDocument + comma + updateOptionClass;
            } else {
                parameter = listParamSize == 2
                        ? bsonDocument
                        : bsonDocument + comma + updateOptionClass;
            }
        }

        return parameter;
    }


    /**
     * Shows the target collection name from the MongoNamespace argument, not a type name. An
     * argument that is not a MongoNamespace fails the cast with ClassCastException.
     */
    public String getParamForRenameCollectionMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";
        String renameOptionClass = RenameCollectionOptions.class.getSimpleName();
        String sessionPrefix = clientSessionClass + comma;

        if (listParamSize != 0) {
            if (objectList.get(0) instanceof ClientSession) {
                // Example: renaming to namespace shop.archive with a session and no options gives
                // "ClientSession , archive"; without a session but with options, "archive ,
                // RenameCollectionOptions".
                parameter = listParamSize == 2
                        ? sessionPrefix + ((MongoNamespace) objectList.get(1)).getCollectionName()
                        : sessionPrefix + ((MongoNamespace) objectList.get(1)).getCollectionName() + comma + renameOptionClass;
            } else {
                parameter = listParamSize == 1
                        ? ((MongoNamespace) objectList.get(0)).getCollectionName()
                        : ((MongoNamespace) objectList.get(0)).getCollectionName() + comma + renameOptionClass;
            }
        }

        return parameter;
    }


    public String getParamForMapReduceMethod(List<Object> objectList, int listParamSize) {

        String parameter = "";
        String resulSetClass = "resultSetClass";

        // The map and reduce arguments are never read; fixed words stand in for them. A third
        // argument (or a fourth after a session) adds "resultSetClass".
        String functions = "mapFonction" + comma + "reduceFunction";
        String sessionFunctions = clientSessionClass + comma + functions;

        if (listParamSize != 0) {
            if (objectList.get(0) instanceof ClientSession) {
                parameter = listParamSize == 3
                        ? sessionFunctions
                        : sessionFunctions + comma + resulSetClass;
            } else {
                parameter = listParamSize == 2
                        ? functions
                        : functions + comma + resulSetClass;
            }
        }

        return parameter;
    }


    /**
     * Only a leading session is shown by type. A lone session gives "ClientSession", and a session
     * plus class gives "ClientSession , resultSetClass". A single non-session argument is assumed
     * to be the result class.
     */
    public String getParamForListIndexesMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";

        String resulSetClass = "resultSetClass";

        if (!objectList.isEmpty()) {
            if (objectList.get(0) instanceof ClientSession) {
                parameter = listParamSize == 1
                        ? clientSessionClass
                        : clientSessionClass + comma + resulSetClass;
            } else {
                parameter = resulSetClass;
            }
        }

        return parameter;
    }


    public String getParamForInsertMethod(List<Object> objectList, int listParamSize, String methodName) {
        String parameter = "";
        // "Many" in the name selects plural wording and InsertManyOptions. Example:
        // insertMany(session, docs) gives "ClientSession , documents", and insertOne(doc, options)
        // gives "document , InsertOneOptions".
        String document = methodName.contains("Many")
                ? "documents"
                : "document";
        String insertOptionClass = methodName.contains("Many")
                ? InsertManyOptions.class.getSimpleName()
                : InsertOneOptions.class.getSimpleName();
        String sessionPrefix = clientSessionClass + comma;
        InsertManyOptions.class.getSimpleName();

        if (!objectList.isEmpty()) {
            if (objectList.get(0) instanceof ClientSession) {
                parameter = listParamSize == 2
                        ? sessionPrefix + document
                        : sessionPrefix + document + comma + insertOptionClass;
            } else {
                parameter = listParamSize == 1
                        ? document
                        : document + comma + insertOptionClass;
            }
        }

        return parameter;
    }


    /**
     * Same shape as the update helper, with FindOneAndUpdateOptions as the options label: two
     * leading Bson values, or a session then two Bson values.
     */
    public String getParamForFindOneAndUpdateMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";
        String bsonPair = bsonClass + comma + bsonClass;
        String sessionBsonPair = clientSessionClass + comma + bsonPair;

        if (listParamSize != 0) {
            if (objectList.get(0) instanceof Bson) {
                parameter = listParamSize == 2
                        ? bsonPair
                        : bsonPair + comma + FindOneAndUpdateOptions.class.getSimpleName();
            } else {
                parameter = listParamSize == 3
                        ? sessionBsonPair
                        : sessionBsonPair + comma + FindOneAndUpdateOptions.class.getSimpleName();
            }
        }
        return parameter;
    }


    public String getParamForFindOneAndReplaceMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";

        // The replacement argument is labelled with MongoCollection's simple name. Example:
        // findOneAndReplace(filter, replacement) gives "Bson , MongoCollection".
        String bsonCollection = bsonClass + comma + MongoCollection.class.getSimpleName();
        String sessionBsonCollection = clientSessionClass + comma + bsonCollection;

        if (listParamSize != 0) {
            if (objectList.get(0) instanceof Bson) {
                parameter = listParamSize == 2
                        ? bsonCollection
                        : bsonCollection + comma + FindOneAndReplaceOptions.class.getSimpleName();
            } else {
                parameter = listParamSize == 3
                        ? sessionBsonCollection
                        : sessionBsonCollection + comma + FindOneAndReplaceOptions.class.getSimpleName();
            }
        }
        return parameter;
    }


    /**
     * A Bson first argument is the filter; anything else is taken as a session. One argument (or
     * two after a session) means no options; any other count adds FindOneAndDeleteOptions.
     */
    public String getParamForFindOneAndDeleteMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";

        String sessionBson = clientSessionClass + comma + bsonClass;

        if (!objectList.isEmpty()) {
            if (objectList.get(0) instanceof Bson) {
                parameter = listParamSize == 1
                        ? bsonClass
                        : bsonClass + comma + FindOneAndDeleteOptions.class.getSimpleName();
            } else {
                parameter = listParamSize == 2
                        ? sessionBson
                        : sessionBson + comma + FindOneAndDeleteOptions.class.getSimpleName();
            }
        }

        return parameter;
    }


    /**
     * This helper capitalises "ResultSetClass", unlike the lowercase result-class placeholders
     * elsewhere.
     */
    public String getParamForFindMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";
        String resulSetClass = "ResultSetClass";

        if (!objectList.isEmpty()) {
            if (objectList.get(0) instanceof ClientSession) {
                // With a session, the second argument decides between filter and result class when
                // there are two. Three arguments give "ClientSession , Bson , ResultSetClass", and
                // four or more give "...".
                switch (listParamSize){
                    case 1:
                        parameter = clientSessionClass;
                        break;
                    case 2:
                        parameter = objectList.get(1) instanceof Bson
                                ?clientSessionClass + comma + bsonClass
                                :clientSessionClass + comma + resulSetClass;
                        break;
                    case 3:
                        parameter = clientSessionClass + comma + bsonClass + comma + resulSetClass ;
                        break;
                    default:
                        parameter=threeDots;
                }
            } else if (objectList.get(0) instanceof Bson) {
                parameter = listParamSize == 1
                        ? bsonClass
                        : bsonClass + comma + resulSetClass;
            } else {
                // Reached only with a non-empty list whose first element is neither session nor
                // Bson. Since getParameter passes the list size, the size cannot be zero here, and
                // this yields "ResultSetClass".
                parameter = listParamSize == 0
                        ? parameter
                        : resulSetClass;
            }
        }

        return parameter;
    }


    public String getParamForDropIndexesMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";

        String dropIndexOptionsClass = DropIndexOptions.class.getSimpleName();

        // Counted by arguments alone. One argument is shown as the session or the options type
        // depending on its class, two are always shown as session then options, and three or more
        // give "...".
        switch (listParamSize){
            case 0:
                break;
            case 1:
                parameter = objectList.get(0) instanceof ClientSession ?clientSessionClass: dropIndexOptionsClass;
                break;
            case 2:
                parameter = clientSessionClass + comma + dropIndexOptionsClass ;
                break;
            default:
                parameter=threeDots;
        }

        return parameter;
    }


    public String getParamForDropMethod(List<Object> objectList, int listParamSize) {
        // The argument list is not inspected; one argument is assumed to be a session.
        return listParamSize == 1 ? clientSessionClass : "";
    }


    /**
     * A String index name is shown verbatim, while an index key document is shown as "Bson".
     * Example: dropIndex("sku_1") gives "sku_1", and dropIndex(session, keys, options) gives
     * "ClientSession , Bson , DropIndexOptions".
     */
    public String getParamForDropIndexMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";
        String dropIndexOptionsClass = DropIndexOptions.class.getSimpleName();

        if (!objectList.isEmpty()) {
            if (objectList.get(0) instanceof ClientSession) {
                // Session-led lists of any length other than two or three give "...".
                switch (listParamSize){
                    case 2:
                        parameter = objectList.get(1) instanceof String
                                ?clientSessionClass + comma + objectList.get(1)
                                :clientSessionClass + comma + bsonClass;
                        break;
                    case 3:
                        parameter = objectList.get(1) instanceof String
                                ?clientSessionClass + comma + objectList.get(1) + comma + dropIndexOptionsClass
                                :clientSessionClass + comma + bsonClass + comma + dropIndexOptionsClass;
                        break;
                    default:
                        parameter=threeDots;
                }
            } else if (objectList.get(0) instanceof Bson) {
                parameter = listParamSize == 1
                        ? bsonClass
                        : bsonClass + comma + dropIndexOptionsClass;
            } else {
                // Any first argument that is neither session nor Bson is treated as the name; a
                // lone non-String value fails this cast.
                parameter = listParamSize == 1
                        ? (String) objectList.get(0)
                        : objectList.get(0) + comma + dropIndexOptionsClass;
            }
        }

        return parameter;
    }


    /**
     * The field name argument is shown verbatim through string concatenation. Example:
     * distinct("status", String.class) gives "status , resultClass". Adding a filter gives "status
     * , Bson , resultClass", and a leading session prefixes "ClientSession , ".
     */
    public String getParamForDistinctMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";
        String resultClass = "resultClass";

        if (!objectList.isEmpty()) {
            if (objectList.get(0) instanceof ClientSession) {
                parameter = listParamSize == 3
                        ?clientSessionClass + comma + objectList.get(1) + comma + resultClass
                        :clientSessionClass + comma +objectList.get(1)+comma+bsonClass + comma + resultClass;
            } else {
                parameter = listParamSize == 2
                        ? objectList.get(0) + comma + resultClass
                        : objectList.get(0) + comma + bsonClass + comma + resultClass;
            }
        }

        return parameter;
    }


    /**
     * Shared by deleteOne and deleteMany. One argument (or two after a session) is the filter
     * alone, and any other count adds DeleteOptions.
     */
    public String getParamForDeleteMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";

        String sessionBson = clientSessionClass + comma + bsonClass;
        String deleteOptionClass = DeleteOptions.class.getSimpleName();

        if (!objectList.isEmpty()) {
            if (objectList.get(0) instanceof ClientSession) {
                parameter = listParamSize == 2
                        ? sessionBson
                        : sessionBson + comma + deleteOptionClass;
            } else {
                parameter = listParamSize == 1
                        ? bsonClass
                        : bsonClass + comma + deleteOptionClass;
            }
        }

        return parameter;
    }


    /**
     * The index model list is never read; "indexModelList" stands in for it. Options, when
     * counted, are labelled CreateIndexOptions.
     */
    public String getParamForCreateIndexesMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";
        String sessionIndexModels = clientSessionClass + comma + "indexModelList";
        String createOptionsClass = CreateIndexOptions.class.getSimpleName();

        if (!objectList.isEmpty()) {
            if (objectList.get(0) instanceof ClientSession) {
                parameter = listParamSize == 2
                        ? sessionIndexModels
                        : sessionIndexModels + comma + createOptionsClass;
            } else {
                parameter = listParamSize == 1
                        ? "indexModelList"
                        : "indexModelList" + comma + createOptionsClass;
            }
        }

        return parameter;
    }


    public String getParamForCreateIndexMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";
        String sessionBson = clientSessionClass + comma + bsonClass;

        if (!objectList.isEmpty()) {
            if (objectList.get(0) instanceof ClientSession) {
                // With options, the index name set on the IndexOptions is shown rather than the
                // type. Example: createIndex(keys, new IndexOptions().name("by_sku")) gives "Bson
                // , by_sku", and options without a name give "Bson , null".
                parameter = listParamSize == 2
                        ? sessionBson
                        : sessionBson + comma + ((IndexOptions) objectList.get(2)).getName();
            } else {
                parameter = listParamSize == 1
                        ? bsonClass
                        : bsonClass + comma + ((IndexOptions) objectList.get(1)).getName();
            }
        }

        return parameter;
    }


    /**
     * Example: countDocuments(session, filter) gives "ClientSession , Bson", and
     * countDocuments(filter, options) gives "Bson , CountOptions". A first argument that is
     * neither a session nor a Bson leaves the summary empty.
     */
    public String getParamForCountMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";

        String sessionBson = clientSessionClass + comma + bsonClass;
        BulkWriteOptions.class.getSimpleName();

        if (!objectList.isEmpty()) {
            if (objectList.get(0) instanceof ClientSession) {
                switch (listParamSize){
                    case 0:
                        break;
                    case 1:
                        parameter = clientSessionClass;
                        break;
                    case 2:
                        parameter = sessionBson ;
                        break;
                    case 3:
                        parameter = sessionBson + comma + CountOptions.class.getSimpleName();
                        break;
                    default:
                        parameter=threeDots;
                }
            } else if (objectList.get(0) instanceof Bson) {
                switch (listParamSize){
                    case 0:
                        break;
                    case 1:
                        parameter = bsonClass ;
                        break;
                    case 2:
                        parameter = bsonClass + comma + CountOptions.class.getSimpleName();
                        break;
                    default:
                        parameter=threeDots;
                }
            }
        }
        return parameter;
    }


    /**
     * Reads objectList.size(), which equals listParamSize as passed by getParameter. Example:
     * aggregate(pipeline, Document.class) gives "pipeline , resultClass"; any session-led count
     * other than two adds the result class.
     */
    public String getParamForAggregateMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";

        String pipeline = "pipeline";
        String resultClass = "resultClass";
        String sessionPipeline = clientSessionClass + comma + pipeline;

        if (!objectList.isEmpty()) {
            if (objectList.get(0) instanceof ClientSession) {
                parameter = objectList.size() == 2
                        ? sessionPipeline
                        : sessionPipeline + comma + resultClass;
            } else {
                parameter = objectList.size() == 1
                        ? pipeline
                        : pipeline + comma + resultClass;
            }
        }

        return parameter;
    }


    /**
     * The write request list is never read; "request" stands in for it. One argument (or two after
     * a session) means no options, and any other count adds BulkWriteOptions.
     */
    public String getParamForBulkWriteMethod(List<Object> objectList, int listParamSize) {
        String parameter = "";

        String sessionRequest = clientSessionClass + comma + "request";
        String bulkWriteOptionsClass = BulkWriteOptions.class.getSimpleName();

        if (!objectList.isEmpty()) {
            if (objectList.get(0) instanceof ClientSession) {
                parameter = listParamSize == 2
                        ? sessionRequest
                        : sessionRequest + comma + bulkWriteOptionsClass;
            } else {
                parameter = listParamSize == 1
                        ? "request"
                        : "request" + comma + bulkWriteOptionsClass;
            }
        }
        return parameter;
    }
}
