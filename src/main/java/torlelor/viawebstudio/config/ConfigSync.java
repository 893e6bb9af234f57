/*
 * Builds the base sync from the given log and context, adding nothing.
 */
package torlelor.viawebstudio.config;

import android.content.Context;

import torlelor.viawebstudio.debug.Log;

public class ConfigSync extends BaseConfigSync {

	public ConfigSync(Log log, Context context) {
		super(log, context);
	}
}
