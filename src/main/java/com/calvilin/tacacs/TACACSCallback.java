package com.calvilin.tacacs;

/**
 * Receives each server reply on a session created with TACACSClient.createSession.
 */
public interface TACACSCallback {

  /**
   * Called once the reply has been stored in the session.
   * @param session The session the reply belongs to.
   * @param packet The packet that was sent, now holding the reply.
   */
  public void acceptTACACSReply(TACACSSession session, Packet packet);
}
