/*
 * Stand-in for Firebase's Query (see FirebaseDatabase): a location, optionally ordered by a child's
 * value and bounded by equalTo / startAt / endAt, read and watched on the in-memory tree.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reads a location from the in-memory tree and, once ordered by a child, keeps only the children
 * inside the bounds, sorted by that child's value and then by key. Each registered listener is
 * rediffed through Registration.changed(), and its events are posted to the database.
 */
public class Query {
    final List<String> path;
    private final String orderBy;
    private final boolean hasStart, hasEnd;
    private final Object start, end;

    Query(List<String> path, String orderBy, boolean hasStart, Object start, boolean hasEnd, Object end) {
        this.path = Collections.unmodifiableList(path);
        this.orderBy = orderBy;
        this.hasStart = hasStart;
        this.start = start;
        this.hasEnd = hasEnd;
        this.end = end;
    }

    public Query orderByChild(String key) {
        return new Query(path, key, hasStart, start, hasEnd, end);
    }

    /**
     * Bounds here take only strings, whereas Firebase also has number and boolean forms. A child
     * whose ordering value is a number therefore always ranks below a string bound.
     */
    public Query equalTo(String value) {
        return new Query(path, orderBy, true, value, true, value);
    }

    public Query startAt(String value) {
        return new Query(path, orderBy, true, value, hasEnd, end);
    }

    public Query endAt(String value) {
        return new Query(path, orderBy, hasStart, start, true, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(new ArrayList<>(path));
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = snapshot();
        database().post(() -> listener.onDataChange(snapshot));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        register(new Registration(listener, null));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        register(new Registration(null, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener);
    }

    private void register(Registration registration) {
        FirebaseDatabase database = database();
        synchronized (database) {
            database.registrations.add(registration);
            registration.changed();
        }
    }

    private void remove(Object listener) {
        FirebaseDatabase database = database();
        synchronized (database) {
            database.registrations.removeIf(r -> r.valueListener == listener || r.childListener == listener);
        }
    }

    static FirebaseDatabase database() {
        return FirebaseDatabase.getInstance();
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    DataSnapshot snapshot() {
        return new DataSnapshot(key(), select(database().read(path)));
    }

    /** The children that the query keeps, ordered by the ordering child's value, then by key. */
    private Object select(Object value) {
        // Without orderByChild the bounds are ignored here and the whole value is returned,
        // whereas Firebase applies them to its default priority ordering.
        if (orderBy == null || !(value instanceof Map)) return value;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object v = orderValue(entry.getValue());
            if ((!hasStart || compare(v, start) >= 0) && (!hasEnd || compare(v, end) <= 0)) {
                children.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey().toString(), entry.getValue()));
            }
        }
        children.sort((a, b) -> {
            int c = compare(orderValue(a.getValue()), orderValue(b.getValue()));
            return c != 0 ? c : a.getKey().compareTo(b.getKey());
        });
        Map<String, Object> kept = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) kept.put(child.getKey(), child.getValue());
        return kept.isEmpty() ? null : kept;
    }

    private Object orderValue(Object child) {
        return child instanceof Map ? ((Map<?, ?>) child).get(orderBy) : null;
    }

    /** The database's order of values: null, false, true, numbers, strings, then objects. */
    private static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb || ra == 0 || ra == 4) return Integer.compare(ra, rb);
        if (ra == 1) return Boolean.compare((Boolean) a, (Boolean) b);
        if (ra == 2) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((String) a).compareTo((String) b);
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    /** A listener held by the database; changed() tells it what differs since it last looked. */
    class Registration {
        final Query query = Query.this;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        private boolean first = true;
        private Object last;

        Registration(ValueEventListener valueListener, ChildEventListener childListener) {
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        void changed() {
            DataSnapshot now = snapshot();
            Object previous = last;
            boolean initial = first;
            last = now.getValue();
            first = false;
            if (valueListener != null) {
                if (initial || !Objects.equals(previous, last)) deliver(() -> valueListener.onDataChange(now));
                return;
            }
            Map<String, Object> before = children(previous), after = children(last);
            Map<String, String> prevBefore = previousKeys(before), prevAfter = previousKeys(after);
            for (Map.Entry<String, Object> child : before.entrySet()) {
                if (!after.containsKey(child.getKey())) {
                    DataSnapshot removed = new DataSnapshot(child.getKey(), child.getValue());
                    deliver(() -> childListener.onChildRemoved(removed));
                }
            }
            for (Map.Entry<String, Object> child : after.entrySet()) {
                String key = child.getKey(), prev = prevAfter.get(key);
                DataSnapshot snapshot = new DataSnapshot(key, child.getValue());
                if (!before.containsKey(key)) {
                    deliver(() -> childListener.onChildAdded(snapshot, prev));
                } else {
                    if (!Objects.equals(before.get(key), child.getValue())) {
                        deliver(() -> childListener.onChildChanged(snapshot, prev));
                    }
                    if (!Objects.equals(prevBefore.get(key), prev)) {
                        deliver(() -> childListener.onChildMoved(snapshot, prev));
                    }
                }
            }
        }

        private void deliver(Runnable event) {
            FirebaseDatabase database = database();
            database.post(() -> {
                boolean registered;
                synchronized (database) {
                    registered = database.registrations.contains(this);
                }
                if (registered) event.run();
            });
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> children(Object value) {
            return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
        }

        private Map<String, String> previousKeys(Map<String, Object> children) {
            Map<String, String> previous = new LinkedHashMap<>();
            String prev = null;
            for (String key : children.keySet()) {
                previous.put(key, prev);
                prev = key;
            }
            return previous;
        }
    }
}
