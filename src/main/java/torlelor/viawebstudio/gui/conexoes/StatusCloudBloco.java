package torlelor.viawebstudio.gui.conexoes;

import torlelor.viawebstudio.R;

/**
 * Bloco com o status da conexão com o Viaweb Cloud.
 *
 */
class StatusCloudBloco extends BaseStatusAlarmenetBloco {

	/**
	 * Same base as the AlarmeNET block; only the title string differs.
	 */
	StatusCloudBloco(ConexoesActivity activity) {
		super(activity, activity.getString(R.string.Conexao_Viaweb_Cloud));
	}
}
