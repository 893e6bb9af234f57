package torlelor.viawebstudio.gui.bloco;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import torlelor.viawebstudio.gui.BaseActivity;

/**
 * Pede mais dados (BaseActivity.loadMoreData) quando o fim da lista aparece na tela.
 * Tambem dispara depois de um layout que muda os itens visiveis (dy = 0).
 */
public class BlocosScrollListener extends RecyclerView.OnScrollListener
{
	private final WeakReference<BaseActivity> weakActivity;

	public BlocosScrollListener(BaseActivity activity)
	{
		weakActivity = new WeakReference<>(activity);
	}

	@Override
	public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
	{
		if (dy < 0 || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager))
			return;
		LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
		int total = lm.getItemCount();
		if (total == 0 || lm.findLastVisibleItemPosition() < total - 1)
			return;
		// Posted: the block list must not change inside a scroll or layout callback.
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				BaseActivity activity = weakActivity.get();
				if (activity != null && !activity.isFinishing())
					activity.loadMoreData();
			}
		});
	}
}
