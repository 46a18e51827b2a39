/*
 * Runs the "new" subcommand, which builds a mod workspace and fills it with starter files without
 * overwriting anything already there. A path starting with "~" is first expanded through bash,
 * since File takes the tilde literally. Workspace then supplies the paths of the config, image,
 * readme and content directory, and each is written only when missing. A failed directory creation
 * or a non-directory workspace exits with status 1, while a failed resource copy is only logged.
 */
package com.megacrit.moduploader.cli;

import com.megacrit.moduploader.WorkshopUploadConfiguration;
import com.megacrit.moduploader.Workspace;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import picocli.CommandLine;

/** Handles creating new mod workspaces. */
@CommandLine.Command(
    name = "new",
    subcommands = CommandLine.HelpCommand.class,
    description =
        "Creates a new project workspace. (Start Here)\n\tExample: java.exe -jar mod-uploader.jar new -w mymod")
public class CreateCMD implements Runnable {

  private static final Logger logger = Logger.getLogger(CreateCMD.class.getName());

  /**
   * required = true makes picocli reject the command when -w is absent, so run never sees a null
   * path.
   */
  @CommandLine.Option(
      names = {"-w", "--workspace"},
      required = true,
      description = "The path to use for the mod's workspace.")
  private File workspacePath;

  @Override
  public void run() {
    // Expansion must come before the exists check, or "~/x" would be tested as a relative
    // directory literally named "~".
    if (workspacePath.toString().startsWith("~")) {
      workspacePath = new File(expandPath(workspacePath.toString()));
    }

    if (!workspacePath.exists()) {
      logger.fine("The workspace path '" + workspacePath.toString() + "' does not exist. Creating it...");
      mkdirs(workspacePath);
    } else {
      logger.warning(
          "The workspace path '"
              + workspacePath.toString()
              + "' already exists. Not overwriting it...");
    }

    // An existing regular file passes the exists branch above and is rejected here.
    if (!workspacePath.isDirectory()) {
      logger.severe(
          "The path you provided '"
              + workspacePath.toString()
              + "' is not a directory. \nPlease indicate the path to the directory you wish to use as your Steam Workshop mod workspace.");
      System.exit(1);
    }

    Workspace workspace = new Workspace(workspacePath);
    WorkshopUploadConfiguration config = new WorkshopUploadConfiguration();

    // Only a default configuration is saved, and only when no file is present, so rerunning keeps
    // user edits.
    File workshopConfigPath = workspace.getWorkshopConfigPath();
    if (!workshopConfigPath.exists()) {
      config.save(workshopConfigPath);
    } else {
      logger.warning(
          "The config file '" + workshopConfigPath.toString() + "' already exists. Not overwriting it...");
    }

    File imagePath = workspace.getImagePath();
    if (!imagePath.exists()) {
      try {
        // The resource name comes from the target's file name, so the bundled image must sit at
        // the classpath root under the name Workspace gives the image file.
        copyResource("/" + imagePath.getName(), imagePath.toPath());
        logger.fine("Successfully copied image to '" + workspace.getImagePath().toString() + "'");
      } catch (IOException e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
    } else {
      logger.warning("The image file '" + imagePath.toString() + "' already exists. Not overwriting it...");
    }

    File readmePath = workspace.getReadmePath();
    if (!readmePath.exists()) {
      try {
        copyResource("/" + readmePath.getName(), readmePath.toPath());
        logger.fine("Successfully copied readme to '" + workspace.getReadmePath().toString() + "'");
      } catch (IOException e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
    } else {
      logger.warning("The readme file '" + readmePath.toString() + "' already exists. Not overwriting it...");
    }

    File modFilesPath = workspace.getContentDir();
    if (!modFilesPath.exists()) {
      logger.fine("The content path '"+ modFilesPath.toString() +"' does not exist. Creating it...");
      mkdirs(modFilesPath);
    } else {
      logger.warning(
          "The content path '" + modFilesPath.toString() + "' already exists. Not overwriting it...");
    }

    logger.fine("Initialization success!");
    System.out.println("\nSuccess! The workspace '" + workspacePath.toString()
        + "' you specified has been created.\nInside you'll find the following items:\n\t"
        + workspace.getWorkshopConfigPath().toString() + " -- The config describing the Steam workspace mod.\n\t" +
        workspace.getContentDir().toString() + " -- Where you should place the mod files to be uploaded to Steam Workshop.\n\t" +
        workspace.getImagePath().toString() + " -- The default image. Replace with your own!\n\t" +
        workspace.getReadmePath().toString() + " -- A readme document with more details.\n");
  }

  /**
   * Called only after an exists check, because File.mkdirs returns false for a directory that is
   * already there, which would be treated as failure.
   */
  private static void mkdirs(File dir) {
    boolean success = dir.mkdirs();
    if (!success) {
      logger.severe("Creating the path '" + dir.toString() + "' failed.");
      System.exit(1);
    }
  }

  /** Copies a classpath resource to the given path. */
  private void copyResource(String res, Path dest) throws IOException {
    try (InputStream src = getClass().getResourceAsStream(res)) {
      Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Lets bash expand the leading '~' prefix of the path. */
  private String expandPath(String path) {
    // Splits at the first slash: "~/mods/x" gives prefix "~" and rest "/mods/x", while "~bob"
    // gives prefix "~bob" and rest "". A prefix outside the pattern, such as "~a b", is returned
    // unchanged.
    int slash = path.indexOf('/');
    String prefix = slash < 0 ? path : path.substring(0, slash);
    String rest = slash < 0 ? "" : path.substring(slash);
    if (!prefix.matches("~[A-Za-z0-9._-]*")) {
      return path;
    }
    // Bash expands a tilde only when an unquoted slash or the word's end follows it; File drops
    // the doubled slash this leaves.
    try {
      // Only the checked prefix goes into the script text; rest is passed as $1 inside double
      // quotes, so bash does not expand it. For "~/mods/x" bash prints the home directory followed
      // by "//mods/x".
      Process proc =
          Runtime.getRuntime()
              .exec(new String[] {"bash", "-c", "echo " + prefix + "/\"$1\"", "bash", rest});
      try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
          BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()))) {
        // Only the first output line is used, and an empty or absent line keeps the original path;
        // an IOException or interruption also returns the path unexpanded.
        String expandedPath = stdInput.readLine();
        if (expandedPath != null && expandedPath.length() > 0) {
          path = expandedPath;
        }

        String errString;
        while ((errString = stdError.readLine()) != null) {
          logger.severe("err=" + errString);
        }
      }
      proc.waitFor();
    } catch (IOException | InterruptedException ex) {
      logger.log(Level.SEVERE, ex.getMessage(), ex);
    }

    return path;
  }
}
