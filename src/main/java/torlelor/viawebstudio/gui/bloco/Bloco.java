package torlelor.viawebstudio.gui.bloco;

import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import torlelor.viawebstudio.gui.BaseActivity;

/**
 * Base de todos os blocos (linhas) exibidos pelo BlocosAdapter. Cada bloco tem um ID unico na
 * tela, uma ordem (crescente) e um nome; a classe filha desenha o seu layout em bind().
 */
public abstract class Bloco implements View.OnClickListener
{
	protected WeakReference<BaseActivity> weakActivity;
	protected int ordem;
	/** Nunca null. */
	protected String nome;
	/** Blocos desabilitados nao recebem toques e mostram o nome apagado. */
	protected boolean enabled = true;

	// Adapter que exibe o bloco (null fora da lista) e marca da revisao em andamento.
	BlocosAdapter adapter;
	boolean revisado;

	protected Bloco(BaseActivity activity, int ordem, String nome)
	{
		this.weakActivity = new WeakReference<>(activity);
		this.ordem = ordem;
		this.nome = (nome != null) ? nome : "";
	}

	protected abstract String getID();

	/**
	 * Atualiza os dados do bloco; retorna true quando ele precisa ser redesenhado.
	 */
	public boolean refreshBloco()
	{
		return false;
	}

	/**
	 * Método abstrato para que a classe filha execute ação ao bloco ser clicado.
	 */
	@Override
	public abstract void onClick(View v);

	public boolean canEdit() { return false; }

	public void onEdit() { }

	public boolean canDelete() { return false; }

	public boolean onDelete() { return false; }

	abstract int getLayoutId();

	abstract void bind(View itemView);

	// Toque entregue pelo adapter (somente com o bloco habilitado).
	void tocar(View v)
	{
		onClick(v);
	}

	// Redesenha a linha do bloco agora, fora de uma revisao.
	void redesenhar()
	{
		if (adapter != null)
			adapter.redesenhar(this);
	}

	static void mostrarTexto(View itemView, int id, CharSequence texto)
	{
		TextView tv = itemView.findViewById(id);
		if (tv == null)
			return;
		tv.setText(texto);
		tv.setVisibility((texto == null || texto.length() == 0) ? View.GONE : View.VISIBLE);
	}
}
