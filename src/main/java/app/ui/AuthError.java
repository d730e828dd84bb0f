/*
 * Holds an authorization error together with the server's JSON reply; two errors are equal when
 * their JSON payloads compare equal.
 */
package app.ui;

import org.json.JSONObject;

import common.ThemeColors;
import runtime.Checks;

/// Ошибка авторизации с исходным JSON-ответом сервера.
public final class AuthError extends ThemeColors {
  public final JSONObject json;
  public AuthError(JSONObject json) {
    super();
    this.json = json;
  }
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof AuthError)) return false;
    AuthError p = (AuthError) other;
    // Equality rests only on json, and hashCode uses the same field, so equal errors hash alike.
    if (!Checks.areEqual(json, p.json)) return false;
    return true;
  }
  @Override
  public int hashCode() {
    return json.hashCode();
  }
  @Override
  public String toString() {
    return "AuthError(json=" + json + ')';
  }
}
