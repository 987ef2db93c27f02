/*
 * Checks how AdminServerHelper reads topology and server lists from files under the NS_WDIR
 * directory. setUp writes one topology, t1, and one servers.dat into a JUnit temporary directory
 * and points NS_WDIR there, so each test sees the same fresh files. The tests check which lines
 * are accepted, how a server name is matched, and what comes back when a file or server is
 * missing: null plus a message in outMsg.
 */
package com.dorrerio.cavmon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Server.conf and servers.dat rules that the topology jobs rest on. */
class AdminServerHelperTest {

  @TempDir
  Path work;
  private StringBuffer outMsg;
  private AdminServerHelper helper;

  @BeforeEach
  void setUp() throws Exception {
    // Set per test and cleared in tearDown so the property does not reach other test classes run
    // in the same JVM.
    System.setProperty("NS_WDIR", work.toString());
    outMsg = new StringBuffer();
    // Logging is off, so nothing is written to d.log or e.log; the helper's messages collect in
    // outMsg, which the tests search.
    helper = new AdminServerHelper(new AdminServerLog("d.log", "e.log", work.toString(), false), outMsg);
    Path topology = Files.createDirectories(work.resolve("topology").resolve("t1"));
    // Valid lines have 15 fields, counted from 0: host with an optional port in 0, display name in
    // 1, Java home in 8, cmon home in 9. The three-field line must be rejected with a message, and
    // beta's NA values kept as given.
    Files.write(topology.resolve("Server.conf"), List.of(
        "# host|display name|...",
        "alpha:7891|Alpha Server|2|3|4|5|6|7|/jdk|/opt/alpha_cmon|10|Linux|12|13|14",
        "too|short|line",
        "beta|Beta Server|2|3|4|5|6|7|NA|NA|10|Windows|12|13|14"));
    Path server = Files.createDirectories(work.resolve("server"));
    // gamma has 11 fields with its cmon home at index 5; delta stops after the Java home at index
    // 4, so it has no cmon home and must not be found.
    Files.write(server.resolve("servers.dat"), List.of(
        "# servers",
        "gamma|1|2|3|/jdk|/opt/gamma_cmon|6|Linux|8|9|10",
        "delta|1|2|3|/jdk"));
  }

  @AfterEach
  void tearDown() {
    System.clearProperty("NS_WDIR");
  }

  @Test
  void allServersOfTopologySkipCommentsAndShortLines() {
    List<ServerInfo> servers = helper.getAllServers("t1");
    // File order is kept; the comment line and the three-field line leave no entry.
    assertEquals(List.of("alpha", "beta"), servers.stream().map(ServerInfo::getServerName).collect(Collectors.toList()));
    assertEquals(List.of("/opt/alpha_cmon", "NA"), servers.stream().map(ServerInfo::getCmonHome).collect(Collectors.toList()));
    assertTrue(outMsg.toString().contains("Invalid format of Server.conf = too|short|line"), outMsg.toString());

    // A topology with no Server.conf gives null rather than an empty list.
    assertNull(helper.getAllServers("missing"));
    assertTrue(outMsg.toString().contains("does not exist"), outMsg.toString());
  }

  @Test
  void topologyServerMatchesHostWithoutPortOrDisplayName() {
    ServerInfo byHost = helper.verifyServerAndGetCmonHome("t1", "alpha");
    assertEquals("alpha:7891", byHost.getServerName());
    assertEquals("/opt/alpha_cmon", byHost.getCmonHome());
    assertEquals("beta", helper.verifyServerAndGetCmonHome("t1", "Beta Server").getServerName());

    // The given name is compared with the host part of a listed name or with the display name, so
    // the full host:port form finds nothing, and a rejected line can't be matched either.
    assertNull(helper.verifyServerAndGetCmonHome("t1", "alpha:7891"));
    assertNull(helper.verifyServerAndGetCmonHome("t1", "too"));
    assertNull(helper.verifyServerAndGetCmonHome("missing", "alpha"));
  }

  @Test
  void serversDatGivesCmonHomeFromFieldFive() {
    assertEquals("/opt/gamma_cmon", helper.verifyServerAndGetCmonHome("gamma").getCmonHome());
    assertNull(helper.verifyServerAndGetCmonHome("delta"));
    // alpha is listed only in the topology, so servers.dat alone does not know it.
    assertNull(helper.verifyServerAndGetCmonHome("alpha"));
  }
}
