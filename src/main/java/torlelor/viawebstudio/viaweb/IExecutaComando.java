package torlelor.viawebstudio.viaweb;

import android.content.Context;

import torlelor.viawebstudio.debug.AppException;

/**
 * A path to the panel (Direct or cloud): sends one data field and returns the reply field.
 */
public interface IExecutaComando {
	BaseCampoDados executarComando(BaseCampoDados cmd) throws AppException;

	/**
	 * Communicator for the external port test (teste 20), or null when this path has none.
	 */
	IExecutaComando criarComunicadorTeste20(Context ctx);

	void cancelar();
}
