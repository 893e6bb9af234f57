/*
 * Appends timestamped lines to log.txt in the app's files directory while the flag kept in the
 * "Log" preferences is on; turning it off deletes the file. Both methods synchronize on the
 * instance, which also guards the shared SimpleDateFormat.
 */
package torlelor.viawebstudio.debug;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Log do app: um arquivo no diretorio do app, gravado apenas quando habilitado
public class Log {

	private static final String PREFS = "Log";
	private static final String PREF_ATIVO = "ativo";

	public boolean envioPendente;
	public String logFilePath;
	private boolean enabled;
	private final SimpleDateFormat formatoData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public Log(Context context) {
		logFilePath = new File(context.getFilesDir(), "log.txt").getAbsolutePath();
		enabled = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREF_ATIVO, false);
	}

	public synchronized void setEnabled(boolean enabled, Context context) {
		this.enabled = enabled;
		// apply() persists asynchronously, but the in-memory flag has already changed above.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREF_ATIVO, enabled).apply();
		if (!enabled) {
			new File(logFilePath).delete();
		}
	}

	// formata somente quando ha argumentos: textos sem argumentos podem conter '%'
	public synchronized void write(String formato, Object... args) {
		if (!enabled) {
			return;
		}
		String texto = formato;
		if (args != null && args.length > 0) {
			try {
				// A format error, such as a wrong argument type, falls back to the raw format
				// string instead of losing the line.
				texto = String.format(Locale.US, formato, args);
			} catch (RuntimeException e) {
				texto = formato;
			}
		}
		// Opened in append mode and closed on every call; any I/O failure drops the line silently.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(logFilePath, true), StandardCharsets.UTF_8)) {
			w.write(formatoData.format(new Date()) + " " + texto + "\n");
		} catch (Exception e) {
			// sem log
		}
	}
}
