/*
 * Non-cancelable notice that a Cloud alarm was merged into a Cloud and Direct alarm. configurar
 * must be called before showing it; it keeps the config and copies both names from it. The names
 * are saved in the instance state, so a recreated dialog, on which configurar was not called,
 * still shows them. Pressing OK clears installMigradoDe and installMigradoPara in the kept config.
 */
package torlelor.viawebstudio.gui.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;

/**
 * Avisa que o alarme Cloud (installMigradoDe, "serie@cloud") agora faz parte do alarme
 * installMigradoPara, que tem Cloud e Direct.
 */
public class MigracaoCDDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	private Config config;
	private String migradoDe, migradoPara;

	public MigracaoCDDialog() { }

	public void configurar(Config config)
	{
		this.config = config;
		// Taken at once: the fields are cleared on OK, and the texts must survive a rotation.
		if (config.installMigradoDe != null && config.installMigradoPara != null) {
			// Both names are copied only when both are set; otherwise the fields stay null and the
			// message shows empty names.
			migradoDe = config.installMigradoDe;
			migradoPara = config.installMigradoPara;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// migradoDe still null means configurar was not called on this instance, which is the case
		// when the system recreates the fragment.
		if (savedInstanceState != null && migradoDe == null) {
			migradoDe = savedInstanceState.getString("MigracaoCDDialog.de");
			migradoPara = savedInstanceState.getString("MigracaoCDDialog.para");
		}
		setCancelable(false);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("MigracaoCDDialog.de", migradoDe);
		outState.putString("MigracaoCDDialog.para", migradoPara);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The "@cloud" suffix is dropped for display, e.g. "1234@cloud" becomes "1234"; a missing
		// name shows as an empty string.
		String de = (migradoDe != null) ? migradoDe.replace("@cloud", "") : "";
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.Alarme_migrado_para_Cloud_Direct)
				.setMessage(getString(R.string.O_alarme_X_do_Viaweb_Cloud_agora_faz_parte_do_alarme_X, de, migradoPara != null ? migradoPara : ""))
				.setPositiveButton(R.string.OK, this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// An instance that was never configured leaves the config untouched.
		if (config != null) {
			config.installMigradoDe = null;
			config.installMigradoPara = null;
		}
	}
}
