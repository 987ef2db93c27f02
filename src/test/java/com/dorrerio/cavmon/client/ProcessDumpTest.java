/*
 * Checks heap and thread dumps taken with -a type:pid:dir. The pid is the test JVM itself. dump
 * runs the client and expects the success message, then reads the one file downloaded into a new
 * directory and returns its text for the checks of each type.
 */
package com.dorrerio.cavmon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Heap and thread dumps of a process on the agent, downloaded by the client. */
class ProcessDumpTest extends AgentTest {

  /**
   * This JVM's own pid, so the process surely exists while the dump is taken.
   */
  static final long PID = ProcessHandle.current().pid();

  private String dump(String type) throws Exception {
    // createDirectory fails if the directory exists, so each dump type can be taken only once per
    // agent; the fresh directory also lets the test expect exactly one file in it.
    Path dest = Files.createDirectory(agent.dir.resolve(type + "-dumps"));
    StandIn.Result r = agent.agent("-a", type + ":" + PID + ":" + dest);
    assertEquals(0, r.exit(), r.out());
    assertTrue(r.out().contains("SUCCESS : Dump file downloaded successfully. Downloaded Path is - " + dest), r.out());
    try (Stream<Path> files = Files.list(dest)) {
      List<Path> dumps = files.collect(Collectors.toList());
      assertEquals(1, dumps.size());
      String text = Files.readString(dumps.get(0));
      // The agent builds the file from /proc/<pid>/status, so the pid and a VmRSS line appear for
      // both types.
      assertTrue(text.contains("pid " + PID) && text.contains("VmRSS:"), text);
      return text;
    }
  }

  @Test
  void heapDumpHoldsMemoryFigures() throws Exception {
    assertFalse(dump("heap").contains("Thread "));
  }

  @Test
  void threadDumpHoldsThreads() throws Exception {
    String text = dump("thread");
    // On Linux the main thread's id equals the process id, so the thread list has a line for PID.
    assertTrue(text.contains("Thread " + PID + " Name:") && text.contains("State:"), text);
  }

  @Test
  void dumpFailsForBadTypeOrMissingProcess() throws Exception {
    // 99999999 has no /proc entry, so the agent answers with its error line and the client blames
    // a missing pid.
    StandIn.Result r = agent.agent("-a", "heap:99999999:" + agent.dir);
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("Command execution error (May be PID doesn't exist)"), r.out());
    r = agent.agent("-a", "other:" + PID);
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("Type should be either thread or heap"), r.out());
    // The type:pid form needs a colon, so 1234 alone is rejected; -P names a closed port, so no
    // agent answers.
    r = agent.client(Map.of(), "-s", "127.0.0.1", "-P", String.valueOf(StandIn.closedPort()), "-a", "1234");
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("Invalid type:pid, Given -'1234'"), r.out());
  }
}
