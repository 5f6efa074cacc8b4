// Stand-in for Firebase Storage's StorageReference: a path in the in-memory object store of the
// FirebaseStorage stand-in. Uploads and downloads complete at once; Task listeners run on the
// main looper.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Arrays;

public class StorageReference {
    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String path) {
        StringBuilder childPath = new StringBuilder(mPath);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                if (childPath.length() > 0) {
                    childPath.append('/');
                }
                childPath.append(segment);
            }
        }
        return new StorageReference(mStorage, childPath.toString());
    }

    /** Fails when nothing is stored here or the object is larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        byte[] bytes;
        synchronized (mStorage) {
            bytes = mStorage.mObjects.get(mPath);
        }
        if (bytes == null) {
            source.setException(new Exception("Object does not exist at location " + mPath + "."));
        } else if (bytes.length > maxDownloadSizeBytes) {
            source.setException(new Exception("The object at " + mPath + " has " + bytes.length
                    + " bytes, more than the " + maxDownloadSizeBytes + " allowed."));
        } else {
            source.setResult(Arrays.copyOf(bytes, bytes.length));
        }
        return source.getTask();
    }

    public UploadTask putBytes(byte[] bytes) {
        synchronized (mStorage) {
            mStorage.mObjects.put(mPath, Arrays.copyOf(bytes, bytes.length));
        }
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        source.setResult(new UploadTask.TaskSnapshot(bytes.length));
        return new UploadTask(source.getTask());
    }
}
