/*
 * Stand-in for com.google.firebase.database.DataSnapshot (com.google.firebase:firebase-database,
 * which no registry here serves). Only the members the app calls. A snapshot holds an unchanging
 * copy of a node: numbers are Long (or Double when not whole), nodes are maps.
 */
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps one node of the in-process tree; getValue converts only to the types that convert checks,
 * so an enum or List target throws a DatabaseException, where the library fills enums from strings
 * and lists from arrays.
 */
public class DataSnapshot {

    private static final String TAG = "DataSnapshot";

    private final DatabaseReference ref;
    /**
     * Null when the node does not exist.
     */
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.key();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(value, FirebaseDatabase.split(path)));
    }

    /**
     * The children in the order of the read (key order, or the query's order).
     */
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child(entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    /**
     * Null when the node does not exist. Long, Integer, Double, Boolean, String, Map and Object
     * take the value as it is stored; any other class is filled as a bean, through its no-argument
     * constructor and its setters (or public fields) named after the node's children.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == Object.class) {
            return plain(value);
        } else if (type == String.class) {
            if (value instanceof String) {
                return value;
            }
        } else if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
        } else if (type == Long.class || type == long.class) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
        } else if (type == Integer.class || type == int.class) {
            if (value instanceof Number) {
                // Narrows an out-of-range number silently, where the library throws a
                // DatabaseException for a value outside the 32-bit range.
                return ((Number) value).intValue();
            }
        } else if (type == Double.class || type == double.class) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
        } else if (Map.class.isAssignableFrom(type)) {
            if (value instanceof Map) {
                return plain(value);
            }
        } else if (value instanceof Map) {
            return toBean((Map<String, Object>) value, type);
        }
        throw new DatabaseException("Failed to convert a value of type " + value.getClass().getName()
                + " to " + type.getName());
    }

    /**
     * A modifiable copy: nodes become HashMaps.
     */
    @SuppressWarnings("unchecked")
    private static Object plain(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            copy.put(entry.getKey(), plain(entry.getValue()));
        }
        return copy;
    }

    private static Object toBean(Map<String, Object> node, Class<?> type) {
        Object bean;
        try {
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (Exception e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        }
        for (Map.Entry<String, Object> entry : node.entrySet()) {
            String key = entry.getKey();
            try {
                // Takes the first public one-argument setter with that name; the @PropertyName and
                // @Exclude annotations, which the library honours, are not consulted.
                Method setter = setter(type, key);
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field field = publicField(type, key);
                if (field != null) {
                    field.set(bean, convert(entry.getValue(), field.getType()));
                } else if (!type.isAnnotationPresent(IgnoreExtraProperties.class)) {
                    Log.w(TAG, "No setter/field for " + key + " found on class " + type.getName());
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not set " + key + " on class " + type.getName() + ": " + e);
            }
        }
        return bean;
    }

    private static Method setter(Class<?> type, String key) {
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    private static Field publicField(Class<?> type, String key) {
        try {
            Field field = type.getField(key);
            return Modifier.isStatic(field.getModifiers()) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
