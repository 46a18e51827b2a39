package com.megacrit.moduploader.cli;

import java.util.concurrent.Callable;

import picocli.CommandLine;

public class CLI {

  private static class Options implements Callable {

    @CommandLine.Option(
        names = {"-h", "--help"},
        description = "Prints this help text.")
    private boolean helpRequested = false;

    boolean isHelpRequested() {
      return helpRequested;
    }

    @Override
    public Object call() {
      return null;
    }
  }

  public static void parseArgs(String commandName, String[] args) {

    Options options = new Options();

    CommandLine cli = new CommandLine(options);

    // Picocli prints this name in the usage text, so the help shows the full command line to type.
    cli.setCommandName("java.exe -jar " + commandName);
    cli.addSubcommand("new", new CreateCMD());
    cli.addSubcommand("upload", new UploadCMD());

    try {
      // RunAll runs the top-level options and then whichever subcommand was named. parseArgs
      // throws on bad input, so the catch below prints the usage and exits with status 1.
      new CommandLine.RunAll().handleParseResult(cli.parseArgs(args));
    } catch (CommandLine.ParameterException e) {
      System.out.println(e.getMessage());
      cli.usage(System.out);
      System.exit(1);
    }

    // With no arguments no subcommand runs, so the usage text is the only output.
    if (args.length == 0 || cli.isUsageHelpRequested() || options.isHelpRequested()) {
      cli.usage(System.out);
    } else if (cli.isVersionHelpRequested()) {
      cli.printVersionHelp(System.out);
    }
  }
}
