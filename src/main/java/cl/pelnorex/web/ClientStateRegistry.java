package cl.pelnorex.web;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread safe map for controlling client state
 */
public final class ClientStateRegistry extends ConcurrentHashMap<String, ClientState> {

  private ClientStateRegistry() {
    super(500, 0.5F);
  }

  private static final ClientStateRegistry registry = new ClientStateRegistry();

  /**
   * Returns the ClientState registered under the given key
   *
   * @param userCode key of the client state
   * @return a ClientState object, or null if not found
   */
  public static ClientState find(String userCode) {
    // Never creates an entry. A null key throws NullPointerException in ConcurrentHashMap.
    return registry.get(userCode);
  }

  /**
   * Registers the given user word in the state registry. Creates it as new or returns the existing
   * one
   * 
   * @param userCode key of the client state
   * @param userWord user word to register
   * @return the ClientState object, either new or existing
   */
  public static ClientState register(String userCode, String userWord) {
    // look up existing state
    ClientState state = registry.get(userCode);
    if (state == null) {
      state = new ClientState();
      // putIfAbsent keeps exactly one state per user code when two threads register at once.
      final ClientState existing = registry.putIfAbsent(userCode, state);
      // in case another thread stored one first, use that one
      if (existing != null)
        state = existing;
    }
    // update the user word
    state.userWord = userWord;
    // userWord is set after the map insert, so a concurrent find() may briefly see a new state
    // whose userWord is still null.
    return state;
  }
}
