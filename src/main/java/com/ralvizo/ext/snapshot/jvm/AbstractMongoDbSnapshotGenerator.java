package com.ralvizo.ext.snapshot.jvm;

import com.ralvizo.ext.database.CommercialMongoLiquibaseDatabase;

import liquibase.database.Database;
import liquibase.nosql.snapshot.NoSqlSnapshotGenerator;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.structure.DatabaseObject;

import org.bson.Document;

/**
 * Base of the MongoDB snapshot generators; for a CommercialMongoLiquibaseDatabase they take the
 * place of liquibase-mongodb's NoSqlSnapshotGenerator, which refuses every snapshot.
 */
public abstract class AbstractMongoDbSnapshotGenerator extends JdbcSnapshotGenerator {

    protected AbstractMongoDbSnapshotGenerator(Class<? extends DatabaseObject> defaultFor, Class<? extends DatabaseObject>[] addsTo) {
        super(defaultFor, addsTo);
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Any other database, the base MongoLiquibaseDatabase included, gets PRIORITY_NONE, so
        // these generators never run outside this extension's database.
        if (database instanceof CommercialMongoLiquibaseDatabase) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // A subclass that replaces a core generator as well must keep NoSqlSnapshotGenerator in
        // its own list.
        return new Class[]{NoSqlSnapshotGenerator.class};
    }

    /**
     * The JSON text of a BSON value, e.g. {"enabled": true} for a document.
     */
    protected String objectAsString(Object value) {
        // Values other than documents go through String.valueOf, so null gives "null".
        return value instanceof Document ? ((Document) value).toJson() : String.valueOf(value);
    }
}
