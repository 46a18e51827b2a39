// Stands in for the Steam client behind the steamworks4j API.
package com.codedisaster.steamworks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Workshop items live in the shared folder as workshop/<appId>/<decimal id>/: item.json (owner,
 * title, description, visibility, tags, changeNotes), a copy of the content folder (content/) and
 * a copy of the preview file.
 */
public class SteamUGC extends SteamInterface {
    public enum ItemUpdateStatus {
        Invalid, PreparingConfig, PreparingContent, UploadingContent, UploadingPreviewFile, CommittingChanges
    }

    public static class ItemUpdateInfo {
    }

    /** The round trip to Steam's servers; long enough for a once-a-second progress poll to see. */
    private static final long LATENCY_MILLIS = 1500;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final AtomicLong handles = new AtomicLong();
    private final SteamUGCCallback callback;
    private final Map<Long, Update> updates = new ConcurrentHashMap<>();

    public SteamUGC(SteamUGCCallback callback) {
        this.callback = callback;
    }

    /** What one update handle sets: item.json values, and the content and preview to copy. */
    private static class Update {
        Path folder;
        JsonObject values = new JsonObject();
        String content, preview;
        volatile ItemUpdateStatus status = ItemUpdateStatus.Invalid;
    }

    private static Path appFolder(int appId) {
        return SteamAPI.DIR.resolve("workshop").resolve(Integer.toString(appId));
    }

    /** Takes the next free id: one past the highest id of the app. */
    public SteamAPICall createItem(int consumerAppId, SteamRemoteStorage.WorkshopFileType fileType) {
        long id = 0;
        SteamResult result = SteamResult.OK;
        try {
            Path app = Files.createDirectories(appFolder(consumerAppId));
            try (Stream<Path> items = Files.list(app)) {
                // Ids count up from 1 within each app's folder here, unlike Steam's, which its
                // servers assign across all items.
                id = 1 + items.map(p -> p.getFileName().toString()).filter(n -> n.matches("\\d+"))
                        .mapToLong(Long::parseLong).max().orElse(0);
            }
            Files.createDirectory(app.resolve(Long.toString(id)));
            JsonObject item = new JsonObject();
            item.addProperty("owner", SteamAPI.USER);
            item.add("changeNotes", new JsonArray());
            Files.writeString(app.resolve(id + "/item.json"), GSON.toJson(item));
        } catch (IOException e) {
            result = SteamResult.Fail;
        }
        SteamPublishedFileID fileID = new SteamPublishedFileID(id);
        SteamResult created = result;
        SteamAPI.post(() -> callback.onCreateItem(fileID, false, created));
        return new SteamAPICall(id);
    }

    public SteamUGCUpdateHandle startItemUpdate(int consumerAppId, SteamPublishedFileID publishedFileID) {
        Update update = new Update();
        update.folder = appFolder(consumerAppId).resolve(Long.toString(publishedFileID.handle));
        long handle = handles.incrementAndGet();
        updates.put(handle, update);
        return new SteamUGCUpdateHandle(handle);
    }

    private boolean set(SteamUGCUpdateHandle update, String name, JsonElement value) {
        updates.get(update.handle).values.add(name, value);
        return true;
    }

    public boolean setItemTitle(SteamUGCUpdateHandle update, String title) {
        return set(update, "title", new JsonPrimitive(title));
    }

    public boolean setItemDescription(SteamUGCUpdateHandle update, String description) {
        return set(update, "description", new JsonPrimitive(description));
    }

    public boolean setItemVisibility(SteamUGCUpdateHandle update, SteamRemoteStorage.PublishedFileVisibility visibility) {
        return set(update, "visibility", new JsonPrimitive(visibility.name()));
    }

    public boolean setItemTags(SteamUGCUpdateHandle update, String[] tags) {
        return set(update, "tags", GSON.toJsonTree(tags));
    }

    public boolean setItemContent(SteamUGCUpdateHandle update, String contentFolder) {
        updates.get(update.handle).content = contentFolder;
        return true;
    }

    public boolean setItemPreview(SteamUGCUpdateHandle update, String previewFile) {
        updates.get(update.handle).preview = previewFile;
        return true;
    }

    /** Uploads in the background; onSubmitItemUpdate follows through runCallbacks. */
    public SteamAPICall submitItemUpdate(SteamUGCUpdateHandle update, String changeNote) {
        Update u = updates.get(update.handle);
        u.status = ItemUpdateStatus.PreparingConfig;
        Thread upload = new Thread(() -> {
            SteamResult result = submit(u, changeNote);
            u.status = ItemUpdateStatus.Invalid;
            SteamAPI.post(() -> callback.onSubmitItemUpdate(false, result));
        }, "SteamUpload");
        upload.setDaemon(true);
        upload.start();
        return new SteamAPICall(update.handle);
    }

    public ItemUpdateStatus getItemUpdateProgress(SteamUGCUpdateHandle update, ItemUpdateInfo info) {
        // The info argument is left untouched, so no byte counts are reported, unlike
        // steamworks4j, which fills in the bytes processed and the total.
        Update u = updates.get(update.handle);
        return u == null ? ItemUpdateStatus.Invalid : u.status;
    }

    private static SteamResult submit(Update u, String changeNote) {
        try {
            Thread.sleep(LATENCY_MILLIS);
            Path json = u.folder.resolve("item.json");
            if (!Files.isRegularFile(json)) {
                return SteamResult.FileNotFound;
            }
            u.status = ItemUpdateStatus.PreparingContent;
            JsonObject item = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
            u.values.entrySet().forEach(e -> item.add(e.getKey(), e.getValue()));
            if (u.content != null) {
                u.status = ItemUpdateStatus.UploadingContent;
                copyFolder(Paths.get(u.content), u.folder.resolve("content"));
            }
            if (u.preview != null) {
                u.status = ItemUpdateStatus.UploadingPreviewFile;
                Path preview = Paths.get(u.preview);
                Files.copy(preview, u.folder.resolve(preview.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
            u.status = ItemUpdateStatus.CommittingChanges;
            item.getAsJsonArray("changeNotes").add(changeNote);
            Files.writeString(json, GSON.toJson(item));
            return SteamResult.OK;
        } catch (IOException | InterruptedException e) {
            return SteamResult.Fail;
        }
    }

    /** Replaces target with a copy of source. */
    private static void copyFolder(Path source, Path target) throws IOException {
        if (Files.exists(target)) {
            try (Stream<Path> old = Files.walk(target)) {
                for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path copy = target.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(p, copy);
                }
            }
        }
    }
}
