/*
 * Builds a multipart/mixed request body from values that callers put into a shared map under the
 * public key constants. toBytes assembles three pieces: a JSON request part, an optional binary
 * content part, and a closing boundary. The binary part comes from a byte array under TABLEAU_FILE
 * if one is present, otherwise from reading the File under TABLEAU_DATASOURCE. If neither is
 * present, only the JSON part and the end delimiter are emitted. The bytes are built once and
 * cached, so any put made after the first toBytes call does not change the output.
 */
package org.talend.components.tableau.hyper.service.rest;

import com.google.common.primitives.Bytes;
import com.vallalor.rest.model.TsRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.json.bind.Jsonb;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.talend.components.tableau.hyper.service.I18n;
import org.talend.sdk.component.api.exception.ComponentException;

/**
 * Код для сборки multipart/mixed в Tableau REST API некрасивый, но работает.
 */
@RequiredArgsConstructor
public final class TableauRequestBody {

    public static final String REQUEST_PAYLOAD = "request_payload";

    public static final String TABLEAU_FILE = "tableau_file";

    public static final String TABLEAU_DATASOURCE = "tableau_datasource";

    /** Near tableau_file or tableau_datasource */
    public static final String FILE_NAME = "FILE_NAME";

    /**
     * Placeholders are {0} boundary, {1} part name and {2} file name. The header ends with the
     * blank line, so the content bytes follow directly and buildContentPart appends their trailing
     * CRLF.
     */
    private static final String TEMPLATE_CONTENT_PART = "--{0}\r\n" +
        "Content-Disposition: name=\"{1}\"; filename=\"{2}\"\r\n" +
        "Content-Type: application/octet-stream\r\n" +
        "\r\n";

    /**
     * Unlike the content template, this one embeds the JSON body as {2} and ends it with its own
     * CRLF.
     */
    private static final String TEMPLATE_REQUEST_PART = "--{0}\r\n" +
        "Content-Disposition: name=\"{1}\"\r\n" +
        "Content-Type: application/json; charset=UTF-8\r\n" +
        "\r\n" +
        "{2}\r\n";

    private final I18n i18n;

    private final Jsonb jsonb;

    @Getter
    private final String boundary;

    @Getter
    private final Map<String, Object> map;

    public TableauRequestBody(final I18n i18n, final Jsonb jsonb, final String boundary) {
        this(i18n, jsonb, boundary, new HashMap<>());
    }

    public TableauRequestBody put(final String key, final Object value) {
        map.put(key, value);
        return this;
    }

    /**
     * Filled on the first toBytes call and never reset by put.
     */
    private byte[] cached;

    /**
     * Every call after the first returns the same array instance rather than rebuilding.
     */
    public byte[] toBytes() {
        if (cached == null) {
            cached = buildMixedForm(jsonb);
        }
        return cached;
    }

    private byte[] buildMixedForm(final Jsonb jsonb) {
        // With no payload entry this is null, yet the JSON part is still emitted with an empty
        // body. A value of another type fails here with ClassCastException.
        TsRequest tsRequest = (TsRequest) map.getOrDefault(REQUEST_PAYLOAD, null);
        byte[] requestPayloadPart = buildRequestPayloadPart(tsRequest, jsonb);

        // TABLEAU_FILE wins over TABLEAU_DATASOURCE, and with it FILE_NAME is mandatory. For
        // example, a chunk without FILE_NAME throws errorSpecifyFilename, while with FILE_NAME
        // "a.hyper" it becomes a part named tableau_file.
        byte[] content = Optional.ofNullable((byte[]) map.get(TABLEAU_FILE))
            .map(bytes -> buildContentPart(
                TABLEAU_FILE,
                Optional.ofNullable((String) map.get(FILE_NAME))
                    .orElseThrow(() -> new ComponentException(i18n.errorSpecifyFilename())),
                () -> bytes))
            .orElseGet(() ->
                Optional.ofNullable((File) map.get(TABLEAU_DATASOURCE))
                    .map(this::buildDatasourceFilePart)
                    .orElse(new byte[0]));

        // The closing delimiter has no trailing CRLF.
        byte[] end = ("--" + boundary + "--").getBytes(StandardCharsets.UTF_8);

        return Bytes.concat(requestPayloadPart, content, end);
    }

    private byte[] buildDatasourceFilePart(final File file) {
        return buildFilePart(TABLEAU_DATASOURCE, file);
    }

    /**
     * Building request part for specified file for specified parameter.
     *
     * @param param parameter for which build part
     * @param file to attach
     * @return built part bytes
     */
    private byte[] buildFilePart(final String param, final File file) {
        // FILE_NAME overrides the file's own name. For example, /tmp/x/a.hyper with no FILE_NAME
        // is sent as filename "a.hyper".
        String fileName = Optional.ofNullable((String) map.get(FILE_NAME)).orElse(file.getName());
        return buildContentPart(
            param,
            fileName,
            () -> {
                try {
                    // The whole file is read into memory, and an IOException is rethrown as
                    // ComponentException with the absolute path.
                    return Files.readAllBytes(file.toPath());
                } catch (IOException e) {
                    throw new ComponentException(i18n.errorCantReadFile(file.getAbsolutePath()), e);
                }
            });
    }

    /**
     * Building request content part for multipart request.
     *
     * @param param parameter for which build part
     * @param fileName file name which will written in header
     * @param getContent supplier which returns part bytes
     * @return built part bytes
     */
    private byte[] buildContentPart(
        final String param,
        final String fileName,
        final Supplier<byte[]> getContent) {
        // Content is fetched before the header is formatted, so a read failure aborts before any
        // part bytes exist.
        byte[] content = getContent.get();
        byte[] beginPart = MessageFormat.format(TEMPLATE_CONTENT_PART, boundary, param, fileName)
            .getBytes(StandardCharsets.UTF_8);
        byte[] endPart = "\r\n".getBytes(StandardCharsets.UTF_8);
        return Bytes.concat(beginPart, content, endPart);
    }

    /**
     * Building request payload part.
     *
     * @param request request to build
     * @param jsonb serializer to JSON
     * @return result bytes
     */
    private byte[] buildRequestPayloadPart(
        final TsRequest request,
        final Jsonb jsonb) {
        // A null request yields an empty JSON body instead of failing.
        String json = Optional.ofNullable(request)
            .map(jsonb::toJson)
            .orElse("");
        return MessageFormat.format(TEMPLATE_REQUEST_PART, boundary, REQUEST_PAYLOAD, json)
            .getBytes(StandardCharsets.UTF_8);
    }
}
