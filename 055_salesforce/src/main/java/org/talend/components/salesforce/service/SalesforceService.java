/*
 * Opens partner API connections and derives record schemas from module descriptions or from a SOQL
 * select list. connect turns an SFConnectionConfig into a ConnectorConfig (timeouts, compression,
 * proxy) and then either sends a user name plus password-and-key login or first fetches a session
 * through jwtToken. Both schema paths describe modules through one per-call cache map and map each
 * field with entry. The SOQL path parses the query with the SOQL pattern, cuts the select list
 * with splitTopLevel, and follows dotted paths through find. Every failure reaches the caller as a
 * ComponentException whose text comes from the injected Messages and describe(Exception).
 */
package org.talend.components.salesforce.service;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.salesforce.commons.ConnectionHolder;
import org.talend.components.salesforce.datastore.AuthenticationType;
import org.talend.components.salesforce.datastore.BasicConnectionProperties;
import org.talend.components.salesforce.datastore.JWTAuthenticationProperties;
import org.talend.components.salesforce.datastore.SFConnectionConfig;
import org.talend.components.salesforce.datastore.SalesforceSSLProperties;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Signs in to the SOAP partner API (Basic: login call; OAuth: JWT bearer flow at the endpoint's /token) and turns
 * module descriptions into record schemas.
 */
@Slf4j
@Service
public class SalesforceService {

    /**
     * The flags make the match case-insensitive and let '.' span lines. Group 1 is the select
     * list, taken lazily up to the first " from " outside brackets, with brackets nested up to two
     * levels; group 2 is the module. For "SELECT Name, (SELECT LastName FROM Contacts) FROM
     * Account", group 1 is "Name, (SELECT LastName FROM Contacts)" and group 2 is "Account",
     * because the inner FROM sits inside a bracketed unit.
     */
    private static final Pattern SOQL = Pattern
            .compile("(?is)^\\s*select\\s+((?:[^()]|\\((?:[^()]|\\([^()]*\\))*\\))+?)\\s+from\\s+([A-Za-z0-9_]+).*$");

    /**
     * Source of every user-facing error text this class throws.
     */
    @Service
    private Messages messages;

    /**
     * Configures the connector first and authenticates last, so timeouts, proxy and SSL settings
     * also apply to the login or token call.
     */
    public ConnectionHolder connect(final SFConnectionConfig config) {
        final ConnectorConfig connector = new ConnectorConfig();
        final String endpoint = config.getEndpointConfig().getEndpoint();
        // A single timeout value sets both the connect limit and the read limit; without it the
        // connector's defaults stay.
        if (config.getTimeout() != null) {
            connector.setConnectionTimeout(config.getTimeout());
            connector.setReadTimeout(config.getTimeout());
        }
        connector.setCompression(config.isNeedCompression());
        connector.setUseChunkedPost(config.isHttpChunked());
        final Proxy proxy = proxy(config);
        // Proxy credentials are copied only when a proxy is in use. jwtToken reads them back from
        // the connector to build its Proxy-Authorization header.
        if (proxy != Proxy.NO_PROXY) {
            connector.setProxy(proxy);
            connector.setProxyUsername(config.getProxyProperties().getUserName());
            connector.setProxyPassword(config.getProxyProperties().getPassword());
        }
        try {
            // Only Basic sends a user name and password; every other auth type takes the JWT
            // branch.
            if (config.getAuthType() == AuthenticationType.Basic) {
                final SalesforceSSLProperties ssl = config.getSslProperties();
                // The client certificate context is used only for Basic, and only when mutual auth
                // is on and a key store path is given.
                if (ssl != null && ssl.isMutualAuth() && ssl.getKeyStorePath() != null) {
                    connector.setSslContext(mutualAuthContext(ssl));
                }
                final BasicConnectionProperties basic = config.getBasicConnection();
                if (basic == null) {
                    throw new ComponentException(messages.loginFailed("no user name"));
                }
                connector.setAuthEndpoint(endpoint);
                connector.setUsername(basic.getUserName());
                // The password sent is the password followed by the security key, for example "pw"
                // + "TOKEN" = "pwTOKEN"; a missing part counts as "".
                connector.setPassword(nullToEmpty(basic.getPassword()) + nullToEmpty(basic.getSecurityKey()));
            } else {
                final JsonObject token = jwtToken(endpoint, config.getJwtAuthProperties(), connector);
                // With a session id and an instance-specific service endpoint set, the connection
                // skips the login call and talks to the instance at the configured API version.
                connector.setSessionId(token.getString("access_token"));
                connector.setServiceEndpoint(token.getString("instance_url") + "/services/Soap/u/" + config.getApiVersion());
            }
            // For Basic, the partner library logs in while building the connection, so bad
            // credentials fail here as a ConnectionException.
            final PartnerConnection connection = new PartnerConnection(connector);
            if (config.getClientId() != null && !config.getClientId().isEmpty()) {
                // The client id goes out as a call option on each request; it is set only when it
                // is non-empty.
                connection.setCallOptions(config.getClientId(), null);
            }
            return new ConnectionHolder(connection);
        } catch (final ConnectionException | IOException | GeneralSecurityException e) {
            throw new ComponentException(messages.loginFailed(describe(e)));
        }
    }

    public Schema guessSchemaFromModule(final SFConnectionConfig config, final String module, final RecordBuilderFactory factory) {
        // Opens a fresh connection for each call and then describes the module through it.
        return guessSchemaFromModule(connect(config).getConnection(), module, factory);
    }

    /**
     * Makes a single describe call with a throwaway cache and adds one entry per field, in the
     * order the description lists them, named exactly as the field.
     */
    public Schema guessSchemaFromModule(final PartnerConnection connection, final String module, final RecordBuilderFactory factory) {
        final Schema.Builder builder = factory.newSchemaBuilder(Schema.Type.RECORD);
        for (final Field field : describe(connection, module, new HashMap<>()).getFields()) {
            builder.withEntry(entry(field, field.getName(), factory));
        }
        return builder.build();
    }

    /**
     * The schema of a query's result: each selected field typed by the module's description; a field of a related
     * record ({@code Account.Name}) is followed through the relationship and named with '_' ({@code Account_Name});
     * other expressions (functions, sub-queries) give a STRING column named by their alias.
     */
    public Schema guessSchemaFromSOQL(final SFConnectionConfig config, final String soql, final RecordBuilderFactory factory) {
        // A null query is matched as "", which fails and reports a missing module without any
        // network call.
        final Matcher matcher = SOQL.matcher(soql == null ? "" : soql.trim());
        if (!matcher.matches()) {
            throw new ComponentException(messages.noModuleInQuery(soql));
        }
        // The connection is opened only after the query has parsed.
        final PartnerConnection connection = connect(config).getConnection();
        // Shared by all select items, so a module reached twice, such as Account through two
        // paths, is described once.
        final Map<String, DescribeSObjectResult> described = new HashMap<>();
        final Schema.Builder builder = factory.newSchemaBuilder(Schema.Type.RECORD);
        // Counts every bracketed item, aliased or not. In "COUNT(Id) total, MAX(x)" the second
        // item is named "expr1".
        int expressions = 0;
        for (final String item : splitTopLevel(matcher.group(1))) {
            if (item.contains("(")) {
                final String[] words = item.split("\\s+");
                // The last word is used as the alias unless it holds ")". "COUNT(Id) total" gives
                // "total"; "(SELECT LastName FROM Contacts)" ends in "Contacts)" and gives
                // "expr0".
                final String name = words.length > 1 && !words[words.length - 1].contains(")") ? words[words.length - 1]
                        : "expr" + expressions;
                expressions++;
                builder.withEntry(factory.newEntryBuilder().withName(name).withType(Schema.Type.STRING).withNullable(true).build());
                continue;
            }
            // For "Account.AnnualRevenue" on Contact: step 0 finds relationship "Account" on
            // Contact and moves to its first referenced module; step 1 finds field "AnnualRevenue"
            // there.
            final String[] path = item.split("\\.");
            String module = matcher.group(2);
            Field field = null;
            for (int i = 0; i < path.length; i++) {
                final DescribeSObjectResult description = describe(connection, module, described);
                // Every segment but the last is matched as a relationship name; the last is
                // matched as a field name.
                field = find(description, path[i], i < path.length - 1);
                if (field == null) {
                    break;
                }
                if (i < path.length - 1) {
                    // Only the first reference target is followed, even for relationships that
                    // point at several modules.
                    module = field.getReferenceTo()[0];
                }
            }
            final String name = String.join("_", path);
            // If any segment is not found, the column falls back to a nullable STRING under the
            // joined name, such as "Account_AnnualRevenue".
            builder.withEntry(field == null
                    ? factory.newEntryBuilder().withName(name).withType(Schema.Type.STRING).withNullable(true).build()
                    : entry(field, name, factory));
        }
        return builder.build();
    }

    /**
     * Compares names without regard to case and returns the first field that matches, or null.
     */
    private static Field find(final DescribeSObjectResult description, final String name, final boolean relationship) {
        for (final Field field : description.getFields()) {
            final String candidate = relationship ? field.getRelationshipName() : field.getName();
            // In relationship mode the field must also have at least one reference target. This
            // keeps getReferenceTo()[0] in the SOQL walk from indexing an empty array.
            if (name.equalsIgnoreCase(candidate) && (!relationship || field.getReferenceTo().length > 0)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Splits only on commas at bracket depth 0 and trims each piece: "a, f(b, c) x" gives ["a",
     * "f(b, c) x"]. The text after the last comma is always added.
     */
    private static List<String> splitTopLevel(final String list) {
        final List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            final char c = list.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                items.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(list.substring(start).trim());
        return items;
    }

    private DescribeSObjectResult describe(final PartnerConnection connection, final String module,
            final Map<String, DescribeSObjectResult> described) {
        // The cache key is the module string as written, so "account" and "Account" are described
        // separately.
        final DescribeSObjectResult known = described.get(module);
        if (known != null) {
            return known;
        }
        try {
            final DescribeSObjectResult result = connection.describeSObject(module);
            described.put(module, result);
            return result;
        } catch (final ConnectionException e) {
            // The message names the module whose describe call failed.
            throw new ComponentException(messages.describeFailed(module, describe(e)));
        }
    }

    /** The record schema entry of a module field. */
    private static Schema.Entry entry(final Field field, final String name, final RecordBuilderFactory factory) {
        // Nullability comes from the field's nillable flag. Size, scale and pattern go into string
        // properties.
        final Schema.Entry.Builder entry = factory.newEntryBuilder().withName(name).withNullable(field.isNillable());
        switch (field.getType()) {
        case _boolean:
            entry.withType(Schema.Type.BOOLEAN);
            break;
        case _int:
            // Integer types carry their digit count as "field.size".
            entry.withType(Schema.Type.INT).withProp("field.size", String.valueOf(field.getDigits()));
            break;
        case _long:
            entry.withType(Schema.Type.LONG).withProp("field.size", String.valueOf(field.getDigits()));
            break;
        case _double:
        case currency:
        case percent:
            // Double, currency and percent all become DOUBLE, with precision as the size and scale
            // as the scale.
            entry.withType(Schema.Type.DOUBLE).withProp("field.size", String.valueOf(field.getPrecision()))
                    .withProp("field.scale", String.valueOf(field.getScale()));
            break;
        case date:
            entry.withType(Schema.Type.DATETIME).withProp("field.pattern", "yyyy-MM-dd");
            break;
        case datetime:
            // The pattern prints milliseconds as a literal ".000Z", so real sub-second values are
            // not written.
            entry.withType(Schema.Type.DATETIME).withProp("field.pattern", "yyyy-MM-dd'T'HH:mm:ss'.000Z'");
            break;
        case time:
            // Time stays a STRING, and only the pattern describes its shape.
            entry.withType(Schema.Type.STRING).withProp("field.pattern", "HH:mm:ss.SSS'Z'");
            break;
        case base64:
            entry.withType(Schema.Type.BYTES);
            break;
        default:
            // Every other field type, ids and references included, becomes a STRING sized by the
            // field length.
            entry.withType(Schema.Type.STRING).withProp("field.size", String.valueOf(field.getLength()));
            break;
        }
        return entry.build();
    }

    private static Proxy proxy(final SFConnectionConfig config) {
        // No proxy is used when the flag is off, when the properties are absent, or when the host
        // is null; the port is taken as given.
        if (!config.isUseProxy() || config.getProxyProperties() == null || config.getProxyProperties().getHost() == null) {
            return Proxy.NO_PROXY;
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(config.getProxyProperties().getHost(), config.getProxyProperties().getPort()));
    }

    private static SSLContext mutualAuthContext(final SalesforceSSLProperties ssl) throws IOException, GeneralSecurityException {
        // A null store password becomes an empty one. The same password unlocks both the store and
        // its keys.
        final char[] password = nullToEmpty(ssl.getKeyStorePwd()).toCharArray();
        // Reads the file and detects the key store type from its contents.
        final KeyStore keyStore = KeyStore.getInstance(new File(ssl.getKeyStorePath()), password);
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        final SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source leave the platform defaults in place; only the
        // client key material is supplied.
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * JWT bearer flow: an RS256-signed assertion (iss, sub, aud, exp) exchanged at {endpoint}/token for a session, through the
     * connector's proxy and with its proxy credentials.
     */
    private JsonObject jwtToken(final String endpoint, final JWTAuthenticationProperties jwt, final ConnectorConfig connector)
            throws IOException, GeneralSecurityException {
        // A missing JWT block or key store path fails before any file or network access.
        if (jwt == null || jwt.getKeyStore() == null) {
            throw new ComponentException(messages.loginFailed("no JWT key store"));
        }
        final char[] password = nullToEmpty(jwt.getKeyStorePassword()).toCharArray();
        final KeyStore keyStore = KeyStore.getInstance(new File(jwt.getKeyStore()), password);
        // getKey returns null for an unknown alias, which the check below turns into a login
        // error.
        final PrivateKey key = (PrivateKey) keyStore.getKey(jwt.getCertificateAlias(), password);
        if (key == null) {
            throw new ComponentException(messages.loginFailed("no key " + jwt.getCertificateAlias() + " in " + jwt.getKeyStore()));
        }
        // JWT segments use URL-safe base64 without '=' padding.
        final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // exp is the current epoch second plus the configured expiration, for example 1000000 +
        // 300 = 1000300. Missing iss, sub or aud are sent as "".
        final String claims = Json.createObjectBuilder().add("iss", nullToEmpty(jwt.getIssuer())).add("sub", nullToEmpty(jwt.getSubject()))
                .add("aud", nullToEmpty(jwt.getAudience())).add("exp", System.currentTimeMillis() / 1000 + jwt.getExpirationTime()).build()
                .toString();
        final String unsigned = base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + '.'
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(unsigned.getBytes(StandardCharsets.UTF_8));
        final String assertion = unsigned + '.' + base64.encodeToString(signature.sign());
        // Only grant_type is URL-encoded. The assertion holds only URL-safe base64 characters and
        // dots, so it can be sent raw.
        final byte[] form = ("grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", StandardCharsets.UTF_8)
                + "&assertion=" + assertion).getBytes(StandardCharsets.UTF_8);

        final HttpURLConnection http = (HttpURLConnection) new URL(endpoint + "/token").openConnection(connector.getProxy());
        if (connector.getProxyUsername() != null) {
            // The proxy credentials are sent up front on the first request instead of waiting for
            // a 407 challenge.
            http.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (connector.getProxyUsername() + ':' + nullToEmpty(connector.getProxyPassword())).getBytes(StandardCharsets.UTF_8)));
        }
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Writing the form body sends the POST; the response code is read only after the stream is
        // closed.
        try (OutputStream out = http.getOutputStream()) {
            out.write(form);
        }
        final int status = http.getResponseCode();
        // Any status of 400 or above reads the error stream, which may be null, in which case the
        // body is "".
        try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
            final String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                // The failure message carries the HTTP status and the server's body text.
                throw new ComponentException(messages.loginFailed(status + " " + body));
            }
            // connect then reads access_token and instance_url from this object.
            return Json.createReader(new StringReader(body)).readObject();
        }
    }

    /**
     * Prefers the fault text of an API fault, then the exception message, then toString, so no
     * error text ends up as "null".
     */
    static String describe(final Exception e) {
        if (e instanceof ApiFault && ((ApiFault) e).getExceptionMessage() != null) {
            return ((ApiFault) e).getExceptionMessage();
        }
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static String nullToEmpty(final String value) {
        return value == null ? "" : value;
    }
}
