/*
 * Section title row that cannot be tapped; the title is also the ID, so adicionarBloco lets a
 * header replace another with the same title.
 */
package torlelor.viawebstudio.gui.bloco;

import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseActivity;

/**
 * Cabecalho de secao; o ID e' o proprio titulo. Nao e' clicavel.
 */
public class SectionHeaderBloco extends Bloco
{
	public SectionHeaderBloco(BaseActivity activity, int ordem, String titulo)
	{
		super(activity, ordem, titulo);
		// Disabled, so the adapter ignores its taps and the row is not clickable outside the
		// action bar.
		enabled = false;
	}

	@Override
	protected String getID()
	{
		return nome;
	}

	@Override
	public void onClick(View v) { }

	@Override
	int getLayoutId()
	{
		return R.layout.bloco_section_header;
	}

	@Override
	void bind(View itemView)
	{
		mostrarTexto(itemView, R.id.blocoNome, nome);
	}
}
