/*
 * Tests the collection snapshot against an in-memory MongoDB server from the mongo-java-server
 * library. The first test creates two collections and opens liquibase-mongodb's MongoConnection.
 * It then checks that DatabaseFactory picks CommercialMongoLiquibaseDatabase, snapshots the shop
 * catalog, and reads the collections from the catalog, from the snapshot and from the listings the
 * generator leaves in scratch data. The second test checks stripDelegatedKeys on its own.
 */
package com.ralvizo.ext.snapshot.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ralvizo.ext.database.CommercialMongoLiquibaseDatabase;
import com.ralvizo.ext.structure.Collection;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.ext.mongodb.database.MongoClientDriver;
import liquibase.ext.mongodb.database.MongoConnection;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class CollectionSnapshotGeneratorMongoDBTest {

    @Test
    void snapshotsTheCollectionsOfACatalog() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        // bind returns the address the server listens on, and its port goes into the URL so that
        // both the client and the connection reach this server.
        InetSocketAddress address = server.bind();
        String url = "mongodb://localhost:" + address.getPort() + "/shop";
        try (MongoClient client = MongoClients.create(url)) {
            MongoDatabase shop = client.getDatabase("shop");
            shop.createCollection("orders");
            // With the default _id index, this gives orders two indexes against one for customers,
            // which is what the counts below expect.
            shop.getCollection("orders").createIndex(new Document("customer", 1));
            shop.createCollection("customers");

            // Behind the licence check: liquibase-mongodb's own connection on the stand-in server.
            MongoConnection connection = new MongoConnection();
            connection.open(url, new MongoClientDriver(), new Properties());
            // The factory picks by priority, and CommercialMongoLiquibaseDatabase adds one to its
            // parent's, so it wins for this connection.
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(connection);
            assertInstanceOf(CommercialMongoLiquibaseDatabase.class, database);

            // Only the catalog is requested; the collections appear because generators add them to
            // it during the snapshot.
            DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                    new DatabaseObject[]{new Catalog("shop")}, database, new SnapshotControl(database));

            Catalog catalog = snapshot.get(new Catalog("shop"));
            // Collections are checked twice: once as held by the catalog and once as all
            // Collection objects in the snapshot.
            assertEquals(Set.of("orders", "customers"), catalog.getDatabaseObjects(Collection.class).stream()
                    .map(Collection::getName).collect(Collectors.toSet()));
            assertEquals(Set.of("orders", "customers"), snapshot.get(Collection.class).stream()
                    .map(Collection::getName).collect(Collectors.toSet()));

            Map<String, Integer> indexCounts = new TreeMap<>();
            // The listings are read from scratch data under the key "All collections of shop", and
            // each one must carry an indexes list.
            for (Document listing : (List<Document>) snapshot.getScratchData("All collections of shop")) {
                indexCounts.put(listing.getString("name"), listing.getList("indexes", Document.class).size());
            }
            assertEquals(Map.of("customers", 1, "orders", 2), indexCounts);
            // The database is closed while the server is still up; the finally block stops the
            // server even when an assertion fails.
            database.close();
        } finally {
            server.shutdownNow();
        }
    }

    @Test
    void stripDelegatedKeysDropsValidatorKeysOnACopy() {
        Document options = new Document("capped", true).append("validator", new Document("a", 1))
                .append("validationLevel", "strict").append("size", 10).append("validationAction", "warn");
        // stripDelegatedKeys drops validator, validationLevel and validationAction and keeps the
        // other keys in their original order.
        Document stripped = CollectionSnapshotGeneratorMongoDB.stripDelegatedKeys(options);
        assertEquals(List.of("capped", "size"), List.copyOf(stripped.keySet()));
        // The input still holds its five keys, so the method works on a copy.
        assertEquals(5, options.size());
    }
}
