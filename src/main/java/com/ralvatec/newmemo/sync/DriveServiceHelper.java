package com.ralvatec.newmemo.sync;

import androidx.core.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A utility for performing read/write operations on Drive files via the REST API.
 */
public class DriveServiceHelper {
    /**
     * A single thread runs all Drive calls one at a time in submission order, so a save never
     * overlaps the create or query it follows.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * Creates the JSON data file in the app data folder and returns its id.
     */
    public Task<String> createFile() {
        return Tasks.call(mExecutor, () -> {
            // The appDataFolder space is also the only one queryFiles lists. The name must match
            // the FILE_NAME that SyncReceiver looks for.
            File metadata = new File()
                    .setParents(Collections.singletonList("appDataFolder"))
                    .setMimeType("application/json")
                    .setName("data.json");

            File googleFile = mDriveService.files().create(metadata).execute();
            // Failing the task here means callers get an error instead of a null id.
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }
            return googleFile.getId();
        });
    }

    /**
     * Retrieves the name and content of a file identified by {@code fileId} and returns them as a {@link
     * Pair}.
     */
    public Task<Pair<String, String>> readFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            // Retrieve the metadata as a File object.
            File metadata = mDriveService.files().get(fileId).execute();
            String name = metadata.getName();

            // readLine drops line breaks, so the returned content is all lines joined with no
            // separators. The reader uses the platform default charset.
            try (InputStream is = mDriveService.files().get(fileId).executeMediaAsInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                return Pair.create(name, stringBuilder.toString());
            }
        });
    }

    /**
     * Saves the content to the file referenced by {@code fileId} (named {@code name} in the user's
     * Drive.
     */
    public Task<Void> saveFile(String fileId, String name, String content) {

        return Tasks.call(mExecutor, () -> {
            // Create a File containing any metadata changes.
            File metadata = new File().setName(name);

            // Convert content to an AbstractInputStreamContent instance.
            ByteArrayContent contentStream = ByteArrayContent.fromString("application/json", content);

            // Update the metadata and contents.
            mDriveService.files().update(fileId, metadata, contentStream).execute();
            // A Callable of Void still has to return a value.
            return null;
        });
    }

    /**
     * Returns a {@link FileList} containing the files in the app data folder.
     */
    public Task<FileList> queryFiles() {
        return Tasks.call(mExecutor, () -> mDriveService.files().list().setSpaces("appDataFolder").execute());
    }
}
