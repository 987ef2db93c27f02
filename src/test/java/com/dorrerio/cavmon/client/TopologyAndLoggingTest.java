package com.dorrerio.cavmon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs over every server of a topology, and debug logging into the work directory. */
class TopologyAndLoggingTest extends AgentTest {

  @BeforeAll
  static void start() throws Exception {
    // a second cmon home, named only by the topology, so that the version shows which home was used
    Path other = agent.dir.resolve("topology_cmon");
    StandIn.copyTree(agent.home, other);
    Files.writeString(other.resolve("version"), "8.8.8-topology\n");
    // StandIn.client points NS_WDIR at agent.work, where the client looks for
    // topology/<name>/Server.conf.
    Path conf = Files.createDirectories(agent.work.resolve("topology").resolve("t1")).resolve("Server.conf");
    // Fields counted from 0: host in 0, display name in 1, Java home in 8, cmon home in 9 and type
    // in 11.
    Files.write(conf, List.of(
        "# host|display name|2|3|4|5|6|7|java home|cmon home|10|type|12|13|14",
        "127.0.0.1:" + agent.port + "|First|2|3|4|5|6|7|NA|" + other + "|10|Linux|12|13|14",
        "localhost|Second|2|3|4|5|6|7|NA|" + other + "|10|Linux|12|13|14"));
  }

  private StandIn.Result topology(String... args) throws Exception {
    // Only -P is given; the servers come from the topology, or from -s where a test adds it.
    return agent.client(Map.of(), StandIn.join(new String[] {"-P", String.valueOf(agent.port)}, args));
  }

  @Test
  void jobRunsOnEveryServerOfTheTopology() throws Exception {
    StandIn.Result r = topology("-t", "t1", "-c", "echo on-server");
    assertEquals(0, r.exit(), r.out());
    // Servers run in file order, each introduced by its host without the port.
    assertTrue(r.out().contains("Connecting to server 127.0.0.1 ...\non-server\nConnecting to server localhost ...\non-server\n"), r.out());

    r = topology("-t", "t1", "-v");
    assertEquals(0, r.exit(), r.out());
    // Counts occurrences: split with limit -1 keeps a trailing empty piece, so n occurrences give
    // n + 1 pieces; 2 means the version came once from each server.
    assertEquals(2, r.out().split("8.8.8-topology", -1).length - 1, r.out());
  }

  @Test
  void topologyServerMustBeListed() throws Exception {
    StandIn.Result r = topology("-t", "t1", "-s", "localhost", "-v");
    assertEquals(0, r.exit(), r.out());
    assertTrue(r.out().contains("8.8.8-topology"), r.out());
    // A -s name not in the topology fails rather than being run on.
    r = topology("-t", "t1", "-s", "unknown", "-v");
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("ERROR: Server (unknown) not found."), r.out());
    r = topology("-t", "none", "-v");
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("Server.conf') does not exist."), r.out());
  }

  @Test
  void debugLogOnlyWithOption() throws Exception {
    Path debug = agent.work.resolve("serverAdminDebug.log");
    // All tests of the class share one work directory, so an earlier -d run may have left the
    // file.
    Files.deleteIfExists(debug);
    agent.agent("-v");
    assertFalse(Files.exists(debug));
    agent.agent("-d", "-v");
    // The line holds the time, class and method, two empty fields and the message, joined by |.
    assertTrue(Files.readString(debug).contains("|AdminServer|getCmonVersion|||method called."));
  }
}
