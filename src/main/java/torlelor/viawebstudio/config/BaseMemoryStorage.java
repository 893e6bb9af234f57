/*
 * Holds the in-memory objects tied to one activity: program caches, the current `Config` and its
 * sync helper, a log, and a registry of `CommandControl`s by alarm number. Most objects are
 * created lazily on their first getter call and then reused, so the `applog` and `context`
 * arguments matter only on that first call. `loadConfig` replaces the config when the social id
 * changes, and `unloadConfig` drops the config, its sync helper and the registry together.
 */
package torlelor.viawebstudio.config;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.gui.BaseActivity;
import torlelor.viawebstudio.viaweb.CommandControl;

public abstract class BaseMemoryStorage {
	/**
	 * Held weakly, so `getActivity` may return null once the activity is collected.
	 */
	WeakReference<BaseActivity> activity;
	private Integer lastOrientation;
	private CacheProg cacheProg;
	private CacheProgSync cacheProgSync;
	private Config config;
	private ConfigSync configSync;
	private Map<String, WeakReference<CommandControl>> commandControlCentral;

	BaseMemoryStorage(BaseActivity activity) {
		this.activity = new WeakReference<>(activity);
	}

	public BaseActivity getActivity() {
		return activity.get();
	}

	/**
	 * The first call after creation or after `clearOrientationChanged` only records the
	 * orientation and returns false; each later call compares with the previous call and then
	 * records the new value.
	 */
	public boolean isOrientationChanged(Context context) {
		int atualOrientation = context.getResources().getConfiguration().orientation;
		if(lastOrientation == null) {
			lastOrientation = atualOrientation;
			return false;
		}
		boolean changed = lastOrientation != atualOrientation;
		lastOrientation = atualOrientation;
		return changed;
	}

	public void clearOrientationChanged() {
		lastOrientation = null;
	}

	public CacheProg getCacheProg(Log applog, Context context) {
		if(cacheProg == null) {
			cacheProg = new CacheProg(applog, context);
		}
		return cacheProg;
	}

	public CacheProgSync getCacheProgSync(Log applog, Context context) {
		if(cacheProgSync == null)
			cacheProgSync = new CacheProgSync(applog, context);
		return cacheProgSync;
	}

	/**
	 * The same `idSocial` (both null or equal strings) returns the existing config unchanged,
	 * ignoring the new tokens. Empty tokens are stored as null. `isFacebook` is null when both
	 * tokens are null; otherwise it is whether a Facebook token was passed.
	 */
	public Config loadConfig(String idSocial, String tokenFacebook, String tokenGoogle, Log applog, Context context) {
		if(config != null) {
			if(config.idSocial == null && idSocial == null)
				return config;
			if(config.idSocial != null && config.idSocial.equals(idSocial))
				return config;
		}
		config = new Config(idSocial, applog, context);
		config.tokenFacebook = tokenFacebook != null && !tokenFacebook.equals("") ? tokenFacebook : null;
		config.tokenGoogle = tokenGoogle != null && !tokenGoogle.equals("") ? tokenGoogle : null;
		config.isFacebook = (tokenFacebook != null || tokenGoogle != null) ? (tokenFacebook != null) : null;
		return config;
	}

	public Config getConfig() {
		return config;
	}

	public void unloadConfig() {
		config = null;
		configSync = null;
		if(commandControlCentral != null) {
			commandControlCentral.clear();
			commandControlCentral = null;
		}
	}

	public ConfigSync getConfigSync(Log applog, Context context) {
		if(configSync == null)
			configSync = new ConfigSync(applog, context);
		return configSync;
	}

	public CommandControl getCommandControl(String numAlarme) {
		if(commandControlCentral == null)
			return null;
		WeakReference<CommandControl> weakRef = commandControlCentral.get(numAlarme);
		// Null when nothing is registered, when the number is unknown, or when the control has
		// been garbage-collected.
		return weakRef == null ? null : weakRef.get();
	}

	public void putCommandControl(String numAlarme, CommandControl commandControl) {
		// Passing a null control removes the entry instead of storing an empty reference.
		if(commandControlCentral == null)
			commandControlCentral = new HashMap<>();
		if(commandControl != null)
			commandControlCentral.put(numAlarme, new WeakReference<>(commandControl));
		else
			commandControlCentral.remove(numAlarme);
	}

	public boolean commandControlProcessando() {
		if(commandControlCentral == null)
			return false;
		Collection<WeakReference<CommandControl>> values = commandControlCentral.values();
		for(WeakReference<CommandControl> ref : values) {
			CommandControl control = ref.get();
			// Cleared references are skipped but not removed from the map.
			if(control == null || !control.estaProcessando())
				continue;
			return true;
		}
		return false;
	}

	private Log applog;
	/**
	 * Only the first caller's activity builds the log; `getLog()` returns null until that happens.
	 */
	public Log getLog(Activity activity) {
		if(applog == null)
			applog = new Log(activity);
		return applog;
	}

	public Log getLog() {
		return applog;
	}
}
