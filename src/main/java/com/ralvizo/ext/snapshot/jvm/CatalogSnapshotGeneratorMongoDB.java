package com.ralvizo.ext.snapshot.jvm;

import liquibase.exception.DatabaseException;
import liquibase.nosql.snapshot.NoSqlSnapshotGenerator;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.CatalogSnapshotGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;

/**
 * Snapshots the Catalog of a MongoDB database as the connection's database, in place of the core
 * generator, which reads JDBC metadata.
 */
public class CatalogSnapshotGeneratorMongoDB extends AbstractMongoDbSnapshotGenerator {

    public CatalogSnapshotGeneratorMongoDB() {
        super(Catalog.class, new Class[0]);
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // The connection's catalog names the one catalog this snapshot can return.
        String name = snapshot.getDatabase().getConnection().getCatalog();
        // Only the connection's database can be seen; another name does not exist here.
        if (example.getName() != null && !example.getName().equals(name)) {
            return null;
        }
        // A null example name also ends here, so the catalog always takes the connection's name
        // and is marked default.
        return new Catalog(name).setDefault(true);
    }

    /**
     * Empty because a catalog is attached to no other object.
     */
    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) {
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // The core CatalogSnapshotGenerator reads JDBC metadata, so it is replaced too.
        // NoSqlSnapshotGenerator must stay listed because this overrides the base list.
        return new Class[]{NoSqlSnapshotGenerator.class, CatalogSnapshotGenerator.class};
    }
}
