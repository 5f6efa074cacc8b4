// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree (see
// Repo). Writes take effect at once; the returned Tasks are already complete.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path);
    }

    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(mPath);
        childPath.addAll(Repo.split(path));
        return new DatabaseReference(childPath);
    }

    public DatabaseReference push() {
        return child(Repo.nextPushKey());
    }

    public String getKey() {
        return getKeyOfPath();
    }

    public Task<Void> setValue(Object value) {
        Repo.write(Collections.singletonMap(mPath, value));
        return done();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Keys are paths relative to this reference ("a/b/c"); all of them change together. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(child(entry.getKey()).mPath, entry.getValue());
        }
        Repo.write(writes);
        return done();
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
