/*
 * Stand-in for Firebase's Realtime Database client (firebase-database is not served here and its
 * server can't be had): one in-memory JSON tree per process, first filled from database.json beside
 * this file, with every listener called later on the main looper.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /**
     * Keys sort as plain strings, so "10" comes before "9"; Firebase puts integer keys first in
     * numeric order.
     */
    private final TreeMap<String, Object> root = new TreeMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressWarnings("unchecked")
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            try (InputStream in = FirebaseDatabase.class.getResourceAsStream("database.json")) {
                String json = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                instance.root.putAll((Map<String, Object>) fromJson(new JSONObject(json)));
            } catch (Exception e) {
                throw new IllegalStateException("database.json", e);
            }
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** A copy of the value stored at path, or null. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            // A path through a stored list finds nothing here, whereas Firebase keeps arrays as
            // children keyed 0, 1 and so on and reads them by index.
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return toTree(node);
    }

    /** Replaces the value at path (null or empty removes it), then tells the listeners concerned. */
    @SuppressWarnings("unchecked")
    synchronized void write(List<String> path, Object value) {
        Object tree = toTree(value);
        if (path.isEmpty()) {
            root.clear();
            if (tree instanceof Map) root.putAll((Map<String, Object>) tree);
        } else {
            List<Map<String, Object>> parents = new ArrayList<>();
            Map<String, Object> node = root;
            for (String key : path.subList(0, path.size() - 1)) {
                parents.add(node);
                Object next = node.get(key);
                // A stored list on the way is replaced by an empty map here, dropping its items,
                // where Firebase keeps them as numbered children.
                if (!(next instanceof Map)) {
                    if (tree == null) return;
                    next = new TreeMap<String, Object>();
                    node.put(key, next);
                }
                node = (Map<String, Object>) next;
            }
            if (tree == null) {
                node.remove(path.get(path.size() - 1));
                for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    node = parents.get(i);
                    node.remove(path.get(i));
                }
            } else {
                node.put(path.get(path.size() - 1), tree);
            }
        }
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            if (related(registration.query.path, path)) registration.changed();
        }
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * The stored form of a value: String, Boolean, Long (every whole number), Double, sorted maps
     * of children and lists; an object gives its public fields. Null for null or empty.
     */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // Enums are stored by toString() here; Firebase stores name(), which differs where
        // toString is overridden.
        if (value instanceof Character || value instanceof Enum) return value.toString();
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) {
                return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
            }
            return ((Number) value).longValue();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(toTree(item));
            return list.isEmpty() ? null : list;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) map.put(entry.getKey().toString(), child);
            }
        } else {
            // Only public fields are read here; Firebase also reads public getters.
            for (Field field : value.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                try {
                    Object child = toTree(field.get(value));
                    if (child != null) map.put(field.getName(), child);
                } catch (IllegalAccessException e) {
                    throw new DatabaseException(e.getMessage());
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        return toTree(json);
    }
}
