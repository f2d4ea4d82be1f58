/*
 * Models a MongoDB collection as a Liquibase database object whose values all live in the
 * attribute map of AbstractDatabaseObject, under the keys name, catalog, options and
 * changeStreamPreAndPostImages. The catalog is its sole container, there is no schema, and each
 * setter returns this so calls can be chained.
 */
package com.ralvizo.ext.structure;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;

/**
 * A MongoDB collection, held by its catalog; options and changeStreamPreAndPostImages are the
 * server's values as JSON text.
 */
public class Collection extends AbstractDatabaseObject {

    @Override
    public DatabaseObject[] getContainingObjects() {
        // Only the catalog is given as container; when none is set the array holds a single null.
        return new DatabaseObject[]{getCatalog()};
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public Collection setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        // A collection is placed by its catalog alone, so it answers null for a schema.
        return null;
    }

    public Catalog getCatalog() {
        return getAttribute("catalog", Catalog.class);
    }

    public Collection setCatalog(Catalog catalog) {
        setAttribute("catalog", catalog);
        return this;
    }

    public Collection setOptions(String options) {
        setAttribute("options", options);
        return this;
    }

    public Collection setChangeStreamPreAndPostImages(String changeStreamPreAndPostImages) {
        setAttribute("changeStreamPreAndPostImages", changeStreamPreAndPostImages);
        return this;
    }
}
