package org.talend.components.tableau.hyper.service.rest;

import com.vallalor.rest.model.ProjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.text.translate.AggregateTranslator;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.EntityArrays;
import org.apache.commons.text.translate.JavaUnicodeEscaper;
import org.apache.commons.text.translate.LookupTranslator;
import org.talend.components.tableau.hyper.datastore.TableauDatastore;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

/**
 * Resolves Tableau projects by their full slash-separated path. A slash inside a project name is
 * escaped as a backslash followed by a slash.
 */
@Service
public class TableauProjectService extends BaseService {

    private static final long serialVersionUID = 9159279979369358809L;

    public static final String PROJECT_NAME_SEPARATOR = "/";

    private static final CharSequenceTranslator ESCAPE;

    private static final CharSequenceTranslator ESCAPE_JAVA_WITHOUT_QUOTES;

    private static final CharSequenceTranslator UNESCAPE;


    static {
        final Map<CharSequence, CharSequence> escapeMap = new HashMap<>();
        // For example, a project named "a/b" becomes "a\/b", so the name is not split at that
        // slash.
        escapeMap.put(PROJECT_NAME_SEPARATOR, "\\" + PROJECT_NAME_SEPARATOR);
        ESCAPE = new LookupTranslator(Collections.unmodifiableMap(escapeMap));

        final Map<CharSequence, CharSequence> unescapeMap = new HashMap<>();
        unescapeMap.put("\\" + PROJECT_NAME_SEPARATOR, PROJECT_NAME_SEPARATOR);
        UNESCAPE = new LookupTranslator(Collections.unmodifiableMap(unescapeMap));

        final Map<CharSequence, CharSequence> escapeJavaMap = new HashMap<>();
        escapeJavaMap.put("\\", "\\\\");
        ESCAPE_JAVA_WITHOUT_QUOTES = new AggregateTranslator(
                new LookupTranslator(Collections.unmodifiableMap(escapeJavaMap)),
                new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_ESCAPE),
                JavaUnicodeEscaper.outsideOf(32, 127)
        );
    }

    @Service
    private CacheableRestService cacheableRest;

    /**
     * Retrieves a mapping of project paths to their corresponding {@link ProjectType} objects.
     * This method calls the {@code getProjects} method in {@code CacheableRestService}
     * to fetch the list of projects and maps them by their full escaped path.
     *
     * @param datastore the Tableau datastore to query for projects.
     * @param force     whether to force a refresh of the cached projects.
     * @return a Map where the key is the project path and the value is the {@link ProjectType} object.
     */
    public Map<String, ProjectType> getProjects(final TableauDatastore datastore, final boolean force) {
        List<ProjectType> projects = cacheableRest.getProjects(datastore, force);

        // Indexes projects by id so that each parent can be looked up while building paths.
        // Duplicate ids would make toMap throw.
        Map<String, ProjectType> projectToId = projects.stream().collect(Collectors.toMap(ProjectType::getId, Function.identity()));

        // Two projects with the same full path, such as siblings with equal names, make toMap
        // throw IllegalStateException.
        return projects.stream()
                .collect(Collectors.toMap(
                        // Key mapper: retrieve the project path (i.e. Group1/SubGroup2).
                        project -> StreamEx.iterate(project,
                                        Objects::nonNull,
                                        parent -> Optional.ofNullable(parent.getParentProjectId())
                                                .map(projectToId::get)
                                                .orElse(null))
                                .map(ProjectType::getName)
                                .map(this::escape)
                                .reduce((s, s2) -> s2 + PROJECT_NAME_SEPARATOR + s)
                                .orElse(null),
                        // Value mapper: keep the same.
                        Function.identity()));
    }

    /**
     * Retrieves the unique project ID corresponding to the given project path.
     * <p>
     * This method looks up the {@code ProjectType} object within the list of projects
     * by its full path and returns its unique ID.
     *
     * @param datastore   the Tableau datastore to query for projects.
     * @param projectName the full path of the project (e.g., "parentProject/childProject").
     * @param force       whether to force a refresh of the cached projects.
     * @return the unique project ID if found.
     */
    public Optional<String> getProjectId(final TableauDatastore datastore, final String projectName, final boolean force) {
        Map<String, ProjectType> projects = getProjects(datastore, force);
        return Optional.ofNullable(projects.get(projectName)).map(ProjectType::getId);
    }

    /**
     * Splits a path on unescaped slashes and unescapes each part. "P/a\/b" gives ["P", "a/b"]. A
     * single leading slash is skipped, and an empty input gives [""].
     */
    public String[] splitProjectName(final String projectName) {
        final List<String> list = new ArrayList<>();
        int j = 0;
        for (int i = projectName.indexOf(PROJECT_NAME_SEPARATOR, j); i != -1; i = projectName.indexOf(PROJECT_NAME_SEPARATOR, i + 1)) {
            // A leading separator only moves the start of the first part past it and produces no
            // empty element.
            if (i == 0) {
                j += 1;
            } else {
                // an escaped separator is part of the name
                if (projectName.charAt(i - 1) == '\\') {
                    continue;
                }
                list.add(unescape(projectName.substring(j, i)));
                j = i + 1;
            }
        }
        // The text after the last unescaped separator is always added, so a trailing slash yields
        // an empty last element.
        list.add(unescape(projectName.substring(j)));
        return list.toArray(new String[0]);
    }

    private String escape(final String tableName) {
        return ESCAPE.translate(tableName);
    }

    public String escapeJavaWithoutQuotes(String value) {
        return ESCAPE_JAVA_WITHOUT_QUOTES.translate(value);
    }

    private String unescape(final String tableName) {
        return UNESCAPE.translate(tableName);
    }

}
