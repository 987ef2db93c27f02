// Stand-in for the cmon monitoring agent, and with --ndc for the NDC that relays to it, so that
// nsu_server_admin can be run and tested on a machine that has neither. It answers the client's
// protocol and does the real work: runs the commands, stores and serves the files, makes the dumps.
//   java stubs/CavMonAgent.java --port <port> --home <cmon home dir>
//   java stubs/CavMonAgent.java --ndc --port <ndc port> --agent-port <agent port>
// With --port 0 a free port is taken; the first line printed names the port listened on.

import java.io.ByteArrayOutputStream;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class CavMonAgent {
  static final String OK = "Command executed successfully\n";
  static final String ERR = "Error: Command execution error\n";
  static final Pattern NDC_REQUEST = Pattern.compile("nsu_server_admin_req;Msg=START_SESSION;Server=([^;]+);");

  static Path home;
  static Path bin;
  static int port = 7891;
  static int agentPort = 7891;

  public static void main(String[] args) throws IOException {
    boolean ndc = false;
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--port": port = Integer.parseInt(args[++i]); break;
        case "--home": home = Paths.get(args[++i]).toAbsolutePath().normalize(); break;
        case "--agent-port": agentPort = Integer.parseInt(args[++i]); break;
        case "--ndc": ndc = true; break;
        default: usage();
      }
    }
    if (!ndc && home == null)
      usage();
    if (!ndc)
      bin = home.resolve("bin");
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    port = server.getLocalPort();
    System.out.println((ndc ? "NDC" : "CavMonAgent") + " listening on port " + port);
    System.out.flush();
    while (true) {
      Socket s = server.accept();
      boolean relay = ndc;
      new Thread(() -> { if (relay) relay(s); else serve(s); }).start();
    }
  }

  static void usage() {
    System.err.println("Usage: CavMonAgent --port <port> --home <cmon home> | --ndc --port <port> --agent-port <port>");
    System.exit(2);
  }

  static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != '\n') {
      if (c < 0)
        return null;
      b.write(c);
    }
    return b.toString(ISO_8859_1);
  }

  static void send(OutputStream out, String msg) throws IOException {
    out.write(msg.getBytes(ISO_8859_1));
    out.flush();
  }

  static void close(Socket s) {
    try {
      s.close();
    } catch (IOException e) {
    }
  }

  // One session: a session start, then requests until CLOSE_SESSION or the end of the stream.
  static void serve(Socket s) {
    try (s; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
      String line = readLine(in);
      if (!"START_SESSION".equals(line) && !"START_SESSION_FORCED".equals(line)) {
        send(out, "Error: session not started\n");
        return;
      }
      send(out, "SESSION_STARTED\n");
      while ((line = readLine(in)) != null && !line.equals("CLOSE_SESSION")) {
        int c = line.indexOf(':');
        String request = c < 0 ? line : line.substring(0, c), arg = c < 0 ? "" : line.substring(c + 1);
        try {
          switch (request) {
            case "RUN_CMD": runCommand(arg, out); break;
            case "GET_CMON_INFO": info(out); break;
            case "CHECK_PORT": checkPort(arg, out); break;
            case "FTPFile": store(arg, in, out); break;
            case "DownloadFile": serveFile(arg, out); break;
            case "DUMP_FILE": dump(arg, out); break;
            default: send(out, "Unknown request " + request + "\n" + ERR);
          }
        } catch (IOException | RuntimeException e) {
          send(out, ERR);
        }
      }
    } catch (IOException e) {
    }
  }

  // A path of the client's: %3A is ':', relative paths start at <home>/bin, and a Windows-form
  // path (drive letter, backslashes, maybe doubled) names a path under this machine's root.
  static File resolve(String path) {
    path = path.replace("%3A", ":");
    if (path.matches("[A-Za-z]:.*") || path.contains("\\"))
      path = path.replaceFirst("^[A-Za-z]:", "").replaceAll("\\\\+", "/");
    return bin.resolve(path).normalize().toFile();
  }

  static void runCommand(String arg, OutputStream out) throws IOException {
    int c = arg.indexOf(':');
    String command = (c < 0 ? arg : arg.substring(0, c) + " " + arg.substring(c + 1)).replace("%3A", ":");
    ProcessBuilder pb = new ProcessBuilder("sh", "-c", command).directory(bin.toFile()).redirectErrorStream(true);
    pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
    pb.environment().put("CMON_AGENT_PID", String.valueOf(ProcessHandle.current().pid()));
    pb.environment().put("CMON_AGENT_PORT", String.valueOf(port));
    Process p = pb.start();
    p.getOutputStream().close();
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    p.getInputStream().transferTo(reply);
    int rc;
    try {
      rc = p.waitFor();
    } catch (InterruptedException e) {
      rc = -1;
    }
    reply.write((rc == 0 ? OK : ERR).getBytes(ISO_8859_1));
    reply.writeTo(out);
    out.flush();
  }

  static void info(OutputStream out) throws IOException {
    String version = Files.readString(home.resolve("version"), ISO_8859_1).trim();
    send(out, "cmon version: " + version + "\ncmon home: " + home
        + "\nJava version: " + System.getProperty("java.version")
        + "\nOS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + "\n" + OK);
  }

  static void checkPort(String arg, OutputStream out) throws IOException {
    int c = arg.lastIndexOf(':');
    String host = arg.substring(0, c);
    int target = Integer.parseInt(arg.substring(c + 1));
    try (Socket t = new Socket()) {
      t.connect(new InetSocketAddress(host, target), 3000);
    } catch (IOException e) {
      send(out, host + ":" + target + " is not reachable: " + e.getMessage() + "\n" + ERR);
      return;
    }
    send(out, host + ":" + target + " is reachable\n" + OK);
  }

  static void store(String arg, InputStream in, OutputStream out) throws IOException {
    int c = arg.lastIndexOf(':');
    long size = Long.parseLong(arg.substring(c + 1));
    try (FileOutputStream file = new FileOutputStream(resolve(arg.substring(0, c)))) {
      send(out, "FTP_FILE_CREATED\n");
      byte[] buf = new byte[16384];
      while (size > 0) {
        int n = in.read(buf, 0, (int) Math.min(buf.length, size));
        if (n < 0)
          throw new IOException("connection closed during upload");
        file.write(buf, 0, n);
        size -= n;
      }
    }
    send(out, OK);
  }

  static void serveFile(String arg, OutputStream out) throws IOException {
    File file = resolve(arg);
    if (!file.isFile()) {
      send(out, "File_Not_Found:" + arg + "\n");
      return;
    }
    byte[] data = Files.readAllBytes(file.toPath());
    out.write(("File_Found:" + data.length + "\n").getBytes(ISO_8859_1));
    out.write(data);
    send(out, "\n" + OK);
  }

  // procdump -mp <pid> (memory figures) or -ma <pid> (also its threads) -accepteula
  static void dump(String arg, OutputStream out) throws IOException {
    // Unlike procdump, which writes a binary memory dump, this stub only reads the request's
    // words, the switch at index 1 and the pid at index 2, and writes a text file of /proc
    // figures, so the pid must be a Linux process on this machine.
    String[] words = arg.split(" ");
    Path proc = Paths.get("/proc", words[2]);
    if (!words[2].matches("\\d+") || !Files.isDirectory(proc)) {
      send(out, ERR);
      return;
    }
    String name = Files.readString(proc.resolve("comm"), ISO_8859_1).trim().replaceAll("[^A-Za-z0-9_.-]", "_");
    StringBuilder text = new StringBuilder("Dump of process " + name + " pid " + words[2] + "\n");
    for (String line : Files.readAllLines(proc.resolve("status"), ISO_8859_1))
      if (line.startsWith("Vm") || line.startsWith("Rss"))
        text.append(line).append('\n');
    if (words[1].equals("-ma")) {
      List<Path> tasks;
      try (Stream<Path> list = Files.list(proc.resolve("task"))) {
        tasks = list.sorted().collect(Collectors.toList());
      }
      for (Path task : tasks) {
        try {
          text.append("Thread ").append(task.getFileName()).append(Files.readAllLines(task.resolve("status"), ISO_8859_1).stream()
              .filter(l -> l.startsWith("Name:") || l.startsWith("State:")).map(l -> " " + l.replace('\t', ' ')).collect(Collectors.joining())).append('\n');
        } catch (IOException e) {
          // the thread ended meanwhile
        }
      }
    }
    Path dir = Files.createDirectories(home.resolve("dumps"));
    Path file = dir.resolve(name + "_" + words[2] + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".dmp");
    Files.writeString(file, text, ISO_8859_1);
    send(out, "C:" + file.toString().replace('/', '\\') + "\n");
  }

  // NDC: opens the session on the named server's agent, then passes bytes both ways unchanged.
  static void relay(Socket client) {
    Socket agent;
    try {
      Matcher m = NDC_REQUEST.matcher(String.valueOf(readLine(client.getInputStream())));
      if (!m.matches()) {
        send(client.getOutputStream(), "Error: invalid NDC request\n");
        close(client);
        return;
      }
      try {
        agent = new Socket(m.group(1), agentPort);
      } catch (IOException e) {
        send(client.getOutputStream(), "Error: server " + m.group(1) + " is not reachable: " + e.getMessage() + "\n");
        close(client);
        return;
      }
      send(agent.getOutputStream(), "START_SESSION\n");
    } catch (IOException e) {
      close(client);
      return;
    }
    new Thread(() -> pipe(agent, client)).start();
    pipe(client, agent);
  }

  static void pipe(Socket from, Socket to) {
    try {
      from.getInputStream().transferTo(to.getOutputStream());
    } catch (IOException e) {
    } finally {
      close(from);
      close(to);
    }
  }
}
