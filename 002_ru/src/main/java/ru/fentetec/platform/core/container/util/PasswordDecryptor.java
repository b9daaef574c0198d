/*
 * Decrypts a stored password only when it starts with "=": "=abc" is decrypted from "abc", while
 * null, empty or unprefixed values come back unchanged.
 */
package ru.fentetec.platform.core.container.util;

import ru.fentetec.platform.crpwd.crypt.password.CryptPassword;

public class PasswordDecryptor {
  public static final String OWNER_PSW_PREFIX = "=";

  public static String decrypt(String pswBase64)
  throws Exception
  {
    if(pswBase64 == null || pswBase64.length() == 0)
      return pswBase64;

    if(!OWNER_PSW_PREFIX.equals(pswBase64.substring(0, 1)))
      return pswBase64;

    else
      return decryptIt(pswBase64.substring(1));
  }

  private static String decryptIt(String pswBase64)
  throws Exception
  {
    final CryptPassword crypt = new CryptPassword();
    return crypt.decryptBase64(pswBase64);
  }
}
