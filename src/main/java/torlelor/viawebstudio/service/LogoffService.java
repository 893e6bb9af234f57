package torlelor.viawebstudio.service;

import android.content.Context;

import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonObject;

/**
 * Tells the cloud that the login ended (the server drops the user token and the FCM token).
 */
public class LogoffService implements Runnable {

	private final Log log;
	private final Context context;
	private JsonObject json;

	public LogoffService(Log log, Context context) {
		this.log = log;
		this.context = context.getApplicationContext();
	}

	/**
	 * The tokens are copied from config before returning; sincrono runs the call on this thread.
	 */
	public void efetuarLogoffService(boolean sincrono, Config config) {
		json = config.gerarJSONSocial();
		json.put("token", config.tokenFCM);
		if (sincrono) run();
		else new Thread(this, "LogoffService").start();
	}

	@Override
	public void run() {
		try {
			new ComunicadorSite(log, context).enviarJSON("logoff", json);
			log.write("Logoff efetuado no servidor");
		} catch (AppException e) {
			log.write("Erro no logoff do servidor: %s", e.getMessage());
		}
	}
}
