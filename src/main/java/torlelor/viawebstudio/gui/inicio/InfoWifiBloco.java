/*
 * Informational block telling whether there is wifi and how many Direct alarms were discovered;
 * tapping does nothing. refreshBloco rebuilds the help text from the activity's reachability and
 * discovery list. It returns true only when that text changed, so the adapter redraws the block
 * only then.
 */
package torlelor.viawebstudio.gui.inicio;

import android.view.View;

import java.util.Map;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.direct.EquipamentoData;
import torlelor.viawebstudio.gui.bloco.IconeNomeBloco;

/**
 * Mostra se ha wifi e quantos alarmes Direct foram encontrados na rede. Apenas informativo.
 */
class InfoWifiBloco extends IconeNomeBloco
{
	static final String ID = "InfoWifiBloco";

	InfoWifiBloco(InicioActivity inicioActivity)
	{
		super(inicioActivity, 100000040, inicioActivity.getString(R.string.Rede_WiFi));
		icone = R.drawable.ic_bloco_direct;
		refreshBloco();
	}

	@Override protected String getID()
	{
		return ID;
	}

	@Override public boolean refreshBloco()
	{
		InicioActivity inicioActivity = (InicioActivity)weakActivity.get();
		if (inicioActivity == null)
			return false;
		String ajuda;
		if (!inicioActivity.reachability.temConexaoWifi())
			ajuda = inicioActivity.getString(R.string.Sem_WiFi_conecte_se_a_rede_do_alarme);
		else
		{
			Map<String, EquipamentoData> equipamentos = inicioActivity.listarEquipamentosDescobertos();
			// A null discovery map counts as zero alarms.
			ajuda = inicioActivity.getString(R.string.Alarmes_encontrados_na_rede_X, (equipamentos != null) ? equipamentos.size() : 0);
		}
		if (ajuda.equals(ajuda1))
			return false;
		ajuda1 = ajuda;
		return true;
	}

	@Override public void onClick(View view) { }
}
