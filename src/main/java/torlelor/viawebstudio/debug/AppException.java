/*
 * Error carrying either a string-resource id with up to two parameters or a plain message.
 * getLocalizedMessage formats the resource with both parameters, or falls back to the message when
 * there is no id.
 */
package torlelor.viawebstudio.debug;

import android.content.Context;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.util.JsonObject;

public class AppException extends Exception {

	public Integer idString;
	private String param1;
	private String param2;

	public AppException(int idString) {
		super("string " + idString);
		this.idString = idString;
	}

	public AppException(int idString, String param) {
		super("string " + idString + " " + param);
		this.idString = idString;
		this.param1 = param;
	}

	public AppException(String mensagem) {
		super(mensagem);
	}

	// erro enviado pelo servidor: {"resposta": nome do erro, "param1", "param2"}
	public AppException(JsonObject erro) {
		super(erro.getString("resposta"));
		param1 = erro.getString("param1");
		param2 = erro.getString("param2");
		try {
			// Maps the server's error name to the field "_string_" plus that name by reflection; a
			// missing field leaves idString null, so the raw name is shown.
			idString = R.string.class.getField("_string_" + erro.getString("resposta")).getInt(null);
		} catch (Exception e) {
			idString = null;
		}
	}

	public String getParam2() {
		return param2;
	}

	public String getLocalizedMessage(Context context) {
		if (idString == null) {
			return getMessage();
		}
		return context.getString(idString, param1, param2);
	}

	public static String toDebugString(Throwable e) {
		StringBuilder sb = new StringBuilder(e.getClass().getName()).append(": ").append(e.getMessage());
		StackTraceElement[] pilha = e.getStackTrace();
		// Only the top three frames are kept.
		for (int i = 0; i < pilha.length && i < 3; i++) {
			sb.append("\n  at ").append(pilha[i]);
		}
		return sb.toString();
	}
}
