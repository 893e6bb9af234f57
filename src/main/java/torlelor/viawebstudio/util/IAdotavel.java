/*
 * Cancellation hook that receives the activity asking for it.
 */
package torlelor.viawebstudio.util;

import torlelor.viawebstudio.gui.BaseActivity;

public interface IAdotavel {
	void cancelar(BaseActivity activity);
}
