/*
 * Thin wrapper over org.json's JSONArray, paired with JsonObject, which reads and stores its
 * wrapped array directly.
 */
package torlelor.viawebstudio.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonArray {

	final JSONArray array;

	public JsonArray() {
		array = new JSONArray();
	}

	public JsonArray(String texto) throws Exception {
		array = new JSONArray(texto);
	}

	JsonArray(JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	// null quando o elemento nao e um objeto
	public JsonObject getObjectAt(int i) {
		Object valor = array.opt(i);
		// Wraps the same element, so changes through the returned JsonObject show in this array;
		// an out-of-range index gives null.
		return valor instanceof JSONObject ? new JsonObject((JSONObject) valor) : null;
	}

	public void put(JsonObject valor) {
		array.put(valor == null ? null : valor.json);
	}

	@Override
	public String toString() {
		return array.toString();
	}
}
