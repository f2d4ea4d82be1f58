package com.ralvizo.ext.database;

import liquibase.ext.mongodb.database.MongoLiquibaseDatabase;

/**
 * MongoDB database that the extension's snapshot generators serve; chosen over the base one for
 * MongoDB connections.
 */
public class CommercialMongoLiquibaseDatabase extends MongoLiquibaseDatabase {

    @Override
    public int getPriority() {
        // One above the base, so this class wins over MongoLiquibaseDatabase for the same
        // connection.
        return super.getPriority() + 1;
    }
}
