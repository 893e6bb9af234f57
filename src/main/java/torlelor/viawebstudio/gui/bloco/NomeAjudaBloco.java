package torlelor.viawebstudio.gui.bloco;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseActivity;

/**
 * Bloco com nome e ate duas linhas de ajuda; linhas null ou vazias ficam ocultas.
 */
public abstract class NomeAjudaBloco extends Bloco
{
	/** Cor do nome; null usa a cor padrao do tema. */
	protected Integer nomeColor;
	/** Comeca null: as classes filhas usam isso para saber que e' o primeiro desenho. */
	protected String ajuda1;
	protected String ajuda2;

	protected NomeAjudaBloco(BaseActivity activity, int ordem, String nome)
	{
		super(activity, ordem, nome);
	}

	/**
	 * Troca a ajuda1 e redesenha o bloco na hora, como um cronometro.
	 */
	protected void refreshAjuda1(String ajuda1)
	{
		this.ajuda1 = ajuda1;
		redesenhar();
	}

	@Override
	int getLayoutId()
	{
		return R.layout.bloco_nome_ajuda;
	}

	@Override
	void bind(View itemView)
	{
		TextView nomeView = itemView.findViewById(R.id.blocoNome);
		nomeView.setText(nome);
		// The layout's own colours are kept in the tag, so a null nomeColor restores them.
		if (nomeView.getTag() == null)
			nomeView.setTag(nomeView.getTextColors());
		nomeView.setTextColor(nomeColor != null ? ColorStateList.valueOf(nomeColor) : (ColorStateList) nomeView.getTag());
		nomeView.setEnabled(enabled);
		nomeView.setAlpha(enabled ? 1f : 0.4f);
		mostrarTexto(itemView, R.id.blocoAjuda1, ajuda1);
		mostrarTexto(itemView, R.id.blocoAjuda2, ajuda2);
	}

	static void truncar(View itemView, int id, boolean noMeio)
	{
		TextView tv = itemView.findViewById(id);
		tv.setSingleLine(noMeio);
		tv.setEllipsize(noMeio ? TextUtils.TruncateAt.MIDDLE : null);
	}
}
