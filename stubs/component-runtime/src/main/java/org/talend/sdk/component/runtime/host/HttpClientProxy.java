// Part of the host stand-in: the proxy behind an HttpClient interface. Each @Request method becomes a real HTTP
// call (java.net.http): @Base, @Path, @Query and @Header parameters, the configurer of @UseConfigurer fed by the
// @ConfigurerOption parameters, the unannotated parameter as the body (through the @Codec encoder when there is one).
package org.talend.sdk.component.runtime.host;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.JsonValue;

import org.talend.sdk.component.api.service.http.Base;
import org.talend.sdk.component.api.service.http.Codec;
import org.talend.sdk.component.api.service.http.Configurer;
import org.talend.sdk.component.api.service.http.ConfigurerOption;
import org.talend.sdk.component.api.service.http.Encoder;
import org.talend.sdk.component.api.service.http.Header;
import org.talend.sdk.component.api.service.http.Path;
import org.talend.sdk.component.api.service.http.Query;
import org.talend.sdk.component.api.service.http.Request;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.service.http.UseConfigurer;

final class HttpClientProxy {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    private HttpClientProxy() {
    }

    static Object create(final Class<?> api, final Services services) {
        return Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, api, method, args);
            }
            if (method.isDefault()) {
                return java.lang.invoke.MethodHandles.privateLookupIn(api, java.lang.invoke.MethodHandles.lookup())
                        .unreflectSpecial(method, api).bindTo(proxy).invokeWithArguments(args == null ? new Object[0] : args);
            }
            return call(api, services, method, args == null ? new Object[0] : args);
        });
    }

    static Object objectMethod(final Object proxy, final Class<?> api, final Method method, final Object[] args) {
        switch (method.getName()) {
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        default:
            return api.getSimpleName() + "(proxy)";
        }
    }

    private static Object call(final Class<?> api, final Services services, final Method method, final Object[] args) throws Exception {
        final Request request = method.getAnnotation(Request.class);
        if (request == null) {
            throw new UnsupportedOperationException(method + " has no @Request");
        }
        String base = "";
        String path = request.path();
        final StringBuilder query = new StringBuilder();
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, Object> options = new HashMap<>();
        Object body = null;
        final Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < args.length; i++) {
            final Annotation marker = annotations[i].length == 0 ? null : annotations[i][0];
            final Object value = args[i];
            if (marker instanceof Base) {
                base = value == null ? "" : value.toString();
            } else if (marker instanceof Path) {
                path = path.replace("{" + ((Path) marker).value() + "}", String.valueOf(value));
            } else if (marker instanceof Query) {
                if (value != null) {
                    query.append(query.length() == 0 ? "" : "&").append(encode(((Query) marker).value())).append('=')
                            .append(((Query) marker).encode() ? encode(String.valueOf(value)) : String.valueOf(value));
                }
            } else if (marker instanceof Header) {
                if (value != null) {
                    headers.put(((Header) marker).value(), String.valueOf(value));
                }
            } else if (marker instanceof ConfigurerOption) {
                options.put(((ConfigurerOption) marker).value(), value);
            } else {
                body = value;
            }
        }
        final String url = redirect(join(base, path) + (query.length() == 0 ? "" : (path.contains("?") ? "&" : "?") + query));
        final UseConfigurer useConfigurer = method.isAnnotationPresent(UseConfigurer.class) ? method.getAnnotation(UseConfigurer.class)
                : api.getAnnotation(UseConfigurer.class);
        if (useConfigurer != null) {
            final Configurer configurer = (Configurer) services.create(useConfigurer.value());
            services.inject(configurer);
            final Configurer.Connection connection = new Configurer.Connection() {

                @Override
                public Configurer.Connection withHeader(final String name, final String value) {
                    headers.put(name, value);
                    return this;
                }
            };
            configurer.configure(connection, new Configurer.ConfigurerConfiguration() {

                @Override
                public <T> T get(final String name, final Class<T> type) {
                    return type.cast(options.get(name));
                }
            });
        }
        final byte[] payload = encode(api, services, method, body);
        final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2));
        headers.forEach(builder::header);
        builder.method(request.method(), payload == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(payload));
        final HttpResponse<byte[]> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        final Type returned = method.getGenericReturnType();
        if (Configurations.raw(returned) == Response.class) {
            final Type bodyType = returned instanceof ParameterizedType ? ((ParameterizedType) returned).getActualTypeArguments()[0] : byte[].class;
            return new ResponseImpl<>(response, bodyType);
        }
        if (response.statusCode() >= 400) {
            // Any status of 400 or above ends the call here with an IllegalStateException that
            // holds the status, the URL and the body text. This applies when the return type is
            // not Response. The Talend runtime instead throws its HttpException, which carries the
            // response.
            throw new IllegalStateException("HTTP " + response.statusCode() + " on " + url + ": "
                    + new String(response.body(), StandardCharsets.UTF_8));
        }
        return returned == void.class ? null : decode(returned, response.body());
    }

    /**
     * The URL with its start replaced when the system property {@code host.http.redirect} (or the environment variable
     * HOST_HTTP_REDIRECT) names it: "https://api.example.com=http://127.0.0.1:8080[,from=to...]". It points an address
     * fixed in a connector's code at a server on this machine.
     */
    static String redirect(final String url) {
        final String rules = System.getProperty("host.http.redirect", System.getenv().getOrDefault("HOST_HTTP_REDIRECT", ""));
        for (final String rule : rules.split(",")) {
            final int eq = rule.indexOf('=');
            final String from = eq > 0 ? rule.substring(0, eq).trim() : "";
            if (!from.isEmpty() && url.startsWith(from)) {
                return rule.substring(eq + 1).trim() + url.substring(from.length());
            }
        }
        return url;
    }

    private static String join(final String base, final String path) {
        if (base.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        if (path.isEmpty()) {
            return base;
        }
        return base.endsWith("/") == path.startsWith("/") ? (base.endsWith("/") ? base + path.substring(1) : base + "/" + path)
                : base + path;
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static byte[] encode(final Class<?> api, final Services services, final Method method, final Object body) throws Exception {
        if (body == null) {
            return null;
        }
        final Codec codec = method.isAnnotationPresent(Codec.class) ? method.getAnnotation(Codec.class) : api.getAnnotation(Codec.class);
        if (codec != null && codec.encoder().length > 0) {
            final Encoder encoder = (Encoder) services.create(codec.encoder()[0]);
            services.inject(encoder);
            return encoder.encode(body);
        }
        if (body instanceof byte[]) {
            return (byte[]) body;
        }
        if (body instanceof InputStream) {
            return ((InputStream) body).readAllBytes();
        }
        if (body instanceof String || body instanceof JsonValue) {
            return body.toString().getBytes(StandardCharsets.UTF_8);
        }
        return Json.JSONB.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    static Object decode(final Type type, final byte[] bytes) {
        final Class<?> raw = Configurations.raw(type);
        if (raw == byte[].class) {
            return bytes;
        }
        if (raw == InputStream.class) {
            return new ByteArrayInputStream(bytes);
        }
        final String text = new String(bytes, StandardCharsets.UTF_8);
        if (raw == String.class) {
            return text;
        }
        if (text.isBlank()) {
            return null;
        }
        if (JsonValue.class.isAssignableFrom(raw)) {
            return Json.PROVIDER.createReader(new StringReader(text)).readValue();
        }
        return Json.JSONB.fromJson(text, type);
    }

    private static final class ResponseImpl<T> implements Response<T> {

        private final HttpResponse<byte[]> response;

        private final Type bodyType;

        private ResponseImpl(final HttpResponse<byte[]> response, final Type bodyType) {
            this.response = response;
            this.bodyType = bodyType;
        }

        @Override
        public int status() {
            return response.statusCode();
        }

        @Override
        public Map<String, List<String>> headers() {
            return response.headers().map();
        }

        @Override
        @SuppressWarnings("unchecked")
        public T body() {
            return response.statusCode() >= 400 ? null : (T) decode(bodyType, response.body());
        }

        @Override
        public <E> E error(final Class<E> type) {
            return response.statusCode() >= 400 ? type.cast(decode(type, response.body())) : null;
        }
    }
}
