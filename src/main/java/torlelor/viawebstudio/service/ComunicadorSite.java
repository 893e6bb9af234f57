/*
 * HTTP client for the cloud server. The JSON calls go through enviarJSON, which posts the body via
 * enviar and parses the reply, raising AppException for an unparsable body or a root "erro";
 * downloadWebview fetches raw bytes through enviar directly. enviar reads the base URL from the
 * "Configuracoes" preferences, falling back to the url_servidor resource. It records the live
 * connection so cancelar, called from another thread, can disconnect it. The authentication keys
 * of the last verificarConfigs or salvarConfigs are kept statically and copied into later requests
 * by adicionarSocial, which adds nothing until one of those two has run.
 */
package torlelor.viawebstudio.service;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonObject;

/**
 * HTTP client of the cloud site: POST of JSON to <url_servidor><endpoint>, JSON reply. A root "erro"
 * in the reply becomes AppException(erro). One call at a time; cancelar aborts only the call in flight.
 */
public class ComunicadorSite {

	/**
	 * Keys copied by guardarSocial and adicionarSocial; a key missing from the source gives null,
	 * which put leaves out.
	 */
	private static final String[] CHAVES_SOCIAL = {"sistema", "app", "tokenFacebook", "tokenGoogle", "tokenUser"};
	// autenticacao do ultimo verificarConfigs/salvarConfigs, para as consultas que nao a trazem
	private static volatile JsonObject ultimoSocial;

	private final Log log;
	private final Context context;
	/**
	 * Guarded by this: enviar sets conexao for the call in flight and resets cancelado, and
	 * cancelar reads conexao and sets cancelado.
	 */
	private HttpURLConnection conexao;
	private boolean cancelado;

	public ComunicadorSite(Log log, Context context) {
		this.log = log;
		// The application context is kept rather than the one passed in, so a worker thread
		// holding this object does not keep an activity alive.
		this.context = context.getApplicationContext();
	}

	public JsonObject verificarConfigs(JsonObject json) throws AppException {
		// Remembers the authentication fields of this request for later calls that do not carry
		// them.
		guardarSocial(json);
		return enviarJSON("verificarConfigs", json);
	}

	public JsonObject salvarConfigs(JsonObject json) throws AppException {
		guardarSocial(json);
		return enviarJSON("salvarConfigs", json);
	}

	public JsonObject consultarMenuProg(JsonObject json) throws AppException {
		adicionarSocial(json);
		return enviarJSON("consultarMenuProg", json);
	}

	public String enviarLog(String logFilePath, String tokenFCM) throws AppException {
		String texto = "";
		// A missing or unreadable log file still sends the request, with an empty log.
		if (logFilePath != null && new File(logFilePath).exists())
			try (InputStream in = new FileInputStream(logFilePath)) {
				texto = new String(lerTudo(in), StandardCharsets.UTF_8);
			} catch (IOException e) {
				log.write("Erro lendo log %s: %s", logFilePath, AppException.toDebugString(e));
			}
		JsonObject json = new JsonObject();
		adicionarSocial(json);
		json.put("token", tokenFCM);
		json.put("log", texto);
		String resposta = enviarJSON("enviarLog", json).getString("resposta");
		// A reply without "resposta" gives an empty string instead of null.
		return resposta != null ? resposta : "";
	}

	public void downloadWebview(String arquivo, String caminhoCompleto) throws AppException {
		// No body, so enviar issues a GET; Uri.encode with "/" allowed keeps the subfolders in
		// arquivo as path segments.
		byte[] conteudo = enviar("webview/" + Uri.encode(arquivo, "/"), null);
		File destino = new File(caminhoCompleto);
		File pasta = destino.getParentFile();
		// Creates missing parent folders; its result is not checked, so a failure shows up when
		// the file is opened below.
		if (pasta != null) pasta.mkdirs();
		try (OutputStream out = new FileOutputStream(destino)) {
			out.write(conteudo);
		} catch (IOException e) {
			log.write("Erro gravando %s: %s", caminhoCompleto, AppException.toDebugString(e));
			// A partly written file is deleted so no truncated copy is left behind.
			destino.delete();
			throw new AppException(R.string.Erro_desconhecido);
		}
	}

	/**
	 * Returns when numSerie is a cloud module the user may add; otherwise the server's error.
	 */
	public void testarCloud(String numSerie, Config config) throws AppException {
		// Authentication comes from the config here, not from the remembered keys; the reply body
		// is not used, and success is simply the absence of an exception.
		JsonObject json = config.gerarJSONSocial();
		json.put("numSerie", numSerie);
		enviarJSON("testarCloud", json);
	}

	public void cancelar() {
		HttpURLConnection c;
		// Only the flag and the reference are taken under the lock; disconnect runs outside it so
		// it does not wait on enviar, which locks the same object.
		synchronized (this) {
			cancelado = true;
			c = conexao;
		}
		// With no call in flight only cancelado is set, and the next enviar resets it, so a cancel
		// made before a call has no effect on it.
		if (c != null) c.disconnect();
	}

	JsonObject enviarJSON(String endpoint, JsonObject json) throws AppException {
		byte[] resposta = enviar(endpoint, json.toString().getBytes(StandardCharsets.UTF_8));
		JsonObject obj;
		try {
			obj = new JsonObject(new String(resposta, StandardCharsets.UTF_8));
		} catch (Exception e) {
			log.write("Resposta invalida de %s", endpoint);
			throw new AppException(R.string.Erro_desconhecido);
		}
		// Any object under the root key "erro" is an error, whatever else the reply holds; a
		// non-object "erro" is ignored.
		JsonObject erro = obj.getObject("erro");
		if (erro != null) {
			log.write("Servidor retornou erro em %s: %s", endpoint, erro.toString());
			throw new AppException(erro);
		}
		return obj;
	}

	/**
	 * POST of corpo (GET when null); returns the body of a 200 reply.
	 */
	private byte[] enviar(String caminho, byte[] corpo) throws AppException {
		// Read on every call, so a changed server address takes effect on the next request.
		String url = context.getSharedPreferences("Configuracoes", Context.MODE_PRIVATE)
				.getString("url_servidor", context.getString(R.string.url_servidor));
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url + caminho).openConnection();
			// The connection is published before any I/O so cancelar can abort even the connect or
			// the upload.
			synchronized (this) {
				cancelado = false;
				conexao = c;
			}
			// 15 s to connect and 30 s per read; a timeout arrives as an IOException and so as
			// Sem_conexao_com_a_rede.
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			c.setUseCaches(false);
			if (corpo != null) {
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				// Fixed-length streaming sends Content-Length and lets HttpURLConnection stream
				// the body instead of buffering it.
				c.setFixedLengthStreamingMode(corpo.length);
				try (OutputStream out = c.getOutputStream()) {
					out.write(corpo);
				}
			}
			int codigo = c.getResponseCode();
			if (codigo != HttpURLConnection.HTTP_OK) {
				log.write("Servidor respondeu HTTP %d para %s", codigo, caminho);
				throw new AppException(R.string.Erro_desconhecido);
			}
			byte[] bytes;
			try (InputStream in = c.getInputStream()) {
				bytes = lerTudo(in);
			}
			// A cancel that arrived while the body was being read discards it, and the call is
			// reported like a lost connection.
			synchronized (this) {
				if (cancelado) throw new IOException("cancelado");
			}
			return bytes;
		} catch (IOException | RuntimeException e) {
			log.write("Erro de comunicacao com %s: %s", caminho, AppException.toDebugString(e));
			throw new AppException(R.string.Sem_conexao_com_a_rede);
		} finally {
			// Cleared under the lock before disconnect so a late cancelar finds nothing to abort.
			synchronized (this) {
				conexao = null;
			}
			if (c != null) c.disconnect();
		}
	}

	private static byte[] lerTudo(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int lidos;
		// Loops until read returns -1 at end of stream.
		while ((lidos = in.read(buffer)) > 0)
			bytes.write(buffer, 0, lidos);
		return bytes.toByteArray();
	}

	static void adicionarSocial(JsonObject json) {
		// Read once into a local so a concurrent guardarSocial cannot swap the set between two
		// keys.
		JsonObject social = ultimoSocial;
		if (social != null)
			for (String chave : CHAVES_SOCIAL)
				json.put(chave, social.getString(chave));
	}

	private static void guardarSocial(JsonObject json) {
		JsonObject social = new JsonObject();
		for (String chave : CHAVES_SOCIAL)
			social.put(chave, json.getString(chave));
		// Replaced as a whole, so readers see either the old set or the new one.
		ultimoSocial = social;
	}
}
