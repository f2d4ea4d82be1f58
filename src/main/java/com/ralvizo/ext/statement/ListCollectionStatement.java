/*
 * Runs listCollections on the connection's MongoDB database and returns every document it yields,
 * unfiltered. Callers therefore get name, type, options and info together, through
 * liquibase-mongodb's list-query interface for NoSQL statements.
 */
package com.ralvizo.ext.statement;

import java.util.ArrayList;
import java.util.List;

import liquibase.ext.mongodb.database.MongoLiquibaseDatabase;
import liquibase.ext.mongodb.statement.AbstractMongoStatement;
import liquibase.nosql.statement.NoSqlQueryForListStatement;

import org.bson.Document;

/**
 * Lists the whole listCollections documents (name, type, options, info) of the database.
 */
public class ListCollectionStatement extends AbstractMongoStatement
        implements NoSqlQueryForListStatement<MongoLiquibaseDatabase, Document> {

    public static final String COMMAND_NAME = "getCollectionInfos";

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    public List<Document> queryForList(MongoLiquibaseDatabase database) {
        // into iterates the driver's cursor to its end and fills the fresh ArrayList it was given,
        // so a database without collections gives an empty list, not null.
        return database.getMongoDatabase().listCollections().into(new ArrayList<>());
    }
}
