// An OData v4 service run in-JVM by Apache Olingo's server library behind a JDK HttpServer on 127.0.0.1 (port 0).
// Its model: entity set "Products" of "Demo.Product" (ID Int32 key, Name String, Price Double, InStock Boolean,
// Released Date), held in memory and seeded with five products. Olingo answers $metadata and the service document;
// EntitySetProcessor reads ($filter, $count, $skip, $top, $select, server paging with $skiptoken), creates, updates
// (PATCH merges, PUT replaces) and deletes.
package servers.odata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataHandler;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;

/**
 * Holds its entity sets in an in-memory map guarded by this object's lock and serves them through
 * Olingo. start binds a JDK HttpServer whose single context passes each request to handle. handle
 * rebuilds the exchange as an ODataRequest and lets a fresh raw handler process it; that handler
 * carries an EntitySetProcessor, which calls back into entities, add, remove and pageSize. handle
 * then copies the status, headers and body back to the exchange. SapGatewayServer calls the
 * three-argument handle to mount the same service under another path.
 */
public class ODataServer {

    public static final String SERVICE_PATH = "/odata.svc";

    static final String NAMESPACE = "Demo";

    static final FullQualifiedName PRODUCT = new FullQualifiedName(NAMESPACE, "Product");

    static final FullQualifiedName CONTAINER = new FullQualifiedName(NAMESPACE, "Container");

    /** Entity set name -> its entities, in insertion order. */
    private final Map<String, List<Entity>> data = new LinkedHashMap<>();

    private final int pageSize;

    private final OData odata = OData.newInstance();

    private final ServiceMetadata metadata = odata.createServiceMetadata(new EdmProvider(), List.of());

    private HttpServer server;

    /** A server answering at most pageSize entities per page (a next link for the rest). */
    public ODataServer(final int pageSize) {
        this.pageSize = pageSize;
        final List<Entity> products = new ArrayList<>();
        products.add(product(1, "Bread", 2.5, true, date(2024, 1, 5)));
        products.add(product(2, "Milk", 1.2, true, date(2024, 2, 10)));
        products.add(product(3, "Cheese", 7.8, false, date(2023, 11, 20)));
        products.add(product(4, "Butter", 3.1, true, date(2024, 3, 1)));
        products.add(product(5, "Jam", 4.4, false, date(2023, 12, 24)));
        data.put("Products", products);
    }

    public ODataServer() {
        this(3);
    }

    /** Starts on 127.0.0.1 with a free port and returns the service root ("http://127.0.0.1:port/odata.svc"). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(SERVICE_PATH, this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + SERVICE_PATH;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The entities of a set as property name -> value maps (a copy). */
    public synchronized List<Map<String, Object>> rows(final String entitySet) {
        return data.getOrDefault(entitySet, List.of()).stream().map(e -> {
            final Map<String, Object> row = new LinkedHashMap<>();
            e.getProperties().forEach(p -> row.put(p.getName(), p.getValue()));
            return row;
        }).collect(Collectors.toList());
    }

    synchronized List<Entity> entities(final String entitySet) {
        return new ArrayList<>(data.getOrDefault(entitySet, List.of()));
    }

    synchronized void add(final String entitySet, final Entity entity) {
        data.computeIfAbsent(entitySet, k -> new ArrayList<>()).add(entity);
    }

    synchronized boolean remove(final String entitySet, final Entity entity) {
        return data.getOrDefault(entitySet, new ArrayList<>()).remove(entity);
    }

    int pageSize() {
        return pageSize;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        handle(exchange, SERVICE_PATH, exchange.getRequestURI().getRawPath().substring(SERVICE_PATH.length()));
    }

    /** Answers a request to this service mounted at servicePath (also by another server); path: the part after it. */
    void handle(final HttpExchange exchange, final String servicePath, final String path) throws IOException {
        try (exchange) {
            final URI uri = exchange.getRequestURI();
            final String host = exchange.getRequestHeaders().getFirst("Host");
            final String base = "http://" + (host == null ? "127.0.0.1:" + exchange.getLocalAddress().getPort() : host) + servicePath;
            final ODataRequest request = new ODataRequest();
            request.setMethod(HttpMethod.valueOf(exchange.getRequestMethod().toUpperCase()));
            request.setProtocol(exchange.getProtocol());
            request.setRawBaseUri(base);
            request.setRawODataPath(path);
            request.setRawQueryPath(uri.getRawQuery());
            request.setRawRequestUri(base + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            exchange.getRequestHeaders().forEach(request::addHeader);
            request.setBody(exchange.getRequestBody());

            final ODataHandler handler = odata.createRawHandler(metadata);
            handler.register(new EntitySetProcessor(this));
            final ODataResponse response = handler.process(request);

            response.getAllHeaders().forEach((name, values) -> exchange.getResponseHeaders().put(name, values));
            final byte[] body;
            try (InputStream content = response.getContent()) {
                body = content == null ? new byte[0] : content.readAllBytes();
            }
            exchange.sendResponseHeaders(response.getStatusCode(), body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    private static Entity product(final int id, final String name, final double price, final boolean inStock, final Calendar released) {
        final Entity entity = new Entity().addProperty(new Property(null, "ID", ValueType.PRIMITIVE, id))
                .addProperty(new Property(null, "Name", ValueType.PRIMITIVE, name))
                .addProperty(new Property(null, "Price", ValueType.PRIMITIVE, price))
                .addProperty(new Property(null, "InStock", ValueType.PRIMITIVE, inStock))
                .addProperty(new Property(null, "Released", ValueType.PRIMITIVE, released));
        entity.setId(URI.create("Products(" + id + ")"));
        return entity;
    }

    private static Calendar date(final int year, final int month, final int day) {
        final GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar;
    }

    /** The model: one entity type and its entity set. */
    private static final class EdmProvider extends CsdlAbstractEdmProvider {

        @Override
        public CsdlEntityType getEntityType(final FullQualifiedName name) {
            if (!PRODUCT.equals(name)) {
                return null;
            }
            return new CsdlEntityType().setName(PRODUCT.getName())
                    .setKey(List.of(new CsdlPropertyRef().setName("ID")))
                    .setProperties(Arrays.asList(
                            new CsdlProperty().setName("ID").setType(EdmPrimitiveTypeKind.Int32.getFullQualifiedName()).setNullable(false),
                            new CsdlProperty().setName("Name").setType(EdmPrimitiveTypeKind.String.getFullQualifiedName()),
                            new CsdlProperty().setName("Price").setType(EdmPrimitiveTypeKind.Double.getFullQualifiedName()),
                            new CsdlProperty().setName("InStock").setType(EdmPrimitiveTypeKind.Boolean.getFullQualifiedName()),
                            new CsdlProperty().setName("Released").setType(EdmPrimitiveTypeKind.Date.getFullQualifiedName())));
        }

        @Override
        public CsdlEntitySet getEntitySet(final FullQualifiedName container, final String name) {
            return CONTAINER.equals(container) && "Products".equals(name) ? new CsdlEntitySet().setName(name).setType(PRODUCT) : null;
        }

        @Override
        public CsdlEntityContainer getEntityContainer() {
            return new CsdlEntityContainer().setName(CONTAINER.getName()).setEntitySets(List.of(getEntitySet(CONTAINER, "Products")));
        }

        @Override
        public CsdlEntityContainerInfo getEntityContainerInfo(final FullQualifiedName name) {
            return name == null || CONTAINER.equals(name) ? new CsdlEntityContainerInfo().setContainerName(CONTAINER) : null;
        }

        @Override
        public List<CsdlSchema> getSchemas() {
            return List.of(new CsdlSchema().setNamespace(NAMESPACE).setEntityTypes(List.of(getEntityType(PRODUCT)))
                    .setEntityContainer(getEntityContainer()));
        }
    }

    /** Runs the service by hand: prints its root URL and serves until stopped. Optional argument: the page size. */
    public static void main(final String[] args) throws Exception {
        final ODataServer server = new ODataServer(args.length > 0 ? Integer.parseInt(args[0]) : 3);
        System.out.println(server.start());
        Thread.currentThread().join();
    }
}
