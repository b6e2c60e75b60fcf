/*
 * Immutable pair of user name and password used for proxy authentication; the password may be
 * null, as the example front end passes it.
 */
package core;

public class Credentials
{
  private final String username;

  private final String password;

  public Credentials(final String username, final String password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
