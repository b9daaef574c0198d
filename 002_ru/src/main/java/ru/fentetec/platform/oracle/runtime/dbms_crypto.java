/*
 * Provides Oracle DBMS_CRYPTO style entry points: numeric selectors for hash, MAC, cipher,
 * chaining and padding choices, plus static methods that use them. Hashes of Raw and Blob input
 * are computed here with MessageDigest and returned as a Raw built from the digest's hex text.
 * Clob hashing, random bytes, MAC, encryption and decryption are all passed on to ora_dbms_crypto.
 * Overloads that take no iv pass null for it.
 */
package ru.fentetec.platform.oracle.runtime;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.util.Hex;
import ru.fentetec.platform.oracle.runtime.proxy.ora_dbms_crypto;

import sun.security.provider.MD4;

public class dbms_crypto extends Package {
  private static final long serialVersionUID = 1L;

  /**
   * Hash selectors 1 to 3 match the cases of the private hash switch. The hmac values reuse 1 and
   * 2, so a number's meaning depends on which method receives it.
   */
  public static final Number hash_md4 = new Number(1);
  public static final Number hash_md5 = new Number(2);
  public static final Number hash_sh1 = new Number(3);
  public static final Number hmac_md5 = new Number(1);
  public static final Number hmac_sh1 = new Number(2);
  public static final Number encrypt_des = new Number(1);
  public static final Number encrypt_3des_2key = new Number(2);
  public static final Number encrypt_3des = new Number(3);
  public static final Number encrypt_aes = new Number(4);
  public static final Number encrypt_pbe_md5des = new Number(5);
  public static final Number encrypt_aes128 = new Number(6);
  public static final Number encrypt_aes192 = new Number(7);
  public static final Number encrypt_aes256 = new Number(8);
  /**
   * Chaining values are multiples of 256 and padding values are multiples of 4096. Cipher ids stay
   * below 256, so adding one from each group gives a distinct combined code.
   */
  public static final Number chain_cbc = new Number(256);
  public static final Number chain_cfb = new Number(512);
  public static final Number chain_ecb = new Number(768);
  public static final Number chain_ofb = new Number(1024);
  public static final Number pad_pkcs5 = new Number(4096);
  public static final Number pad_none = new Number(8192);
  public static final Number pad_zero = new Number(12288);
  public static final Number pad_orcl = new Number(16384);
  public static final Number encrypt_rc4 = new Number(129);
  /**
   * Worked out: des_cbc_pkcs5 = 1 + 256 + 4096 = 4353, des3_cbc_pkcs5 = 4355 and aes_cbc_pkcs5 =
   * 4356.
   */
  public static final Number des_cbc_pkcs5 = encrypt_des.add(chain_cbc).add(pad_pkcs5);
  public static final Number des3_cbc_pkcs5 = encrypt_3des.add(chain_cbc).add(pad_pkcs5);
  public static final Number aes_cbc_pkcs5 = encrypt_aes.add(chain_cbc).add(pad_pkcs5);

  @Override
  public void initialize() {
  }

  /**
   * Picks the digest from the integer selector: 1 is MD4 from sun.security.provider, 2 is MD5 and
   * 3 is SHA-1. Any other value leaves md null and ends in NoSuchAlgorithmException. The whole
   * array is digested in one update call.
   */
  private static Raw hash(byte[] source, int hash_type) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    MessageDigest md = null;
    switch (hash_type) {
      case 1: md = MD4.getInstance(); break;
      case 2: md = MessageDigest.getInstance("MD5"); break;   
      case 3: md = MessageDigest.getInstance("SHA-1"); break;
    }

    if (md == null)
      throw new NoSuchAlgorithmException();

    byte[] digest = new byte[40];
    md.update(source, 0, source.length);
    // The array from digest() replaces the preallocated one, so the algorithm decides its length:
    // 16 bytes for MD4 and MD5, 20 for SHA-1.
    digest = md.digest();
    // The Raw is built from hex text. An MD5 digest of 16 bytes therefore becomes 32 hex
    // characters.
    return new Raw(Hex.encodeHexString(digest));
  }

  /**
   * Unwraps the Raw's bytes and selector and turns checked exceptions into CoreRuntimeException.
   * For example, hash_type 4 reaches the default path and surfaces as CoreRuntimeException
   * wrapping NoSuchAlgorithmException.
   */
  public static Raw hash(Raw source, Number hash_type) {
    try {
      return hash(source.getValue(), hash_type.getIntValue());
    } catch (NoSuchAlgorithmException e) {
      throw new CoreRuntimeException(e);
    } catch (UnsupportedEncodingException e) {
      throw new CoreRuntimeException(e);
    }
  }
  
  /**
   * Same local path as the Raw overload, using the bytes returned by the Blob's getValue.
   */
  public static Raw hash(Blob source, Number hash_type) {
    try {
      return hash(source.getValue(), hash_type.getIntValue());
    } catch (NoSuchAlgorithmException e) {
      throw new CoreRuntimeException(e);
    } catch (UnsupportedEncodingException e) {
      throw new CoreRuntimeException(e);
    }
  }
  
  /**
   * Clob input is not hashed locally; the proxy computes the result.
   */
  public static Raw hash(Clob source, Number hash_type) {
    return ora_dbms_crypto.hash(source, hash_type); 
  }

  public static Raw randombytes(Number number_bytes) {
    return ora_dbms_crypto.randombytes(number_bytes);
  }

  public static Raw mac(Raw src, Number typ, Raw key) {
    return ora_dbms_crypto.mac(src, typ, key);
  }

  public static Raw mac(Blob src, Number typ, Raw key) {
    return ora_dbms_crypto.mac(src, typ, key);
  }

  public static Raw mac(Clob src, Number typ, Raw key) {
    return ora_dbms_crypto.mac(src, typ, key);
  }

  /**
   * Passes a null iv through the four-argument form to the proxy unchanged.
   */
  public static Raw encrypt(Raw src, Number typ, Raw key) {
    return encrypt(src, typ, key, null);
  }

  public static Raw encrypt(Raw src, Number typ, Raw key, Raw iv) {
    return ora_dbms_crypto.encrypt(src, typ, key, iv);
  }

  /**
   * Blob forms return nothing and hand dst to the proxy together with the source.
   */
  public static void encrypt(Blob dst, Blob src, Number typ, Raw key) {
    encrypt(dst, src, typ, key, null);
  }

  public static void encrypt(Blob dst, Blob src, Number typ, Raw key, Raw iv) {
    ora_dbms_crypto.encrypt(dst, src, typ, key, iv);
  }

  public static void encrypt(Blob dst, Clob src, Number typ, Raw key) {
    encrypt(dst, src, typ, key, null);
  }

  public static void encrypt(Blob dst, Clob src, Number typ, Raw key, Raw iv) {
    ora_dbms_crypto.encrypt(dst, src, typ, key, iv);
  }

  public static Raw decrypt(Raw src, Number typ, Raw key) {
    return decrypt(src, typ, key, null);
  }

  public static Raw decrypt(Raw src, Number typ, Raw key, Raw iv) {
    return ora_dbms_crypto.decrypt(src, typ, key, iv);
  }

  public static void decrypt(Blob dst, Blob src, Number typ, Raw key) {
    decrypt(dst, src, typ, key, null);
  }

  public static void decrypt(Blob dst, Blob src, Number typ, Raw key, Raw iv) {
    ora_dbms_crypto.decrypt(dst, src, typ, key, iv);
  }

  /**
   * Decrypts Blob content into a Clob destination; the iv defaults to null as in the other short
   * forms.
   */
  public static void decrypt(Clob dst, Blob src, Number typ, Raw key) {
    decrypt(dst, src, typ, key, null);
  }

  public static void decrypt(Clob dst, Blob src, Number typ, Raw key, Raw iv) {
    ora_dbms_crypto.decrypt(dst, src, typ, key, iv);
  }

}
