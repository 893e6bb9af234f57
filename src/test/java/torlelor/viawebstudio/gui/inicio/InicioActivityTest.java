/*
 * Runs the start screen without the Ambiente rule, so no panel or server is set up. It checks the
 * fixed blocks and the about row's link, and the revision rules of BlocosAdapter. It also checks
 * that a logout requested through an intent extra stores an empty user.
 */
package torlelor.viawebstudio.gui.inicio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.bloco.BlocosAdapter;
import torlelor.viawebstudio.gui.bloco.RefreshBloco;
import torlelor.viawebstudio.gui.bloco.SectionHeaderBloco;

@RunWith(RobolectricTestRunner.class)
public class InicioActivityTest {

    @Test
    public void telaInicialMostraBlocosESobreAbreSite() {
        InicioActivity activity = Robolectric.buildActivity(InicioActivity.class).setup().get();
        BlocosAdapter adapter = activity.blocosAdapter;
        // Each ID must be found in the adapter right after setup; the ID is the assertion message
        // when one is missing.
        for (String id : new String[] { "ReloadBloco", "SocialBloco", "AddCloudBloco", "InfoWifiBloco", "SobreAppBloco" })
            assertNotNull(id, adapter.procurarBloco(id));

        // The about block sorts last; tapping its row opens the site.
        RecyclerView rv = activity.findViewById(R.id.activityRecyclerView);
        // Uses the same fixed 1080 by 20000 layout as Ambiente, so the last row has a view holder
        // to click.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        rv.findViewHolderForAdapterPosition(adapter.getItemCount() - 1).itemView.performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.empresa.example/news", site.getDataString());
    }

    @Test
    public void revisaoRemoveNaoRevisadosESubstituiMesmoID() {
        InicioActivity activity = Robolectric.buildActivity(InicioActivity.class).setup().get();
        BlocosAdapter adapter = new BlocosAdapter();
        adapter.iniciarRevisaoBlocos();
        adapter.adicionarBloco(new SectionHeaderBloco(activity, 2, "B"));
        adapter.adicionarBloco(new RefreshBloco(activity));
        adapter.adicionarBloco(new SectionHeaderBloco(activity, 1, "A"));
        // Both arrays come from finalizarRevisaoBlocos. The first follows three additions to an
        // empty adapter; the second follows a revision that keeps one block, replaces one and
        // drops one.
        assertArrayEquals(new int[] { 3, 3, 0, 0 }, adapter.finalizarRevisaoBlocos());

        // A looked-up block is kept, one not revised is dropped, a re-added ID replaces the old block.
        adapter.iniciarRevisaoBlocos();
        adapter.procurarBloco("A");
        RefreshBloco novo = new RefreshBloco(activity);
        // The new RefreshBloco has the same ID, "RefreshBloco", as the one added before, as the
        // lookup below shows, so it takes the old block's place.
        adapter.adicionarBloco(novo);
        assertArrayEquals(new int[] { 2, 1, 0, 1 }, adapter.finalizarRevisaoBlocos());
        assertNull(adapter.procurarBloco("B"));
        assertEquals(novo, adapter.procurarBloco("RefreshBloco"));
    }

    @Test
    public void logoutPedidoPorOutraTelaRodaNoInicio() {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences("BaseActivity", Context.MODE_PRIVATE);
        Intent intent = new Intent(ctx, InicioActivity.class).putExtra("InicioActivity.EfetuarLogout", true);
        // The logout finishes during setup, since the stored value is checked right after with no
        // looper idling.
        Robolectric.buildActivity(InicioActivity.class, intent).setup();
        // The logout stores the logged-out user ("") for offline start.
        assertEquals("", prefs.getString("idSocial", null));
    }
}
