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
   * @param loginCodeHash key of the client state
   * @return a ClientState object, or null if not found
   */
  public static ClientState find(String loginCodeHash) {
    return registry.get(loginCodeHash);
  }

  /**
   * Registers the given client id in the state registry. Creates it as new or returns the existing
   * one
   * 
   * @param loginCodeHash key of the client state
   * @param clientId client ID to register
   * @return the ClientState object, either new or existing
   */
  public static ClientState register(String loginCodeHash, String clientId) {
    String myClientId = clientId;
    ClientStateRegistry map = registry;
    String myLoginCodeHash = loginCodeHash;
    // look up existing state
    ClientState oclr;
    oclr = map.get(myLoginCodeHash);
    if (oclr == null) {
      oclr = new ClientState();
      final ClientState r = map.putIfAbsent(myLoginCodeHash, oclr);
      // in case another thread stored one first, use that one
      if (r != null)
        oclr = r;
    }
    // update the new id alias
    oclr.clientId = myClientId;
    return oclr;
  }
}
