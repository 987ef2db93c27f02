/*
 * Checks the jobs that report on the agent's cmon home: status, version, Java core and heap dumps,
 * and the monitor processes running from that home. The home is StandIn's copy, so tests may write
 * files into it; each test writes what it is about to read and removes what would change another
 * test's result.
 */
package com.dorrerio.cavmon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Status, version, Java core dumps and running monitors, read from the stand-in cmon home. */
class CmonHomeJobsTest extends AgentTest {

  @Test
  void showSaysAgentIsRunning() throws Exception {
    // The status line must name the agent's own pid and port, both known to StandIn.
    StandIn.Result r = agent.agent("-S");
    assertEquals(0, r.exit(), r.out());
    assertTrue(r.out().contains("cmon is running (pid " + agent.agentPid + ") on port " + agent.port), r.out());
  }

  @Test
  void versionIsTheInstalledOne() throws Exception {
    Files.writeString(agent.home.resolve("version"), "7.3.0-home\n");
    StandIn.Result r = agent.agent("-v");
    assertEquals(0, r.exit(), r.out());
    assertTrue(r.out().contains("7.3.0-home"), r.out());
  }

  @Test
  void javaCoreListsHeapDumps() throws Exception {
    StandIn.Result r = agent.agent("-j");
    assertEquals(0, r.exit(), r.out());
    assertTrue(r.out().contains("No Java core or heap dump found"), r.out());

    // A .hprof file under logs of the home must now be listed by its full path; it is deleted
    // afterwards so a later -j again finds none.
    Path dump = Files.writeString(Files.createDirectories(agent.home.resolve("logs")).resolve("java_pid42.hprof"), "heap");
    r = agent.agent("-j");
    assertEquals(0, r.exit(), r.out());
    assertTrue(r.out().contains(dump.toString()), r.out());
    Files.delete(dump);
  }

  @Test
  void monitorsListsProcessesOfTheHomeButNotTheAgent() throws Exception {
    // tail -f keeps running with a path inside the home on its command line, which makes it a
    // process of this home for -m.
    Process monitor = new ProcessBuilder("tail", "-f", agent.home.resolve("version").toString()).start();
    try {
      StandIn.Result r = agent.agent("-m");
      assertEquals(0, r.exit(), r.out());
      assertTrue(r.out().contains(monitor.pid() + " tail -f " + agent.home), r.out());
      // Neither the agent process nor the command that produces the list may appear in it.
      assertFalse(r.out().contains(agent.agentPid + " "), r.out());
      assertFalse(r.out().contains("show_monitors"), r.out());
    } finally {
      monitor.destroy();
    }
  }
}
