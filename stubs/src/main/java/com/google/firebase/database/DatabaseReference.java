/*
 * Stand-in for com.google.firebase.database.DatabaseReference (com.google.firebase:firebase-database,
 * which no registry here serves). Only the members the app calls. Writes go to the tree the
 * FirebaseDatabase stand-in keeps in the process, complete at once and raise the child events of
 * the listeners concerned; the returned tasks are already successful.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    /**
     * Each key is a path below this reference; a null value removes that child.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        database.update(path, update);
        return Tasks.forResult(null);
    }

    /**
     * Takes maps, strings, numbers, booleans, ServerValue.TIMESTAMP and null (which removes).
     */
    public Task<Void> setValue(Object value) {
        database.set(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        database.set(path, null);
        return Tasks.forResult(null);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }
}
