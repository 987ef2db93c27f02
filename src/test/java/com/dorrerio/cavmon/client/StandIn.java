/*
 * Starts the agent from stubs/CavMonAgent.java in a separate JVM on a copy of stubs/cmon, and runs
 * the client's main class in a further JVM for each request. The constructor copies the home,
 * starts the agent and reads its port; startNdc adds a relay to that agent. agent and client build
 * the command line and collect output and exit code, and close stops each process started and
 * deletes the temporary directory. The stubs paths are relative, so the tests must run with the
 * project root as working directory.
 */
package com.dorrerio.cavmon.client;

import gnu.getopt.Getopt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Starts the stand-in agent (stubs/CavMonAgent.java) on a copy of stubs/cmon in a temporary
 * directory, on a free loopback port, and runs the client as a user runs it, in its own JVM.
 */
final class StandIn implements AutoCloseable {

  /**
   * exit is the client's exit status; out holds its stdout and stderr merged, decoded as UTF-8.
   */
  record Result(int exit, String out) {
  }

  final Path dir;
  final Path home;
  final Path work;
  final int port;
  final long agentPid;
  /**
   * Each process started, the agent first and then any NDC; close destroys them all.
   */
  private final List<Process> processes = new ArrayList<>();

  StandIn() throws IOException {
    dir = Files.createTempDirectory("standin");
    home = dir.resolve("cmon");
    work = Files.createDirectory(dir.resolve("work"));
    copyTree(Paths.get("stubs", "cmon"), home);
    // Port 0 lets the agent take a free port, which start reads back.
    port = start("--port", "0", "--home", home.toString());
    // The agent is the first process started, so it is at index 0.
    agentPid = processes.get(0).pid();
  }

  int startNdc() throws IOException {
    return start("--ndc", "--port", "0", "--agent-port", String.valueOf(port));
  }

  private int start(String... args) throws IOException {
    List<String> cmd = new ArrayList<>(List.of(java(), Paths.get("stubs", "CavMonAgent.java").toString()));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    processes.add(p);
    // Blocks until the process prints its first line, which it does after its socket is bound, so
    // the port can be used as soon as this returns. The port is the last word: "CavMonAgent
    // listening on port 40123" gives 40123.
    String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    // null means the process ended without printing a line.
    if (line == null)
      throw new IOException("stand-in did not start: " + cmd);
    return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
  }

  /**
   * Files.walk gives each directory before its contents, so directories exist before their files
   * are copied. to must not exist yet, since copying the root onto an existing path fails.
   * COPY_ATTRIBUTES keeps file modes such as execute bits.
   */
  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> files = Files.walk(from)) {
      for (Path f : (Iterable<Path>) files::iterator)
        Files.copy(f, to.resolve(from.relativize(f).toString()), StandardCopyOption.COPY_ATTRIBUTES);
    }
  }

  static int closedPort() throws IOException {
    // Binds a free port and closes it again, leaving a port number on which nothing listens.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private static String java() {
    return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
  }

  static String[] join(String[] first, String... rest) {
    List<String> all = new ArrayList<>(List.of(first));
    all.addAll(List.of(rest));
    return all.toArray(new String[0]);
  }

  /** Runs the client against the stand-in agent: -s 127.0.0.1 -P port, then args. */
  Result agent(String... args) throws Exception {
    return agent(Map.of(), args);
  }

  Result agent(Map<String, String> env, String... args) throws Exception {
    return client(env, join(new String[] {"-s", "127.0.0.1", "-P", String.valueOf(port)}, args));
  }

  /** Runs the client with NS_WDIR at this stand-in's work directory unless env says otherwise. */
  Result client(Map<String, String> env, String... args) throws Exception {
    // The client's classes and the Getopt library are taken from where this JVM loaded them, so
    // the client runs on the same build.
    String classPath = codeSource(AdminServerExecutor.class) + File.pathSeparator + codeSource(Getopt.class);
    List<String> cmd = new ArrayList<>(List.of(java(), "-cp", classPath, AdminServerExecutor.class.getName()));
    cmd.addAll(List.of(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).directory(dir.toFile());
    pb.environment().put("NS_WDIR", work.toString());
    // Put after NS_WDIR so that a caller's env can override it, as UpgradeRestartTest does.
    pb.environment().putAll(env);
    Process p = pb.start();
    // All output is read before waitFor, so the client can't block on a full pipe while this waits
    // for it to end.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Result(p.waitFor(), out);
  }

  private static String codeSource(Class<?> c) throws Exception {
    return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
  }

  @Override
  public void close() throws IOException {
    for (Process p : processes)
      p.destroy();
    try (Stream<Path> files = Files.walk(dir)) {
      // A child path sorts after its parent, so reverse order deletes the contents of each
      // directory before the directory itself.
      files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }
  }
}
