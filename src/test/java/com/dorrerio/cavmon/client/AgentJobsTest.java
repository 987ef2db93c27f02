package com.dorrerio.cavmon.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Run command, upload, download, cmon info, check port and write to file, against the stand-in agent. */
class AgentJobsTest extends AgentTest {

  @Test
  void noOptionPrintsUsage() throws Exception {
    // Map.of() adds no environment, and client adds no -s or -P, so the client has no job to run.
    StandIn.Result r = agent.client(Map.of());
    assertTrue(r.out().contains("Usage:") && r.out().contains("--write_in_file"), r.out());
  }

  @Test
  void runCommandPrintsOutputOrFails() throws Exception {
    // The failure text below shows the request as RUN_CMD:<command>:<arguments>; the agent turns
    // only the first colon back into a space, so a colon inside the arguments must come through
    // unchanged.
    StandIn.Result r = agent.agent("-c", "echo first:second");
    assertEquals(0, r.exit(), r.out());
    assertTrue(r.out().contains("first:second\n"), r.out());

    // The agent merges the command's stderr into the reply and sends its error line when the exit
    // status is not 0, so the client prints ls's message and then its own error naming the request
    // it sent.
    r = agent.agent("-c", "ls /no/such/dir");
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("No such file"), r.out());
    assertTrue(r.out().contains("ERROR: Command(RUN_CMD:ls:/no/such/dir\n) is not executed succesfully."), r.out());
  }

  @Test
  void uploadStoresTheBytes() throws Exception {
    // 40000 bytes with a fixed seed, more than the agent's 16384-byte read buffer, so the upload
    // takes three reads (16384, 16384 and 7232) and the bytes must match exactly.
    byte[] data = new byte[40000];
    new Random(1).nextBytes(data);
    Path source = Files.write(agent.dir.resolve("upload.bin"), data);
    Path dest = Files.createDirectory(agent.dir.resolve("uploaded"));
    StandIn.Result r = agent.agent("-F", source.toString(), "-D", dest.toString());
    assertEquals(0, r.exit(), r.out());
    // The file keeps its name inside the -D directory.
    assertArrayEquals(data, Files.readAllBytes(dest.resolve("upload.bin")));

    // A local file that does not exist is refused with exit 255.
    r = agent.agent("-F", agent.dir.resolve("none.bin").toString(), "-D", dest.toString());
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("none.bin') does not exist."), r.out());
  }

  @Test
  void downloadCopiesReplacesOrRefuses() throws Exception {
    Path remote = Files.write(agent.dir.resolve("remote.txt"), "version one".getBytes());
    Path dest = Files.createDirectory(agent.dir.resolve("downloaded"));
    StandIn.Result r = agent.agent("-G", remote.toString(), "-f", dest.toString());
    assertEquals(0, r.exit(), r.out());
    assertEquals("version one", Files.readString(dest.resolve("remote.txt")));

    // The second download finds remote.txt already in the target directory: without -R it is
    // refused, with -R it is replaced by the new content. --download is the long form of -G.
    Files.writeString(remote, "version two");
    r = agent.agent("--download", remote.toString(), "-f", dest.toString());
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("already exist"), r.out());
    r = agent.agent("--download", remote.toString(), "-f", dest.toString(), "-R");
    assertEquals(0, r.exit(), r.out());
    assertEquals("version two", Files.readString(dest.resolve("remote.txt")));

    // A remote file that does not exist gives a not-found reply from the agent and exit 255.
    r = agent.agent("-G", agent.dir.resolve("none.txt").toString(), "-f", dest.toString());
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("not downloaded successfully"), r.out());
  }

  @Test
  void cmonInfoShowsInstalledVersion() throws Exception {
    // The agent reads the version file of its home on each request, so writing it here sets what
    // -I shows.
    Files.writeString(agent.home.resolve("version"), "6.1.2-info\n");
    StandIn.Result r = agent.agent("-I");
    assertEquals(0, r.exit(), r.out());
    assertTrue(r.out().contains("6.1.2-info"), r.out());
  }

  @Test
  void checkPortTellsOpenFromClosed() throws Exception {
    StandIn.Result r = agent.agent("-C", "127.0.0.1:" + agent.port);
    assertEquals(0, r.exit(), r.out());
    assertTrue(r.out().contains("is reachable"), r.out());
    // closedPort names a port with nothing listening, so the agent's connection attempt fails.
    r = agent.agent("-C", "127.0.0.1:" + StandIn.closedPort());
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("is not reachable"), r.out());
  }

  @Test
  void checkPortRefusesBadAddressBeforeConnecting() throws Exception {
    // -P names a closed port, so any connection would fail; the absence of "making connection" in
    // the output shows the client rejects the address before it connects.
    String closed = String.valueOf(StandIn.closedPort());
    StandIn.Result r = agent.client(Map.of(), "-s", "127.0.0.1", "-P", closed, "-C", "nocolon");
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("Invalid IP:Port given'nocolon'"), r.out());
    // 70000 lies above the largest TCP port, 65535.
    r = agent.client(Map.of(), "-s", "127.0.0.1", "-P", closed, "-C", "127.0.0.1:70000");
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("Invalid Port Range :'70000'"), r.out());
    assertFalse(r.out().contains("making connection"), r.out());
  }

  @Test
  void writeInFileAppendsOutput() throws Exception {
    // The file already has a line, so the command output must be appended after it, not written
    // over it.
    Path file = Files.writeString(agent.dir.resolve("out.txt"), "earlier\n");
    StandIn.Result r = agent.agent("-w", file.toString(), "-c", "echo appended");
    assertEquals(0, r.exit(), r.out());
    assertEquals("earlier\nappended\n", Files.readString(file));
  }

  @Test
  void instanceControlNeedsValidKey() throws Exception {
    // The client treats this command as needing a hash key. Without -K, and with a key that does
    // not match, it is refused, and the missing marker file shows the command never ran on the
    // agent.
    Path marker = agent.dir.resolve("nsu_instance_control_ran");
    StandIn.Result r = agent.agent("-c", "touch " + marker);
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("HashKey with -K option"), r.out());
    r = agent.agent("-K", "0123456789abcdef0123456789abcdef", "-c", "touch " + marker);
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("Hash key not matched"), r.out());
    assertFalse(Files.exists(marker));
  }
}
