package torlelor.viawebstudio.gui.bloco;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import torlelor.viawebstudio.gui.BaseActivity;

/**
 * Lista de blocos de uma tela, em ordem crescente de 'ordem'.
 * <p>
 * Revisao: iniciarRevisaoBlocos() desmarca todos; procurarBloco, adicionarBloco e refreshBloco
 * marcam o bloco como revisado; finalizarRevisaoBlocos() remove os nao revisados e retorna
 * {revisados, novos, modificados, removidos}. As mudancas sao desenhadas na hora.
 * <p>
 * Tambem controla a Contextual Action Bar (selecao de blocos que podem ser editados/apagados).
 */
public class BlocosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public interface MenuCabCallback
	{
		/** @return true para fechar a CAB. */
		boolean onMenuItemClick(int idItem);
	}

	// Payload for in-place redraws, so a changed row is rebound without the change animation.
	private static final Object REDESENHAR = new Object();

	private final ArrayList<Bloco> blocos = new ArrayList<>();
	private int novos, modificados, removidos;

	private int cabTituloId, cabMenuId;
	private MenuCabCallback cabCallback;
	private ActionMode actionMode;
	private final ArrayList<String> selecionados = new ArrayList<>();

	public BlocosAdapter() { }

	//----------------------------------------------------------------------------------------
	// REVISAO DOS BLOCOS
	//

	public void iniciarRevisaoBlocos()
	{
		novos = modificados = removidos = 0;
		for (Bloco bloco : blocos)
			bloco.revisado = false;
	}

	public int[] finalizarRevisaoBlocos()
	{
		for (int i = blocos.size() - 1; i >= 0; i--)
			if (!blocos.get(i).revisado)
				remover(i);
		return new int[] { blocos.size(), novos, modificados, removidos };
	}

	/**
	 * @return o bloco com este ID, ou null. Durante uma revisao, o bloco encontrado fica mantido.
	 */
	public Bloco procurarBloco(String id)
	{
		for (Bloco bloco : blocos)
			if (bloco.getID().equals(id)) {
				bloco.revisado = true;
				return bloco;
			}
		return null;
	}

	/**
	 * Insere pela ordem, apos os blocos de mesma ordem; substitui um bloco de mesmo ID.
	 */
	public void adicionarBloco(Bloco bloco)
	{
		String id = bloco.getID();
		for (int i = 0; i < blocos.size(); i++)
			if (blocos.get(i).getID().equals(id)) {
				blocos.remove(i).adapter = null;
				notifyItemRemoved(i);
				break;
			}
		int pos = 0;
		while (pos < blocos.size() && blocos.get(pos).ordem <= bloco.ordem)
			pos++;
		bloco.adapter = this;
		bloco.revisado = true;
		blocos.add(pos, bloco);
		novos++;
		notifyItemInserted(pos);
	}

	/**
	 * Atualiza os dados do bloco e o redesenha quando ele mudou.
	 */
	public boolean refreshBloco(Bloco bloco)
	{
		bloco.revisado = true;
		boolean mudou = bloco.refreshBloco();
		if (mudou) {
			modificados++;
			redesenhar(bloco);
		}
		return mudou;
	}

	public void removerBloco(Bloco bloco)
	{
		int pos = blocos.indexOf(bloco);
		if (pos >= 0)
			remover(pos);
	}

	public void removerTodosBlocos()
	{
		for (Bloco bloco : blocos)
			bloco.adapter = null;
		removidos += blocos.size();
		blocos.clear();
		selecionados.clear();
		notifyDataSetChanged();
	}

	private void remover(int pos)
	{
		Bloco bloco = blocos.remove(pos);
		bloco.adapter = null;
		selecionados.remove(bloco.getID());
		removidos++;
		notifyItemRemoved(pos);
	}

	void redesenhar(Bloco bloco)
	{
		int pos = blocos.indexOf(bloco);
		if (pos >= 0)
			notifyItemChanged(pos, REDESENHAR);
	}

	/**
	 * No drag and no swipe: deleting goes through the CAB, which confirms it and syncs after.
	 */
	public void attachTouchHelper(RecyclerView recyclerView) { }

	//----------------------------------------------------------------------------------------
	// RECYCLERVIEW
	//

	@Override
	public int getItemCount()
	{
		return blocos.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		return blocos.get(position).getLayoutId();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) { };
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tocar(holder.getBindingAdapterPosition(), v);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return pressionar(holder.getBindingAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
	{
		Bloco bloco = blocos.get(position);
		bloco.bind(holder.itemView);
		holder.itemView.setActivated(actionMode != null && selecionados.contains(bloco.getID()));
		holder.itemView.setClickable(bloco.enabled || actionMode != null);
	}

	private void tocar(int pos, View v)
	{
		if (pos < 0 || pos >= blocos.size())
			return;
		Bloco bloco = blocos.get(pos);
		if (actionMode != null) {
			if (bloco.canEdit() || bloco.canDelete()) {
				if (!selecionados.remove(bloco.getID()))
					selecionados.add(bloco.getID());
				notifyItemChanged(pos, REDESENHAR);
			}
			return;
		}
		if (bloco.enabled)
			bloco.tocar(v);
	}

	private boolean pressionar(int pos)
	{
		if (cabMenuId == 0 || actionMode != null || pos < 0 || pos >= blocos.size())
			return false;
		Bloco bloco = blocos.get(pos);
		BaseActivity activity = bloco.weakActivity.get();
		if (activity == null || !(bloco.canEdit() || bloco.canDelete()))
			return false;
		selecionados.add(bloco.getID());
		ativarCAB(activity);
		return true;
	}

	//----------------------------------------------------------------------------------------
	// CONTEXTUAL ACTION BAR
	//

	public void habilitarContextualActionBar(int tituloStrId, int menuResId, MenuCabCallback callback)
	{
		cabTituloId = tituloStrId;
		cabMenuId = menuResId;
		cabCallback = callback;
	}

	public void ativarCAB(BaseActivity activity)
	{
		if (cabMenuId == 0 || actionMode != null)
			return;
		actionMode = activity.startSupportActionMode(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(cabMenuId, menu);
				mode.setTitle(cabTituloId);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				if (cabCallback != null && cabCallback.onMenuItemClick(item.getItemId()))
					mode.finish();
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				actionMode = null;
				selecionados.clear();
				notifyItemRangeChanged(0, blocos.size(), REDESENHAR);
			}
		});
		notifyItemRangeChanged(0, blocos.size(), REDESENHAR);
	}

	public void fecharContextualActionBar()
	{
		if (actionMode != null)
			actionMode.finish();
	}

	public int getSelectedCount()
	{
		return selecionadosQueApagamOuEditam(false).size();
	}

	/**
	 * Chama onDelete() nos blocos selecionados que podem ser apagados.
	 * @return quantos retornaram true.
	 */
	public int deleteSelected()
	{
		int qtd = 0;
		for (Bloco bloco : selecionadosQueApagamOuEditam(true))
			if (bloco.onDelete())
				qtd++;
		return qtd;
	}

	/**
	 * Edita o primeiro bloco selecionado que pode ser editado.
	 */
	public void editSelected()
	{
		for (Bloco bloco : selecionadosQueApagamOuEditam(false))
			if (bloco.canEdit()) {
				bloco.onEdit();
				return;
			}
	}

	private List<Bloco> selecionadosQueApagamOuEditam(boolean soApagar)
	{
		ArrayList<Bloco> lista = new ArrayList<>();
		for (Bloco bloco : new ArrayList<>(blocos))
			if (selecionados.contains(bloco.getID()) && (bloco.canDelete() || (!soApagar && bloco.canEdit())))
				lista.add(bloco);
		return lista;
	}

	//----------------------------------------------------------------------------------------
	// ESTADO
	//

	public void saveInstanceState(Bundle state)
	{
		state.putBoolean("BlocosAdapter.cabAtivo", actionMode != null);
		state.putStringArrayList("BlocosAdapter.selecionados", new ArrayList<>(selecionados));
	}

	public void restoreInstanceState(Bundle state, BaseActivity activity)
	{
		if (state == null || !state.getBoolean("BlocosAdapter.cabAtivo", false))
			return;
		ArrayList<String> ids = state.getStringArrayList("BlocosAdapter.selecionados");
		selecionados.clear();
		if (ids != null)
			selecionados.addAll(ids);
		ativarCAB(activity);
	}
}
