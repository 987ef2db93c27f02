/*
 * Checks upgrade (-p with a tar package) and restart (-r) against the class's agent. The class is
 * skipped unless AdminServerHelper.checkUser accepts the current user. Each run sets NS_WDIR to
 * stubs/work in place of StandIn's work directory.
 */
package com.dorrerio.cavmon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Upgrade and restart, with NS_WDIR at stubs/work; the client allows them to root or admin only. */
class UpgradeRestartTest extends AgentTest {

  /**
   * Passed as env, which StandIn.client puts last, so it replaces the work directory StandIn sets.
   */
  static Map<String, String> env = Map.of("NS_WDIR", Paths.get("stubs", "work").toAbsolutePath().toString());

  @BeforeAll
  static void start() throws Exception {
    // An assumption that fails in @BeforeAll skips every test of the class.
    assumeTrue(AdminServerHelper.checkUser(), "upgrade and restart run as root or admin only");
  }

  private StandIn.Result run(String... args) throws Exception {
    return agent.agent(env, args);
  }

  @Test
  void upgradeInstallsThePackage() throws Exception {
    Path content = Files.createDirectory(agent.dir.resolve("package"));
    Files.writeString(content.resolve("version"), "9.0.1-upgraded\n");
    Path tar = agent.dir.resolve("cmon_9.tar");
    // Needs the tar tool on the PATH; the package holds only a version file, so -v afterwards
    // shows whether it was unpacked into the home.
    assertEquals(0, new ProcessBuilder("tar", "-cf", tar.toString(), "-C", content.toString(), "version").start().waitFor());

    StandIn.Result r = run("-p", tar.toString());
    assertEquals(0, r.exit(), r.out());
    assertTrue(r.out().contains("cmon upgraded successfully"), r.out());
    r = run("-v");
    assertTrue(r.out().contains("9.0.1-upgraded"), r.out());
  }

  @Test
  void upgradeRefusesPackageThatIsNoTar() throws Exception {
    // Text content under a .zip name, not a tar archive.
    Path zip = Files.writeString(agent.dir.resolve("cmon.zip"), "not a tar");
    StandIn.Result r = run("-p", zip.toString());
    assertEquals(255, r.exit(), r.out());
    assertTrue(r.out().contains("ERROR: Invalid package."), r.out());
  }

  @Test
  void restartShowsTheStatusWithTheRestart() throws Exception {
    StandIn.Result r = run("-r");
    assertEquals(0, r.exit(), r.out());
    // Both the status with the restart time and the success line naming the server must be
    // printed.
    assertTrue(r.out().contains("cmon last restarted: "), r.out());
    assertTrue(r.out().contains("cmon restarted successfully on server ('127.0.0.1')"), r.out());
  }
}
