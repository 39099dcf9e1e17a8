/*
 * Turns a preparation JSON object into a linear chain of component objects and iterates them in
 * pipeline order. The builder indexes components by id and edges by source and by target. It finds
 * the edge whose target is not itself a source, then walks backwards through targets, linking
 * components from last to first. Iteration follows each node's next reference from the head until
 * null. A preparation without edges yields an empty or single-component chain. Several components
 * without edges, duplicate keys, unknown component ids or a graph with no end edge raise
 * GraphException.
 */
package org.talend.components.dataprep.preparation.graph;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class PipelineGraph implements Iterable<JsonObject> {

    /**
     * Head of the singly linked chain; null means an empty pipeline whose iterator has no
     * elements.
     */
    private final Edge source;

    public static Iterable<JsonObject> build(final JsonObject preparation) throws GraphException {
        return new PipelineGraph.Builder().build(preparation);
    }

    @Override
    public Iterator<JsonObject> iterator() {
        // Each call starts a fresh iterator from the head, so the graph can be iterated more than
        // once.
        return new EdgeIterator(source);
    }

    /**
     * Node of the chain holding one component object and the node after it; the last node has a
     * null next.
     */
    @RequiredArgsConstructor
    private static class Edge {

        private final JsonObject component;

        private final Edge next;

        public String getId() {
            return component.getString("id");
        }
    }

    private static class EdgeIterator implements Iterator<JsonObject> {

        private Edge current;

        public EdgeIterator(Edge current) {
            this.current = current;
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public JsonObject next() {
            // Going past the end throws NoSuchElementException, as the Iterator contract requires.
            if (!hasNext())
                throw new NoSuchElementException();

            final JsonObject value = current.component;
            // no cycle verification since the last edge has null next component
            current = current.next;
            return value;
        }
    }

    private static class Builder {

        private static final String TARGET = "target";

        private static final String SOURCE = "source";

        Iterable<JsonObject> build(final JsonObject preparation) throws GraphException {
            final JsonArray jsonComponents = preparation.getJsonArray("components");
            final JsonObject graph = preparation.getJsonObject("pipelineGraph");
            final JsonArray jsonEdges = graph.getJsonArray("edges");

            // Keyed by component id; two components with the same id make toMap raise
            // GraphException.
            final Map<String, JsonObject> components = toMap(jsonComponents, "id");
            // With no edges there is nothing to order, so only zero or one component is accepted.
            if (jsonEdges == null || jsonEdges.isEmpty()) {
                if (components.isEmpty()) {
                    return new PipelineGraph(null);
                } else if (components.size() > 1) {
                    final String error = "Preparation without graph description should not contains several components, instead "
                            + components.size();
                    log.error(error);
                    throw new GraphException(error);
                }

                final JsonObject jsonComponent = components.values().iterator().next();
                final Edge singleEdge = new Edge(jsonComponent, null);
                return new PipelineGraph(singleEdge);
            }

            // Each edge is indexed both by source and by target, so no two edges may share a
            // source or share a target; a branching graph fails as a duplicate key.
            final Map<String, JsonObject> edgeSourceMap = toMap(jsonEdges, SOURCE);
            final Map<String, JsonObject> edgeTargetMap = toMap(jsonEdges, TARGET);
            // find final edge
            final JsonObject end = edgeSourceMap.values().stream()
                    .filter(o -> !edgeSourceMap.containsKey(o.getString(TARGET))).findFirst()
                    .orElseThrow(() -> new GraphException("Pipeline graph without first element (cycle detect)"));
            // last edge with last component
            Edge last = buildEdge(end.getString(TARGET), components, null);
            Edge currentEdge = last;
            JsonObject current = edgeTargetMap.get(end.getString(SOURCE));
            // Walks backwards: for edges A→B and B→C, end is B→C so last holds C; the edge
            // targeting B is A→B, which puts B before C; no edge targets A, so the loop stops with
            // chain B, C and the first source A is added below.
            while (current != null) {
                currentEdge = buildEdge(current.getString(TARGET), components, currentEdge);
                current = edgeTargetMap.get(current.getString(SOURCE));
            }
            // prepend the source of the edge targeting the current first component, if it is a different component
            JsonObject firstNode = edgeTargetMap.get(currentEdge.getId());
            // Adds the source of the edge pointing at the head, skipped when that source is the
            // head itself, so the same component is not linked twice.
            if (firstNode != null && !Objects.equals(firstNode.getString(SOURCE), currentEdge.getId())) {
                currentEdge = buildEdge(firstNode.getString(SOURCE), components, currentEdge);
            }
            return new PipelineGraph(currentEdge);
        }

        /**
         * Collectors.toMap throws IllegalStateException on a repeated key, which is rethrown as
         * GraphException naming the field.
         */
        private Map<String, JsonObject> toMap(final JsonArray objects, final String idField) throws GraphException {
            try {
                return objects.stream().map(JsonValue::asJsonObject)
                        .collect(Collectors.toMap(o -> o.getString(idField), Function.identity()));
            } catch (IllegalStateException ex) {
                log.error("Duplicate key on graph for field " + idField, ex);
                throw new GraphException("Duplicate key on graph for field " + idField, ex);
            }
        }

        /**
         * An id with no matching component becomes a GraphException rather than a node holding
         * null.
         */
        private Edge buildEdge(final String componentId, final Map<String, JsonObject> components, final Edge next)
                throws GraphException {
            final JsonObject jsonComponent = components.get(componentId);
            if (jsonComponent == null) {
                log.error("Component '" + componentId + "' in graph is absent from components");
                throw new GraphException("Component '" + componentId + "' in graph is absent from components");
            }
            return new Edge(jsonComponent, next);
        }
    }

}
