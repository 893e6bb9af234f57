/*
 * Row with a name, help lines and an optional switch; the switch state is held in 'checked' and
 * copied to the view on every bind.
 */
package torlelor.viawebstudio.gui.bloco;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseActivity;

/**
 * Bloco com nome, ajudas e um switch. Um toque inverte 'checked' antes de chamar onClick.
 */
public abstract class SwitchAjudaBloco extends NomeAjudaBloco
{
	protected boolean mostrarSwitch;
	protected boolean checked;

	protected SwitchAjudaBloco(BaseActivity activity, int ordem, String nome)
	{
		super(activity, ordem, nome);
	}

	@Override
	int getLayoutId()
	{
		return R.layout.bloco_switch_ajuda;
	}

	@Override
	void bind(View itemView)
	{
		super.bind(itemView);
		SwitchCompat sw = itemView.findViewById(R.id.blocoSwitch);
		sw.setVisibility(mostrarSwitch ? View.VISIBLE : View.GONE);
		sw.setEnabled(enabled);
		sw.setChecked(checked);
	}

	@Override
	void tocar(View v)
	{
		if (mostrarSwitch)
		{
			// Flipped and redrawn before onClick, so the subclass already sees the new value; with
			// the switch hidden, a tap only calls onClick.
			checked = !checked;
			redesenhar();
		}
		onClick(v);
	}
}
