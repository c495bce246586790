package host.messaging;

import org.bson.Document;
import org.brilalio.probe.Trace;

import com.mongodb.ReadConcern;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * An application on MongoDB, here an in-process server speaking its wire protocol on loopback.
 */
public class MongoApp {

    @Trace("stock-update")
    public void updateStock(MongoClient client) {
        MongoClients.create("mongodb://clerk:s3cret@127.0.0.1:1").close();
        MongoCollection<Document> items = client.getDatabase("shop").getCollection("items");
        items.insertOne(new Document("_id", 1).append("name", "book").append("stock", 3));
        items.insertOne(new Document("name", "pen").append("stock", 10));
        items.updateOne(Filters.eq("name", "pen"), new Document("$inc", new Document("stock", -1)));
        System.out.println("pens: " + items.find(Filters.eq("name", "pen")).first().get("stock"));
        System.out.println("items: " + items.withWriteConcern(WriteConcern.W1).withReadConcern(ReadConcern.DEFAULT).countDocuments());
        try {
            items.insertOne(new Document("_id", 1).append("name", "same id"));
        } catch (RuntimeException e) {
            System.out.println("refused: " + e.getClass().getSimpleName());
        }
    }

    public static void main(String[] args) throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
        new MongoApp().updateStock(client);
        client.close();
        server.shutdown();
    }
}
