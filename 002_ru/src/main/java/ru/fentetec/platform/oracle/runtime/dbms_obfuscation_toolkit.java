/*
 * Produces MD5 checksums for Raw and Varchar2 values, either returned as a new value or assigned
 * into an out argument. Raw input is hashed directly. Varchar2 input is encoded in the session's
 * NLS_CHARACTERSET, hashed, and the 16 digest bytes are decoded back into a string in that same
 * charset. Null input raises NoDataPassed.
 */
package ru.fentetec.platform.oracle.runtime;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.StringLibrary;

public class dbms_obfuscation_toolkit extends Package {
  private static final long serialVersionUID = 1L;

  /**
   * Carries a message key, error code -28231 and Russian default text.
   */
  public static class NoDataPassed extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;

    public NoDataPassed() {
      super("core.dbms_obfuscation_toolkit.no_data_passed", -28231,
          "в инструментарий obfuscation не переданы данные");
    }
  }

  /**
   * Procedure form: the digest is assigned into the caller's checksum object, so checksum must not
   * be null.
   */
  public static void md5(Raw input, Raw checksum) {
    checksum.assign(md5(input.getValue()));
  }

  public static void md5(Varchar2 input_string, Varchar2 checksum_string) {
    checksum_string.assign(md5(input_string.getValue()));
  }

  public static Raw md5(Raw input) {
    return new Raw(md5(input.getValue()));
  }

  public static Varchar2 md5(Varchar2 input_string) {
    return new Varchar2(md5(input_string.getValue()));
  }

  @Override
  public void initialize() {
  }
  
  /**
   * The null check comes before the session lookup, so missing data fails with NoDataPassed and
   * not with a charset error.
   */
  private static String md5(String input) {
    if (input == null)
      throw new NoDataPassed();

    // the digest bytes are read back as text in the database character set
    String charsetName = SessionContext.get().getNlsDbParameter("NLS_CHARACTERSET");
    // The converted name goes straight to getBytes and new String. A name they reject ends as
    // CoreRuntimeException wrapping UnsupportedEncodingException.
    charsetName = StringLibrary.convertCharsetName(charsetName);
    byte[] b = null;
    try {
      b = input.getBytes(charsetName);
      b = md5(b);
      // The string holds the raw digest bytes read as text, not hex, unlike the output of
      // dbms_crypto.hash.
      return new String(b, charsetName);
    } catch (UnsupportedEncodingException e) {
      throw new CoreRuntimeException(e);
    }
  }

  /**
   * MD5 gives a 16-byte result for any input, including an empty array.
   */
  private static byte[] md5(byte[] input) {
    if (input == null)
      throw new NoDataPassed();

    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new CoreRuntimeException(e);
    }
    md.update(input, 0, input.length);
    return md.digest();
  }
}
