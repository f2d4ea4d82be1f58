/*
 * Tests ProMongoConnection. It must outrank liquibase-mongodb's MongoConnection, refuse to open
 * without a licence, and rewrite the authSource and authMechanism query parameters of a URL from
 * the liquibase.mongodb settings. Each setting is applied through Scope.child, so it holds only
 * inside its lambda.
 */
package com.ralvizo.ext.mongodb.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import liquibase.Scope;
import liquibase.database.DatabaseFactory;
import liquibase.exception.DatabaseException;
import liquibase.ext.mongodb.database.MongoConnection;
import liquibase.resource.ClassLoaderResourceAccessor;
import org.junit.jupiter.api.Test;

class ProMongoConnectionTest {

    private static final String MECHANISM = "liquibase.mongodb.authenticationMechanism";
    private static final String AUTH_SOURCE = "liquibase.mongodb.authSource";

    /**
     * Opens the shop URL through DatabaseFactory with no user, password or driver, and returns the
     * message of the DatabaseException this must throw; the callers expect a licence refusal
     * there, not a network error.
     */
    private static String openFailure() {
        return assertThrows(DatabaseException.class, () -> DatabaseFactory.getInstance().openDatabase(
                "mongodb://localhost:27017/shop", null, null, null, new ClassLoaderResourceAccessor())).getMessage();
    }

    @Test
    void openIsRefusedWithoutLicence() throws Exception {
        // Wins over liquibase-mongodb's connection for mongodb:// URLs whatever the classpath order.
        assertTrue(new ProMongoConnection().getPriority() > new MongoConnection().getPriority());
        // With the default mechanism, the refusal names the commercial extension as a whole.
        assertTrue(openFailure().contains("Failed to open connection: Using 'MongoDB Commercial Extension' requires a valid"));
        // Choosing mongodb-oidc as the mechanism makes the refusal name the OIDC feature instead.
        Scope.child(MECHANISM, "mongodb-oidc",
                () -> assertTrue(openFailure().contains("Using 'MongoDB OIDC Authentication' requires a valid")));
    }

    @Test
    void resolveAuthSource() throws Exception {
        ProMongoConnection connection = new ProMongoConnection();
        String url = "mongodb://localhost/shop";
        // With no authSource setting, the URL comes back unchanged.
        assertEquals(url, connection.resolveAuthSource(url));
        Scope.child(AUTH_SOURCE, "$external", () -> {
            // The value is URL-encoded, so $ becomes %24, and a URL with no query string gets one
            // started with a question mark.
            assertEquals(url + "?authSource=%24external", connection.resolveAuthSource(url));
            // An existing query string gets the parameter appended after an ampersand.
            assertEquals(url + "?ssl=true&authSource=%24external", connection.resolveAuthSource(url + "?ssl=true"));
            // A parameter that already has the wanted value is left as it is, not added twice.
            assertEquals(url + "?authSource=%24external&ssl=true", connection.resolveAuthSource(url + "?authSource=%24external&ssl=true"));
            // A different authSource already in the URL is replaced in place and keeps its
            // position before ssl; for example, admin becomes %24external.
            assertEquals(url + "?authSource=%24external&ssl=true", connection.resolveAuthSource(url + "?authSource=admin&ssl=true"));
        });
    }

    @Test
    void resolveAuthMechanism() throws Exception {
        ProMongoConnection connection = new ProMongoConnection();
        String url = "mongodb://localhost/shop";
        assertEquals(url, connection.resolveAuthMechanism(url));
        Scope.child(MECHANISM, "PLAIN", () -> {
            // authMechanism follows the same rules: it is appended after ? or &, kept when equal,
            // and replaced in place when different (GSSAPI becomes PLAIN).
            assertEquals(url + "?authMechanism=PLAIN", connection.resolveAuthMechanism(url));
            assertEquals(url + "?ssl=true&authMechanism=PLAIN", connection.resolveAuthMechanism(url + "?ssl=true"));
            assertEquals(url + "?authMechanism=PLAIN", connection.resolveAuthMechanism(url + "?authMechanism=PLAIN"));
            assertEquals(url + "?authMechanism=PLAIN&ssl=true", connection.resolveAuthMechanism(url + "?authMechanism=GSSAPI&ssl=true"));
        });
        // An unknown mechanism name makes resolveAuthMechanism throw DatabaseException instead of
        // writing it into the URL.
        Scope.child(MECHANISM, "NOPE", () -> assertThrows(DatabaseException.class, () -> connection.resolveAuthMechanism(url)));
    }
}
