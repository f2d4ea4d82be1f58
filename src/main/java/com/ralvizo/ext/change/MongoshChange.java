package com.ralvizo.ext.change;

import liquibase.change.AbstractSQLChange;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;

/**
 * A mongosh script from a formatted mongodb changelog; the script is kept both as "mongo" and as
 * the SQL text of the change.
 */
@DatabaseChange(name = "mongo",
        description = "Runs a mongosh script against the database",
        priority = ChangeMetaData.PRIORITY_DEFAULT)
public class MongoshChange extends AbstractSQLChange {

    private String mongo;

    @DatabaseChangeProperty(description = "The mongosh script to run", requiredForDatabase = "all")
    public String getMongo() {
        return mongo;
    }

    /**
     * Only this field changes here; the SQL text that AbstractSQLChange runs is held apart, so
     * code that changes the script must set both.
     */
    public void setMongo(String mongo) {
        this.mongo = mongo;
    }

    @Override
    public String getConfirmationMessage() {
        return "Mongosh script ran";
    }
}
