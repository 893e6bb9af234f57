package torlelor.viawebstudio.gui.mensagem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.Ambiente;
import torlelor.viawebstudio.gui.bloco.BlocosScrollListener;
import torlelor.viawebstudio.gui.inicio.InicioActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MensagensActivityTest.SombraPdf.class)
public class MensagensActivityTest {

	/** Stand-in for the platform PDF writer (native, absent in Robolectric): not a real PDF, it writes the page count. */
	@Implements(PdfDocument.class)
	public static class SombraPdf {
		private int paginas;
		@Implementation protected long nativeCreateDocument() { return 1; }
		@Implementation protected static long nativeStartPage(long d, int w, int h, int l, int t, int r, int b) { return 1; }
		@Implementation protected void nativeFinishPage(long d) { paginas++; }
		@Implementation protected void nativeWriteTo(long d, OutputStream out, byte[] c) throws IOException { out.write(("paginas=" + paginas).getBytes()); }
		@Implementation protected void nativeClose(long d) { }
	}

	@Rule
	public final Ambiente amb = new Ambiente();

	private MensagensActivity abrir(String user) {
		amb.abrir(InicioActivity.class, null);
		final MensagensActivity a = amb.abrir(MensagensActivity.class, new Intent(amb.ctx, MensagensActivity.class).putExtra("BaseInstallActivity.Instalacao", user));
		// the loading bloco at the end of the list asks for the newest page
		Ambiente.esperar(() -> a.blocosAdapter.procurarBloco("RefreshBloco") == null || a.install.mensagens.size() > 0);
		return a;
	}

	@Test
	public void eventosDaNuvemPaginadosERecarregados() {
		final MensagensActivity a = abrir("87654321@cloud");
		assertEquals(10, a.install.mensagens.size());
		// refresh asks the newest page again and rebuilds the blocos
		final Object bloco = a.blocosAdapter.procurarBloco(MensagemBloco.getID(12));
		shadowOf(a).clickMenuItem(R.id.item_refresh);
		Ambiente.esperar(() -> a.blocosAdapter.procurarBloco(MensagemBloco.getID(12)) != bloco);
		List<String> t = Ambiente.textos(a);
		assertEquals(Arrays.asList("Log de eventos", "Restauracao de disparo | -3 Cod.: 3130"), t.subList(0, 2));
		assertEquals(Arrays.asList("Desarme pelo usuario | -12 Cod.: 1401", ""), t.subList(10, 12));
		// the end of the list in view loads the older page; then nothing older: paging stops
		Ambiente.esperar(() -> a.install.mensagens.size() == 12);
		assertEquals("Arme pelo usuario | -1 Cod.: 3401", Ambiente.textos(a).get(1));
		Ambiente.esperar(() -> a.blocosAdapter.procurarBloco("RefreshBloco") == null);
		assertEquals(13, Ambiente.textos(a).size());
	}

	@Test
	public void bufferDoEquipamentoPaginado() {
		for (int i = 0; i < 16; i++)
			amb.central.eventos.add(new byte[] { 0x12, 0x34, 0x13, 0x01, 2, 0x00, 0x45, 0x10, 0x08, 0x00 });
		final MensagensActivity a = abrir("12345678");
		assertEquals(0, a.blocosAdapter.getItemCount());
		// the panel's buffer comes in pages of 16: the next one when the end of the list is in view
		a.findViewById(R.id.buttonEqto).performClick();
		// the page is read on the worker and shown once its Success reaches the screen
		Ambiente.esperar(() -> a.install.mensagensLocais != null && a.install.mensagensLocais.size() == 16
				&& a.blocosAdapter.procurarBloco(MensagemBloco.getID(15)) != null);
		List<String> t = Ambiente.textos(a);
		assertEquals(18, t.size());
		assertTrue(t.get(1), t.get(1).matches("1 Cod.: 1234 3A1F P01 U012 \\| .+ \\| 1 Cod.: 1234 3A1F P01 U012"));
		// the user scrolls to the loading row once the first page has been read
		Ambiente.esperar(() -> {
			new BlocosScrollListener(a).onScrolled(a.findViewById(R.id.activityRecyclerView), 0, 1);
			return a.install.mensagensLocais.size() == 18;
		});
		Ambiente.esperar(() -> a.blocosAdapter.procurarBloco("RefreshBloco") == null);
		t = Ambiente.textos(a);
		assertEquals(19, t.size());
		assertTrue(t.get(18), t.get(18).startsWith("18 Cod.: 1234 1301 P02 U004 | "));
	}

	@Test
	public void filtraEntreAbasESalvaPdf() throws Exception {
		final MensagensActivity a = abrir("87654321@cloud");
		MenuItem busca = ((Toolbar) a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.item_search);
		busca.expandActionView();
		((SearchView) busca.getActionView()).setQuery("DESARME", false);
		List<String> filtrados = Arrays.asList("Eventos com \"DESARME\"", "Desarme pelo usuario | -6 Cod.: 1401", "Desarme pelo usuario | -12 Cod.: 1401");
		assertEquals(filtrados, Ambiente.textos(a));
		// the equipment buffer has no such event; back on the cloud tab the filter still applies
		a.findViewById(R.id.buttonEqto).performClick();
		Ambiente.esperar(() -> a.install.mensagensLocais != null && a.install.mensagensLocais.size() == 2);
		assertEquals(1, Ambiente.textos(a).size());
		a.findViewById(R.id.buttonCloud).performClick();
		assertEquals(filtrados, Ambiente.textos(a));

		a.findViewById(R.id.buttonSave).performClick();
		File pdf = new File(a.getCacheDir(), "share/Eventos de Casa de Praia.pdf");
		assertEquals("paginas=1", new String(Files.readAllBytes(pdf.toPath())));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("Eventos de Casa de Praia", envio.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.torlelor.viawebstudio.gui.mensagem.MensagensActivity/share/Eventos%20de%20Casa%20de%20Praia.pdf", uri.toString());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}
}
