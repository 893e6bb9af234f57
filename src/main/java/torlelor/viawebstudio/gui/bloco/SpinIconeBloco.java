package torlelor.viawebstudio.gui.bloco;

import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseActivity;

/**
 * Bloco com icone e um spin ao lado direito do icone enquanto algo esta em andamento.
 */
public abstract class SpinIconeBloco extends IconeNomeBloco
{
	protected boolean spinGirando;
	/** Mensagem de aguarde, exibida somente com o spin girando. */
	protected String aguarde;

	protected SpinIconeBloco(BaseActivity activity, int ordem, String nome)
	{
		super(activity, ordem, nome);
	}

	public void refreshAguarde(String aguarde)
	{
		this.aguarde = aguarde;
		redesenhar();
	}

	@Override
	int getLayoutId()
	{
		return R.layout.bloco_spin_icone;
	}

	@Override
	void bind(View itemView)
	{
		super.bind(itemView);
		itemView.findViewById(R.id.blocoSpin).setVisibility(spinGirando ? View.VISIBLE : View.GONE);
		mostrarTexto(itemView, R.id.blocoAguarde, spinGirando ? aguarde : null);
	}
}
