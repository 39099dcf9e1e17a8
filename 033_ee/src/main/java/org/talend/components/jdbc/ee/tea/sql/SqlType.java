/*
 * Maps a database type name to the SQL generator that speaks its dialect. from resolves a name,
 * such as one reported by a driver or a configuration, to a constant. getGenerator then builds a
 * new generator for a major version. Several types share one generator: Aurora, MariaDB and
 * SingleStore reuse the MySQL one, and PostgreSQL reuses the default one. Oracle is the only type
 * whose choice depends on the version.
 */
package org.talend.components.jdbc.ee.tea.sql;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

import org.talend.components.jdbc.ee.tea.sql.generators.DefaultGenerator;
import org.talend.components.jdbc.ee.tea.sql.generators.DerbyGenerator;
import org.talend.components.jdbc.ee.tea.sql.generators.MsSQLGenerator;
import org.talend.components.jdbc.ee.tea.sql.generators.MySQLGenerator;
import org.talend.components.jdbc.ee.tea.sql.generators.Oracle12AndLaterGenerator;
import org.talend.components.jdbc.ee.tea.sql.generators.OracleUpTo11Generator;
import org.talend.components.jdbc.ee.tea.sql.generators.SnowflakeGenerator;
import org.talend.components.jdbc.ee.tea.sql.generators.SqlStatementGenerator;

public enum SqlType {
    DEFAULT("Default", (majorVersion) -> {
        return new DefaultGenerator();
    }),
    MYSQL("MySQL", (majorVersion) -> {
        return new MySQLGenerator();
    }), DERBY("Derby", (majorVersion) -> {
        return new DerbyGenerator();
    }), AURORA("Aurora", (majorVersion) -> {
        return new MySQLGenerator();
    }), MARIADB("MariaDB", (majorVersion) -> {
        return new MySQLGenerator();
    }), SINGLESTORE("SingleStore", (majorVersion) -> {
        return new MySQLGenerator();
    }), POSTGRES("PostgreSQL", (majorVersion) -> {
        return new DefaultGenerator();
    }), ORACLE("Oracle", (majorVersion) -> {
        // The major version picks the pagination syntax, for example 11 gives
        // OracleUpTo11Generator and 12 or 19 gives Oracle12AndLaterGenerator.
        return majorVersion < 12 ? new OracleUpTo11Generator() : new Oracle12AndLaterGenerator();
    }), SNOWFLAKE("Snowflake", (majorVersion) -> {
        return new SnowflakeGenerator();
    }), MS_SQL_SERVER("MsSQL", (majorVersion) -> {
        return new MsSQLGenerator();
    });

    private final String dbType;

    /**
     * Each constant gets a new generator instance on every call. The one-argument constructor
     * leaves this function unset, so getGenerator on such a constant would throw
     * NullPointerException.
     */
    private Function<Integer, SqlStatementGenerator> versionMatcher;

    SqlType(final String dbType) {
        this.dbType = dbType;
    }

    SqlType(final String dbType, final Function<Integer, SqlStatementGenerator> versionMatcher) {
        this.dbType = dbType;
        this.versionMatcher = versionMatcher;
    }

    public String getDbType() {
        return dbType;
    }

    /**
     * Only the ORACLE function reads the version, unboxing it for the comparison, so a null
     * version throws there. The other constants ignore it.
     */
    public SqlStatementGenerator getGenerator(final Integer dbMajorVersion) {
        return versionMatcher.apply(dbMajorVersion);
    }

    /**
     * The match ignores case but otherwise needs the exact label, so "mysql" gives MYSQL while
     * "Postgres" gives an empty Optional because the label is "PostgreSQL". A null name matches
     * nothing, since equalsIgnoreCase(null) is false.
     */
    public static Optional<SqlType> from(final String dbType) {

        return Arrays.stream(SqlType.values())
                .filter(db -> db.dbType.equalsIgnoreCase(dbType))
                .findFirst();
    }
}
