/*
 * Records which of the three PROPFIND forms a request uses (all properties, named properties, or
 * property names only), together with the property names it asks for. Instances come only from the
 * static factories. Only prop() carries properties, and the list is stored as an immutable copy.
 */
package com.mivelor.server.webdav;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * PROPFIND XML 请求模型。
 */
final class DavPropfindRequest {

    static final String DAV_NAMESPACE = "DAV:";

    enum Mode {
        ALLPROP,
        PROP,
        PROPNAME
    }

    private final Mode mode;
    private final List<RequestedProperty> requestedProperties;

    private DavPropfindRequest(Mode mode, List<RequestedProperty> requestedProperties) {
        this.mode = Objects.requireNonNull(mode, "mode");
        this.requestedProperties = List.copyOf(requestedProperties);
    }

    static DavPropfindRequest allProp() {
        return new DavPropfindRequest(Mode.ALLPROP, List.of());
    }

    static DavPropfindRequest prop(List<RequestedProperty> requestedProperties) {
        // LinkedHashSet drops duplicates while keeping first-seen order. Record equality compares
        // the namespace and the trimmed localName, so " getetag" and "getetag" in the DAV
        // namespace collapse to one. Nulls are skipped because List.copyOf rejects null elements.
        LinkedHashSet<RequestedProperty> normalized = new LinkedHashSet<>();
        for (RequestedProperty property : requestedProperties) {
            if (property != null) {
                normalized.add(property);
            }
        }
        return new DavPropfindRequest(Mode.PROP, List.copyOf(normalized));
    }

    static DavPropfindRequest propName() {
        return new DavPropfindRequest(Mode.PROPNAME, List.of());
    }

    static RequestedProperty dav(String localName) {
        return new RequestedProperty(DAV_NAMESPACE, localName);
    }

    Mode getMode() {
        return mode;
    }

    boolean isAllProp() {
        return mode == Mode.ALLPROP;
    }

    boolean isProp() {
        return mode == Mode.PROP;
    }

    boolean isPropName() {
        return mode == Mode.PROPNAME;
    }

    List<RequestedProperty> getRequestedProperties() {
        return requestedProperties;
    }

    record RequestedProperty(String namespaceUri, String localName) {

        RequestedProperty {
            // A missing namespace is stored as "" so equality and isDav never see null; a null or
            // blank localName is rejected before trimming.
            namespaceUri = namespaceUri == null ? "" : namespaceUri;
            if (localName == null || localName.isBlank()) {
                throw new IllegalArgumentException("localName 不能为空");
            }
            localName = localName.trim();
        }

        boolean isDav() {
            // Exact comparison with "DAV:"; any other namespace, including "", is not DAV.
            return DAV_NAMESPACE.equals(namespaceUri);
        }
    }
}
