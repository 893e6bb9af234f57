package torlelor.viawebstudio.gui.conexoes;

import torlelor.viawebstudio.R;

/**
 * Bloco com o status da conexão AlarmeNET.
 *
 */
class StatusAlarmenetBloco extends BaseStatusAlarmenetBloco {

	/**
	 * Behaviour comes from BaseStatusAlarmenetBloco; only the title differs.
	 */
	StatusAlarmenetBloco(ConexoesActivity activity) {
		super(activity, activity.getString(R.string.Conexao_AlarmeNET_com));
	}
}
