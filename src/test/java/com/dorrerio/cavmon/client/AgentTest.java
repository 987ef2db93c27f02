package com.dorrerio.cavmon.client;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Tests that run the client against one stand-in agent, started for the whole class. */
abstract class AgentTest {

  static StandIn agent;

  @BeforeAll
  static void startAgent() throws Exception {
    agent = new StandIn();
  }

  @AfterAll
  static void stopAgent() throws Exception {
    agent.close();
  }
}
