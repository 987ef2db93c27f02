/*
 * Checks jobs sent through an NDC relay. The class starts one NDC process beside the agent, and
 * each request names it with -H and -N. The NDC opens the session on the server named by -s, at
 * the agent's port, then passes bytes both ways.
 */
package com.dorrerio.cavmon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs through the NDC stand-in; -P names a closed port, so only the NDC reaches the agent. */
class NdcTest extends AgentTest {

  static String ndcPort;

  @BeforeAll
  static void start() throws Exception {
    ndcPort = String.valueOf(agent.startNdc());
  }

  private StandIn.Result viaNdc(String... args) throws Exception {
    // -P names a closed port, while the NDC connects to the agent on the port it was started with,
    // so a job that succeeds here can only have gone through the NDC.
    String[] ndc = {"-H", "127.0.0.1", "-N", ndcPort, "-s", "127.0.0.1", "-P", String.valueOf(StandIn.closedPort())};
    return agent.client(Map.of(), StandIn.join(ndc, args));
  }

  @Test
  void commandRunsThroughNdc() throws Exception {
    StandIn.Result r = viaNdc("-c", "echo through:ndc");
    assertEquals(0, r.exit(), r.out());
    assertTrue(r.out().contains("through:ndc\n"), r.out());
  }

  @Test
  void filesTravelThroughNdc() throws Exception {
    // The same file goes up and then back down, so bytes are carried in both directions of the
    // relay.
    Path source = Files.writeString(agent.dir.resolve("ndc.txt"), "relayed bytes");
    Path up = Files.createDirectory(agent.dir.resolve("ndc-up"));
    StandIn.Result r = viaNdc("-F", source.toString(), "-D", up.toString());
    assertEquals(0, r.exit(), r.out());
    assertEquals("relayed bytes", Files.readString(up.resolve("ndc.txt")));

    Path down = Files.createDirectory(agent.dir.resolve("ndc-down"));
    r = viaNdc("-G", up.resolve("ndc.txt").toString(), "-f", down.toString());
    assertEquals(0, r.exit(), r.out());
    assertEquals("relayed bytes", Files.readString(down.resolve("ndc.txt")));
  }

  @Test
  void ndcHostNeedsNdcPort() throws Exception {
    // -H without -N must be reported; the exit code is not checked here.
    StandIn.Result r = agent.client(Map.of(), "-H", "127.0.0.1", "-s", "127.0.0.1", "-c", "echo x");
    assertTrue(r.out().contains("NDC port required for NDC host:127.0.0.1"), r.out());
  }
}
