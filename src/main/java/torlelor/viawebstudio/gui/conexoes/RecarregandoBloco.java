package torlelor.viawebstudio.gui.conexoes;

import torlelor.viawebstudio.gui.BaseActivity;
import torlelor.viawebstudio.gui.bloco.SpinBloco;

/**
 * Bloco de progresso, exibindo um spin girando enquanto recarrega.
 *
 */
class RecarregandoBloco extends SpinBloco {
	public static final String ID="RecarregandoBloco";

	RecarregandoBloco(BaseActivity activity) {
		// Only the activity and 399 are passed on; this block adds no state or handlers of its
		// own.
		super(activity, 399);
	}

	protected String getID() {
		return ID;
	}
}
