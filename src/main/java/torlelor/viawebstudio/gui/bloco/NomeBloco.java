/*
 * Simplest row: only the block's name, in the bloco_nome layout; subclasses supply the ID and the
 * tap action.
 */
package torlelor.viawebstudio.gui.bloco;

import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseActivity;

/**
 * Bloco que mostra apenas o nome.
 */
public abstract class NomeBloco extends Bloco
{
	protected NomeBloco(BaseActivity activity, int ordem, String nome)
	{
		super(activity, ordem, nome);
	}

	@Override
	int getLayoutId()
	{
		return R.layout.bloco_nome;
	}

	@Override
	void bind(View itemView)
	{
		mostrarTexto(itemView, R.id.blocoNome, nome);
		View v = itemView.findViewById(R.id.blocoNome);
		// A disabled block shows its name dimmed to 40% alpha, as NomeAjudaBloco does.
		v.setEnabled(enabled);
		v.setAlpha(enabled ? 1f : 0.4f);
	}
}
