// Stand-in for the maker's semantic library type CategoryRegistryManager: reads the category file of
// an extracted dictionary ("categories.txt", lines NAME|DICT|v1;v2;... or NAME|REGEX|expression).
package org.talend.dataquality.semantic.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.dataquality.semantic.model.DQCategory;

public class CategoryRegistryManager {

    public static final String CATEGORY_FILE = "categories.txt";

    public Map<String, DQCategory> readCategories(final Path dictionaryFolder) {
        final Path file = dictionaryFolder.resolve(CATEGORY_FILE);
        final Map<String, DQCategory> categories = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                final String[] parts = line.split("\\|", 3);
                if (parts.length != 3) {
                    throw new IllegalArgumentException("Bad category line in " + file + ": " + line);
                }
                final String name = parts[0].trim();
                final DQCategory category = "REGEX".equals(parts[1].trim())
                        ? new DQCategory(name, name, Collections.emptyList(), parts[2])
                        : new DQCategory(name, name, Arrays.asList(parts[2].split(";")), null);
                categories.put(name, category);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read dictionary " + file, e);
        }
        return categories;
    }
}
