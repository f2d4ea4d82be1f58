/*
 * Builds Liquibase snapshot entries for the collections of a MongoDB catalog, and only for a
 * CommercialMongoLiquibaseDatabase, since any other database gets PRIORITY_NONE. When the snapshot
 * reaches a Catalog, addTo runs a ListCollectionStatement through the executor, stores every
 * returned definition as scratch data, then drops system.* names and views. For each remaining
 * collection it fetches the indexes from the driver, appends them to that definition, and adds a
 * Collection holding the catalog, the name, the options without validator keys, and any change
 * stream image setting. snapshotObject only returns a named Collection example unchanged.
 */
package com.ralvizo.ext.snapshot.jvm;

import com.ralvizo.ext.database.CommercialMongoLiquibaseDatabase;
import com.ralvizo.ext.statement.ListCollectionStatement;
import com.ralvizo.ext.structure.Collection;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.ext.mongodb.database.MongoLiquibaseDatabase;
import liquibase.nosql.executor.NoSqlExecutor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;

import org.apache.commons.lang3.ObjectUtils;
import org.bson.Document;

/**
 * Takes a snapshot of the collections of a MongoDB catalog.
 * */
public class CollectionSnapshotGeneratorMongoDB extends AbstractMongoDbSnapshotGenerator {

    /**
     * Option keys that are handled by dedicated attributes and are therefore left out of the
     * raw options of a snapshotted collection.
     */
    private static final Set<String> OPTIONS_KEYS_HANDLED_ELSEWHERE = Set.of("validator", "validationLevel", "validationAction");

    public CollectionSnapshotGeneratorMongoDB() {
        // Collections are found only as children of a Catalog, which is why addTo expects a
        // Catalog as the found object.
        super(Collection.class, new Class[]{Catalog.class});
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Any other database gets PRIORITY_NONE, so this generator is never chosen for it.
        if (database instanceof CommercialMongoLiquibaseDatabase){
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // A named Collection example is returned as-is; anything else ends the lookup with a
        // DatabaseException.
        if ( ObjectUtils.allNotNull(example, example.getName()) && example instanceof Collection){
            return example;
        }
        throw new DatabaseException("Unexpected example of type " + (example == null?"null":example.getClass().getSimpleName()));
    }

    //foundObject example should be catalog
    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        //if snapshot control is not on collection, go no farther
        if (!snapshot.getSnapshotControl().shouldInclude(Collection.class)) {
            return;
        }

        if(foundObject instanceof Catalog){
            Database database = snapshot.getDatabase();

            if (database instanceof CommercialMongoLiquibaseDatabase){
                MongoLiquibaseDatabase mongoDatabase = (MongoLiquibaseDatabase) database;

                Catalog catalog = (Catalog) foundObject;

                try {
                    // The executor registered under "jdbc" for this database is cast to
                    // NoSqlExecutor, so queryForList can run the Mongo statement.
                    NoSqlExecutor executor = (NoSqlExecutor) Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
                    ListCollectionStatement statement = new ListCollectionStatement();

                    // Results that are not Document instances are dropped here rather than failing
                    // the cast later.
                    List<Document> collectionDefinitions = executor.queryForList(statement, Document.class)
                            .stream()
                            .filter(Document.class::isInstance)
                            .map(val -> (Document) val)
                            .collect(Collectors.toList());

                    // The scratch list holds the same Document objects that are filtered below, so
                    // the indexes appended later also show up in it for each kept collection.
                    snapshot.setScratchData("All collections of " + catalog.getName(), collectionDefinitions);

                    // skip "system." collections and views (type: "view")
                    List<Document> filteredCollections = collectionDefinitions.stream()
                            .filter(doc -> {
                                String name = doc.getString("name");
                                Object type = doc.get("type");
                                // A definition without a "type" field is kept; one whose type
                                // reads "view" is skipped, as is any nameless entry.
                                return name != null && !name.startsWith("system.") && (type == null || !"view".equals(type.toString()));
                            })
                            .collect(Collectors.toList());

                    for (Document doc : filteredCollections) {
                        String name = doc.getString("name");
                        // Lookup uses the untrimmed name, which must match the server's name
                        // exactly; only the snapshot name below is trimmed.
                        MongoCollection<Document> collection = mongoDatabase.getMongoDatabase().getCollection(name);
                        List<Document> indexes = collection.listIndexes().into(new ArrayList<>());
                        doc.append("indexes", indexes);

                        Collection collectionExample = new Collection();
                        collectionExample.setName(doc.get("name", String.class).trim());
                        collectionExample.setCatalog(catalog);

                        Document options = doc.get("options", Document.class);
                        // Example: options {capped: true, validator: {...}, validationLevel:
                        // "strict"} become "capped" only; if just validation keys are present, the
                        // filtered document is empty and no options string is set.
                        if (options != null && !options.isEmpty()) {
                            Document filteredOptions = stripDelegatedKeys(options);
                            if (!filteredOptions.isEmpty()) {
                                collectionExample.setOptions(objectAsString(filteredOptions));
                            }
                            // changeStreamPreAndPostImages is also kept as an attribute of its own
                            Object changeStreamImages = options.get("changeStreamPreAndPostImages");
                            if (changeStreamImages != null) {
                                collectionExample.setChangeStreamPreAndPostImages(objectAsString(changeStreamImages));
                            }
                        }


                        catalog.addDatabaseObject(collectionExample);
                        collectionExample.setCatalog(catalog);
                    }
                } catch (DatabaseException e) {
                    // Any DatabaseException from the query or the lookups surfaces wrapped in a
                    // new DatabaseException.
                    throw new DatabaseException(e);
                }
            }
        }
    }

    /**
     * Return a copy of {@code options} with the keys handled by dedicated attributes/changes
     * (validator, validationLevel, validationAction) removed - preserving insertion order. Mutation of the
     * returned document does NOT affect the caller's document.
     */
    static Document stripDelegatedKeys(Document options) {
        // LinkedHashMap keeps the key order of the source options, so the string built from the
        // result lists keys as the server returned them.
        Map<String, Object> filtered = new LinkedHashMap<>(options.size());
        for (Map.Entry<String, Object> entry : options.entrySet()) {
            if (!OPTIONS_KEYS_HANDLED_ELSEWHERE.contains(entry.getKey())) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return new Document(filtered);
    }


}
