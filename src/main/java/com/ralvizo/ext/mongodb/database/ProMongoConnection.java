/*
 * Opens MongoDB connections for Liquibase, ranking just above the base MongoDB connection and
 * adding license checks and settings-driven authentication. open reads the mechanism and OIDC
 * settings, writes an app name into the driver properties, and runs the license check for either
 * the OIDC feature or the general feature. For MONGODB-OIDC it builds the client itself from the
 * URL and an OIDC credential. For any other mechanism it rewrites the URL so its authSource and
 * authMechanism query parameters match the configured values, then hands off to the parent's open.
 */
package com.ralvizo.ext.mongodb.database;

import com.ralvizo.ext.config.ProMongoConnectionConfiguration;
import com.mongodb.AuthenticationMechanism;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.client.MongoClients;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.sql.Driver;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.exception.DatabaseException;
import liquibase.ext.mongodb.database.MongoConnection;
import liquibase.ext.mongodb.statement.BsonUtils;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.Logger;

public class ProMongoConnection extends MongoConnection {
    private static final String OIDC_FEATURE_NAME = "MongoDB OIDC Authentication";
    private static final String FEATURE_NAME = "MongoDB Commercial Extension";

    /**
     * One above the parent's priority, so this class is chosen over the base MongoDB connection
     * when both accept a URL.
     */
    @Override
    public int getPriority() {
        // Above liquibase-mongodb's MongoConnection, which supports the same URLs.
        return super.getPriority() + 1;
    }

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        try {
            String authMechanism = ProMongoConnectionConfiguration.AUTHENTICATION_MECHANISM.getCurrentValue();
            String oidcApplicationIDURI = ProMongoConnectionConfiguration.OIDC_APPLICATION_ID_URI.getCurrentValue();
            String environment = ProMongoConnectionConfiguration.ENVIRONMENT.getCurrentValue();
            String oidcClientID = ProMongoConnectionConfiguration.OIDC_CLIENT_ID.getCurrentValue();
            
            // This mutates the caller's properties object, the same one later handed to the
            // parent's open in the non-OIDC branch, and it happens before the license check.
            driverProperties.put("appName", getAppName(driverProperties, LicenseServiceUtils.isProLicenseValid()));

            // The OIDC feature name is used only when the mechanism is MONGODB-OIDC in any letter
            // case; every other mechanism, including an unset one, is checked under the general
            // feature name.
            LicenseServiceUtils.checkProLicenseAndThrowException(new String[]{isOIDCAuthentication(authMechanism) ? OIDC_FEATURE_NAME : FEATURE_NAME});
            
            if (isOIDCAuthentication(authMechanism)) {
                validateOIDCParameters(oidcApplicationIDURI, environment);

                setConnectionString(new ConnectionString(url));
                String databaseName = getConnectionString().getDatabase();

                if (databaseName == null) {
                    throw new IllegalArgumentException("Database not specified in URL");
                }

                // The client ID is not validated, since validateOIDCParameters checks only the URI
                // and environment; those two become the ENVIRONMENT and TOKEN_RESOURCE mechanism
                // properties of the credential.
                MongoCredential credential = MongoCredential.createOidcCredential(oidcClientID)
                        .withMechanismProperty("ENVIRONMENT", environment)
                        .withMechanismProperty("TOKEN_RESOURCE", oidcApplicationIDURI);

                // URL options are applied first and the credential is set afterwards, so the OIDC
                // credential is the one the client uses.
                MongoClientSettings clientSettings = MongoClientSettings.builder()
                        .applyConnectionString(getConnectionString())
                        .credential(credential)
                        .build();

                setMongoClient(MongoClients.create(clientSettings));
                // The database handle gets the UUID codec registry from BsonUtils in place of the
                // client's default registry.
                setMongoDatabase(getMongoClient().getDatabase(databaseName).withCodecRegistry(BsonUtils.uuidCodecRegistry()));
                Scope.getCurrentScope().getLog(getClass()).info("Successfully established OIDC connection");
            } else {
                // authSource is resolved before authMechanism, and each step edits the URL only
                // when its setting is configured; with neither set, the URL reaches the parent
                // unchanged.
                super.open(resolveAuthMechanism(resolveAuthSource(url)), driverObject, driverProperties);
            }
        } catch (Exception e) {
            // Catching Exception also wraps the DatabaseExceptions thrown by validation, so
            // callers see them nested inside one carrying the Failed to open connection prefix.
            throw new DatabaseException("Failed to open connection: " + e.getMessage(), e);
        }
    }

    private boolean isOIDCAuthentication(String authMechanism) {
        // Compares against the driver's MONGODB-OIDC name ignoring case; a null setting gives
        // false, so an unset mechanism takes the URL-rewriting path.
        return AuthenticationMechanism.MONGODB_OIDC.getMechanismName().equalsIgnoreCase(authMechanism);
    }

    private void validateOIDCParameters(String oidcApplicationIDURI, String environment) throws DatabaseException {
        if (oidcApplicationIDURI == null || oidcApplicationIDURI.isEmpty()) {
            throw new DatabaseException("OIDC Application ID URI is required when using MONGODB-OIDC authentication");
        }
        // A null or blank environment fails this check too; only azure in any letter case is
        // accepted.
        if (!"azure".equalsIgnoreCase(environment)) {
            throw new DatabaseException("Environment must be 'azure' when using MONGODB-OIDC authentication");
        }
    }

    /**
     * From the existing URL, create a new one with the authSource param set.
     */
    protected String resolveAuthSource(String url) {
        Logger log = Scope.getCurrentScope().getLog(getClass());

        // Skip if AUTH_SOURCE is not set
        if (!ProMongoConnectionConfiguration.AUTH_SOURCE.getCurrentConfiguredValue().found()) {
            return url;
        }

        // Get and encode the authSource value
        String authSourceConfigValue = String.valueOf(ProMongoConnectionConfiguration.AUTH_SOURCE.getCurrentValue());
        // The encoded form goes into the URL while the raw value is used for comparison; encoding
        // also turns a dollar sign into %24, so a value such as $external cannot be read as a
        // group reference by replaceFirst below.
        String encodedAuthSource = URLEncoder.encode(authSourceConfigValue, GlobalConfiguration.FILE_ENCODING.getCurrentValue());
        
        // Regex to match query params in URL (name=value&|$)
        Pattern pattern = Pattern.compile("[?&]authSource=([^&]+)");
        Matcher matcher = pattern.matcher(url);
        
        // Only the first authSource parameter is examined, and its value is decoded before
        // comparing, so authSource=%24external counts as equal to a configured $external and the
        // URL is left as is.
        if (matcher.find()) {
            String authSourceFromUrl = matcher.group(1);
            if (decode(authSourceFromUrl)
                .equals(authSourceConfigValue)) {
                log.info(String.format(
                    "authSource query param is already set to '%s', no need to override it", 
                    authSourceConfigValue
                ));
            } else {
                // The lazy match below stops at the next ampersand or the end of the URL, and $1
                // puts that ampersand back; e.g. ?authSource=admin&ssl=true with $external
                // configured becomes ?authSource=%24external&ssl=true.
                log.warning(String.format(
                    "overriding authSource query param value from '%s' to '%s'", 
                    authSourceFromUrl,
                    authSourceConfigValue
                ));
                // Replace the query param value, but keep the authSource name
                url = url.replaceFirst("\\bauthSource=.*?(&|$)", "authSource=" + encodedAuthSource + "$1");
            }
        } else {
            // No authSource in the URL, append it.
            log.info(String.format("Adding authSource=%s to the URL", authSourceConfigValue));
            url += (url.contains("?") ? "&" : "?") + "authSource=" + encodedAuthSource;
        }
        return url;
    }

    protected String resolveAuthMechanism(String url) throws DatabaseException {
        Logger log = Scope.getCurrentScope().getLog(getClass());

        // Skip if AUTHENTICATION_MECHANISM is not set
        if (!ProMongoConnectionConfiguration.AUTHENTICATION_MECHANISM.getCurrentConfiguredValue().found()) {
            return url;
        }

        String authMechanismConfigValue = String.valueOf(ProMongoConnectionConfiguration.AUTHENTICATION_MECHANISM.getCurrentValue());
        try {
            // fromMechanismName throws IllegalArgumentException for a name the driver does not
            // know, so a bad setting fails here as a DatabaseException before the URL is touched.
            AuthenticationMechanism.fromMechanismName(authMechanismConfigValue);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException(e);
        }
        String encodedAuthMechanism = URLEncoder.encode(authMechanismConfigValue, GlobalConfiguration.FILE_ENCODING.getCurrentValue());

        // Regex to match query params in URL (name=value&|$)
        Pattern pattern = Pattern.compile("[?&]authMechanism=([^&]+)");
        Matcher matcher = pattern.matcher(url);
        
        // Overwrite the query param value if it doesn't match the config value
        if (matcher.find()) {
            String authMechanismFromUrl = matcher.group(1);
            // Unlike resolveAuthSource, the URL value is compared without decoding and with letter
            // case kept, so authMechanism=scram-sha-256 against a configured SCRAM-SHA-256 is
            // rewritten.
            if (authMechanismFromUrl.equals(authMechanismConfigValue)) {
                log.info(String.format("authMechanism query param is already set to %s, no need to override it", authMechanismConfigValue));
            } else {
                log.warning(String.format("overriding authMechanism query param value from %s to '%s'", authMechanismFromUrl, authMechanismConfigValue));
                // Same replacement rule as for authSource: the value up to the next ampersand or
                // the end is swapped, and $1 keeps the delimiter.
                url = url.replaceFirst("\\bauthMechanism=.*?(&|$)", "authMechanism=" + encodedAuthMechanism + "$1");
            }
        } else {
            log.info(String.format("Adding authMechanism=%s to the URL", authMechanismConfigValue));
            url += (url.contains("?") ? "&" : "?") + "authMechanism=" + encodedAuthMechanism;
        }
        return url;
    }


    private static String decode(String s) {
        // Uses the configured file encoding, the same charset used for encoding, so a plus sign
        // becomes a space and %24 becomes $.
        return URLDecoder.decode(s, GlobalConfiguration.FILE_ENCODING.getCurrentValue());
    }
}
