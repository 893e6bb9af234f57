/*
 * Wraps org.json's JSONObject with getters that coerce loosely and return null instead of
 * throwing. put unwraps JsonObject and JsonArray and hex-encodes byte arrays; getHexa reverses the
 * hex. The AES variants add a random IV and CBC encryption on top of the hex, so a value written
 * with putStringAES is read back with getStringAES. Hex or cipher failures are logged when a log
 * is given and come back as null.
 */
package torlelor.viawebstudio.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;

/**
 * Wrapper of org.json: getters give null when the key is missing or of another type, put(key, null)
 * adds nothing, byte[] is stored as upper-case hex, nested objects and arrays are kept by reference.
 */
public class JsonObject {

	// chave AES dos campos cifrados ("chave", "senhaArme"); texto = hex(IV + AES/CBC/PKCS5)
	private static final byte[] CHAVE_AES = {
			0x56, 0x69, 0x61, 0x57, 0x65, 0x62, 0x53, 0x74, 0x75, 0x64, 0x69, 0x6F, 0x2D, 0x41, 0x45, 0x53 };
	/**
	 * Supplies a fresh IV for each encrypted value, so equal inputs produce different texts.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Package-private so JsonArray can store and unwrap it without a copy.
	 */
	final JSONObject json;

	public JsonObject() {
		json = new JSONObject();
	}

	public JsonObject(String texto) throws Exception {
		json = new JSONObject(texto);
	}

	JsonObject(JSONObject json) {
		this.json = json;
	}

	public void put(String key, Object valor) {
		if (valor instanceof byte[]) {
			valor = ByteUtil.toHexString((byte[]) valor);
		} else if (valor instanceof JsonObject) {
			valor = ((JsonObject) valor).json;
		} else if (valor instanceof JsonArray) {
			valor = ((JsonArray) valor).array;
		}
		try {
			json.put(key, valor);
		} catch (JSONException e) {
			// org.json throws JSONException for e.g. a NaN or infinite double; it is made
			// unchecked so callers need no try.
			throw new IllegalArgumentException(e);
		}
	}

	private Object get(String key) {
		Object valor = json.opt(key);
		// A JSON null is treated like a missing key.
		return valor == JSONObject.NULL ? null : valor;
	}

	public String getString(String key) {
		Object valor = get(key);
		// Numbers and booleans come back as their text, e.g. 12 gives "12"; objects and arrays
		// give null.
		return (valor instanceof String || valor instanceof Number || valor instanceof Boolean) ? valor.toString() : null;
	}

	public Long getLong(String key) {
		Object valor = get(key);
		if (valor instanceof Number) {
			return ((Number) valor).longValue();
		}
		if (valor instanceof String) {
			try {
				// Strings are parsed after trimming, so " 42 " gives 42 while "4.5" gives null; a
				// Number with a fraction is truncated, e.g. 4.9 gives 4.
				return Long.parseLong(((String) valor).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public Integer getInteger(String key) {
		Long valor = getLong(key);
		// Narrowed by intValue, so a value beyond the int range wraps, e.g. 4294967297 gives 1.
		return valor == null ? null : valor.intValue();
	}

	public Boolean getBoolean(String key) {
		Object valor = get(key);
		if (valor instanceof Boolean) {
			return (Boolean) valor;
		}
		// Only the exact lowercase strings are accepted; "True" or 1 give null.
		if ("true".equals(valor) || "false".equals(valor)) {
			return Boolean.valueOf((String) valor);
		}
		return null;
	}

	public JsonObject getObject(String key) {
		Object valor = get(key);
		return valor instanceof JSONObject ? new JsonObject((JSONObject) valor) : null;
	}

	public JsonArray getArray(String key) {
		Object valor = get(key);
		return valor instanceof JSONArray ? new JsonArray((JSONArray) valor) : null;
	}

	public byte[] getHexa(String key, Log log) {
		String texto = getString(key);
		if (texto == null) {
			return null;
		}
		byte[] bytes = ByteUtil.fromHexString(texto);
		if (bytes == null && log != null) {
			log.write("JsonObject: hexa invalido em %s", key);
		}
		return bytes;
	}

	public byte[] getHexaAES(String key, Log log) {
		byte[] cifrado = getHexa(key, log);
		if (cifrado == null) {
			return null;
		}
		try {
			// The first 16 bytes are the IV and the rest is the ciphertext; a text shorter than 16
			// bytes makes copyOfRange throw and gives null, as does bad padding.
			return aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(cifrado, 16, cifrado.length), Arrays.copyOf(cifrado, 16));
		} catch (Exception e) {
			if (log != null) {
				log.write("JsonObject: falha AES em %s: %s", key, AppException.toDebugString(e));
			}
			return null;
		}
	}

	public void putHexaAES(String key, byte[] valor, Log log) {
		if (valor == null) {
			// A null value removes any existing mapping under the key, as org.json's put does with
			// null.
			put(key, null);
			return;
		}
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		try {
			byte[] cifrado = aes(Cipher.ENCRYPT_MODE, valor, iv);
			// Stored as IV then ciphertext; e.g. a 5-byte value pads to 16 bytes and is stored as
			// 32 bytes, 64 hex characters.
			byte[] saida = Arrays.copyOf(iv, 16 + cifrado.length);
			System.arraycopy(cifrado, 0, saida, 16, cifrado.length);
			put(key, saida);
		} catch (Exception e) {
			// A cipher failure is only logged; the key is left as it was.
			if (log != null) {
				log.write("JsonObject: falha AES em %s: %s", key, AppException.toDebugString(e));
			}
		}
	}

	public String getStringAES(String key, Log log) {
		byte[] valor = getHexaAES(key, log);
		return valor == null ? null : new String(valor, StandardCharsets.UTF_8);
	}

	public void putStringAES(String key, String valor, Log log) {
		putHexaAES(key, valor == null ? null : valor.getBytes(StandardCharsets.UTF_8), log);
	}

	private static byte[] aes(int modo, byte[] dados, byte[] iv) throws Exception {
		// A new Cipher per call, since Cipher objects keep state and must not be shared between
		// threads.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(modo, new SecretKeySpec(CHAVE_AES, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(dados);
	}

	public int length() {
		return json.length();
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
