package org.talend.components.json.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaException;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.PathType;
import com.networknt.schema.SchemaValidatorsConfig;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.SpecVersionDetector;
import com.networknt.schema.ValidationMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;

import org.talend.components.json.validator.ValidatorProcessorConfiguration;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Data
@Service
public class ValidatorService {

    private ValidatorProcessorConfiguration configuration;

    private RecordBuilderFactory builderFactory;

    /** Whether a batch or flow mode */
    public static boolean isFlowMode(ValidatorProcessorConfiguration configuration) {
        // Null-safe on the mode: a null mode type is treated as batch mode.
        return ValidatorProcessorConfiguration.ModeType.FLOW_MODE.equals(configuration.getModeType());
    }

    /**
     * Resolves the JSON Schema draft to use for the given schema file with the
     * following priority:
     *
     * <ol>
     *   <li>If the schema file declares a {@code $schema} keyword, that draft is
     *       used (see {@link SpecVersionDetector#detect(JsonNode)}).</li>
     *   <li>Otherwise, if the user has explicitly chosen a JSON schema version
     *       (advanced property), that version is used.</li>
     *   <li>Otherwise, 2020-12 is used as a default fallback, but we must verify
     *       that the schema is actually built with this draft. The schema
     *       building happens later in
     *       {@link #getValidationResult(JsonNode, String)}. If the build fails
     *       with a draft mismatch, the exception is converted into a clear
     *       error message asking the user to set the JSON schema version from
     *       the advanced settings.</li>
     * </ol>
     */
    private DraftResolution resolveDraft(JsonNode schemaFileNode) {
        try {
            // Both flags are false because the draft came from the schema file itself.
            return new DraftResolution(SpecVersionDetector.detect(schemaFileNode), false, false);
        } catch (JsonSchemaException e) {
            // Detection failed, so the draft comes from the advanced setting when set, otherwise
            // 2020-12.
            SpecVersion.VersionFlag fallback = configuration.isSetSchemaVersion()
                    ? toVersionFlag(configuration.getSchemaVersion())
                    : SpecVersion.VersionFlag.V202012;
            // A present but unrecognized $schema tag is reported differently from a missing one,
            // so exactly one of the two flags is true here.
            boolean invalidSchemaTagDefined = schemaFileNode.has("$schema");
            return new DraftResolution(fallback, !invalidSchemaTagDefined, invalidSchemaTagDefined);
        }
    }

    private static SpecVersion.VersionFlag toVersionFlag(ValidatorProcessorConfiguration.SchemaVersion schemaVersion) {
        switch (schemaVersion) {
            case V4:
                return SpecVersion.VersionFlag.V4;
            case V6:
                return SpecVersion.VersionFlag.V6;
            case V7:
                return SpecVersion.VersionFlag.V7;
            case V201909:
                return SpecVersion.VersionFlag.V201909;
            // V202012 and any value not listed above map to 2020-12.
            default:
                return SpecVersion.VersionFlag.V202012;
        }
    }

    /**
     * Carries the chosen draft plus why it was chosen, so build errors can be explained to the
     * user.
     */
    private static final class DraftResolution {

        private final SpecVersion.VersionFlag versionFlag;

        private final boolean usedFallbackDraft;

        private final boolean invalidSchemaTagDefined;

        private DraftResolution(SpecVersion.VersionFlag versionFlag, boolean usedFallbackDraft, boolean invalidSchemaTagDefined) {
            this.versionFlag = versionFlag;
            this.usedFallbackDraft = usedFallbackDraft;
            this.invalidSchemaTagDefined = invalidSchemaTagDefined;
        }
    }

    public InputStream getInputStream(final String schemaURI) throws IOException {
        // A null location yields a null stream; the caller then fails when wrapping it in a
        // reader.
        if (schemaURI == null) {
            return null;
        }
        try {
            // Tries the location as a URL first, so "file:" and "http:" forms are read through URL
            // handling.
            return new URL(schemaURI).openStream();
        } catch (final MalformedURLException e) {
            // If the schemaURI is not a valid URL, we try to open it as a file
            // If the schemaURI is neither a valid URL nor an existing file, a
            // SchemaLoadException is thrown.
            final File file = new File(schemaURI);
            if (file.exists()) {
                // Only reached for strings that are not URLs, such as plain file system paths.
                return new FileInputStream(schemaURI);
            }
            throw new SchemaLoadException(schemaURI + " is an invalid URL or file doesn't exist", e);
        } catch (final IOException e) {
            // Wraps network or read errors so every load failure surfaces as SchemaLoadException.
            throw new SchemaLoadException("Unable to load the JSON schema from \"" + schemaURI + "\": " + e.getMessage(), e);
        }
    }

    public Set<ValidationMessage> getValidationResult(final String jsonInputStr, final String schemaURI) throws IOException {
        // A null document produces no messages, so it counts as valid.
        if (jsonInputStr == null) {
            return new HashSet<>();
        }
        final JsonNode inputFileNode = new ObjectMapper().readTree(jsonInputStr);
        return getValidationResult(inputFileNode, schemaURI);
    }

    /**
     * Validates a JSON input document against a JSON schema.
     *
     * <p>
     * The validation criteria is detected from the {@code $schema} keyword in the
     * JSON schema document (the user JSON schema), so any JSON schema draft version
     * may be used. The draft resolution rules are described in
     * {@link #resolveDraft(JsonNode)}. In practice:
     *
     * <ul>
     *   <li>A schema declaring {@code "$schema": ".../2020-12/schema"} (or any
     *       other draft URI) is validated with that criteria.</li>
     *   <li>A schema that does not declare any {@code $schema} keyword is
     *       validated with the user-selected draft from the advanced settings, or
     *       with 2020-12 by default if it is not set.</li>
     *   <li>If the schema cannot be built or validated with the resolved draft,
     *       the validation fails with an error message pointing to the
     *       problem.</li>
     * </ul>
     *
     * @param jsonFileNode the JsonNode to validate
     * @param schemaURI    the URI of the JSON schema description file
     * @return the set of validation messages
     */
    public Set<ValidationMessage> getValidationResult(final JsonNode jsonFileNode,
                                                      String schemaURI) throws IOException {

        InputStream schemaFileInputStream = getInputStream(schemaURI);

        // The schema is decoded with the configured encoding, not the platform default.
        InputStreamReader schemaFileReader = new InputStreamReader(schemaFileInputStream, configuration.effectiveFileEncoding());
        final JsonNode schemaFileNode;
        try {
            schemaFileNode = new ObjectMapper().readTree(schemaFileReader);
        } catch (IOException e) {
            throw new SchemaLoadException("The schema file \"" + schemaURI + "\" is not valid JSON: " + e.getMessage(), e);
        }

        final DraftResolution draftResolution = resolveDraft(schemaFileNode);
        // Format keywords are asserted as errors, and message paths use the legacy dotted style.
        final SchemaValidatorsConfig config = SchemaValidatorsConfig.builder()
                .formatAssertionsEnabled(Boolean.TRUE)
                .pathType(PathType.LEGACY)
                .build();

        try {
            // Building the schema with the resolved draft may fail when the draft
            // doesn't fit the schema; such failures are reported below.
            final JsonSchemaFactory factory = JsonSchemaFactory.getInstance(draftResolution.versionFlag);
            final JsonSchema schema = factory.getSchema(schemaFileNode, config);
            // Forces all validators to build now so draft mismatches fail inside this try block
            // rather than later.
            schema.initializeValidators();
            return schema.validate(jsonFileNode);
        } catch (Exception e) {
            // When the user has explicitly chosen the draft, we trust it: there
            // is no fallback, so any build/validation error is already clear.
            if (!configuration.isSetSchemaVersion()) {
                if (draftResolution.invalidSchemaTagDefined) {
                    throw new IllegalStateException(
                            "The schema file defines a \"$schema\" value that is invalid or unrecognized, Please correct it.", e);
                } else if (draftResolution.usedFallbackDraft) {
                    throw new IllegalStateException("The schema file does not declare a \"$schema\" version"
                            + " and the default draft (" + draftResolution.versionFlag + ")"
                            + " is not compatible with it."
                            + " Please select a correct JSON schema draft version from advanced settings.", e);
                }
            }
            // Any other failure, including one with a user-chosen or detected draft, is wrapped
            // generically.
            throw new SchemaLoadException("Unable to build or validate against the schema \"" + schemaURI + "\": "
                    + e.getMessage(), e);
        }
    }

}
