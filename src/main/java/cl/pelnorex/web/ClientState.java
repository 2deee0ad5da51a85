package cl.pelnorex.web;

/**
 * State parameters kept for client alias
 */
public final class ClientState {

  // client ID used for this login code hash
  public volatile String clientId;

  // number of logon failures
  public volatile int failureCount;

  // time of the last logon failure
  public volatile long lastFailureTime;

  // checks left before the password must be checked again
  private volatile int remainingAttempts;

  // time of the last call to lock()
  private volatile long lockStart;

  ClientState() {
    // NOP
  }

  /**
   * Resets the counters inside this object.
   */
  public final void reset() {
    this.failureCount = 0;
    this.lastFailureTime = 0L;
  }

  /**
   * Record a logon failure increasing the failure counters.
   */
  public final synchronized void recordFailure() {
    this.failureCount++;
    this.lastFailureTime = System.currentTimeMillis();
  }

  /**
   * Checks whether the password check policy is enforced.
   *
   * @return true if a password is needed, false if not
   */
  public final synchronized boolean isLockedOut() {
    // remaining attempts exhausted
    if (--remainingAttempts < 0)
      return true;
    // too much time elapsed since lock()
    else if ((System.currentTimeMillis() - lockStart) > SecurityConfig.pwdCheckTimeMs)
      return true;
    else
      return false;
  }

  /**
   * Records the current time and resets the remaining attempts.
   */
  public final void lock() {
    this.lockStart = System.currentTimeMillis();
    this.remainingAttempts = SecurityConfig.pwdCheckSkip;
  }
}
