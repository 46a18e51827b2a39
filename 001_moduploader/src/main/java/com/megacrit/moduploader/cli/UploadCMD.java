/*
 * Runs the "upload" subcommand: it checks that the -w path exists and is a directory, exiting with
 * status 1 and a hint to use "new" otherwise, then passes a Workspace for that path to an
 * Uploader.
 */
package com.megacrit.moduploader.cli;

import com.megacrit.moduploader.Uploader;
import com.megacrit.moduploader.Workspace;

import java.io.File;
import java.util.logging.Logger;

import picocli.CommandLine;

/**
 * Handles uploading a mod to the Steam Workshop.
 */
@CommandLine.Command(name = "upload", subcommands = CommandLine.HelpCommand.class,
    description = "Uploads the contents of the mod workspace to Steam Workshop.\n\tExample: java.exe -jar mod-uploader.jar upload -w mymod")
public class UploadCMD implements Runnable {

  private static final Logger logger = Logger.getLogger(UploadCMD.class.getName());

  @CommandLine.Option(names = {"-w", "--workspace"}, required = true, description = "Directory to use for mod workspace")
  private File workspacePath;

  @Override
  public void run() {
    // Both checks run before Uploader is created, so upload is never reached with a missing or
    // non-directory workspace.
    if (!workspacePath.exists()) {
      logger.severe("The workspace '" + workspacePath.toString() +
          "' does not appear to exist." +
          "Please use the 'new' command to create it.");
      System.exit(1);
    } else if (!workspacePath.isDirectory()) {
      logger.severe("The workspace '" + workspacePath.toString() +
          "' must be a directory. It is not." +
          "Did you create you workspace with the 'new' command?");
      System.exit(1);
    }

    // The appId is fixed in code and no option changes it.
    int appId = 646570;

    Uploader uploader = new Uploader(appId);
    uploader.upload(new Workspace(workspacePath));
  }
}
