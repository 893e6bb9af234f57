/*
 * Progress row with an empty name: only the waiting message is bound, hidden while null or empty,
 * and taps do nothing.
 */
package torlelor.viawebstudio.gui.bloco;

import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseActivity;

/**
 * Bloco de progresso: um spin girando e a mensagem de aguarde.
 */
public abstract class SpinBloco extends Bloco
{
	protected String aguarde;

	protected SpinBloco(BaseActivity activity, int ordem)
	{
		super(activity, ordem, "");
	}

	public void refreshAguarde(String aguarde)
	{
		this.aguarde = aguarde;
		// Redraws right away through the adapter; does nothing while the block is off the list.
		redesenhar();
	}

	@Override
	public void onClick(View v) { }

	@Override
	int getLayoutId()
	{
		return R.layout.bloco_spin;
	}

	@Override
	void bind(View itemView)
	{
		mostrarTexto(itemView, R.id.blocoAguarde, aguarde);
	}
}
