/*
 * Holds the upload settings for one workspace and moves them to and from a pretty-printed JSON
 * file with Gson. load checks the file and its fields, exits the process with status 1 on any
 * problem, and otherwise returns a usable config. save writes the whole object back.
 */
package com.megacrit.moduploader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkshopUploadConfiguration {
    private static final Logger logger = Logger.getLogger(WorkshopUploadConfiguration.class.getName());

    /**
     * Null until the item is created, then the decimal Workshop ID. Gson skips null fields when
     * writing, so an unset ID has no key in the file.
     */
    @Expose String steamPublishedID = null;
    /**
     * These initial values stay when the JSON has no matching key, because Gson builds the object
     * with the no-argument constructor. An explicit null in the JSON replaces them.
     */
    @Expose String title = "";
    @Expose String description = "";
    @Expose String visibility = "private";
    @Expose String changeNote = "";
    @Expose String[] tags = new String[0];

    private static Gson getGson() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .setPrettyPrinting()
                .create();
    }

    /**
     * Overwrites the whole file. A write failure is logged and exits with status 1.
     */
    public void save(File filePath) {
        String jsonStr = getGson().toJson(this, WorkshopUploadConfiguration.class);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            writer.write(jsonStr);
        } catch (IOException e ) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            Main.exit(1);
        }
    }

    static WorkshopUploadConfiguration load(File configPath ) {
        if (!configPath.exists()) {
            logger.severe("The config '" + configPath.toString()
                    + "' does not exist.Did use the 'new' command to create the workspace?");
            Main.exit(1);
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(configPath))) {
            WorkshopUploadConfiguration config = getGson().fromJson(reader, WorkshopUploadConfiguration.class);
            // fromJson returns null for an empty file.
            if (config == null) {
                logger.severe("The config '" + configPath.toString() + "' is empty.");
                Main.exit(1);
            }

            // Null is checked first because isValid lowercases its argument.
            if (config.visibility == null || ! WorkshopVisiblity.isValid(config.visibility)) {
                logger.severe("The 'visibility' value in the config.json is not one of the following: "
                        + WorkshopVisiblity.getValuesList().toString());
                Main.exit(1);
            }

            if (config.tags == null) {
                logger.severe("The 'tags' field in the file " + configPath.toString() + " is invalid.");
                Main.exit(1);
            }

            // remove the empty tags value
            config.tags = Arrays.stream(config.tags).filter(value ->
                            value != null && value.length() > 0
                    ).toArray(String[]::new);

            // The returned tags contain no null or empty entries, so ["a", "", null] becomes
            // ["a"].
            return config;
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e );
        }

        // Reached only after an IOException. Main.exit never returns, so the null below is there
        // only to satisfy the compiler.
        Main.exit(1);
        return null;
    }
}
