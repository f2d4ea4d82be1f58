/*
 * Declares the Liquibase settings that control how a MongoDB connection authenticates: the auth
 * mechanism, the auth source, and the OIDC environment, application ID URI and client ID. A static
 * block builds every definition from one builder rooted at the base prefix. Each full key is
 * therefore the base prefix, a dot and the short key name, the same shape getFullKey produces.
 * Callers read current values through the public definitions, while the nested class holds the raw
 * key names.
 */
package com.ralvizo.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;

public class ProMongoConnectionConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> OIDC_APPLICATION_ID_URI;
    public static final ConfigurationDefinition<String> AUTHENTICATION_MECHANISM;
    public static final ConfigurationDefinition<String> AUTH_SOURCE;
    public static final ConfigurationDefinition<String> ENVIRONMENT;
    public static final ConfigurationDefinition<String> OIDC_CLIENT_ID;


    static {
        // Every definition made from this builder gets the base prefix, so OIDC_CLIENT_ID resolves
        // to the key liquibase.mongodb.oidc.oidcClientID.
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.BASE);
        
        // The standard masking routine is attached here and to the client ID so these two values
        // are not printed in plain form when configuration is displayed; the other three settings
        // are shown as entered.
        OIDC_APPLICATION_ID_URI = builder.define(ConfigurationKeys.OIDC_APPLICATION_ID_URI, String.class)
            .setDescription("Application ID URI used for OIDC authentication in cloud providers (Azure, GCP, etc). Example: 'api://00000000-0000-0000-0000-000000000000' for Azure")
            .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
            .build();

        AUTHENTICATION_MECHANISM = builder.define(ConfigurationKeys.AUTHENTICATION_MECHANISM, String.class)
            .setDescription("Authentication mechanism for MongoDB (e.g. PLAIN, MONGODB-OIDC). See available options at: https://www.mongodb.com/docs/manual/reference/connection-string-options/#mongodb-urioption-urioption.authMechanism")
            .build();

        AUTH_SOURCE = builder.define(ConfigurationKeys.AUTH_SOURCE, String.class)
            .setDescription("Auth source for MongoDB (e.g. 'admin', '<your-custom-db>', '$external' - for LDAP, x.509, Kerberos, AWS, OIDC)." +
                            "See available options at: https://www.mongodb.com/docs/manual/reference/connection-string-options/#authentication-options")
            .build();

        ENVIRONMENT = builder.define(ConfigurationKeys.ENVIRONMENT, String.class)
            .setDescription("Cloud provider environment for OIDC authentication (e.g., azure, gcp)")
            .build();

        OIDC_CLIENT_ID = builder.define(ConfigurationKeys.OIDC_CLIENT_ID, String.class)
            .setDescription("Client ID of the User Assigned Identity for OIDC authentication")
            .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
            .build();
    }

    public static class ConfigurationKeys {
        public static final String BASE = "liquibase.mongodb";
        public static final String OIDC_APPLICATION_ID_URI = "oidc.oidcApplicationIDURI";
        public static final String AUTHENTICATION_MECHANISM = "authenticationMechanism";
        public static final String AUTH_SOURCE = "authSource";
        public static final String ENVIRONMENT = "oidc.environment";
        public static final String OIDC_CLIENT_ID = "oidc.oidcClientID";

        /**
         * Joins the prefix and a short name with a dot, e.g. authSource gives
         * liquibase.mongodb.authSource; the argument is not checked, so null yields
         * liquibase.mongodb.null.
         */
        public static String getFullKey(String keyName) {
            return BASE + "." + keyName;
        }
    }
}
