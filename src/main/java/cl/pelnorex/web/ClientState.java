package cl.pelnorex.web;

/**
 * State parameters kept for a user code
 */
public final class ClientState {

  // user word last registered for this user code
  public volatile String userWord;

  // number of logon failures
  public volatile int failureCount;

  // time of the last logon failure
  public volatile long lastFailureTime;

  // checks left before the password must be checked again
  private volatile int remainingSkips;

  // time of the last call to markPasswordChecked()
  private volatile long lastPasswordCheck;

  ClientState() {
    // NOP
  }

  /**
   * Resets the counters inside this object.
   */
  public final void reset() {
    // Clears only the failure counters. userWord and the password-check skips and timestamp keep
    // their values.
    this.failureCount = 0;
    this.lastFailureTime = 0L;
  }

  /**
   * Record a logon failure increasing the failure counters.
   */
  public final synchronized void recordFailure() {
    // Synchronized because ++ on a volatile field is not atomic.
    this.failureCount++;
    this.lastFailureTime = System.currentTimeMillis();
  }

  /**
   * Checks whether the password check policy is enforced.
   *
   * @return true if a password is needed, false if not
   */
  public final synchronized boolean isPasswordCheckDue() {
    // remaining skips exhausted
    if (--remainingSkips < 0)
      return true;
    // too much time elapsed since markPasswordChecked()
    else if ((System.currentTimeMillis() - lastPasswordCheck) > SecurityConfig.pwdCheckTimeMs)
      return true;
    else
      return false;
  }

  /**
   * Records the current time and resets the remaining skips.
   */
  public final void markPasswordChecked() {
    this.lastPasswordCheck = System.currentTimeMillis();
    // With pwdCheckSkip 10, isPasswordCheckDue() returns false for the next 10 calls and true on
    // the 11th, unless pwdCheckTimeMs passes first.
    this.remainingSkips = SecurityConfig.pwdCheckSkip;
  }
}
