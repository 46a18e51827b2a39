/*
 * Publishes a mod to the Steam Workshop for one app. upload writes steam_appid.txt, starts the
 * Steam API and runs SteamTicker on its own thread so callbacks get delivered. It then loads the
 * workspace config and either creates a new item or updates the existing one. Creation continues
 * in onCreateItem, which saves the new ID and then runs the same update path. The update is
 * submitted, a scheduled task logs progress every second, and onSubmitItemUpdate ends the process
 * through Main.exit.
 */
package com.megacrit.moduploader;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamApps;
import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamFriends;
import com.codedisaster.steamworks.SteamFriendsCallback;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamPublishedFileID;
import com.codedisaster.steamworks.SteamRemoteStorage;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUGC;
import com.codedisaster.steamworks.SteamUGCCallback;
import com.codedisaster.steamworks.SteamUGCDetails;
import com.codedisaster.steamworks.SteamUGCQuery;
import com.codedisaster.steamworks.SteamUGCUpdateHandle;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Uploader {
    private static final Logger logger = Logger.getLogger(Uploader.class.getName());
    /**
     * The app ID is used three ways: it is written to steam_appid.txt, passed to createItem and
     * passed to startItemUpdate.
     */
    private final int consumerAppId;
    /**
     * Null until createOrUpdateItemFromConfig builds it. updateItemInfo and the progress task both
     * read it, so they must run after that point.
     */
    private SteamUGC workshop;
    /**
     * Static, and replaced on each updateItemInfo call. onSubmitItemUpdate shuts it down and
     * checks for null, because no poller exists until a submit has happened.
     */
    private static ScheduledExecutorService executorService;
    /**
     * Holds the current status name followed by dots, and is shared by the progress task across
     * ticks.
     */
    private static StringBuilder uploadProgressMessage = new StringBuilder();

    public Uploader(int appId) {
        this.consumerAppId = appId;
    }

    public void upload(Workspace workspace) {
        // connectToSteam exits when init fails, so reaching the next check means the API has
        // started.
        connectToSteam();

        if (!SteamAPI.isSteamRunning()) {
            logger.severe("Steam must be running in order to upload mods to the workshop.");
            Main.exit(1);
        }

        // load exits the process on a missing or invalid file, so config is never null after this
        // line.
        WorkshopUploadConfiguration config = WorkshopUploadConfiguration.load(workspace.getWorkshopConfigPath());
        // This only sends the request. The result comes back through Callback on the SteamTicker
        // thread, and the run ends when a callback calls Main.exit.
        createOrUpdateItemFromConfig(config, workspace);
    }


    // There are unused callbacks in here because the interface requires them.
    private class Callback implements SteamUGCCallback {
        /**
         * Kept so the callbacks, which fire later on the ticker thread, know which config to save
         * and which workspace to read.
         */
        WorkshopUploadConfiguration itemConfig;
        Workspace workspace;

        Callback(WorkshopUploadConfiguration itemConfig, Workspace workspace) {
            this.itemConfig = itemConfig;
            this.workspace = workspace;
        }

        @Override
        public void onSubmitItemUpdate(boolean needsToAcceptWLA, SteamResult result) {
            // A pending license agreement exits with status 0 here, before the result is checked.
            handleLicenseAgreement(needsToAcceptWLA);
            // Stops the once-a-second progress task, now that Steam has reported the final result.
            if (executorService != null)
                executorService.shutdown();

            if (result == SteamResult.OK) {
                logger.fine("Successfully updated workshop item");
                System.out.println("🎉 Successfully updated workshop item! Be advised, it maybe take a while to be"
                        + " visible in Workshop.");
                Uploader.openWorkshopItemInSteamBrowser(itemConfig.steamPublishedID);
                Main.exit(0);
            } else {
                logger.severe("Workshop item update failed. SteamResult=" + result.toString());
                Main.exit(1);
            }
        }

        /**
         * The ID arrives as hex text and is stored in decimal, because updateItemInfo parses it
         * with Long.parseLong, e.g. "1a2b" becomes "6699". It is saved before the license check
         * and the update, so a rerun updates this item rather than creating another.
         */
        @Override
        public void onCreateItem(SteamPublishedFileID publishedFileID, boolean needsToAcceptWLA, SteamResult result) {
            if (result == SteamResult.OK) {
                logger.info("Workshop item created successfully");
                itemConfig.steamPublishedID = Uploader.hexToLong(publishedFileID.toString()).toString();
                itemConfig.save(workspace.getWorkshopConfigPath());
                handleLicenseAgreement(needsToAcceptWLA);
                // This runs on the ticker thread, outside the try in createOrUpdateItemFromConfig,
                // so it needs its own catch. For example, a content path that is not a directory
                // makes listFiles return null, and requireNonNull then throws.
                try {
                    updateItemInfo(itemConfig, workspace);
                } catch (RuntimeException ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                    Main.exit(1);
                }
            } else {
                // Checked on failure too, so a pending agreement ends with status 0 and the link
                // instead of the failure message.
                handleLicenseAgreement(needsToAcceptWLA);
                logger.severe("Failed to create workshop item. Steam API Result: " + result.name());
                Main.exit(1);
            }
        }

        @Override
        public void onUGCQueryCompleted(SteamUGCQuery query, int numResultsReturned, int totalMatchingResults, boolean isCachedData, SteamResult result) {
        }

        @Override
        public void onSubscribeItem(SteamPublishedFileID publishedFileID, SteamResult result) {

        }

        @Override
        public void onUnsubscribeItem(SteamPublishedFileID publishedFileID, SteamResult result) {

        }

        @Override
        public void onRequestUGCDetails(SteamUGCDetails details, SteamResult result) {

        }

        @Override
        public void onDownloadItemResult(int appID, SteamPublishedFileID publishedFileID, SteamResult result) {

        }

        @Override
        public void onUserFavoriteItemsListChanged(SteamPublishedFileID publishedFileID, boolean wasAddRequest, SteamResult result) {

        }

        @Override
        public void onSetUserItemVote(SteamPublishedFileID publishedFileID, boolean voteUp, SteamResult result) {

        }

        @Override
        public void onGetUserItemVote(SteamPublishedFileID publishedFileID, boolean votedUp, boolean votedDown, boolean voteSkipped, SteamResult result) {

        }

        @Override
        public void onStartPlaytimeTracking(SteamResult result) {

        }

        @Override
        public void onStopPlaytimeTracking(SteamResult result) {

        }

        @Override
        public void onStopPlaytimeTrackingForAllItems(SteamResult result) {

        }
    }


    /**
     * The SteamUGC must exist before either branch, because updateItemInfo and the progress poller
     * use the workshop field. A RuntimeException here is logged and exits with status 1.
     */
    private void createOrUpdateItemFromConfig(WorkshopUploadConfiguration config, Workspace workspace) {
        SteamUGCCallback callback = new Callback(config, workspace);

        try {
            workshop = new SteamUGC(callback);

            // A null ID means no item exists yet. createItem answers in onCreateItem, which stores
            // the ID and then calls updateItemInfo itself. Otherwise the stored decimal ID is
            // updated directly.
            if (config.steamPublishedID == null) {
                workshop.createItem(consumerAppId, SteamRemoteStorage.WorkshopFileType.Community);
            } else {
                updateItemInfo(config, workspace);
            }
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            Main.exit(1);
        }
    }

    private void writeSteamAppIDFile(int appId) {
        // A relative path, so the file lands in the current working directory. The Steamworks API
        // reads it there to learn the app ID when the program is not started by Steam.
        File f = new File("steam_appid.txt");

        // An existing file is kept as it is, even if it holds a different app ID.
        if (!f.exists()) {
            logger.fine("The file '" + f.getPath() + "' does not exist. Creating it...");
            try (Writer writer = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(f.getPath()), StandardCharsets.UTF_8))) {
                writer.write(Integer.toString(appId));
            } catch (IOException e ) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        } else {
            logger.fine("The file '" + f.getPath() + "' exists. Not creating it...");
        }
    }

    private void connectToSteam() {
        // Written before SteamAPI.init, because init reads the app ID from this file.
        writeSteamAppIDFile(this.consumerAppId);
        try {
            if (SteamAPI.init()) {
                SteamApps steamApps = new SteamApps();
                SteamID id = steamApps.getAppOwner();
                int accountId = id.getAccountID();
                logger.info("ACCOUNT ID: " + accountId);
                // Started only after a successful init. Without this thread, no SteamUGC or
                // SteamFriends callback would ever run.
                Thread thread = new Thread(new SteamTicker());
                thread.setName("SteamTicker");
                thread.start();
            } else {
                logger.severe("Steam API failed to initialize correctly.");
                Main.exit(1);
            }
        } catch (SteamException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            Main.exit(1);
        }
    }

    private void updateItemInfo(WorkshopUploadConfiguration config, Workspace workspace) {
        // steamPublishedID must be a decimal string. A non-numeric value throws
        // NumberFormatException, a RuntimeException that each caller catches and turns into exit
        // status 1.
        SteamPublishedFileID fileID = new SteamPublishedFileID(Long.parseLong(config.steamPublishedID));
        // Each setter below only records a change on this handle. Nothing reaches Steam until
        // submitItemUpdate.
        SteamUGCUpdateHandle updateHandle = workshop.startItemUpdate(consumerAppId, fileID);

        // An empty title or description is left out of the update instead of being sent as an
        // empty value.
        if (!config.title.isEmpty()) {
            workshop.setItemTitle(updateHandle, config.title);
        }

        if (!config.description.isEmpty()) {
            workshop.setItemDescription(updateHandle, config.description);
        }

        File contentPath = workspace.getContentDir();
        // listFiles returns null when the content directory is missing or is not a directory, so
        // requireNonNull throws and the run exits with status 1. An empty directory only logs a
        // warning and uploads no content.
        if (Objects.requireNonNull(contentPath.listFiles()).length > 0) {
            workshop.setItemContent(updateHandle, contentPath.getAbsolutePath());
        } else {
            logger.warning("The content path '" + workspace.getContentDir().toString()
                    + "' is empty. You should add your mod files.");
        }

        Path previewPath = Paths.get(workspace.getImagePath().toString());

        if (Files.exists(previewPath)) {
            workshop.setItemPreview(updateHandle, previewPath.toAbsolutePath().toString());
        } else {
            logger.warning("The preview path '" + workspace.getImagePath()
                    + "' does not exist. No preview image will be uploaded." );
        }

        if (!config.visibility.isEmpty()) {
            SteamRemoteStorage.PublishedFileVisibility publishedFileVisibility = null;
            // The value is lowercased and all whitespace is removed, so 'Friends Only' becomes
            // 'friendsonly' and maps to FriendsOnly. 'friends' is accepted as the same setting.
            switch (config.visibility.toLowerCase().replaceAll("\\s+","")) {
                case "private":
                    publishedFileVisibility = SteamRemoteStorage.PublishedFileVisibility.Private;
                    break;
                case "friends":
                case "friendsonly":
                    publishedFileVisibility = SteamRemoteStorage.PublishedFileVisibility.FriendsOnly;
                    break;
                case "public":
                    publishedFileVisibility = SteamRemoteStorage.PublishedFileVisibility.Public;
                    break;
            }

            // An unmatched value only logs a warning, and the update then carries no visibility
            // change.
            if (publishedFileVisibility != null) {
                workshop.setItemVisibility(updateHandle, publishedFileVisibility);
            } else {
                logger.warning("WARNING: Unknown visibility setting '" + config.visibility
                        + "'. Should be one of 'private', 'friends', or 'public'.");
            }
        }

        // load has already dropped null and empty tags, so a list that held only empty tags makes
        // no tags call.
        if (config.tags.length > 0) {
            workshop.setItemTags(updateHandle, config.tags);
        }

        workshop.submitItemUpdate(updateHandle, config.changeNote);
        logger.info("Submitting workshop item update");
        // A new single-thread scheduler is created on each call. The task runs at once and then
        // every second until onSubmitItemUpdate shuts it down.
        executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.scheduleAtFixedRate(()-> {
            SteamUGC.ItemUpdateInfo info = new SteamUGC.ItemUpdateInfo();
            SteamUGC.ItemUpdateStatus status = workshop.getItemUpdateProgress(updateHandle, info);
            // The first tick of a status only stores its name. Each later tick with the same
            // status adds a dot and logs the message, so for a status S the log shows 'S .', then
            // 'S . .', and so on.
            if (uploadProgressMessage.toString().startsWith(status.toString())) {
                uploadProgressMessage.append(" .");
                logger.info(uploadProgressMessage.toString());
            } else {
                uploadProgressMessage.setLength(0);
                uploadProgressMessage.append(status.toString());
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Parses the trimmed text as signed hex, so 'ff' gives 255. Sixteen-digit values from
     * 8000000000000000 up exceed Long.MAX_VALUE and throw NumberFormatException.
     */
    private static Long hexToLong(String s) {
        return Long.parseLong(s.trim(), 16);
    }

    /**
     * Needs the Steam API to be running. The callback methods are empty because only the overlay
     * call is used.
     */
    private static void openWorkshopItemInSteamBrowser(String itemId) {
        SteamFriends friends = new SteamFriends(new SteamFriendsCallback() {
            @Override
            public void onSetPersonaNameResponse(boolean success, boolean localSuccess, SteamResult result) {

            }

            @Override
            public void onPersonaStateChange(SteamID steamID, SteamFriends.PersonaChange change) {

            }

            @Override
            public void onGameOverlayActivated(boolean active) {

            }

            @Override
            public void onGameLobbyJoinRequested(SteamID steamIDLobby, SteamID steamIDFriend) {

            }

            @Override
            public void onAvatarImageLoaded(SteamID steamID, int image, int width, int height) {

            }

            @Override
            public void onFriendRichPresenceUpdate(SteamID steamIDFriend, int appID) {

            }

            @Override
            public void onGameRichPresenceJoinRequested(SteamID steamIDFriend, String connect) {

            }
        });

        String url = "steam://url/CommunityFilePage/" + itemId;
        logger.fine("Opening url=" + url + " in browser...");
        friends.activateGameOverlayToWebPage(url);
    }

    /**
     * Exits with status 0 when the agreement is still pending. Nothing further is uploaded; in
     * onCreateItem the new ID is already saved.
     */
    private static void handleLicenseAgreement(boolean needsToAcceptWLA) {
        logger.fine("needsToAcceptWLA=" + needsToAcceptWLA);
        if (needsToAcceptWLA) {
            logger.severe("Sorry, but we can't upload until the Steam Workshop License Agreement is accepted.");

            String url = "https://steamcommunity.com/sharedfiles/workshoplegalagreement";
            System.out.println("\nPlease navigate to here, read the license, and click the accept button:\n" + url);
            Main.exit(0);
        }
    }
}
