/*
 * Maps a workspace directory to its fixed layout: config.json, a content folder, image.jpg and
 * README.md. Each getter builds a new File without checking that it exists.
 */
package com.megacrit.moduploader;

import java.io.File;

public class Workspace {
    private File workspacePath;

    public Workspace(File path) {
        this.workspacePath = path;
    }

    public File getWorkshopConfigPath() {
        return new File(workspacePath, "config.json");
    }

    public File getContentDir() {
        return new File(workspacePath, "content");
    }

    public File getWorkspacePath() {
        return workspacePath;
    }

    public File getImagePath() {
        return new File(workspacePath, "image.jpg");
    }

    public File getReadmePath() {
        return new File(workspacePath, "README.md");
    }
}
