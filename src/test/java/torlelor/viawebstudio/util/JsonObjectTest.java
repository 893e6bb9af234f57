/*
 * Checks JsonObject and JsonArray: putting null stores no key, typed getters convert or return
 * null on a type mismatch, and nested objects stay linked after being put. It also checks the
 * round trip through toString and that malformed text throws. A second test covers byte arrays
 * stored as uppercase hex, ByteUtil.fromHexString returning null on empty, odd-length or non-hex
 * input, and the AES put and get pairs round-tripping through plain string copies.
 */
package torlelor.viawebstudio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torlelor.viawebstudio.debug.Log;

@RunWith(RobolectricTestRunner.class)
public class JsonObjectTest {

	@Test
	public void nullSemChaveEObjetoAninhadoVivo() throws Exception {
		JsonObject json = new JsonObject();
		json.put("nada", null);
		// Putting null removes nothing and adds nothing, so the length stays 0.
		assertEquals(0, json.length());
		assertNull(json.getString("nada"));
		json.put("n", 5);
		json.put("f", false);
		assertEquals("5", json.getString("n"));
		assertEquals(Boolean.FALSE, json.getBoolean("f"));
		// Mismatched types give null rather than an exception: the number is not an object, and
		// the boolean is not an array.
		assertNull(json.getObject("n"));
		assertNull(json.getArray("f"));

		JsonObject interno = new JsonObject();
		json.put("instalacao", interno);
		// The change made after put is visible through the parent, so the put stored the same
		// object, not a snapshot.
		json.getObject("instalacao").put("chave", "AB");
		JsonArray lista = new JsonArray();
		lista.put(interno);
		json.put("lista", lista);

		JsonObject lido = new JsonObject(json.toString());
		assertEquals("AB", lido.getObject("instalacao").getString("chave"));
		assertEquals("AB", lido.getArray("lista").getObjectAt(0).getString("chave"));
		// A non-object array element gives null from getObjectAt.
		assertNull(new JsonArray("[1]").getObjectAt(0));
		try {
			new JsonObject("{nao json");
			fail();
		} catch (Exception esperado) {
		}
	}

	@Test
	public void hexaEAES() {
		Log log = new Log(RuntimeEnvironment.getApplication());
		JsonObject json = new JsonObject();
		json.put("ip", new byte[] { 10, (byte) 0xFF });
		// Byte arrays are stored as uppercase hex: 10 gives "0A" and 0xFF gives "FF".
		assertEquals("0AFF", json.getString("ip"));
		assertArrayEquals(new byte[] { 10, (byte) 0xFF }, json.getHexa("ip", log));
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF }, ByteUtil.fromHexString("ffff"));
		assertNull(ByteUtil.fromHexString(""));
		assertNull(ByteUtil.fromHexString("ABC"));
		assertNull(ByteUtil.fromHexString("zz"));

		byte[] chave = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		json.putHexaAES("chave", chave, log);
		json.putStringAES("senhaArme", "1234 ção", log);
		// The stored text must not contain the key's plain hex.
		assertFalse(json.getString("chave").contains(ByteUtil.toHexString(chave)));
		JsonObject lido = new JsonObject();
		lido.put("chave", json.getString("chave"));
		lido.put("senhaArme", json.getString("senhaArme"));
		assertArrayEquals(chave, lido.getHexaAES("chave", log));
		assertEquals("1234 ção", lido.getStringAES("senhaArme", log));
		lido.put("chave", "0A0B");
		// Plain hex that is not an encrypted value gives null, not the bytes.
		assertNull(lido.getHexaAES("chave", log));
		// Three keys: ip, chave and senhaArme.
		assertEquals(3, json.length());
	}
}
