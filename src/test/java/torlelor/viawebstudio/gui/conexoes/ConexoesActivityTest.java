/*
 * Exercises the connections screen for Direct installation 12345678 inside the Ambiente rule. The
 * tests read its rows as text, tap its blocks, and wait until a row shows an expected fragment and
 * the command queue is idle. They cover the ticking clock row and its drift, the clock adjustment,
 * and the buffer clear that makes the panel reconnect. They also cover the external port test
 * going from open to closed, a refresh after the panel changes, the stage passed in the intent,
 * and the events switch saved on the server.
 */
package torlelor.viawebstudio.gui.conexoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.Ambiente;
import torlelor.viawebstudio.gui.alarme.AlarmeActivity;
import torlelor.viawebstudio.gui.inicio.InicioActivity;

@RunWith(RobolectricTestRunner.class)
public class ConexoesActivityTest {

    @Rule
    public final Ambiente amb = new Ambiente();

    private JSONObject instalacao() {
        // The server's JSON object for installation 12345678 under 100200300; the tests both
        // change it and read it back.
        return amb.servidor.instalacao("100200300", "12345678").optJSONObject("instalacao");
    }

    private Intent intent(Integer estagio) {
        // The start screen is opened first so its login and config sync load the installation that
        // the intent names.
        amb.abrir(InicioActivity.class, null);
        Intent intent = new Intent(amb.ctx, ConexoesActivity.class).putExtra("BaseInstallActivity.Instalacao", "12345678");
        return estagio != null ? intent.putExtra("ConexoesActivity.EstagioModoMae", estagio.intValue()) : intent;
    }

    /**
     * Returns the first row starting with the prefix, or "" when none does, so a wait on contains
     * keeps polling instead of failing.
     */
    private static String linha(ConexoesActivity act, String inicio) {
        for (String l : Ambiente.textos(act))
            if (l.startsWith(inicio)) return l;
        return "";
    }

    private static void esperar(final ConexoesActivity act, final String inicio, final String trecho) {
        Ambiente.esperar(() -> linha(act, inicio).contains(trecho) && !act.commandControl.estaProcessando());
    }

    @Test
    public void telaDoAlarmeAbreConexoesComTestesDoAlarme() throws Exception {
        amb.central.deslocamentoRelogio = 3 * 3600 * 1000L;
        AlarmeActivity alarme = amb.abrir(AlarmeActivity.class, intent(null).setClass(amb.ctx, AlarmeActivity.class));
        Ambiente.tocar(alarme, "ConexoesBloco");
        ConexoesActivity act = amb.abrir(ConexoesActivity.class, shadowOf(alarme).getNextStartedActivity());
        esperar(act, "Testar conexão pela internet", "porta do modem aberta");

        assertEquals("Conexão Viaweb DDNS/Direct | Offline", linha(act, "Conexão Viaweb"));
        assertTrue(linha(act, "Último comando executado via Direct | ").matches(".*\\d:\\d\\d.*"));
        assertEquals("Endereços IP | 127.0.0.1 | Abrir página web", linha(act, "Endereços IP"));
        assertEquals("Nível de sinal celular | 62% (-75 dBm)", linha(act, "Nível de sinal"));
        // The alarm's clock, three hours ahead of the phone.
        assertEquals(3 * 3600 * 1000L, act.install.driftHorario, 5000);
        // Only the date and the hour are compared, taken from the panel's own clock, so a minute
        // changing during the test does not break it.
        String hora = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy HH:").format(new Date(amb.central.agora()));
        String relogio = linha(act, "Ajustar horário do alarme");
        assertTrue(relogio.contains(hora));
        // It ticks every second.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertNotEquals(relogio, linha(act, "Ajustar horário do alarme"));

        // Direct only: the events switch is disabled, a tap changes nothing.
        Ambiente.tocar(act, EventosDirectBloco.ID);
        assertEquals(Boolean.FALSE, act.install.getEventosDirect());

        Ambiente.tocar(act, EnderecoIPBloco.ID);
        Intent web = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1", web.getDataString());
    }

    @Test
    public void ajustaHorarioEReiniciaConexoes() throws Exception {
        amb.central.deslocamentoRelogio = -600 * 1000L;
        final ConexoesActivity act = amb.abrir(ConexoesActivity.class, intent(null));
        esperar(act, "Ajustar horário do alarme", " de ");

        Ambiente.tocar(act, HorarioBloco.ID);
        // The panel's offset, set ten minutes behind, must fall under 3 s once the adjust command
        // ends.
        Ambiente.esperar(() -> Math.abs(amb.central.deslocamentoRelogio) < 3000 && !act.commandControl.estaProcessando());
        assertEquals(0, act.install.driftHorario, 3000);

        Ambiente.tocar(act, LimparBufferBloco.ID);
        // The buffer clear shows up as exactly one reconnection of the panel, with its event list
        // emptied.
        Ambiente.esperar(() -> amb.central.reconexoes == 1 && !act.commandControl.estaProcessando());
        assertTrue(amb.central.eventos.isEmpty());
    }

    @Test
    public void portaFechadaERecarregarRefazTestes() throws Exception {
        final ConexoesActivity act = amb.abrir(ConexoesActivity.class, intent(null));
        esperar(act, "Testar conexão pela internet", "porta do modem aberta");

        amb.central.portaExternaAberta = false;
        // Times are in seconds: an attempt in the same second as the last command would count as open.
        Thread.sleep(1100);
        Ambiente.tocar(act, TestarInternetBloco.ID);
        esperar(act, "Testar conexão pela internet", "porta do modem fechada");

        // The change to meios[5] and the one-hour clock offset are made only on the panel. The
        // refresh menu item must rerun the reads for both to show on the screen.
        amb.central.meios[5] = 31;
        amb.central.deslocamentoRelogio = 3600 * 1000L;
        shadowOf(act).clickMenuItem(R.id.item_refresh);
        esperar(act, "Nível de sinal celular", "96% (-53 dBm)");
        Ambiente.esperar(() -> act.install.driftHorario != null && act.install.driftHorario > 3590 * 1000L);
    }

    @Test
    public void estagioModoMaeTestaInternetSozinho() throws Exception {
        final ConexoesActivity act = amb.abrir(ConexoesActivity.class, intent(1));
        Ambiente.esperar(() -> act.getSupportFragmentManager().findFragmentByTag("TestarInternetBloco.testeAlerta") != null);
        // The stage starts at 1 from the intent and is 0 once the internet test's alert has
        // appeared.
        assertEquals(Integer.valueOf(0), act.estagioModoMae);
        assertTrue(linha(act, "Testar conexão").endsWith("porta do modem aberta"));
    }

    @Test
    public void eventosPeloDirectSalvosNaNuvem() throws Exception {
        // Direct and cloud both: the switch is enabled.
        instalacao().put("temCloud", true);
        final ConexoesActivity act = amb.abrir(ConexoesActivity.class, intent(null));
        Ambiente.tocar(act, EventosDirectBloco.ID);
        Ambiente.esperar(() -> instalacao().optBoolean("eventosDirect"));
        assertTrue(act.install.getEventosDirect());
    }
}
