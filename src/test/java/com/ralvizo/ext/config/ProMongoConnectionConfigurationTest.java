/*
 * Checks that the MongoDB connection settings are registered with Liquibase's configuration under
 * the liquibase.mongodb prefix, and that ProMongoConnectionConfiguration.ENVIRONMENT reads a value
 * set in a child scope.
 */
package com.ralvizo.ext.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import liquibase.Scope;
import liquibase.configuration.LiquibaseConfiguration;
import org.junit.jupiter.api.Test;

class ProMongoConnectionConfigurationTest {

    @Test
    void settingsAreKnownToTheHost() throws Exception {
        LiquibaseConfiguration configuration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        for (String key : List.of("authSource", "authenticationMechanism", "oidc.oidcApplicationIDURI", "oidc.environment", "oidc.oidcClientID")) {
            // The key is passed as the message, so a failure names the setting that has no
            // definition.
            assertNotNull(configuration.getRegisteredDefinition("liquibase.mongodb." + key), key);
        }
        // Scope.child makes the value visible only inside the lambda, so other tests never see it.
        Scope.child("liquibase.mongodb.oidc.environment", "azure",
                () -> assertEquals("azure", ProMongoConnectionConfiguration.ENVIRONMENT.getCurrentValue()));
    }
}
