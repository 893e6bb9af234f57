package torlelor.viawebstudio.gui.bloco;

import android.view.View;
import android.widget.ImageView;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseActivity;

/**
 * Bloco com icone a esquerda, nome e ajudas.
 */
public abstract class IconeNomeBloco extends NomeAjudaBloco
{
	/** Drawable do icone; 0 = sem icone. */
	protected int icone;
	/** Corta textos longos no meio (ex.: e-mail) em vez de quebrar a linha. */
	protected boolean truncarNoMeio;

	protected IconeNomeBloco(BaseActivity activity, int ordem, String nome)
	{
		super(activity, ordem, nome);
	}

	@Override
	int getLayoutId()
	{
		return R.layout.bloco_icone_nome;
	}

	@Override
	void bind(View itemView)
	{
		super.bind(itemView);
		ImageView iconeView = itemView.findViewById(R.id.blocoIcone);
		if (icone != 0)
			iconeView.setImageResource(icone);
		iconeView.setVisibility(icone != 0 ? View.VISIBLE : View.INVISIBLE);
		truncar(itemView, R.id.blocoNome, truncarNoMeio);
		truncar(itemView, R.id.blocoAjuda1, truncarNoMeio);
	}
}
