package org.talend.components.neo4j.service;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.neo4j.driver.AuthToken;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;
import org.neo4j.driver.SessionConfig;
import org.talend.components.neo4j.datastore.Neo4jConnection;
import org.talend.sdk.component.api.service.Service;

@Service
public class Neo4jService {

    /** A Cypher parameter: $name. */
    private static final Pattern PARAMETER = Pattern.compile("\\$(\\w+)");

    /** A driver for the connection's URI; basic authentication when a user name is given, else none. */
    public Driver getDriver(final Neo4jConnection connection) {
        final String user = connection.getUsername();
        // An empty user name means no authentication, and the password is then ignored; a user
        // with a null password sends an empty one.
        final AuthToken auth = user == null || user.isEmpty() ? AuthTokens.none()
                : AuthTokens.basic(user, connection.getPassword() == null ? "" : connection.getPassword());
        return GraphDatabase.driver(connection.getUri(), auth);
    }

    /** A session on the named database when asked for and a name is given, else on the server's default one. */
    public Session getSession(final Driver driver, final boolean useDatabase, final String databaseName) {
        // An empty or null name uses the default database even when useDatabase is true.
        if (useDatabase && databaseName != null && !databaseName.isEmpty()) {
            return driver.session(SessionConfig.forDatabase(databaseName));
        }
        return driver.session();
    }

    /** The names of the query's parameters in order of first use; a mutable set. */
    public Set<String> parseQueryParameters(final String query) {
        // LinkedHashSet keeps first-use order and drops repeats: "RETURN $a, $b, $a" gives [a, b].
        // A null query gives an empty set.
        final Set<String> names = new LinkedHashSet<>();
        if (query != null) {
            final Matcher matcher = PARAMETER.matcher(query);
            while (matcher.find()) {
                names.add(matcher.group(1));
            }
        }
        return names;
    }
}
